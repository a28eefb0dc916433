/*
 * Plays a media URL passed in the launching intent inside a full-screen WebView. The theme and
 * landscape choices come from the private "DB" preferences. onCreate sets up the window and the
 * WebView, builds an optional header map from a JSON string extra, and loads the page only when
 * the network helper reports a connection; otherwise it finishes at once. The WebViewClient links
 * the page to the activity: a finished load stops the swipe spinner, a load error closes the
 * activity, and navigation is blocked while offline.
 */
package com.lanvetec.mobile.epg.android.free.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvetec.mobile.epg.android.free.R;

import app.util.helpers.Helpers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayerActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	public WebView webView;
	public SwipeRefreshLayout swipeRefreshLayout;

	@SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);

		boolean DefaultUseDarkTheme;
		DefaultUseDarkTheme = prefs.getBoolean("UseDarkTheme", false);

		// The theme must be set before setContentView so the inflated layout picks it up.
		if (DefaultUseDarkTheme) {
			setTheme(R.style.BlackTheme);
		}

		setContentView(R.layout.activity_webplayer);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		boolean DefaultPlayerSensorLandscape = false;
		DefaultPlayerSensorLandscape = prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", DefaultPlayerSensorLandscape);

		// Either the app-wide flag or the player-only flag forces sensor landscape; both default
		// to false, which leaves the orientation unchanged.
		if (prefs.getBoolean("APP_SENSOR_LANDSCAPE", false) || DefaultPlayerSensorLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		final Intent intent = getIntent();
		final String MediaUrl = intent.getStringExtra("MediaUrl");
		final String Headers = intent.getStringExtra("Headers");
		final String UserAgent = intent.getStringExtra("UserAgent");
		webView = findViewById(R.id.webBrowser);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// Cookie setup failures are only printed, so the page still loads; third-party cookies can
		// only be enabled from API 21 on.
		try {

			CookieSyncManager.createInstance(this);

			CookieManager cookieManager = CookieManager.getInstance();
			CookieManager.setAcceptFileSchemeCookies(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.setAcceptThirdPartyCookies(webView, true);
			}

			cookieManager.setAcceptCookie(true);
			cookieManager.removeExpiredCookie();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null or empty UserAgent extra keeps the WebView's default agent.
		if (UserAgent != null) {
			if (!UserAgent.equals("")) {
				webView.getSettings().setUserAgentString(UserAgent);
			}
		}

		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient());
		// Back steps through the WebView history first; once there is no history the listener
		// returns false and the activity handles Back normally.
		webView.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			return false;
		});

	webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				CookieSyncManager.getInstance().sync();

				// swipeRefreshLayout is assigned at the end of onCreate, and page callbacks arrive
				// later on the UI thread, so it is set by then.
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning false lets the WebView follow the link; returning true cancels it
				// while offline.
				if (Helpers.isNetworkAvailable(WebPlayerActivity.this)) {
					return false;
				} else {
					return true;
				}

			}

		});

		final HashMap<String, String> headersMap = new HashMap<>();

		// Each key of a JSON object becomes a header and each value is turned into a string, e.g.
		// {"Referer":"a","X-Id":7} gives Referer=a and X-Id=7; invalid JSON clears any partial
		// map, so the URL loads without extra headers.
		if (Headers != null) {
			if (!Headers.equals("")) {
				try {

					JSONObject jsonObj = new JSONObject(Headers);
					JSONArray jsonArray = jsonObj.names();

					for (int i = 0; i < jsonObj.length(); i++) {
						if (jsonArray != null) {
							headersMap.put(jsonArray.getString(i), jsonObj.get(jsonArray.getString(i)).toString());
						}
					}

				} catch (JSONException e) {
					headersMap.clear();
				}
			}
		}

		if (Helpers.isNetworkAvailable(this)) {
			// An empty map, whether from a missing, empty, empty-object or unparseable extra, uses
			// the plain loadUrl overload.
			if (headersMap.size() > 0) {
				webView.loadUrl(MediaUrl, headersMap);
			} else {
				webView.loadUrl(MediaUrl);
			}
		} else {
			finish();
		}

		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	public void onRefresh() {
		webView.reload();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
		// pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
		// call resumeTimers to undo it.
		webView.onPause();
		webView.pauseTimers();

	}

	@Override
	public void onResume() {

		super.onResume();
		webView.onResume();
		webView.resumeTimers();

	}
}
