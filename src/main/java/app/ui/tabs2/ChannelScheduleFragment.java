/*
 * Shows one channel's programmes in a ListView, taken from the static
 * ScheduleActivity.scheduleList at the index stored in the fragment arguments.
 */
package app.ui.tabs2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.ScheduleActivity;

import app.schedule.ProgramAdapter;

public class ChannelScheduleFragment extends Fragment {
	public int position;

	/**
	 * Used when the framework recreates the fragment; position then comes only from the arguments
	 * read in onCreateView.
	 */
	public ChannelScheduleFragment() {
	}

	/**
	 * position indexes ScheduleActivity.scheduleList and must be in range when the view is
	 * created. The arguments keep it for the page that the framework restores.
	 */
	public ChannelScheduleFragment(int position) {
		this.position = position;
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		// Read from the arguments rather than the field, so a recreated instance still gets its
		// index; requireArguments throws if none were set.
		position = requireArguments().getInt("position");
		View root = inflater.inflate(R.layout.maintab_fragment_schedule,container,false);

		// Without an activity the layout is returned with no adapter.
		if (activity != null) {

			BaseAdapter adapter = new ProgramAdapter(activity, ScheduleActivity.scheduleList.get(this.position).programs);
			((ListView)root.findViewById(R.id.scheduleList)).setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		return root;
	}

}
