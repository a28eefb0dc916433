/*
 * Each filter runs on the calling thread through performFiltering and publishResults, and its
 * result is read from visibleItems as comma-joined numbers. The fixture mixes dotted and dotless i
 * in names and keywords and uses pipe-separated tags. The row checks read the heart drawable that
 * getView sets for favourites and for others.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adapter that no screen creates yet: its three filters, the selected index and a row. */
@RunWith(RobolectricTestRunner.class)
public class MediaListAdapterTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).get();
    final MediaListAdapter adapter = new MediaListAdapter(activity, Arrays.asList(
            item("1", "İstanbul TV", "news", "news|sport"), item("2", "Radyo Işık", "music", "music"),
            item("3", "Ankara", "ISTANBUL", "sports")), false);

    /**
     * Builds an item with just the fields these tests filter on or show.
     */
    static MediaItem item(String number, String name, String keywords, String tags) {
        MediaItem item = new MediaItem();
        item.number = number;
        item.name = name;
        item.logoUrl = "";
        item.keywords = keywords;
        item.tags = tags;
        return item;
    }

    String numbers() {
        return adapter.visibleItems.stream().map(item -> item.number).collect(Collectors.joining(","));
    }

    String shown(MediaListAdapter.SearchFilter filter, String query) {
        filter.publishResults(query, filter.performFiltering(query));
        return numbers();
    }

    String shown(MediaListAdapter.TagFilter filter, String tag) {
        filter.publishResults(tag, filter.performFiltering(tag));
        return numbers();
    }

    String shown(MediaListAdapter.FavoriteSearchFilter filter, String query) {
        filter.publishResults(query, filter.performFiltering(query));
        return numbers();
    }

    /**
     * Reads, through Robolectric's shadow, which drawable resource the heart image was created
     * from.
     */
    int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.FavoriteButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void filtersSelectionAndRows() {
        // text: name or keywords, dotted and dotless i alike
        assertEquals("1,3", shown(adapter.new SearchFilter(), "ISTANBUL"));
        // "radyo ışik" finds "Radyo Işık", so the dotted and dotless i compare alike.
        assertEquals("2", shown(adapter.new SearchFilter(), "radyo ışik"));
        // Keywords count as well as names.
        assertEquals("2", shown(adapter.new SearchFilter(), "MUSIC"));
        // A null query shows every item.
        assertEquals("1,2,3", shown(adapter.new SearchFilter(), null));
        // tag: whole tags only
        assertEquals("1", shown(adapter.new TagFilter(), "sport"));
        // A prefix of a tag does not match.
        assertEquals("", shown(adapter.new TagFilter(), "spo"));
        // query holds the selected number. Item 3 is not in the list emptied by the failed tag
        // filter, so the index is -1.
        adapter.query = "3";
        assertEquals(-1, adapter.indexOfSelected());
        assertEquals("1,2,3", shown(adapter.new TagFilter(), ""));
        // Once every item is shown, number 3 sits at index 2.
        assertEquals(2, adapter.indexOfSelected());
        // favourites only
        adapter.favorites = Arrays.asList("3", "2");
        // Shows only favourites, in list order (2 before 3), not in the favourites' order.
        assertEquals("2,3", shown(adapter.new FavoriteSearchFilter(), ""));
        // Item 3 matches through its keywords; item 1 matches by name but is no favourite.
        assertEquals("3", shown(adapter.new FavoriteSearchFilter(), "istanbul"));
        // Null shows every item, favourite or not.
        assertEquals("1,2,3", shown(adapter.new FavoriteSearchFilter(), null));

        // Builds the row for item 3, a favourite, with no view to reuse.
        View row = adapter.getView(2, null, null);
        assertEquals("3", ((TextView) row.findViewById(R.id.MediaNo)).getText().toString());
        assertEquals("Ankara", ((TextView) row.findViewById(R.id.MediaName)).getText().toString());
        assertEquals(R.drawable.ic_favorite_red_24dp, heart(row));
        // Reusing that row for item 1 switches to the outline heart, so the drawable is set on
        // every bind.
        assertEquals(R.drawable.ic_favorite_border_red_24dp, heart(adapter.getView(0, row, null)));
    }
}
