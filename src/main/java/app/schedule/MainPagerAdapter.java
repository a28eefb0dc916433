/*
 * Supplies the main screen's pages. Each fragment is built lazily on first request and kept in a
 * field, so repeated getItem calls for the same slot return the same instance. When shifted is
 * true, positions are offset by two before the switch, which moves the first visible page to the
 * schedule page. count alone decides how many pages the pager shows.
 */
package app.schedule;

import app.ui.tabs2.BaseListFragment;
import app.ui.tabs2.DefaultTabFragment;
import app.ui.tabs2.FavoriteFragment;
import app.ui.tabs2.MediaFragment;
import app.ui.tabs2.ScheduleFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {
	public BaseListFragment pageOne;
	public BaseListFragment pageTwo;
	public BaseListFragment pageThree;
	public BaseListFragment pageFour;
	public boolean shifted;
	public int count;

	public MainPagerAdapter(FragmentManager fragmentManager, int count, boolean shifted) {
		super(fragmentManager, count);
		this.count = count;
		this.shifted = shifted;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public BaseListFragment getItem(int position) {
		// Worked example with shifted true: position 0 becomes 2 and yields
		// ScheduleFragment(true), while position 1 becomes 3 and falls to the default branch.
		if (shifted)
			position += 2;

		switch (position) {
			case 0: {
				if (pageOne == null)
					pageOne = new MediaFragment();
				return pageOne;
			}
			case 1: {
				if (pageTwo == null)
					pageTwo = new FavoriteFragment();
				return pageTwo;
			}
			case 2: {
				if (pageThree == null)
					pageThree = new ScheduleFragment(shifted);
				return pageThree;
			}
			// Every position of 3 or more returns the same single DefaultTabFragment instance.
			default: {
				if (pageFour == null)
					pageFour = new DefaultTabFragment();
				return pageFour;
			}
		}
	}
}
