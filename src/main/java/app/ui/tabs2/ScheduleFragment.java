/*
 * Shows what is on now on each channel by parsing the JSON string MainActivity.scheduleData into
 * ScheduleItem entries listed through a ScheduleAdapter. applyFilter stores the query and runs the
 * adapter's ScheduleFilter, and onCreateView runs the stored query again after parsing. Tapping a
 * row opens the player for that item.
 */
package app.ui.tabs2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import app.schedule.ScheduleAdapter;
import app.schedule.ScheduleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleFragment extends BaseListFragment {
	public ScheduleAdapter adapter;
	public String query = "";
	public boolean hideLogos;
	/**
	 * Handed to the adapter before parsing, then cleared and refilled in place.
	 */
	public List<ScheduleItem> entries = new ArrayList<>();



	public ScheduleFragment() {
	}

	/**
	 * hideLogos is only passed on to the ScheduleAdapter. The arguments keep it for the tab that the
	 * framework restores.
	 */
	public ScheduleFragment(boolean hideLogos) {
		this.hideLogos = hideLogos;
		Bundle arguments = new Bundle();
		arguments.putBoolean("hideLogos", hideLogos);
		setArguments(arguments);
	}

	@Override
	public void applyFilter(String str) {
		Log.i("exportSchedule", str);
		this.query = str;
		ScheduleAdapter scheduleAdapter = this.adapter;
		if (scheduleAdapter != null) {
			if (scheduleAdapter.filter == null) {
				scheduleAdapter.filter = scheduleAdapter.new ScheduleFilter();
			}
			scheduleAdapter.filter.filter(str);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.maintab_fragment_schedule,container,false);
		Activity activity = getActivity();
		// Read from the arguments so an instance recreated by the no-arg constructor gets the
		// value; throws if no arguments were set.
		hideLogos = requireArguments().getBoolean("hideLogos");
		if (activity != null) {

			TextView empty = (TextView) root.findViewById(R.id.scheduleListEmpty);
			adapter = new ScheduleAdapter(activity, entries, hideLogos);

			ListView listView = (ListView) root.findViewById(R.id.scheduleList);

			listView.setAdapter(adapter);
			listView.setEmptyView(empty);
			// position is looked up in adapter.schedules, not in entries.
			listView.setOnItemClickListener((parent, itemView, position, id) -> {
				((MainActivity)activity).showPlayerWithAd(adapter.schedules.get(position));
			});

			try {
				// An empty string or "error" skips both parsing and filtering, so entries keep
				// their earlier contents.
				if (!MainActivity.scheduleData.equals("") && !MainActivity.scheduleData.equals("error")) {
					JSONArray channelsArray = new JSONArray(MainActivity.scheduleData);
					// Cleared first so recreating the view does not append the channels a second
					// time.
					entries.clear();
					for (int i = 0; i < channelsArray.length(); i++) {
						// Each element needs keys id, name and logo plus a now object with name,
						// start, end and duration; a missing key throws.
						JSONObject channelObject = channelsArray.getJSONObject(i);

						JSONObject nowProgramObjects = channelObject.getJSONObject("now");
						ScheduleItem schedule = new ScheduleItem(channelObject.getString("id"),
								channelObject.getString("name"),
								channelObject.getString("logo"),
								nowProgramObjects.getString("name"),
								nowProgramObjects.getString("start"),
								nowProgramObjects.getString("end"),
								nowProgramObjects.getString("duration")
						);
						entries.add(schedule);
					}
                    if (adapter.filter == null) {
						adapter.filter = adapter.new ScheduleFilter();
					}
					adapter.filter.filter(query);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	return root;
	}
}
