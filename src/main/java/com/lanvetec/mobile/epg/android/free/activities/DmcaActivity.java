/*
 * Shows a themed notice screen whose text names the app's mail address, plus a button that opens a
 * chooser for composing a DMCA notice to that address. The back arrow in the toolbar closes the
 * screen.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvetec.mobile.epg.android.free.R;

import androidx.appcompat.app.AppCompatActivity;

public class DmcaActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean useDarkTheme = getSharedPreferences("DB", MODE_PRIVATE).getBoolean("UseDarkTheme", false);

        // Set theme
        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_dmca);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set toolbar
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Get layout components
        TextView description = findViewById(R.id.description);
        Button btnSendMail = findViewById(R.id.sendMail);

        // Set the description text
        description.setText(getString(R.string.dmca_Description, getString(R.string.app_mail)));

        // Set button click events
        btnSendMail.setOnClickListener(v -> {
            // Compose the mail message
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.app_mail), null));
            // A mailto URI with ACTION_SENDTO limits the chooser to mail apps. The address is the
            // same app_mail string shown in the description, and the body starts empty.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dmca_Notice));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, getString(R.string.dmca_Notice)));
        });
    }
}
