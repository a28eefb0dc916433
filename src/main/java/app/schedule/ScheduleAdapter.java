/*
 * Feeds a ListView of schedule rows showing channel number, name and logo, plus the programme
 * title, time span and duration. schedules is what the list shows and allSchedules is the full
 * set. ScheduleFilter searches allSchedules by channel or programme name, then swaps schedules for
 * a fresh copy before refreshing. Row views are recycled through a holder kept in each view's tag,
 * and logos load through the shared image loader unless they are hidden.
 */
package app.schedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ScheduleAdapter extends BaseAdapter {
    /**
     * Rows shown; this is the same object as allSchedules until the filter publishes a new list.
     */
    public List<ScheduleItem> schedules;
    public LayoutInflater inflater;
    public DisplayImageOptions imageOptions;
    public Filter filter;
    /**
     * When true, every row hides its logo view.
     */
    public boolean hideLogos;
    public List<ScheduleItem> allSchedules;

    public ScheduleAdapter(Activity activity, List<ScheduleItem> schedules, boolean hideLogos) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Logos are cached in memory only, never on disk, and EXIF orientation is ignored.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.considerExifParams(false);
        imageOptions = builder.build();
        inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.schedules = schedules;
        this.allSchedules = schedules;
        this.hideLogos = hideLogos;
    }

    public int getCount() {
        return schedules.size();
    }

    public Object getItem(int position) {
        return schedules.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ScheduleViewHolder {
        public TextView mediaNo;
        public TextView mediaName;
        public ImageView mediaLogo;
        public TextView contentName;
        public TextView contentTime;
        public TextView duration;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ScheduleViewHolder holder;
        // Inflates and looks up views only for new rows; recycled rows reuse the holder from the
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.schedulelistlistviewrow, viewGroup, false);
            holder = new ScheduleViewHolder();

            holder.mediaNo = (TextView) view.findViewById(R.id.MediaNo);
            holder.mediaName = (TextView) view.findViewById(R.id.MediaName);
            holder.mediaLogo = (ImageView) view.findViewById(R.id.MediaLogo);
            holder.contentName = (TextView) view.findViewById(R.id.ContentName);
            holder.contentTime = (TextView) view.findViewById(R.id.ContentTime);
            holder.duration = (TextView) view.findViewById(R.id.Duration);

            view.setTag(holder);
        } else {
            holder = (ScheduleViewHolder) view.getTag();
        }

        ScheduleItem schedule = schedules.get(position);
        // A null entry leaves a recycled row with its earlier contents.
        if (schedule != null) {
            holder.mediaNo.setText(schedule.mediaNo);
            holder.mediaName.setText(schedule.mediaName);
            // The launcher icon is set before any load so a reused row does not show the previous
            // channel's logo.
            holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
            holder.mediaLogo.setTag(R.drawable.ic_launcher);
            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier item; a null logoUrl would throw here unless hideLogos is true.
            if (hideLogos || schedule.logoUrl.equals("")) {
                holder.mediaLogo.setVisibility(View.GONE);
            } else {
                holder.mediaLogo.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(schedule.logoUrl, holder.mediaLogo, imageOptions);
            }

            // Joins the two times with a spaced dash: 20:00 and 21:30 give "20:00 - 21:30".
            String contentTime = schedule.startTime + " - " + schedule.endTime;

            holder.contentName.setText(schedule.contentName);
            holder.contentTime.setText(contentTime);
            holder.duration.setText(schedule.duration);
        }
        return view;
    }

    /**
     * Matches the constraint as a substring of channel or programme name, with the same Turkish i
     * folding as the channel filters.
     */
    public class ScheduleFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();

            // A null constraint returns allSchedules itself; an empty one matches every row.
            if (constraint == null) {
                oReturn.values = allSchedules;
                oReturn.count = allSchedules.size();
            } else {
                List<ScheduleItem> filtered = new ArrayList<ScheduleItem>();

                // Turkish dotted and dotless i are matched as the same letter
                String filterText = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*");

                // Under tr lowercasing "DIZI" becomes "dızı" and folds to "d*z*", the same as a
                // typed "dizi", so the two match.
                for (ScheduleItem schedule : allSchedules) {
                    if (schedule.mediaName.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText) || schedule.contentName.toLowerCase(new Locale("tr", "TR")).replace("i", "*").replace("ı", "*").contains(filterText))
                        filtered.add(schedule);
                }

                oReturn.values = filtered;
                oReturn.count = filtered.size();
            }
            return oReturn;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Only ScheduleItem entries are copied, so schedules becomes a list separate from
            // allSchedules.
            final ArrayList<ScheduleItem> filteredList = new ArrayList<>();

            if (results.values instanceof List<?>) {
                for (Object obj : ((List<?>) results.values)) {
                    if (obj instanceof ScheduleItem) {
                        filteredList.add((ScheduleItem) obj);
                    }
                }
            }

            schedules = filteredList;
            // No empty-state view is updated here.
            notifyDataSetChanged();
        }

    }
}
