/*
 * Startup screen that chooses between automatic login and the login screen. onCreate stores the
 * app version and the saved device id in static holders. Each onResume then either calls connect,
 * if a username, a password and the autologin flag are all saved, or opens LoginActivity. connect
 * builds a login XML from the saved credentials and posts it to login.php on a worker thread. When
 * the response handler reports success, it fetches the device token, shows a toast and opens
 * GamesActiveActivity.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import io.fabric.sdk.android.Fabric;

public class RootActivity extends SuperActivity{

    Context context;
    SharedPreferences settings;
    private String xml = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_root);
        context = this;

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The version name is stored in Config; if the package lookup fails, it is only logged and
        // Config's version is left unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Config.setVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty string is stored when no device id has been saved yet.
        User.setDevice_id(settings.getString("device_id", ""));
        Log.d("DEVICEID",""+settings.getString("device_id", ""));

    }

    /**
     * If building the XML throws, xml keeps its previous value; on the first call that is null, so
     * the login thread is not started.
     */
    public void connect() {
        try {
            User.setPassword(settings.getString("password", ""));
            xml = HandlePostHttp.createLoginXml(settings.getString("username", ""), settings.getString("password", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Start Login Treatment Thread
        Thread login_th = new Thread() {
            @Override
            public void run() {
                try {

                    String answer = HandlePostHttp.sendXml(xml, Config.getServer_url()+"login.php");
                    Boolean result = HandlePostHttp.handleXmlResponse2(answer, context);
                    // The device token fetch and the toast are posted to the UI thread. The next
                    // activity is started from this worker thread right after posting them.
                    if(result) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                getDeviceToken();
                                Toast.makeText(context, "Connexion réussie",Toast.LENGTH_LONG ).show();
                            }
                        });
                        Intent intent = new Intent(getApplicationContext(), GamesActiveActivity.class);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        //run the processing Thread only if XML is valid
        if(xml != null)
            login_th.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Preferences are read again on every resume, so credentials saved in LoginActivity are
        // seen when the user comes back here.
        context = this;
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Example: a saved username and password with autologin false still open LoginActivity;
        // all three must be set for connect to run.
        if (settings != null && !settings.getString("username", "").equals("") && !settings.getString("password", "").equals("") && settings.getBoolean("autologin", false)) {
            connect();
        } else {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever the system reports an active network, that is, getActiveNetworkInfo
        // returns non-null.
        return activeNetworkInfo != null;
    }


}
