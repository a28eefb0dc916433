/*
 * Receives Firebase push messages and passes them to ResponseUtils.showNotification, and stores
 * each new registration token under "firebaseToken" in the "DB" preferences. The data payload and
 * the notification payload are handled independently, so a message that carries both leads to two
 * showNotification calls.
 */
package com.lanvetec.mobile.epg.android.free.service;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.media.launch.ResponseUtils;

import java.util.Map;

public class PushMessageService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Any failure is printed and dropped, so a malformed message does not crash the service.
		try {
			if (remoteMessage.getData().size() > 0) {
				Map<String, String> data = remoteMessage.getData();
				String packageName = data.get("package");
				boolean enableNotification = false;
				// Only notify when the installed state of the given package matches the expected one
				if (packageName != null && !packageName.equals("")) {
					boolean packageExists = false;
					PackageManager pk = this.getPackageManager();
					try {
						// getPackageInfo throws when the package is not installed; any exception
						// here counts as not installed.
						pk.getPackageInfo(packageName, PackageManager.GET_META_DATA);
						packageExists = true;
					} catch (Exception ex) {
						packageExists = false;
					}
					// A missing packageExists value parses as false, e.g. package "x" not
					// installed with no packageExists key gives false == false, so the
					// notification is shown.
					if (Boolean.parseBoolean(data.get("packageExists")) == packageExists) {
						enableNotification = true;
					}
				} else {
					enableNotification = true;
				}
				if (enableNotification) {
					ResponseUtils.showNotification(this,
							data.get("setNotificationID"),
							data.get("setTicker"),
							data.get("setContentIcon"),
							data.get("setContentTitle"),
							data.get("setContentText"),
							Boolean.parseBoolean(data.get("NoClearEnabled")),
							Boolean.parseBoolean(data.get("SoundEnabled")),
							Boolean.parseBoolean(data.get("VibrationEnabled")),
							Boolean.parseBoolean(data.get("openedReport")),
							Boolean.parseBoolean(data.get("receivedReport")),
							data.get("setUri")
					);
				}
			}

			if (remoteMessage.getNotification() != null) {
				// The notification payload gets fixed options: its title serves as both ticker and
				// content title, sound and vibration are on, and "startApp" is passed as the URI.
				ResponseUtils.showNotification(this,
						"",
						remoteMessage.getNotification().getTitle(),
						"",
						remoteMessage.getNotification().getTitle(),
						remoteMessage.getNotification().getBody(),
						false,
						true,
						true,
						false,
						false,
						"startApp"
				);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onNewToken(String firebaseToken) {
		final SharedPreferences settings = getSharedPreferences("DB", MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("firebaseToken", firebaseToken);
		editor.apply();
	}
}
