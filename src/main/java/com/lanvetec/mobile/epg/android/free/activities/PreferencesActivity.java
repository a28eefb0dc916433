/*
 * Hosts the preferences screen from activity_apppreferences. It applies the dark theme from the
 * shared "DB" preferences before the layout is inflated and closes on the toolbar's back arrow.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.lanvetec.mobile.epg.android.free.R;

import androidx.appcompat.app.AppCompatActivity;

public class PreferencesActivity extends AppCompatActivity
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

        setContentView(R.layout.activity_apppreferences);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set toolbar
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
