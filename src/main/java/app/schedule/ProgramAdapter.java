/*
 * Feeds a ListView of programme rows showing hour and name. It reuses row views through a holder
 * stored in each view's tag and marks highlighted programmes with a green hour background.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;

import java.util.List;

public class ProgramAdapter extends BaseAdapter {
    public List<ProgramItem> programs;
    public LayoutInflater inflater;

    public ProgramAdapter(Activity activity, List<ProgramItem> programs) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.programs = programs;
    }

    public int getCount() {
        return programs.size();
    }

    public Object getItem(int position) {
        return programs.get(position);
    }

    /**
     * Ids are positions, so they do not stay stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public static class ProgramViewHolder {
        public TextView programHour;
        public TextView programName;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ProgramViewHolder holder;
        // A new row is inflated and its views are looked up once; recycled rows take their holder
        // back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.scheduleprogramlistlistviewrow, viewGroup, false);
            holder = new ProgramViewHolder();

            holder.programHour = (TextView) view.findViewById(R.id.ProgramHour);
            holder.programName = (TextView) view.findViewById(R.id.ProgramName);

            view.setTag(holder);
        } else {
            holder = (ProgramViewHolder) view.getTag();
        }

        ProgramItem program = programs.get(position);
        // A null entry leaves the recycled row showing its previous contents.
        if (program != null) {
            // The background must be cleared for plain rows because a recycled view may still
            // carry green from a highlighted one.
            if (program.highlighted)
                holder.programHour.setBackgroundResource(R.color.colorGreen);
            else
                holder.programHour.setBackground(null);

            holder.programHour.setText(program.hour);
            holder.programName.setText(program.name);
        }
        return view;
    }
}
