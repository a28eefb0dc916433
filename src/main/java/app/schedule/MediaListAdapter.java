/*
 * Shows media items as rows with logo, number, name and a favourite heart, and narrows them
 * through three filters. allItems holds the full list and visibleItems the rows shown. Each filter
 * scans allItems and then publishes a fresh list into visibleItems followed by
 * notifyDataSetChanged. query holds the selected item's number: that row's logo gets a grey
 * background, and indexOfSelected finds its position. All three filter getters share cachedFilter,
 * so whichever filter is built first is returned by every getter until resetFilter clears it.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaListAdapter extends BaseAdapter {
    public List<MediaItem> allItems;
    public List<MediaItem> visibleItems;
    /**
     * Numbers of favourite items. getView reads it to pick the heart icon, and
     * FavoriteSearchFilter reads it to skip items that are not favourites.
     */
    public List<String> favorites = new ArrayList<>();
    public LayoutInflater inflater;
    /**
     * Shared by getTextFilter, getFavoriteFilter and getTagFilter. To switch filter kind, call
     * resetFilter first, otherwise the old filter is handed back.
     */
    public Filter cachedFilter;
    /**
     * Number of the selected item, compared with equals against each item's number.
     */
    public String query = "";
    public boolean whiteIcons;
    public DisplayImageOptions imageOptions;

    public MediaListAdapter(Activity main, List<MediaItem> listData, boolean whiteIcons) {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.considerExifParams(false);
        imageOptions = optionsBuilder.build();
        inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both fields start as the caller's own list object. Until a filter publishes, changes to
        // that list show through getCount and getView.
        allItems = visibleItems = listData;
        this.whiteIcons = whiteIcons;
    }

    /**
     * Runs a linear scan of the visible rows, so the result is a position in the current filtered
     * list. It returns -1 when no row matches, including when a filter has hidden the selected
     * item.
     */
    public int indexOfSelected() {
        for (int index = 0; index < visibleItems.size(); ++index)
            if (visibleItems.get(index).number.equals(query))
                return index;
        return -1;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View lView, ViewGroup parent) {
        MediaViewHolder holder;
        if (lView == null) {
            lView = inflater.inflate(R.layout.medialistlistviewrow, parent, false);
            holder = new MediaViewHolder();

            holder.logoView = lView.findViewById(R.id.MediaLogo);
            holder.numberView = lView.findViewById(R.id.MediaNo);
            holder.nameView = lView.findViewById(R.id.MediaName);
            holder.favoriteView = lView.findViewById(R.id.FavoriteButton);

            lView.setTag(holder);
        } else
            holder = (MediaViewHolder) lView.getTag();

        MediaItem item = visibleItems.get(position);
        if (item != null) {
            // The else branch clears the background explicitly, because a recycled row may still
            // carry the highlight from another item.
            if (query.equals(item.number))
                holder.logoView.setBackgroundResource(R.color.grey_400);
            else
                holder.logoView.setBackground(null);

            // The launcher icon stays as a placeholder and stays put when logoUrl is empty.
            holder.logoView.setImageResource(R.drawable.ic_launcher);
            holder.logoView.setTag(R.drawable.ic_launcher);

            if (item.logoUrl.equals("") == false)
                ImageLoader.getInstance().displayImage(item.logoUrl, holder.logoView, imageOptions);

            holder.numberView.setText(item.number);
            holder.nameView.setText(item.name);

            // Whether a number is in favorites picks the filled heart over the outline. whiteIcons
            // picks the white set over the red one.
            if (whiteIcons) {
                if (this.favorites.contains(item.number))
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_white_24dp);
                else
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            } else {
                if (this.favorites.contains(item.number))
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_red_24dp);
                else
                    holder.favoriteView.setImageResource(R.drawable.ic_favorite_border_red_24dp);
            }
        }
        return lView;
    }

    public MediaItem getItemAt(int position) {
        return visibleItems.get(position);
    }

    public Filter getTextFilter() {
        if (cachedFilter == null)
            cachedFilter = new SearchFilter();
        return cachedFilter;
    }

    public Filter getFavoriteFilter() {
        if (cachedFilter == null)
            cachedFilter = new FavoriteSearchFilter();
        return cachedFilter;
    }

    public Filter getTagFilter() {
        if (cachedFilter == null)
            cachedFilter = new TagFilter();
        return cachedFilter;
    }

    /**
     * Restores the full list and drops the cached filter, but does not call notifyDataSetChanged.
     * The caller has to refresh the view.
     */
    public void resetFilter() {
        visibleItems = allItems;
        cachedFilter = null;
    }

    public class TagFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty tag shows every item.
            if (constraint == null || constraint.length() == 0) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                ArrayList<MediaItem> nlist = new ArrayList<MediaItem>();
                String filterPattern = constraint.toString();
                for (MediaItem item : allItems) {
                    // tags is split on "|" and compared for exact, case-sensitive equality. For
                    // example, "news|sports" matches "sports" but not "sport" or "Sports".
                    if (Arrays.asList(item.tags.split("\\|")).contains(filterPattern))
                        nlist.add(item);
                }
                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Only MediaItem objects are copied into a new list, so after filtering visibleItems
            // is never the same object as allItems.
            ArrayList<MediaItem> list = new ArrayList<>();
            if (results.values instanceof List<?>) {
                List<?> result = (List<?>) results.values;
                for (Object object : result) {
                    if (object instanceof MediaItem)
                        list.add((MediaItem) object);
                }
            }
            visibleItems = list;
            notifyDataSetChanged();
        }
    }

    public class FavoriteSearchFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Only null returns every item, favourites or not. An empty string gives all
            // favourites, because every string contains "".
            if (constraint == null) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                ArrayList<MediaItem> nlist = new ArrayList<MediaItem>();
                // The text is lowercased in the Turkish locale, then both "i" and dotless "ı"
                // become "*" so the two letters compare equal. For example, "Istanbul" lowercases
                // to "ıstanbul" and "İstanbul" to "istanbul", and both end as "*stanbul".
                String filterPattern = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*");
                for (MediaItem item : allItems) {
                    // Items whose number is not in favorites are skipped before any text match.
                    if (favorites.contains(item.number) == false)
                        continue;

                    // The name is tried first and keywords only when the name fails, so an item
                    // matching both is added once. Both fields must not be null.
                    if (item.name.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterPattern))
                        nlist.add(item);
                    else if (item.keywords.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterPattern))
                        nlist.add(item);

                }
                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<MediaItem> list = new ArrayList<>();
            if (results.values instanceof List<?>) {
                List<?> result = (List<?>) results.values;
                for (Object object : result) {
                    if (object instanceof MediaItem)
                        list.add((MediaItem) object);
                }
            }
            visibleItems = list;
            notifyDataSetChanged();
        }
    }

    public class SearchFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Same Turkish i-folding as the favourite search, but over all items. null returns the
            // full list, and an empty pattern matches every item.
            if (constraint == null) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                ArrayList<MediaItem> nlist = new ArrayList<MediaItem>();
                String filterPattern = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*");
                for (MediaItem item : allItems) {
                    if (item.name.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterPattern))
                        nlist.add(item);
                    else if (item.keywords.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterPattern))
                        nlist.add(item);
                }
                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<MediaItem> list = new ArrayList<>();
            if (results.values instanceof List<?>) {
                List<?> result = (List<?>) results.values;
                for (Object object : result) {
                    if (object instanceof MediaItem)
                        list.add((MediaItem) object);
                }
            }
            visibleItems = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's logo, number, name and heart views.
     */
    public static class MediaViewHolder {
        public ImageView logoView;
        public TextView numberView;
        public TextView nameView;
        public ImageView favoriteView;
    }
}
