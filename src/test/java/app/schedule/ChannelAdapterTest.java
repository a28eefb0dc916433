/*
 * Runs ChannelAdapter's filters on the calling thread through performFiltering and publishResults,
 * then reads the shown list as comma-joined ids. The three channels mix Turkish dotted and dotless
 * i and hold pipe-separated category numbers. Because these include 1 and 13, the tests can tell
 * whole-number matching from substring matching. The last test toggles favourites and moves a row,
 * then checks the order saved under Favorites.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The channel filters (search, favourites, category) and the favourites' order. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
    /**
     * Only created, not started; the adapter is given it as its Context.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).get();
    final ChannelAdapter adapter = new ChannelAdapter(activity, R.layout.medialistgridviewrow, new ArrayList<>(Arrays.asList(
            channel("1", "İzmir Haber", "News", "1"), channel("2", "Radyo Işık", "Music", "2|13"),
            channel("3", "Spor", "Football", "13|1"))), false);

    static ChannelItem channel(String id, String name, String description, String categories) {
        // Only id, name, description and categories get real values here.
        return new ChannelItem(id, name, "", description, categories, "", "", "", "", "", "", "", "", "", "");
    }

    String shown() {
        return adapter.channels.stream().map(c -> c.id).collect(Collectors.joining(","));
    }

    /**
     * Skips Filter.filter's worker thread, so the result is in channels as soon as this returns.
     */
    String search(String query) {
        ChannelAdapter.ChannelFilter filter = adapter.new ChannelFilter();
        filter.publishResults(query, filter.performFiltering(query));
        return shown();
    }

    String favourites(String query) {
        ChannelAdapter.FavoriteFilter filter = adapter.new FavoriteFilter();
        filter.publishResults(query, filter.performFiltering(query));
        return shown();
    }

    String category(String number) {
        ChannelAdapter.CategoryFilter filter = adapter.new CategoryFilter();
        filter.publishResults(number, filter.performFiltering(number));
        return shown();
    }

    @Test
    public void searchMatchesNameOrDescriptionWithDottedAndDotlessIAlike() {
        // Gives the adapter a view to show or hide, so its visibility can be checked.
        adapter.emptyView = new TextView(activity);
        assertEquals("1", search("IZMIR"));   // Turkish lower case: ızmır
        assertEquals("2", search("ışık"));
        assertEquals("2", search("RADYO IŞIK"));
        assertEquals("3", search("football"));
        // Hidden while any channel matches.
        assertEquals(View.GONE, adapter.emptyView.getVisibility());
        // A query that matches nothing empties the list and shows the empty view.
        assertEquals("", search("zzz"));
        assertEquals(View.VISIBLE, adapter.emptyView.getVisibility());
        // Empty and null queries both restore every channel and hide the empty view again.
        assertEquals("1,2,3", search(""));
        assertEquals("1,2,3", search(null));
        assertEquals(View.GONE, adapter.emptyView.getVisibility());
    }

    @Test
    public void favouritesFilterKeepsTheFavouritesThatMatch() {
        // Favourite ids, stored in an order that differs from the channel list.
        adapter.favorites = new ArrayList<>(Arrays.asList("3", "1"));
        assertEquals("1,3", favourites(""));   // in the order of allChannels, which the favourites tab sorts
        // "SPOR" matches channel 3's name after lower-casing, and 3 is a favourite.
        assertEquals("3", favourites("SPOR"));
        // Channel 2 matches the text but is no favourite.
        assertEquals("", favourites("radyo"));
        assertEquals("1,2,3", favourites(null));   // as written: null restores every channel
    }

    @Test
    public void categoryFilterMatchesWholeCategoryNumbers() {
        // Category "1" matches "1" and "13|1" but not "2|13", so categories are split on the pipe
        // and compared whole.
        assertEquals("1,3", category("1"));
        assertEquals("2,3", category("13"));
        assertEquals("", category("4"));
        // Empty and null both mean every category.
        assertEquals("1,2,3", category(""));
        assertEquals("1,2,3", category(null));
    }

    @Test
    public void theHeartAppendsOrRemovesAndAMoveSavesTheShownOrderFirst() {
        // Rows 2, 0, 1, 0 toggle channels 3, 1, 2 and then 1 again. Each addition appends, and the
        // second tap on 1 removes it, leaving "3|2".
        for (int row : new int[] { 2, 0, 1, 0 }) adapter.toggleFavorite(adapter.channels.get(row), row, activity);
        assertEquals("3|2", adapter.prefs.getString("Favorites", ""));
        // Adding channel 1 again appends it at the end instead of restoring its old place.
        adapter.toggleFavorite(adapter.channels.get(0), 0, activity);
        assertEquals("3|2|1", adapter.prefs.getString("Favorites", ""));

        // Shows only channels 1 and 3, as a filtered list would.
        adapter.channels = new ArrayList<>(Arrays.asList(adapter.allChannels.get(0), adapter.allChannels.get(2)));   // 2 not shown
        // Moving row 0 to row 1 swaps the shown list. The saved order puts the shown order first
        // (3, 1) and the hidden favourite 2 after it.
        adapter.onItemMove(0, 1);
        assertEquals("3,1", shown());
        assertEquals("3|1|2", adapter.prefs.getString("Favorites", ""));
    }
}
