/*
 * Lists every channel in MainActivity.mediaItems through a ChannelAdapter, as a grid or card list
 * chosen by the UseGridView preference. applyFilter narrows it with a ChannelFilter and
 * onQueryChanged with a CategoryFilter; both first reset the shown channels to allChannels and
 * install a new filter object. The stored query is reapplied each time the view is created.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import app.schedule.ChannelAdapter;

public class MediaFragment extends BaseListFragment {
    /**
     * Null until onCreateView runs with an activity; both filter methods leave the list alone
     * until then.
     */
    public  ChannelAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Reapplied by onCreateView; applyFilter sets it and onQueryChanged clears it.
     */
    public String query = "";
    public boolean useGrid = true;



    @Override
    public void onQueryChanged(String str) {
        // Clears the stored query but filters with str through CategoryFilter, so a later
        // onCreateView reapplies an empty query.
        this.query = "";
        ChannelAdapter channelAdapter = this.adapter;
        if (channelAdapter != null) {
            channelAdapter.filter = null;
            channelAdapter.channels = channelAdapter.allChannels;
            // Replaces whatever filter the adapter held; it stays until applyFilter installs a
            // ChannelFilter or the view is recreated.
            channelAdapter.filter = channelAdapter.new CategoryFilter();
            channelAdapter.filter.filter(str);
        }
    }

    @Override
    public void updateEmptyState() {
        // Hides the empty view and resets its text without checking whether the adapter has any
        // channels.
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
            this.emptyView.setText(R.string.main_MediaRecyclerEmpty);
        }
    }

    @Override
    public void applyFilter(String str) {
        Log.i("exportMedia", str);
        this.query = str;
        ChannelAdapter channelAdapter = this.adapter;
        if (channelAdapter != null) {
            channelAdapter.filter = null;
            channelAdapter.channels = channelAdapter.allChannels;
            // ChannelFilter here, unlike CategoryFilter in onQueryChanged.
            channelAdapter.filter = channelAdapter.new ChannelFilter();
            channelAdapter.filter.filter(str);
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Three columns in portrait, six in landscape; a linear list needs no change.
        if (useGrid) {
            int span = 3;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                span = 6;
            }
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),span));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.maintab_fragment_media,container,false);
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPref = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
            // Read on every view creation, so a changed preference takes effect when the tab is
            // recreated.
            useGrid = sharedPref.getBoolean("UseGridView", true);
            int span = 3;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                span = 6;
            }
            // Kanal listesi görünümünün boş olduğunda gösterilecek metin view objesine atanıyor
            emptyView = (TextView) root.findViewById(R.id.mediaRecyclerEmpty);
            int rowId;
            if (useGrid) {
                rowId = R.layout.medialistgridviewrow;
            } else {
                rowId = R.layout.medialistcardviewrow;
            }
            // Unlike FavoriteFragment, the shared MainActivity.mediaItems list is passed as is
            // rather than as a sorted copy.
            adapter = new ChannelAdapter(activity,
                    rowId, MainActivity.mediaItems,
                    sharedPref.getBoolean("UseDarkTheme", false));
            // The cast requires the host activity to be MainActivity; tapping a channel calls
            // showMediaWithAd.
            adapter.listener = ((MainActivity) activity)::showMediaWithAd;
            adapter.emptyView = emptyView;
            adapter.favorites = MainActivity.favorites;
            // Installs a ChannelFilter only if the new adapter has none, then runs the stored
            // query through it.
            if (adapter.filter == null) {
              adapter.filter = adapter.new ChannelFilter();
            }
            adapter.filter.filter(query);

            recyclerView = (RecyclerView) root.findViewById(R.id.mediaRecyclerView);
            recyclerView.setAdapter(adapter);
            if (useGrid) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),span));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        }
        return root;
    }

}
