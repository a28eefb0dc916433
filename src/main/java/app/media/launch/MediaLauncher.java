/*
 * Turns a media entry into a playable address and hands it to the caller's Handler.Callback as a
 * Message whose Bundle carries the same twelve string keys in every branch. openByType picks a
 * branch from openType. "direct" delivers at once. "callback" and "jsonitem" fetch a JSON
 * description of another entry and call openByType again with it. "pattern", "staticpattern" and
 * "graphm3u8" fetch a page on a worker thread, pull links out of it, and then return to the UI
 * thread, where a deliver method dismisses the progress dialog and either shows a toast or sends
 * the Message. The worker and UI halves pass one string between them: "", "error" and "notfound"
 * are status values, and anything else is the result.
 */
package app.media.launch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvetec.mobile.epg.android.free.R;

import app.util.helpers.Helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaLauncher {
	public MediaLauncher() {}
	
	/**
	 * Shows dialogs and toasts directly, so call it on the UI thread. getResult runs on the
	 * caller's thread for "direct" and from runOnUiThread in the other branches. Because fetched
	 * JSON can name any OpenType, calls can chain, for example callback, then jsonitem, then
	 * direct.
	 */
	public void openByType(final Activity activity, final String mediaNo, final String mediaName, final String mediaUrl, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final String linkIndex,final String headers, final String userAgent, final Handler.Callback getResult) {
		
		// Stops before any dialog is shown for an activity that is closing.
		if (activity.isFinishing()) {
			return;
		}

		// A null openType throws NullPointerException here, because a String switch calls hashCode
		// on it.
		switch (openType) {
			// Passes the incoming fields through unchanged, with no network access.
			case "direct": {
				Bundle bundle = new Bundle();
				bundle.putString("MediaNo", mediaNo);
				bundle.putString("MediaName", mediaName);
				bundle.putString("MediaUrl", mediaUrl);
				bundle.putString("MediaType", mediaType);
				bundle.putString("PlayerType", playerType);
				bundle.putString("PlayerControl", playerControl);
				bundle.putString("OpenType", openType);
				bundle.putString("PatternText", patternText);
				bundle.putString("StaticText", staticText);
				bundle.putString("LinkIndex", linkIndex);
				bundle.putString("Headers", headers);
				bundle.putString("UserAgent", userAgent);
				Message msg = new Message(); msg.setData(bundle); getResult.handleMessage(msg);
				break;
			}
			case "callback": {
				final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true); dialog.show();

				// Both blocking fetches run in order on one worker thread: first the media page,
				// then the POST of its body as "source". Only the second reply is parsed, on the
				// UI thread.
				Runnable task = () -> {
					final String output = new TlsFetcher().fetch(mediaUrl, null, headers, userAgent);

					HashMap<String, String> params = new HashMap<>(); params.put("source", output);

					// the fetched page is posted to the callback address, which answers with the media description
					final String result = new TlsFetcher().fetch(staticText, params, headers, userAgent);

					activity.runOnUiThread(() -> {
						// If the activity is finishing, the dialog is not dismissed and nothing is
						// delivered.
						if (!activity.isFinishing()) {
							dialog.dismiss();
							// A failed fetch, bad JSON, or JSON missing any of the twelve keys
							// (getString throws) falls through to the error toast. The return
							// after the recursive call is what skips the toast on success.
							if (!result.equals("") && !result.equals("error")) {
								try {
									JSONObject json = new JSONObject(result);
									// The reply's OpenType chooses the next branch, and getResult
									// is carried along unchanged.
									openByType(activity,json.getString("MediaNo"),json.getString("MediaName"),json.getString("MediaUrl"),json.getString("MediaType"),json.getString("PlayerType"),json.getString("PlayerControl"),json.getString("OpenType"),json.getString("PatternText"),json.getString("StaticText"),json.getString("LinkIndex"),json.getString("Headers"),json.getString("UserAgent"),getResult);
									return;
								}
								catch (Exception e) {}
							}
							Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
						}
					});
				};

				new Thread(task).start();
				break;
			}
			case "jsonitem": {
				final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true); dialog.show();

				// Same as the callback branch, but with a single fetch whose body must already be
				// the JSON description.
				Runnable r = () -> {
					final String returnValue = new TlsFetcher().fetch(mediaUrl, null, headers, userAgent);

					activity.runOnUiThread(() -> {
						if (!activity.isFinishing()) {
							dialog.dismiss();
							if (!returnValue.equals("") && !returnValue.equals("error")) {
								try {
									JSONObject json = new JSONObject(returnValue);
									openByType(activity,json.getString("MediaNo"),json.getString("MediaName"),json.getString("MediaUrl"),json.getString("MediaType"),json.getString("PlayerType"),json.getString("PlayerControl"),json.getString("OpenType"),json.getString("PatternText"),json.getString("StaticText"),json.getString("LinkIndex"),json.getString("Headers"),json.getString("UserAgent"),getResult);
									return;
								}
								catch (Exception e) {}
							}
							Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
						}
					});
				};

				new Thread(r).start();
				break;
			}
			case "graphm3u8": {
				ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true); dialog.show();

				// Each helper takes its arguments in its own order. Here linkIndex comes before
				// mediaName, and mediaName before mediaNo, so check the signature when editing
				// these calls.
				new Thread(() -> fetchGraphM3u8Links(mediaUrl, headers, userAgent, activity, dialog, linkIndex, mediaName, mediaNo, mediaType, playerType, playerControl, openType, patternText, staticText, getResult)).start();
				break;
			}
			case "pattern": {
				ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true); dialog.show();

				new Thread(() -> fetchRegexLink(mediaUrl,headers,userAgent,patternText,linkIndex,activity,dialog,mediaNo,mediaName,mediaType,playerType,playerControl,openType,staticText,getResult)).start();
				break;
			}
			case "staticpattern": {
				ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true); dialog.show();

				// fetchIndexedRegexLink takes staticText right after mediaName, which differs from
				// fetchRegexLink.
				new Thread(() -> fetchIndexedRegexLink(mediaUrl,headers,userAgent,patternText,linkIndex,activity,dialog,mediaNo,mediaName,staticText,mediaType,playerType,playerControl,openType,getResult)).start();
				break;
			}
			default: {
				// An unknown openType only shows a toast, and getResult is never called.
				Toast.makeText(activity, activity.getString(R.string.opentype_IncompatibleContent), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Runs on a worker thread. Line breaks are removed first, so a pattern can match across lines
	 * without DOTALL. It returns capture group 1 of the zero-based index-th match. For example,
	 * with linkIndex "2" and matches yielding a, b and c, the result is "c".
	 * deliverStaticPatternLink later prefixes the result with staticText.
	 */
	public static void fetchIndexedRegexLink(final String address, final String headers, final String userAgent, final String regexPattern, final String regexReturnIndex, final Activity activity, final ProgressDialog dialog, final String mediaNo, final String mediaName, final String staticText, final String mediaType, final String playerType, final String playerControl, final String openType, final Handler.Callback getResult) {

		String page = new TlsFetcher().fetch(address, null, headers, userAgent);

		// Stays "error" if anything below throws. That includes a pattern with no group (group(1)
		// throws), a non-numeric linkIndex, or an OutOfMemoryError on a very large page.
		String returnValue = "error";

		try {
			page = page.replace(Character.toString('\n'), "");
			page = page.replace(Character.toString('\r'), "");

			final Matcher matcher = Pattern.compile(regexPattern).matcher(page);

			int index = 0;

			if (regexReturnIndex == null || regexReturnIndex.equals("")) {
				index = 0;
			}
			else {
				index = Integer.parseInt(regexReturnIndex);
			}

			int count = 0;

			while (true) {
				if (matcher.find()) {
					String returnTxt = matcher.group(1);
					if (returnTxt != null && index == count) {
						// Removing backslashes turns escaped slashes such as "\/" in
						// script-embedded URLs into plain "/".
						returnValue = returnTxt.replace("\\", "").trim();
						break;
					}
					++count;
				}
				else {
					// Running out of matches before the index is reached gives "notfound", which
					// the UI side reports as a failure.
					returnValue = "notfound"; break;
				}
			}
		}
		catch (Exception | OutOfMemoryError e) {}
		final String finalReturnValue = returnValue;
		activity.runOnUiThread(() -> deliverStaticPatternLink(activity, dialog, finalReturnValue, mediaNo, mediaName, staticText, mediaType, playerType, playerControl, openType, regexPattern, regexReturnIndex, headers, userAgent, getResult));
	}

	/**
	 * Finds up to 20 distinct ".m3u8" addresses in the page and sends them to handleFetchedLinks
	 * as a JSON array string. Splitting on ".m3u8" leaves each address split across two
	 * neighbouring pieces. The start is taken from the last "http" in the earlier piece, and the
	 * tail from the later piece up to its first terminator.
	 */
	public static void fetchGraphM3u8Links(final String address, final String headers, final String userAgent, final Activity activity, final ProgressDialog dialog, final String linkIndex, final String mediaName, final String mediaNo, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final Handler.Callback getResult) {
		String data = new TlsFetcher().fetch(address, null, headers, userAgent);

		String returnValue = "error";

		try {
			data = data.replace(Character.toString('\n'), "");
			data = data.replace(Character.toString('\r'), "");
			// trailing text keeps the part after the last ".m3u8" from being dropped by split
			data = data + " graphm3u8";

			if (data.contains(".m3u8")) {
				String[] first = data.split("\\.m3u8");

				ArrayList<String> found = new ArrayList<>();

				for (int count = 0, arrayLength = first.length - 1; count < arrayLength; ++count) {
					String thisPartM3u8 = first[count];
					String thisPartURL = first[count + 1];
					thisPartM3u8 = thisPartM3u8.substring(thisPartM3u8.lastIndexOf("http"));

					// The lazy group 1 is the text before the first quote, "&amp", apostrophe,
					// "<", new scheme, "#EXT" or space. The appended " graphm3u8" makes sure the
					// final piece has a space to stop at.
					final Matcher matcher = Pattern.compile("(.*?)(\"|&amp|'|<|http:|https:|rtmp:|rtsp:|#EXT| )").matcher(thisPartURL);
					String tmpUrl;

					if (matcher.find()) {
						tmpUrl = thisPartM3u8 + ".m3u8" + matcher.group(1);
					}
					else {
						tmpUrl = thisPartM3u8 + ".m3u8";
					}

					tmpUrl = tmpUrl.replace("\\", "");

					// Candidates containing "..." are dropped, and repeats keep only their first
					// position, so the order follows the page.
					if (!tmpUrl.contains("...") && !found.contains(tmpUrl)) {
						found.add(tmpUrl);
					}

					// Caps the scan at 20 pairs, and so at most 20 links.
					if (20 <= count + 1) {
						break;
					}
				}
				JSONArray arr = new JSONArray(found);
				returnValue = arr.toString();
			} else {
				returnValue = "notfound";
			}
		}
		catch (Exception | OutOfMemoryError e) {}
		final String finalReturnValue = returnValue;
		activity.runOnUiThread(() -> handleFetchedLinks(activity, dialog, finalReturnValue, linkIndex, mediaName, mediaNo, mediaType, playerType, playerControl, openType, patternText, staticText, headers, userAgent, getResult));
	}

	/**
	 * Uses the same extraction as fetchIndexedRegexLink. The difference is that deliverPatternLink
	 * uses the matched text itself as MediaUrl, with no prefix.
	 */
	public static void fetchRegexLink(final String address, final String headers, final String userAgent, final String regexPattern, final String regexReturnIndex, final Activity activity, final ProgressDialog dialog, final String mediaNo, final String mediaName, final String mediaType, final String playerType, final String playerControl, final String openType, final String staticText, final Handler.Callback getResult) {

		String page = new TlsFetcher().fetch(address, null, headers, userAgent);

		String returnValue = "error";

		try {
			page = page.replace(Character.toString('\n'), "");
			page = page.replace(Character.toString('\r'), "");

			final Matcher matcher = Pattern.compile(regexPattern).matcher(page);

			int index = 0;

			if (regexReturnIndex == null || regexReturnIndex.equals("")) {
				index = 0;
			}
			else {
				index = Integer.parseInt(regexReturnIndex);
			}

			int count = 0;

			while (true) {
				if (matcher.find()) {
					String returnTxt = matcher.group(1);
					if (returnTxt != null && index == count) {
						returnValue = returnTxt.replace("\\", "").trim();
						break;
					}
					++count;
				}
				else {
					returnValue = "notfound"; break;
				}
			}
		}
		catch (Exception | OutOfMemoryError e) {}
		final String finalReturnValue = returnValue;
		activity.runOnUiThread(() -> deliverPatternLink(activity, dialog, finalReturnValue, mediaNo, mediaName, mediaType, playerType, playerControl, openType, regexPattern, staticText, regexReturnIndex, headers, userAgent, getResult));
	}

	/**
	 * Runs on the UI thread. If there are several links and linkIndex is empty, it shows a chooser
	 * and returns, so delivery happens later from the click. Otherwise it picks one link and
	 * delivers it at once.
	 */
	public static void handleFetchedLinks(final Activity activity, final ProgressDialog dialog, String returnValue, final String linkIndex, final String mediaName, final String mediaNo, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final String headers, final String userAgent, final Handler.Callback getResult) {
		if (activity.isFinishing()) {
			return;
		}
		dialog.dismiss();
		// "" and "error" mean the fetch or parse failed. "notfound" means the page loaded but held
		// no match, and only that case is reported through Helpers.sendFailureReport.
		if (returnValue.equals("") || returnValue.equals("error")) {
			Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
			return;
		}
		else if (returnValue.equals("notfound")) {
			Helpers.sendFailureReport(activity, mediaNo, "fail", "graphm3u8");
			Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_SHORT).show();
			return;
		}
		final JSONArray foundLinks;
		try {
			foundLinks = new JSONArray(returnValue);

			// several links and no preset index: let the user pick one
			if (foundLinks.length() > 1 && linkIndex.equals("")) {
				// Labels are "Link 1" to "Link n", in array order, so the item the user taps maps
				// straight to the same array index.
				final ArrayList<String> labels = new ArrayList<>();
				for (int i = 1; i <= foundLinks.length(); i++) {
					String listedStream = "Link " + i;
					labels.add(listedStream);
				}
				final CharSequence[] sequences = labels.toArray(new CharSequence[labels.size()]);
				AlertDialog.Builder alert = new AlertDialog.Builder(activity); alert.setTitle(mediaName);

				DialogInterface.OnClickListener itemClickListener = (di, which) -> deliverChosenLink(mediaNo, mediaName, foundLinks, mediaType, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, getResult, di, which);

				alert.setItems(sequences, itemClickListener);
				alert.show();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Index choice: "last" takes the final link, and an in-range number takes that link. An
		// out-of-range number falls back to 0, and so does an unparseable value such as "" with a
		// single link. For example, with 3 links, "5" becomes 0 and "last" becomes 2.
		int int_linkIndex = 0;
		try {
			if (linkIndex.equals("last")) {
				int_linkIndex = foundLinks.length() - 1;
			}
			else {
				int_linkIndex = Integer.parseInt(linkIndex);
				if (int_linkIndex >= foundLinks.length()) {
					int_linkIndex = 0;
				}
			}
		}
		catch (Exception e) {}
		try {
			Bundle bundle = new Bundle();
			bundle.putString("MediaNo", mediaNo);
			bundle.putString("MediaName", mediaName);
			// Only MediaUrl changes. linkIndex is passed on as received, including "last".
			bundle.putString("MediaUrl", foundLinks.getString(int_linkIndex));
			bundle.putString("MediaType", mediaType);
			bundle.putString("PlayerType", playerType);
			bundle.putString("PlayerControl", playerControl);
			bundle.putString("OpenType", openType);
			bundle.putString("PatternText", patternText);
			bundle.putString("StaticText", staticText);
			bundle.putString("LinkIndex", linkIndex);
			bundle.putString("Headers", headers);
			bundle.putString("UserAgent", userAgent);
			Message msg = new Message(); msg.setData(bundle); getResult.handleMessage(msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the chooser listener on the UI thread. which is the zero-based list position, so
	 * tapping "Link 1" sends foundLinks[0]. A JSONException from getString is printed, and nothing
	 * is delivered.
	 */
	public static void deliverChosenLink(final String mediaNo, final String mediaName, final JSONArray foundLinks, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, String linkIndex, final String headers, final String userAgent, final Handler.Callback getResult, final DialogInterface di, final int which) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("MediaNo", mediaNo);
			bundle.putString("MediaName", mediaName);
			bundle.putString("MediaUrl", foundLinks.getString(which));
			bundle.putString("MediaType", mediaType);
			bundle.putString("PlayerType", playerType);
			bundle.putString("PlayerControl", playerControl);
			bundle.putString("OpenType", openType);
			bundle.putString("PatternText", patternText);
			bundle.putString("StaticText", staticText);
			bundle.putString("LinkIndex", linkIndex);
			bundle.putString("Headers", headers);
			bundle.putString("UserAgent", userAgent);
			Message msg = new Message(); msg.setData(bundle); getResult.handleMessage(msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by the "pattern" branch. The argument order is patternText, staticText, linkIndex,
	 * which differs from deliverStaticPatternLink.
	 */
	public static void deliverPatternLink(final Activity activity, final ProgressDialog dialog, final String returnValue, final String mediaNo, final String mediaName, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final String linkIndex, final String headers, final String userAgent, final Handler.Callback getResult) {
		if (activity.isFinishing()) {
			return;
		}
		// Dismissed before any outcome is decided, so the dialog closes on success and on failure
		// alike.
		dialog.dismiss();
		if (returnValue.equals("") || returnValue.equals("error")) {
			Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
			return;
		}
		else if (returnValue.equals("notfound")) {
			Helpers.sendFailureReport(activity, mediaNo, "fail", "pattern");
			Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("MediaNo", mediaNo);
		bundle.putString("MediaName", mediaName);
		// The extracted text must already be a complete address, because nothing is prepended
		// here.
		bundle.putString("MediaUrl", returnValue);
		bundle.putString("MediaType", mediaType);
		bundle.putString("PlayerType", playerType);
		bundle.putString("PlayerControl", playerControl);
		bundle.putString("OpenType", openType);
		bundle.putString("PatternText", patternText);
		bundle.putString("StaticText", staticText);
		bundle.putString("LinkIndex", linkIndex);
		bundle.putString("Headers", headers);
		bundle.putString("UserAgent", userAgent);
		Message msg = new Message(); msg.setData(bundle); getResult.handleMessage(msg);
	}

	/**
	 * The argument order puts staticText right after mediaName, and patternText after openType.
	 */
	public static void deliverStaticPatternLink(final Activity activity, final ProgressDialog dialog, final String returnValue, final String mediaNo, final String mediaName, final String staticText, final String mediaType, final String playerType, final String playerControl, final String openType, final String patternText, final String linkIndex,final String headers, final String userAgent, final Handler.Callback getResult) {
		if (activity.isFinishing()) {
			return;
		}
		dialog.dismiss();
		if (returnValue.equals("") || returnValue.equals("error")) {
			Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_SHORT).show();
			return;
		}
		else if(returnValue.equals("notfound")) {
			// Reported under "staticpattern" so it can be told apart from the plain pattern mode.
			Helpers.sendFailureReport(activity, mediaNo, "fail", "staticpattern");
			Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("MediaNo", mediaNo);
		bundle.putString("MediaName", mediaName);
		// staticText acts as a base that the match is appended to. For example, "base/" plus
		// "abc.m3u8" gives "base/abc.m3u8". staticText is also passed on unchanged.
		bundle.putString("MediaUrl", staticText + returnValue);
		bundle.putString("MediaType", mediaType);
		bundle.putString("PlayerType", playerType);
		bundle.putString("PlayerControl", playerControl);
		bundle.putString("OpenType", openType);
		bundle.putString("PatternText", patternText);
		bundle.putString("StaticText", staticText);
		bundle.putString("LinkIndex", linkIndex);
		bundle.putString("Headers", headers);
		bundle.putString("UserAgent", userAgent);
		Message msg = new Message(); msg.setData(bundle); getResult.handleMessage(msg);
	}
}
