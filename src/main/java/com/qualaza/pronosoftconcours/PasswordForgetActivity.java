/*
 * Lets a user ask for a password reset by posting their pseudo and email as XML to the server's
 * reset_password.php, then showing either a confirmation label or an error label. The send button
 * is enabled by the changeMail watcher only while the email text passes StringHelper.isEmailValid.
 * A click disables the button, shows the loader and starts a background thread that posts the XML
 * and parses the reply. Every view change from that thread goes back through runOnUiThread. A
 * touch on the drawer layout clears focus from whichever field has it and hides the keyboard.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordForgetActivity extends SuperActivity {

    /**
     * Shown only when the reply status is "OK". errorLabel is hidden at the same time, so at most
     * one of the two labels is visible after a reply.
     */
    private TextView reponseLabel;
    private TextView errorLabel;
    private EditText emailEditText;
    private EditText pseudoEditText;
    private Button sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forget);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        initLeftMenu();
        trackView("mdpForget", this);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                .setText("Mot de passe oublié");
        // The views are bound before the watcher and listeners are attached, because changeMail
        // and the click handler both read sendBtn.
        pseudoEditText = (EditText) findViewById(R.id.pseudoEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        reponseLabel = (TextView) findViewById(R.id.reponseLabel);
        errorLabel = (TextView) findViewById(R.id.errorLabel);
        // The watcher acts only once the email text changes, so until then the button keeps the
        // enabled state set by the layout.
        emailEditText.addTextChangedListener(changeMail);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled while the request runs. Only a non-OK status or a failed
                // request enables it again, so after a successful reset it stays off until the
                // email field changes.
                sendBtn.setEnabled(false);

                // The loader is hidden on each path that posts a UI update: a null reply, a parsed
                // reply and an exception.
                findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
                // user input is escaped so it cannot alter the XML structure
                String xml = "<user><username>" + TextUtils.htmlEncode(pseudoEditText.getText().toString()) + "</username><email>" + TextUtils.htmlEncode(emailEditText.getText().toString()) + "</email></user>";

                // The request runs off the main thread because Android forbids network calls on
                // it, and views are only touched inside runOnUiThread.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            String url = Config.getServer_url() + "reset_password.php";

                            String data = HandlePostHttp.sendXml(xml, url);

                            // A null reply from sendXml is handled like a lost connection. The
                            // return skips parsing.
                            if (data == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                        findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                        sendBtn.setEnabled(true);
                                    }
                                });
                                return;
                            }

                            StackOverflowXmlParser parser = new StackOverflowXmlParser();
                            final Document doc = parser.getDomElement(data); // getting DOM element
                            // Only submit_prono_response elements are read. If the reply holds
                            // none, no UI update runs, so the loader stays shown and the button
                            // stays disabled.
                            NodeList nl = doc.getElementsByTagName("submit_prono_response");
                            for (int i = 0; i < nl.getLength(); i++) {
                                // e is final so the Runnable can capture it. Each matching element
                                // posts its own update, so with several elements the last one
                                // posted decides which label is visible.
                                final Element e = (Element) nl.item(i);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                        // Any status other than exactly "OK" (the comparison is
                                        // case-sensitive) is shown as a mismatch between email and
                                        // pseudo.
                                        if (!parser.getValue(e, "status").equals("OK")) {
                                            sendBtn.setEnabled(true);
                                            errorLabel.setVisibility(View.VISIBLE);
                                            reponseLabel.setVisibility(View.GONE);
                                            // The red text, border and ko icon are applied in code
                                            // each time the error is shown.
                                            errorLabel.setTextColor(getResources().getColor(R.color.red));
                                            errorLabel.setBackgroundResource(R.drawable.red_border);
                                            errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
                                            errorLabel.setText("L'email et le pseudo ne correspondent pas");
                                        } else {
                                            reponseLabel.setVisibility(View.VISIBLE);
                                            errorLabel.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception thrown in the try, from the request or from parsing,
                            // gets the same toast, loader hiding and button re-enabling as a null
                            // reply.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                    sendBtn.setEnabled(true);
                                }
                            });
                        }
                    }
                };

                thread.start();
            }
        });

        DrawerLayout touchInterceptor = (DrawerLayout) findViewById(R.id.drawer_layout);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts, so a tap hides the keyboard once and not again on each
                // following move event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (emailEditText.isFocused()) {
                        emailEditText.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    } else if (pseudoEditText.isFocused()) {
                        pseudoEditText.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                // Returning false leaves the event unconsumed, so the drawer and its children
                // still receive it.
                return false;
            }
        });


    }


    /**
     * Checks the email on every text change and enables the button exactly when the whole current
     * text is valid. Editing a valid address into an invalid one disables it again, and any edit
     * after a successful reset can turn it back on.
     */
    public TextWatcher changeMail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (StringHelper.isEmailValid(charSequence.toString())) {
                sendBtn.setEnabled(true);
            } else {
                sendBtn.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

}
