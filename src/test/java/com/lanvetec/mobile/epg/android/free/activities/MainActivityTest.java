/*
 * Runs MainActivity against the stub server process. Before each test the media server address and
 * a fetched schedule are stored in the DB preferences. launch then builds a fresh activity and
 * waits until its categories and channels have arrived. Those preferences persist across launches
 * within a test, which is how the restart checks show that favourites, hidden categories and the
 * dragged order are saved.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.lanvetec.mobile.epg.android.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import app.media.launch.ResponseUtils;
import app.media.launch.TlsFetcher;
import app.schedule.ChannelAdapter;
import app.schedule.ItemTouchCallback;
import app.schedule.ScheduleItem;
import app.ui.tabs2.FavoriteFragment;
import app.ui.tabs2.MediaFragment;
import app.ui.tabs2.ScheduleFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServerProcess;
import stubs.Wait;

/**
 * MainActivity: channels, search, categories, favourites and the now-on tab, with the stand-in's
 * media list and now-on schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The seven channel names in the order the media list delivers them.
     */
    static final String[] ALL = { "Harbour News 24", "Lantern FM", "Northfield Sport", "Meadow Kids", "Valley Music TV",
            "Coastline Documentary", "Riverside Talk Radio" };
    /**
     * The app's DB preferences; values written here before a launch are what MainActivity reads.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
    ActivityController<MainActivity> controller;
    MainActivity main;
    MediaFragment channels;
    FavoriteFragment favourites;

    @BeforeClass
    public static void server() throws Exception {
        StubServerProcess.start();
    }

    /** What start-up stores: the media server and the now-on schedule. */
    @Before
    public void startedUp() {
        // Fetches the schedule through TlsFetcher and stores it decoded, as start-up does, so
        // MainActivity finds it in preferences.
        prefs.edit().putString("MediaServerUrl", "https://www.epg.example/epg/media.php").putString("ScheduleData",
                ResponseUtils.decodeResponse(new TlsFetcher().fetch("https://www.epg.example/epg/get.php", null, null, null))).commit();
    }

    void launch() throws InterruptedException {
        // Uses a new controller on every call, so later launches in one test act as restarts over
        // the same preferences.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Pager page 0 is the channels tab and page 1 the favourites tab; page 2, the now-on tab,
        // is reached through tab.
        channels = (MediaFragment) main.pagerAdapter.getItem(0);
        favourites = (FavoriteFragment) main.pagerAdapter.getItem(1);
        // Four categories and seven channels show that the list has loaded.
        Wait.until("the media list", () -> main.categories.size() == 4 && channels.adapter.channels.size() == 7);
        Thread.sleep(100);   // the filters that the list's arrival started publish too
        // Runs the main-thread work that those filters posted.
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * Waits until the adapter shows exactly these names in this order; with no names it waits for
     * an empty list.
     */
    static void shows(ChannelAdapter adapter, String... names) throws InterruptedException {
        List<String> expected = Arrays.asList(names);
        try {
            Wait.until(expected.toString(), () -> adapter.channels.stream().map(c -> c.name).collect(Collectors.toList()).equals(expected));
        } catch (AssertionError e) {
            // On a timeout, this assertEquals reports the expected and actual names instead of a
            // bare timeout.
            assertEquals(expected, adapter.channels.stream().map(c -> c.name).collect(Collectors.toList()));
        }
    }

    /**
     * Switches the pager without animation and drains the looper so the page's fragment exists;
     * only page 2's fragment is returned.
     */
    ScheduleFragment tab(int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        shadowOf(main.getMainLooper()).idle();
        return page == 2 ? (ScheduleFragment) main.pagerAdapter.getItem(2) : null;
    }

    /**
     * Expands the toolbar's search action and sets its text without submitting it.
     */
    void search(String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** Taps the heart of a row of the channels tab once the list is laid out (as the next frame does). */
    void heart(int row) {
        // Lays the list out first, so the row's child view exists before the click.
        shadowOf(main.getMainLooper()).idle();
        channels.recyclerView.getChildAt(row).findViewById(R.id.FavoriteButton).performClick();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search: gives the view itself when it has the type, otherwise the first match
     * among its children, otherwise null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /**
     * Span count of the channels grid; this cast fails in list mode.
     */
    int columns() {
        return ((GridLayoutManager) channels.recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void channelsTabShowsTheChannelsWithTheirLogosAndATapOpensThatChannel() throws Exception {
        launch();
        // Three columns in portrait.
        assertEquals(3, columns());
        assertEquals("Lantern FM", text(channels.recyclerView.getChildAt(1), R.id.MediaName));
        String logo = MainActivity.mediaItems.get(0).logoUrl;
        // Waits for the first channel's logo to reach the image loader's memory cache.
        Wait.until("the logo", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(logo, ImageLoader.getInstance().getMemoryCache()).isEmpty());

        channels.recyclerView.getChildAt(1).performClick();   // Lantern FM: direct, background player
        Intent player = shadowOf(main).getNextStartedService();
        assertEquals("com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService", player.getComponent().getClassName());
        assertEquals("https://www.epg.example/radio/2", player.getStringExtra("MediaUrl"));
        main.showMediaList("{\"channels\":[]}");   // an answer that cannot be read leaves the list
        // The seven channels stay in place.
        assertEquals(7, MainActivity.mediaItems.size());

        tab(2);   // a visited "Now on" tab must survive the rotation too
        RuntimeEnvironment.setQualifiers("+land");
        // Hands the landscape configuration to the running activity, after which the grid is
        // expected to have six columns.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        tab(0);
        assertEquals(6, columns());

        // With the grid turned off, the next launch uses a layout manager that is not a grid but
        // keeps the same row order.
        prefs.edit().putBoolean("UseGridView", false).commit();
        launch();
        assertFalse(channels.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Lantern FM", text(channels.recyclerView.getChildAt(1), R.id.MediaName));
    }

    @Test
    public void searchTextGoesToEveryTab() throws Exception {
        // Stores favourite ids 7, 2 and 1, so the favourites tab lists Riverside, Lantern and
        // Harbour in that order.
        prefs.edit().putString("Favorites", "7|2|1").commit();
        launch();
        // Visits the now-on tab first so its fragment exists to receive the search.
        ScheduleFragment schedule = tab(2);

        search("radio");   // a name or a description
        shows(channels.adapter, "Lantern FM", "Riverside Talk Radio");
        // Favourites keep their saved order, Riverside before Lantern, while the channels tab
        // keeps the list's order.
        shows(favourites.adapter, "Riverside Talk Radio", "Lantern FM");

        search("RIVERSIDE");   // dotless ı after Turkish lower-casing, as the dotted i of "Riverside"
        shows(channels.adapter, "Riverside Talk Radio");
        // The now-on tab filters by channel name too.
        Wait.until("the schedule by channel", () -> schedule.adapter.schedules.size() == 1
                && schedule.adapter.schedules.get(0).mediaName.equals("Riverside Talk Radio"));

        // Takes the first channel's current programme name from the stored schedule.
        String programme = new JSONArray(prefs.getString("ScheduleData", "")).getJSONObject(0).getJSONObject("now").getString("name");
        search(programme);
        Wait.until("the schedule by programme", () -> !schedule.adapter.schedules.isEmpty());
        // Every remaining row has a programme name equal to the query.
        for (ScheduleItem row : schedule.adapter.schedules) assertEquals(programme, row.contentName);

        search("zzz");
        shows(channels.adapter);
        shows(favourites.adapter);
        // The now-on tab shows its empty view when nothing matches.
        Wait.until("the schedule's empty view", () -> schedule.getView().findViewById(R.id.scheduleListEmpty).isShown());
        assertEquals(View.VISIBLE, channels.emptyView.getVisibility());
        assertEquals(View.VISIBLE, favourites.adapter.emptyView.getVisibility());

        search("");
        // Clearing the query brings back all seven channels.
        shows(channels.adapter, ALL);
        assertEquals(View.GONE, channels.emptyView.getVisibility());
    }

    @Test
    public void aCategoryShowsItsChannelsAndTheDialogHidesItForGood() throws Exception {
        launch();
        Spinner spinner = main.findViewById(R.id.categorySpinner);
        spinner.setSelection(2);   // Music, number 2
        shows(channels.adapter, "Lantern FM", "Valley Music TV", "Riverside Talk Radio");
        spinner.setSelection(0);
        shows(channels.adapter, ALL);

        // Opens the categories dialog, which shows one switch per category.
        shadowOf(main).clickMenuItem(R.id.action_categories);
        // Searches the dialog's view tree for its ListView.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(main.getMainLooper()).idle();
        // Clicking Sport turns its switch off while News stays on, and the spinner shrinks to four
        // entries.
        list.performItemClick(list.getChildAt(2), 2, 2);   // Sport
        shadowOf(main.getMainLooper()).idle();
        assertFalse(find(list.getChildAt(2), SwitchCompat.class).isChecked());
        assertTrue(find(list.getChildAt(1), SwitchCompat.class).isChecked());
        assertEquals(4, spinner.getAdapter().getCount());

        launch();   // kept after a restart
        // Sport stays out of the spinner after the restart, so the hidden category was saved.
        assertEquals("[All categories, News, Music, Family]", main.spinnerCategories.stream().map(c -> c.name).collect(Collectors.toList()).toString());
    }

    @Test
    public void theHeartKeepsFavouritesInOrderAndADragReordersThem() throws Exception {
        launch();
        shows(favourites.adapter);
        heart(4);   // Valley Music TV
        heart(1);   // Lantern FM
        // Favourites appear in the order the hearts were tapped.
        shows(favourites.adapter, "Valley Music TV", "Lantern FM");

        launch();   // kept after a restart, in saved order
        shows(favourites.adapter, "Valley Music TV", "Lantern FM");
        shadowOf(main.getMainLooper()).idle();
        assertEquals(1, favourites.recyclerView.getItemDecorationCount());   // the drag helper
        // Calls onMove directly to swap the first two favourites, as a drag would.
        new ItemTouchCallback(favourites.adapter).onMove(favourites.recyclerView,
                favourites.recyclerView.findViewHolderForAdapterPosition(0), favourites.recyclerView.findViewHolderForAdapterPosition(1));
        search("music");
        assertEquals(0, favourites.recyclerView.getItemDecorationCount());   // no drag while searching
        search("");
        // The swapped order shows once the search is cleared, and the drag helper returns.
        shows(favourites.adapter, "Lantern FM", "Valley Music TV");
        assertEquals(1, favourites.recyclerView.getItemDecorationCount());

        launch();
        // The dragged order survived a restart.
        shows(favourites.adapter, "Lantern FM", "Valley Music TV");
        heart(1);   // Lantern FM out again
        shows(favourites.adapter, "Valley Music TV");
        // Only Valley Music TV's id, 5, remains in the saved list.
        assertEquals("5", prefs.getString("Favorites", ""));
    }

    @Test
    public void nowOnTabShowsEachChannelsProgrammeAndATapOpensItsGuide() throws Exception {
        // Read before the launch, so later steps can edit this copy and store it back.
        JSONArray data = new JSONArray(prefs.getString("ScheduleData", ""));
        launch();
        ListView list = tab(2).getView().findViewById(R.id.scheduleList);
        // One row per channel.
        assertEquals(7, list.getAdapter().getCount());
        JSONObject now = data.getJSONObject(1).getJSONObject("now");
        View row = list.getChildAt(1);
        assertEquals("Lantern FM", text(row, R.id.MediaName));
        assertEquals(now.getString("name"), text(row, R.id.ContentName));
        // The time column joins start and end with " - ".
        assertEquals(now.getString("start") + " - " + now.getString("end"), text(row, R.id.ContentTime));

        // A tap opens ScheduleActivity with that channel's number and name.
        list.performItemClick(row, 1, 1);
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("2", guide.getStringExtra("MediaNo"));
        assertEquals("Lantern FM", guide.getStringExtra("MediaName"));
        // turning the screen restores the tab with its rows
        controller.recreate();
        // recreate builds a new activity, so it is fetched from the controller again.
        assertEquals(7, ((ListView) controller.get().findViewById(R.id.scheduleList)).getAdapter().getCount());

        // Empty and unreadable stored schedules both give an empty tab.
        for (String stored : new String[] { "", "error" }) {
            prefs.edit().putString("ScheduleData", stored).commit();
            launch();
            assertEquals(0, tab(2).adapter.getCount());
        }
        // a row without a key ends the parsing there: the rows before it stay
        data.getJSONObject(2).getJSONObject("now").remove("end");
        // Gives row 0 an empty logo, so its logo view is hidden for the reuse check below.
        data.getJSONObject(0).put("logo", "");
        prefs.edit().putString("ScheduleData", data.toString()).commit();
        launch();
        assertEquals(2, tab(2).adapter.getCount());
        // a row that hid an empty logo shows the next row's logo when it is reused
        View reused = tab(2).adapter.getView(0, null, list);
        // The reused row shows its logo again, so the logo's visibility is set on every bind.
        assertEquals(View.VISIBLE, tab(2).adapter.getView(1, reused, list).findViewById(R.id.MediaLogo).getVisibility());
    }
}
