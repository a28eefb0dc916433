/*
 * Backs a RecyclerView of channels where each row shows a logo, number, name and a heart that adds
 * or removes the channel's id in the favourites list, which is then written to shared preferences.
 * channels is the list the rows show and allChannels is the full set. The three Filter subclasses
 * search allChannels in their background step, then replace channels with a fresh copy when they
 * publish and refresh the rows. Drag moves reported through the touch callback reorder channels
 * and rewrite the favourites in the new order. Taps on a row body go to the optional click
 * listener.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> implements ItemTouchCallback.TouchListener {
    /**
     * Rows shown; this starts as the same list object as allChannels and becomes a new list after
     * any filter publishes.
     */
    public List<ChannelItem> channels;
    public LayoutInflater inflater;
    public DisplayImageOptions imageOptions;
    public Filter filter;
    /**
     * Full channel set that every filter searches; drag moves change it too, but only while
     * channels still shares its object.
     */
    public List<ChannelItem> allChannels;
    /**
     * Optional; when set, the name and favourite filters show it exactly when their result is
     * empty.
     */
    public TextView emptyView = null;
    public SharedPreferences prefs;
    /**
     * Favourite channel ids in saved order; it starts empty, and the heart icon, the favourite
     * filter and drag saving all read it.
     */
    public List<String> favorites = new ArrayList<>();
    public int layoutId;
    public OnChannelClickListener listener;
    /**
     * Chooses white heart icons instead of red ones.
     */
    public boolean whiteIcons;

    public ChannelAdapter(Activity activity, int layoutId, List<ChannelItem> channels, boolean whiteIcons) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Logos are cached in memory only; nothing is written to disk and EXIF orientation is
        // ignored.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);
        imageOptions = builder.build();
        inflater = LayoutInflater.from(activity);
        this.layoutId = layoutId;
        this.channels = channels;
        this.allChannels = channels;
        this.whiteIcons = whiteIcons;
        // Private preferences file named DB that saveFavorites writes to.
        prefs = activity.getSharedPreferences("DB", activity.MODE_PRIVATE);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(layoutId, viewGroup, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);
        return holder;
    }

    /**
     * Binds one row. Any exception is printed and swallowed, so a bad item leaves the row partly
     * filled instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(ChannelViewHolder channelViewHolder, int i) {
        try {
            ChannelItem channel = channels.get(i);
            // Filled heart when the id is a favourite and outline otherwise, in white or red
            // according to whiteIcons.
            if (whiteIcons) {
                if (favorites.contains(channel.id))
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                else
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            } else {
                if (favorites.contains(channel.id))
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_red_24dp);
                else
                    channelViewHolder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_red_24dp);
            }
            // The launcher icon is set first so a reused row does not show the previous channel's
            // logo while the new one loads.
            channelViewHolder.mediaLogo.setImageResource(R.drawable.ic_launcher);
            channelViewHolder.mediaLogo.setTag(R.drawable.ic_launcher);
            // An empty logoUrl keeps the launcher icon; a null one would throw and be caught
            // below.
            if (!channel.logoUrl.equals("")) {
                ImageLoader.getInstance().displayImage(channel.logoUrl, channelViewHolder.mediaLogo, imageOptions);
            }
            // The id string is shown as the channel number.
            channelViewHolder.mediaNo.setText(channel.id);
            channelViewHolder.mediaName.setText(channel.name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * The heart adds the channel to the favourites or takes it out, saves them and lets
     * MainActivity update its tabs.
     */
    public void toggleFavorite(ChannelItem channel, int position, Context context) {
        // remove returns false when the id was absent, so one call flips the state: with favorites
        // ["5"], toggling 5 gives [], while toggling 7 gives ["5","7"].
        if (!favorites.remove(channel.id))
            favorites.add(channel.id);
        saveFavorites();
        // Redraws only this row so its heart icon updates.
        notifyItemChanged(position);
        // Only a MainActivity context is told about the change, so other hosts get no tab refresh.
        if (context instanceof MainActivity)
            ((MainActivity) context).onFavoritesChanged();
    }

    /**
     * A dragged row moves in the list, and the favourites are saved in the new row order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Remove-then-insert shifts the rows in between: moving index 0 to 2 in [A,B,C] gives
        // [B,C,A].
        channels.add(toPosition, channels.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // Visible favourites take the order of channels; with favorites [C,A] and channels
        // [B,C,A], ordered becomes [C,A].
        List<String> ordered = new ArrayList<>();
        for (ChannelItem channel : channels)
            if (favorites.contains(channel.id))
                ordered.add(channel.id);
        // Favourite ids not in the current, possibly filtered, list are kept and appended in their
        // old relative order.
        for (String id : favorites)
            if (!ordered.contains(id))
                ordered.add(id);
        // favorites is refilled in place instead of being replaced, so every reference to this
        // list object sees the new order.
        favorites.clear();
        favorites.addAll(ordered);
        saveFavorites();
    }

    /**
     * Favourites are kept in the "DB" preferences as ids joined by "|", in their order.
     */
    public void saveFavorites() {
        // apply writes in the background without blocking the caller.
        prefs.edit().putString("Favorites", TextUtils.join("|", favorites)).apply();
    }

    /**
     * Finds the four row views once and wires both click targets.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView favoriteButton;
        public ImageView mediaLogo;
        public TextView mediaNo;
        public TextView mediaName;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            favoriteButton = (ImageView) itemView.findViewById(R.id.FavoriteButton);
            mediaLogo = (ImageView) itemView.findViewById(R.id.MediaLogo);
            mediaNo = (TextView) itemView.findViewById(R.id.MediaNo);
            mediaName = (TextView) itemView.findViewById(R.id.MediaName);

            itemView.setOnClickListener(this);
            // The position is read when the heart is tapped, not when the holder is built, so it
            // follows drags and rebinding.
            favoriteButton.setOnClickListener(v -> toggleFavorite(channels.get(getAdapterPosition()), getAdapterPosition(), v.getContext()));
        }

        @Override
        public void onClick(View v) {
            // Row taps do nothing when no listener is set.
            if (listener != null) {
                listener.onItemClick(channels.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Receives the tapped channel item.
     */
    public interface OnChannelClickListener {
        void onItemClick(ChannelItem item);
    }

    /**
     * Matches the constraint as a substring of name or description, ignoring case under Turkish
     * rules.
     */
    public class ChannelFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();

            // A null constraint yields allChannels itself; an empty string matches every channel
            // through contains("").
            if (constraint == null) {
                oReturn.values = allChannels;
                oReturn.count = allChannels.size();
            } else {
                List<ChannelItem> filtered = new ArrayList<ChannelItem>();

                // Turkish dotted and dotless i are matched as the same letter
                String filterText = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*");


                // Under tr lowercasing "ISTANBUL" becomes "ıstanbul" and "istanbul" stays as it
                // is; both fold to "*stanbul", so either spelling finds the other.
                for (ChannelItem channel : allChannels) {
                    if (channel.name.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText) || channel.description.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText))
                        filtered.add(channel);
                }

                oReturn.values = filtered;
                oReturn.count = filtered.size();
            }
            return oReturn;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Copies only ChannelItem entries into a new list, so channels never shares an object
            // with allChannels after publishing.
            ArrayList<ChannelItem> filteredList = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (Object obj : ((List<?>) results.values)) {
                    if (obj instanceof ChannelItem) {
                        filteredList.add((ChannelItem) obj);
                    }
                }
            }

            channels = filteredList;
            // Shown when nothing matched, hidden otherwise.
            if (emptyView != null)
                emptyView.setVisibility(channels.size() == 0 ? View.VISIBLE : View.GONE);

            // Full refresh, because the set of rows may have changed in any way.
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the same Turkish-folded text match as ChannelFilter, but a non-null constraint also
     * requires the channel id to be in favorites.
     */
    public class FavoriteFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();

            if (constraint == null) {
                oReturn.values = allChannels;
                oReturn.count = allChannels.size();
            } else {
                List<ChannelItem> filtered = new ArrayList<ChannelItem>();

                String filterText = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*");


                // Only favorite channels whose name or description matches
                for (ChannelItem channel : allChannels) {
                    // The favourite check comes first, so non-favourites skip the string work.
                    if (favorites.contains(channel.id))
                        if (channel.name.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText) || channel.description.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText))
                            filtered.add(channel);
                }

                oReturn.values = filtered;
                oReturn.count = filtered.size();
            }
            return oReturn;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ChannelItem> filteredList = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (Object obj : ((List<?>) results.values)) {
                    if (obj instanceof ChannelItem) {
                        filteredList.add((ChannelItem) obj);
                    }
                }
            }

            channels = filteredList;

            if (emptyView != null)
                emptyView.setVisibility(channels.size() == 0 ? View.VISIBLE : View.GONE);

            notifyDataSetChanged();
        }
    }
    /**
     * Keeps channels whose category list contains the constraint as one exact, case-sensitive
     * entry.
     */
    public class CategoryFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();

            // Null and empty both mean every channel.
            if (constraint == null || constraint.length() == 0) {
                oReturn.values = allChannels;
                oReturn.count = allChannels.size();
            } else {
                List<ChannelItem> filtered = new ArrayList<ChannelItem>();

                String filterText = constraint.toString();

                // Categories are stored as a "|"-separated list
                for (ChannelItem channel : allChannels) {
                    // The bar is escaped because split takes a regex; "News|Sports" gives [News,
                    // Sports], so "Sport" matches nothing.
                    List<String> lc = Arrays.asList(channel.categories.split("\\|"));
                    if (lc.contains(filterText))
                        filtered.add(channel);
                }

                oReturn.values = filtered;
                oReturn.count = filtered.size();
            }
            return oReturn;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ChannelItem> filteredList = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (Object obj : ((List<?>) results.values)) {
                    if (obj instanceof ChannelItem) {
                        filteredList.add((ChannelItem) obj);
                    }
                }
            }

            // Unlike the other two filters, this one leaves emptyView untouched.
            channels = filteredList;
            notifyDataSetChanged();
        }
    }
}
