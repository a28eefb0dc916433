/*
 * Robolectric tests of MediaLauncher. The first walks MainActivity's seven channels from the stub
 * server and checks which player each OpenType starts. The second drives openByType against a
 * local HttpServer that serves whatever the static page holds at request time, so each assertion
 * sees the page set just before it. That server keeps every request body in reports for the whole
 * class, which is how the posted failure reports are checked.
 */
package app.media.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvetec.mobile.epg.android.free.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import app.schedule.ChannelItem;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServerProcess;
import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class MediaLauncherTest {
    /** Made-up pages, served locally; what is posted there (the failure reports) is kept. */
    static volatile String page = "", url, reports = "";

    /**
     * Runs once for the class, so the local server and its growing reports outlive each test.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServerProcess.start();
        // Port 0 lets the system choose a free port, which is read back into url once the server
        // has started.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", ex -> {
            // Appends every request body, whatever the request, so the failure reports posted to
            // ReportServerUrl collect here.
            reports += new String(ex.getRequestBody().readAllBytes());
            // page.length() counts chars, which equals the byte count only for ASCII pages like
            // the ones these tests set.
            ex.sendResponseHeaders(200, page.length());
            ex.getResponseBody().write(page.getBytes());
            ex.close();
        });
        local.start();
        url = "http://127.0.0.1:" + local.getAddress().getPort() + "/";
    }

    /**
     * Gives the latest dialog only while it is a showing AlertDialog, so a link picker dismissed
     * earlier counts as no picker.
     */
    static AlertDialog picker() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void eachChannelOfTheStandInOpensByItsOpenTypeInItsPlayer() throws Exception {
        // mediaItems is static, and channels left from an earlier test would break the count of
        // seven.
        MainActivity.mediaItems.clear();
        // MainActivity reads the media server address from the DB preferences while it starts, so
        // the address must be stored before setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0).edit().putString("MediaServerUrl", "https://www.epg.example/epg/media.php").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("the channel list", () -> MainActivity.mediaItems.size() == 7);
        // Each entry is a prefix, indexed by channel id minus one. It holds the component name,
        // the media URL without its host, and then either AutoStart or the popup player's user
        // agent.
        String[] expected = {"PopupPlayerService stream/harbour.m3u8", "BackgroundPlayerService radio/2 true", "WebPlayerActivity stream/northfield.m3u8",
                "PopupPlayerService stream/meadow.m3u8 Mozilla/5.0 (Linux; Android 10) StandInPlayer/1.0", "WebPlayerActivity stream/valley_hd.m3u8?token=",
                "PopupPlayerService stream/coastline.m3u8", "BackgroundPlayerService radio/7 true"};
        for (ChannelItem channel : MainActivity.mediaItems) {
            main.showMediaWithAd(channel);
            if (channel.id.equals("5")) {
                // two links once the repeat and the elided one are dropped, and no LinkIndex: the user picks
                Wait.until("the link picker", () -> picker() != null);
                ListView links = picker().getListView();
                assertEquals("2 Link 2", links.getCount() + " " + links.getItemAtPosition(1));
                // Choosing the second link lets the launcher go on to the player expected for
                // channel 5.
                links.performItemClick(null, 1, 1);
            }
            // One-element array so the lambda can hand out the intent it found.
            Intent[] next = new Intent[1];
            // Polls for a started activity or a started service, because the OpenType decides
            // which kind of player the channel gets. Each getNext call consumes its intent, so
            // every pass of the loop sees only its own channel's start.
            Wait.until("a player", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null || (next[0] = shadowOf(main).getNextStartedService()) != null);
            // substring(8) cuts the package prefix, e.g. ".player.PopupPlayerService" becomes
            // "PopupPlayerService". An intent without extras is read as the popup player's, whose
            // URL and user agent come from preferences. Other players carry MediaUrl and AutoStart
            // as extras.
            String player = next[0].getComponent().getShortClassName().substring(8) + " " + (next[0].getExtras() == null
                    ? main.prefs.getString("PopupPlayer_MediaUrl", "") + " " + main.prefs.getString("PopupPlayer_UserAgent", "")
                    : next[0].getStringExtra("MediaUrl") + " " + next[0].getStringExtra("AutoStart"));
            assertTrue(player, player.replace("https://www.epg.example/", "").startsWith(expected[Integer.parseInt(channel.id) - 1]));
        }
    }

    /** Opens a made-up channel 8: the media URL handed on, the picker's size or the toast. */
    static String open(AppCompatActivity activity, String openType, String pattern, String staticText, String linkIndex) throws InterruptedException {
        // Clears the previous toast so the wait only sees a toast raised by this open.
        ShadowToast.reset();
        String[] result = {null};
        // The callback type is pointed at port 1 on the local host, where nothing answers, so its
        // fetch fails. Every other type fetches the local server's current page. The last argument
        // records the MediaUrl of the message and returns true only when one was present.
        new MediaLauncher().openByType(activity, "8", "Test", openType.equals("callback") ? "http://127.0.0.1:1/" : url, "hls", "web", "true",
                openType, pattern, staticText, linkIndex, "", "", message -> (result[0] = message.getData().getString("MediaUrl")) != null);
        // Waits for whichever outcome comes first: a handed-on URL, a toast, or a showing picker.
        Wait.until(openType, () -> result[0] != null || ShadowToast.getLatestToast() != null || picker() != null);
        // A showing picker counts first, then a URL, then the toast text.
        return picker() != null ? "picker " + picker().getListView().getCount() : result[0] != null ? result[0] : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void linkExtractionIndexesAndFailures() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Sends failure reports to the local server, where reports collects them.
        activity.getSharedPreferences("DB", 0).edit().putString("ReportServerUrl", url).commit();
        // graphm3u8: repeats and elided links dropped, first-seen order, only the first 20 pieces
        page = "http://h/0.m3u8 http://h/1.m3u8 http://h/0.m3u8 http://h/.../x.m3u8";
        // Of the first 20 pieces (0, 1, 0 again, the elided one, then 2 to 17), 18 distinct links
        // remain for the picker.
        for (int i = 2; i < 25; i++) page += " <a href=\"http://h/" + i + ".m3u8?k=" + i + "\">";
        assertEquals("picker 18", open(activity, "graphm3u8", "", "", ""));
        picker().dismiss();
        // LinkIndex counts from 0 over those 18 links. 2 picks the third link, "last" the
        // eighteenth, and 18, one past the end, falls back to the first.
        assertEquals("http://h/2.m3u8?k=2", open(activity, "graphm3u8", "", "", "2"));
        assertEquals("http://h/17.m3u8?k=17", open(activity, "graphm3u8", "", "", "last"));
        assertEquals("http://h/0.m3u8", open(activity, "graphm3u8", "", "", "18"));
        // Holds the two toast texts and a pattern whose group 1 is the text between i tags.
        String error = "The channel could not be opened.", notFound = "The channel was not found.", i = "<i>([^<]+)</i>";
        page = "x.m3u8 http://h/1.m3u8";
        // Here the result is the general error toast, not a URL, although one full link is on the
        // page.
        assertEquals(error, open(activity, "graphm3u8", "", "", ""));
        // the regex variants count every match from 0; staticpattern puts StaticText in front
        page = "<i>a</i>\n<i> b\\ </i><i>c</i>";
        // Match 1 is " b\ ", which comes back as "b": the spaces and the backslash are stripped.
        assertEquals("b", open(activity, "pattern", i, "", "1"));
        // Match 2 is "c", with StaticText put in front of it.
        assertEquals("http://h/c", open(activity, "staticpattern", i, "http://h/", "2"));
        // A LinkIndex that is not a number gives the general error.
        assertEquals(error, open(activity, "pattern", i, "", "x"));
        // Index 3 lies past the three matches, so both regex variants give the not-found toast.
        assertEquals(notFound, open(activity, "pattern", i, "", "3"));
        assertEquals(notFound, open(activity, "staticpattern", i, "", "3"));
        // Splitting on the fail marker into three pieces means two bodies containing it have
        // arrived.
        Wait.until("two reports", () -> reports.split("\r\n\r\nfail\r\n").length == 3);
        // The channel id 8 also appears as a separate body line twice, and one report names the
        // staticpattern type.
        assertTrue(reports, reports.split("\r\n\r\n8\r\n").length == 3 && reports.contains("\r\n\r\nstaticpattern\r\n"));
        // a failed fetch, an answer that is no media description, an OpenType the app does not know
        assertEquals(error, open(activity, "callback", "", "http://127.0.0.1:1/", ""));
        // The page still holds the i-tag text, which jsonitem cannot read as a media description.
        assertEquals(error, open(activity, "jsonitem", "", "", ""));
        // An unknown type gets its own device toast rather than the general error.
        assertEquals("This channel cannot be played on this device.", open(activity, "rtmp", "", "", ""));
    }
}
