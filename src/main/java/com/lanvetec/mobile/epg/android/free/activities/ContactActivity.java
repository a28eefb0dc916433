/*
 * Shows a contact form, themed from the shared "DB" preferences, and sends it to the server's
 * contact endpoint. A tap on send checks name, email and message in that order and focuses the
 * first empty one. Only when all three are filled does it show a blocking progress dialog and
 * start a worker thread. The worker posts the stored device identity, push token, user id and the
 * form text, and retries once on an "error" reply. Back on the UI thread the dialog is dismissed,
 * and the screen closes only on an "ok" reply.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.lanvetec.mobile.epg.android.free.R;

import androidx.appcompat.app.AppCompatActivity;

import app.media.launch.TlsFetcher;
import app.util.helpers.Helpers;

import java.util.HashMap;

public class ContactActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // Set theme
        if (useDarkTheme) {
            // The theme must be set before setContentView, or the layout is inflated with the
            // default theme.
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_contact);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set toolbar
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Defaults of 0, empty string and true are sent when the startup flow has not yet stored a
        // device identity.
        final long deviceNo = prefs.getLong("DeviceNo", 0);
        final String deviceHash = prefs.getString("DeviceHash", "");
        final boolean deviceStatus = prefs.getBoolean("DeviceStatus", true);

        // Get layout components
        final EditText name = findViewById(R.id.name);
        final EditText email = findViewById(R.id.email);
        final EditText message = findViewById(R.id.message);
        Button btnSend = findViewById(R.id.send);

        // Set button click events
        btnSend.setOnClickListener(v -> {
            // Check form values
            String nameValue = name.getText().toString();
            String emailValue = email.getText().toString();
            String messageValue = message.getText().toString();

            // Only an exactly empty field stops the send; a field holding only spaces passes.
            if (nameValue.equals("")) {
                // Set focus on name field
                name.requestFocus();
            } else if (emailValue.equals("")) {
                // Set focus on email field
                email.requestFocus();
            } else if (messageValue.equals("")) {
                // Set focus on message field
                message.requestFocus();
            } else {

                ProgressDialog pd = new ProgressDialog(this);
                // Non-cancelable, so the user cannot tap send again while a request is running;
                // only the UI-thread callback below dismisses it.
                pd.setCancelable(false);
                pd.show();

                // The request runs off the main thread, where Android forbids network access.
                new Thread(() -> {
                    // Do the task
                    HashMap<String, String> requestLaunchParams = new HashMap<>();
                    requestLaunchParams.put("DeviceNo", String.valueOf(deviceNo));
                    requestLaunchParams.put("DeviceHash", deviceHash);
                    requestLaunchParams.put("DeviceStatus", String.valueOf(deviceStatus));
                    requestLaunchParams.put("Token", Helpers.getPushToken(this));
                    requestLaunchParams.put("UserID", Helpers.getUserId(this));
                    requestLaunchParams.put("Name", nameValue);
                    requestLaunchParams.put("Email", emailValue);
                    requestLaunchParams.put("Message", messageValue);

                    // Built from the app_host string and the package name, so each package posts
                    // to its own 1.0/contact.php path on the apps subdomain.
                    String contactUrl = "https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.0/contact.php";
                    String contactResponse = new TlsFetcher().fetch(contactUrl, requestLaunchParams, null, null);

                    // Only the literal reply "error" gets one more attempt; an empty reply is not
                    // retried.
                    if (contactResponse.equals("error")) {
                        // Retry the task
                        contactResponse = new TlsFetcher().fetch(contactUrl, requestLaunchParams, null, null);
                    }

                    // A final copy is needed because the lambda below cannot capture the
                    // reassigned variable.
                    final String finalContactResponse = contactResponse;

                    runOnUiThread(() -> {
                        // Skips UI work when the activity is already closing.
                        if (!isFinishing()) {
                            pd.dismiss();

                            // Any reply other than "ok", including "error" after the retry, leaves
                            // the form open with its text so the user can send again.
                            if (finalContactResponse.equals("ok")) {
                                finish();
                            }
                        }
                    });
                }).start();
            }
        });
    }
}
