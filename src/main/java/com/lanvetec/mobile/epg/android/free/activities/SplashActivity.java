/*
 * Shows a layout-less screen that StartupActivity opens first and that closes itself after 3000
 * ms, using a Handler bound to the main thread's looper.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Wait for 3 seconds
        new Handler().postDelayed(this::finish, 3000);
    }
}
