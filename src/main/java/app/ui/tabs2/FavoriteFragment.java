/*
 * Shows favourite channels first, in the order of MainActivity.favorites, then every other channel
 * from MainActivity.mediaItems, as a grid or card list chosen by the UseGridView preference.
 * onCreateView and updateEmptyState both copy mediaItems, write each item's index in favorites
 * into its position field and sort by it, and the adapter's FavoriteFilter then narrows the list.
 * applyFilter stores the query, rebuilds that order and filters, and drag reordering through the
 * ItemTouchHelper is attached only while the query is empty.
 */
package app.ui.tabs2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import app.schedule.ChannelItem;
import app.schedule.ChannelAdapter;
import app.schedule.ItemTouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class FavoriteFragment extends BaseListFragment {
    /**
     * Null until onCreateView runs with an activity attached; applyFilter and updateEmptyState
     * leave the list alone while it is null.
     */
    public  ChannelAdapter adapter;
    public ItemTouchHelper touchHelper;
    /**
     * Last query passed to applyFilter; onCreateView reapplies it and attaches drag only when it
     * is empty.
     */
    public String query = "";
    public boolean useGrid = true;
    public RecyclerView recyclerView;

    @Override
    public void onQueryChanged(String str) {
        // Ignores str and resets to the empty query, which also reattaches drag reordering.
        applyFilter("");
    }
    /**
     * Ascending by position; Integer.compare avoids the overflow a subtraction could hit.
     * Collections.sort is stable, so channels sharing 1000000 keep their mediaItems order.
     */
    public static int compareByPosition(ChannelItem first, ChannelItem second) {
        return Integer.compare(first.position, second.position);
    }
    @Override
    public void applyFilter(String str) {
        Log.i("exportFavorite", str);
        this.query = str;
        ChannelAdapter channelAdapter = this.adapter;
        if (channelAdapter != null) {
            // A drag reorders the shown rows and the saved favourites, not allChannels: sort again.
            updateEmptyState();
            if (channelAdapter.filter == null) {
                channelAdapter.filter = channelAdapter.new FavoriteFilter();
            }
            channelAdapter.filter.filter(str);
        }
        if (this.touchHelper != null) {
            // Drag works only on the unfiltered list; attaching null detaches the helper from the
            // RecyclerView.
            if (str.equals("")) {
                this.touchHelper.attachToRecyclerView(this.recyclerView);
            } else {
                this.touchHelper.attachToRecyclerView(null);
            }
        }
    }

    @Override
    public void updateEmptyState() {
        // Rebuilds adapter.allChannels in favourites order rather than changing any empty view;
        // applyFilter calls it just before filtering.
        ChannelAdapter adapter = this.adapter;
        if (adapter != null) {

            // A shallow copy, so sorting leaves MainActivity.mediaItems in order, but position is
            // still written on the shared ChannelItem objects.
            ArrayList<ChannelItem> arrayList = new ArrayList<>(MainActivity.mediaItems);
            Iterator<ChannelItem> it = arrayList.iterator();
            while (it.hasNext()) {
                ChannelItem next = it.next();
                // Channels that are not favourites are sorted to the end
                int indexOf = MainActivity.favorites.indexOf(next.id);
                // Example: favorites [b, a] gives b position 0, a position 1 and a non-favourite c
                // position 1000000, so the sort yields b, a, c.
                if (indexOf < 0) {
                    indexOf = 1000000;
                }
                next.position = indexOf;
            }
            Collections.sort(arrayList, FavoriteFragment::compareByPosition);
            adapter.allChannels = arrayList;

        }
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.maintab_fragment_favorite,container,false);
            Activity activity = getActivity();
            if (activity != null) {
                // The same preferences supply UseDarkTheme below; when unset, grid defaults to
                // true and dark theme to false.
                SharedPreferences sharedPref = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

                useGrid = sharedPref.getBoolean("UseGridView", true);
                // Three columns in portrait, six in landscape; used only when useGrid is true.
                int span = 3;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    span = 6;
                }

                TextView empty = root.findViewById(R.id.favoriteRecyclerEmpty);
                // Orijinal mediaItems ve favorilere bakarak yeni bir liste oluşturulur.
                ArrayList<ChannelItem> allFavorites = new ArrayList<>(MainActivity.mediaItems);
                // Same ordering as updateEmptyState, repeated here because the adapter it writes
                // to does not exist yet.
                for (ChannelItem channel : allFavorites) {
                    int pos = MainActivity.favorites.indexOf(channel.id);
                    if (pos < 0) {
                        pos = 1000000;
                    }
                    channel.position = pos;
                }
                Collections.sort(allFavorites, FavoriteFragment::compareByPosition);
                int rowId;
                if (useGrid) {
                    rowId = R.layout.medialistgridviewrow;
                } else {
                    rowId = R.layout.medialistcardviewrow;
                }

                // Favori sekmesinde kanal öğelerini gösterecek adaptör oluşturuluyor
                adapter = new ChannelAdapter(activity,
                                             rowId, allFavorites, sharedPref.getBoolean("UseDarkTheme", false));
                // Tapping a channel calls showMediaWithAd; the cast requires the host activity to
                // be MainActivity.
                adapter.listener = ((MainActivity) activity)::showMediaWithAd;
                adapter.emptyView = empty;
                adapter.favorites = MainActivity.favorites;
                if (adapter.filter == null) {
                    adapter.filter = adapter.new FavoriteFilter();
                }

                // Reapplies the stored query so a recreated view shows the same filtered list.
                adapter.filter.filter(query);

                ItemTouchCallback itc = new ItemTouchCallback(adapter);
                touchHelper = new ItemTouchHelper(itc);

                recyclerView = (RecyclerView) root.findViewById(R.id.favoriteRecyclerView);
                recyclerView.setAdapter(adapter);
                if (useGrid) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),span));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                // Same rule as applyFilter: no drag while a query is set.
                if (query.equals("")) {
                    touchHelper.attachToRecyclerView(recyclerView);
                }
            }
            return root;
        }
    /*
	*onConfigurationChanged
	* super$onConfigurationChanged *
	* useGrid doğru ise *
	oluşturulan setLayoutManager nesnesi , recyclerView'a atanıyor *
	 */
    public void onConfigurationChanged (Configuration newConfig) {
        // Only the grid's column count depends on orientation, so a linear list is left as is;
        // recyclerView must already be set by onCreateView.
        super.onConfigurationChanged(newConfig);
        if (useGrid) {
            int span = 3;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                span = 6;
            }

            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),span));
        }
    }
}
