/*
 * Checks WebPlayerActivity as MainActivity starts it for PlayerType "web". The media URL must be
 * loaded into its WebView with the extra headers and the user agent taken from the intent. With no
 * active network, the client overrides URL loads, and a newly built activity finishes without
 * loading anything.
 */
package com.lanvetec.mobile.epg.android.free.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerActivityTest {
    @Test
    public void webPlayerLoadsTheMediaUrlWithTheHeadersAndUserAgentAndWithNoNetworkFinishes() {
        String url = "https://www.epg.example/stream/northfield.m3u8";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startPlayer(new Intent().putExtra("PlayerType", "web").putExtra("MediaUrl", url).putExtra("UserAgent", "StandInPlayer/1.0")
                .putExtra("Headers", "{\"Referer\":\"https://www.epg.example/\",\"X-Id\":5}").getExtras());
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebPlayerActivity web = Robolectric.buildActivity(WebPlayerActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://www.epg.example/", "X-Id", "5"), shadowOf(web.webView).getLastAdditionalHttpHeaders());
        assertEquals("StandInPlayer/1.0", web.webView.getSettings().getUserAgentString());
        assertEquals(false, web.isFinishing());

        // The connectivity shadow is shared, so clearing the active network affects both the
        // client below and the activity built next.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Returning true means the WebView does not load the URL itself.
        assertEquals(true, shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, url));
        web = Robolectric.buildActivity(WebPlayerActivity.class, intent).setup().get();
        assertEquals(true, web.isFinishing());
        assertEquals(null, shadowOf(web.webView).getLastLoadedUrl());
    }
}
