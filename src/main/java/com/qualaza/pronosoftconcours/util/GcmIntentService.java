/*
 * Turns incoming GCM intents into system notifications. onHandleIntent reads the message type from
 * the intent passed on by GcmBroadcastReceiver, hands a text built from the extras Bundle to
 * sendNotification, and then releases the receiver's wake lock. sendNotification cuts the first
 * brace block out of that text and parses it as JSON. It then picks a target activity or link from
 * the type and ckey fields, chooses a sound, and posts the notification on a high-importance
 * channel. The static NOTIFICATION_ID is shared across calls and cycles from 1 to 5, so up to five
 * notifications can be shown before an id is reused.
 */
package com.qualaza.pronosoftconcours.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.qualaza.pronosoftconcours.FicheJoueurActivity;
import com.qualaza.pronosoftconcours.GamesActiveActivity;
import com.qualaza.pronosoftconcours.LF15PronoActivity;
import com.qualaza.pronosoftconcours.LF7PronoActivity;
import com.qualaza.pronosoftconcours.LoginActivity;
import com.qualaza.pronosoftconcours.LotsActivity;
import com.qualaza.pronosoftconcours.PMUPronostiquerActivity;
import com.qualaza.pronosoftconcours.PSGamesPronostiquer;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.SCOPronostiquerActivity;
import com.qualaza.pronosoftconcours.objects.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	
	  /**
	   * Id of the next notification, also used as the PendingIntent request code. It is static, so
	   * it carries over from one handled intent to the next, and it is advanced after each
	   * successful post.
	   */
	  public static int NOTIFICATION_ID = 1;
	static final String TAG = "GCMDemo";
    private NotificationManager mNotificationManager;
    SharedPreferences settings;
    NotificationCompat.Builder builder;
    private String xml = null;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent without extras posts nothing, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type
             * is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error and deleted-message reports go through the same parsing as regular
                // messages. They only give a notification if their extras text holds a brace block
                // with alert, type and sound keys.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i("GCMDemo",
                        "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification("Received: " + extras.toString());
                Log.i("GCMDemo", "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
    	
    	// Takes the text from the first "{" through the first "}" inclusive, so the payload must
    	// be one flat block. For example, "Received: Bundle[{alert=Hi, type=lot}]" yields
    	// "{alert=Hi, type=lot}".
    	String json  = msg.substring(msg.indexOf("{"),msg.indexOf("}")+1);
    	Log.d("JSON", ""+json);
		// The google.message_id value holds colons, so it is quoted to let the unquoted key=value
		// text from Bundle.toString() parse; colons inside alert or url values are kept.
		if(   json.contains("google.message_id")){
    		// Captures everything after the key up to the next comma or closing brace and wraps it
    		// in quotes. For example, "google.message_id=a:b," becomes "google.message_id="a:b",".
    		json = json.replaceAll("google\\.message_id=([^,}]*)", "google.message_id=\"$1\"");
    	}
		
		
    	Log.d("JSON2", ""+json);
    	
    	JSONObject   payload;
    	// Empty defaults let the equals checks below run on fields that the current type does not
    	// carry. For example, a "url" payload leaves ckey as "".
    	String messageNotif = "";
		String typeNotif = ""; 
		String ckey = ""; 
		String gkey = ""; 
		String url =  ""; 
		String sound = ""; 
		String userId= "";
		
    	try {
    		payload = new JSONObject(json);
    		// getString throws JSONException when alert, type or sound is missing. That jumps to
    		// the catch at the end, so no notification is posted and the id is not advanced.
    		messageNotif = payload.getString("alert");
    		typeNotif = payload.getString("type"); 
    		sound = payload.getString("sound"); 
    		
    		
    		
    		// Each type reads only the keys it uses. "url" needs url and "fol" needs userid. Every
    		// other type, "rel" and "lot" included, needs ckey, gkey and userid, and a missing one
    		// aborts the notification.
    		if(typeNotif.equals("url")){
    			url = payload.getString("url");
    		}else if(typeNotif.equals("fol")){
        		userId = payload.getString("userid");
        	}else{
        		ckey = payload.getString("ckey"); 
        		gkey = payload.getString("gkey"); 
        		userId = payload.getString("userid");
        	}
    	
    	
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent cIntent;

        Log.d("TYPENOTIF", ""+typeNotif);
        
        if(typeNotif.equals("url")){
        	 // The link opens in whatever app handles ACTION_VIEW for that URI.
        	 cIntent = new Intent(android.content.Intent.ACTION_VIEW, 
        	 Uri.parse(url));
        }else if(typeNotif.equals("res") || typeNotif.equals("result") ){
        		//aller sur le resume fiche joueur
        	cIntent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
        	// FicheJoueurActivity gets the contest under "concourKey" with type 2 here. Follow
        	// notifications use type 0 and the contest "all".
        	cIntent.putExtra("concourKey", ckey);
			cIntent.putExtra("type", 2);
			cIntent.putExtra("userId", userId);
        }else if(typeNotif.equals("rel")){
        	
    		// For reminders, each known ckey opens its prediction screen, unless User.getUser_id()
    		// is "1", in which case LoginActivity opens with the contest key. pmu, lf7, lf15 and
    		// the sco contests pass gkey as "key". challenge and parions pass only concoursKey.
    		if(ckey.equals("pmu")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, PMUPronostiquerActivity.class);
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "pmu");
    			}
    		}else if(ckey.equals("lf7")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, LF7PronoActivity.class);
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "lf7");
    			}
    		}else if(ckey.equals("lf15")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, LF15PronoActivity.class);
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "lf15");
    			}
    		}else if(ckey.equals("scol1")){
    			if(!User.getUser_id().equals("1"))
    			{
    			// The four sco contests share SCOPronostiquerActivity and are told apart only by
    			// concoursKey.
    			cIntent = new   Intent(this, SCOPronostiquerActivity.class);
    			cIntent.putExtra("concoursKey", "scol1");
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "scol1");
    			}
    		}else if(ckey.equals("scocdm")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, SCOPronostiquerActivity.class);
    			cIntent.putExtra("concoursKey", "scocdm");
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "scocdm");
    			}
    		}else if(ckey.equals("scoldc")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, SCOPronostiquerActivity.class);
    			cIntent.putExtra("concoursKey", "scoldc");
    			cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "scoldc");
    			}
    		}else if(ckey.equals("scoeuro")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, SCOPronostiquerActivity.class);
    			cIntent.putExtra("concoursKey", "scoeuro");
    				cIntent.putExtra("key", gkey);
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "scoeuro"); 
    			}
    			
    		}else if(ckey.equals("challenge")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, PSGamesPronostiquer.class);
    			cIntent.putExtra("concoursKey", "challenge");
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "challenge");
    			}
    		}else if(ckey.equals("parions")){
    			if(!User.getUser_id().equals("1"))
    			{
    			cIntent = new   Intent(this, PSGamesPronostiquer.class);
    			cIntent.putExtra("concoursKey", "parions");
    			}
    			else
    			{
    				cIntent = new   Intent(getApplicationContext(), LoginActivity.class);
    				cIntent.putExtra("concoursKey", "parions");
    			}
    		}else{
    			// A reminder for an unlisted ckey falls back to the prizes screen for that
    			// contest.
    			cIntent = new   Intent(getApplicationContext(), LotsActivity.class);
    			cIntent.putExtra("concoursKey", ckey);
    		}

        	
	    }else if(typeNotif.equals("fol")){
	    	cIntent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
	    	cIntent.putExtra("concourKey", "all");
			cIntent.putExtra("type", 0);
			cIntent.putExtra("userId", userId);
	    }else if(typeNotif.equals("lot")){
		cIntent = new   Intent(getApplicationContext(), LotsActivity.class);
		cIntent.putExtra("concoursKey", ckey);
	   }else{
	    	 // Any other type, including one not listed here, opens GamesActiveActivity.
	    	 cIntent = new Intent(this,GamesActiveActivity.class);
	    }
	    
		
		Uri alarmSound ;
		
		if(sound.equals("default")){
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}else{
			 alarmSound = Uri.parse("android.resource://"+getPackageName()+"/raw/"+sound);
		}
		
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code. When an
		// id comes round again, its notification therefore opens with the new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
    			cIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	  	 
	  	  NotificationManager notificationManager = 
	              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  	  
	  	  String NOTIFICATION_CHANNEL_ID = "qualaza_concours_channel_01";
	  	 
	  	  
	  	// Channels exist only from API 26. Creating the channel on every message does not reset
	  	// it, because the system keeps the importance, light and vibration settings of a channel
	  	// that already exists.
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
	  		NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Concours", NotificationManager.IMPORTANCE_HIGH);

			    
			// Configure the notification channel.
	  		notificationChannel.setDescription("Qualaza Concours");
	  		notificationChannel.enableLights(true);
	  		notificationChannel.setLightColor(Color.GREEN);
	  		notificationChannel.setVibrationPattern(new long[]{0, 1000});
	  		notificationChannel.enableVibration(true);
			    
			    if (notificationManager != null) {
			    	notificationManager.createNotificationChannel(notificationChannel);
			    }
           
	    }
	  	  
	  	  // Below API 26 the channel id is ignored and the builder's own sound and defaults apply.
	  	  NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);
	  	  
	  		// Build the notification with its pending intent
	  	  notificationBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon)
	  	   .setSound(alarmSound).setStyle(new NotificationCompat.BigTextStyle().bigText(messageNotif))
	  	  .setTicker(messageNotif).setContentTitle("Qualaza Concours").setContentText(messageNotif).setContentIntent(contentIntent).setAutoCancel(true);
	  
	  notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

	    // Cycles 1, 2, 3, 4, 5, 1. The sixth notification therefore replaces the first one if it
	    // is still shown.
	    if (NOTIFICATION_ID < 5){
	    	NOTIFICATION_ID++;
	    } else {
	    	NOTIFICATION_ID = 1;
	    }

		} catch (JSONException e) {
			// A parse failure only logs the stack trace. Nothing is shown for that message.
			e.printStackTrace();
		} 
    }
}
