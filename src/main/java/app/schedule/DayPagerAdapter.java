/*
 * Supplies a fixed number of pages, each a new ChannelScheduleFragment given its page index.
 */
package app.schedule;

import androidx.fragment.app.Fragment;

import app.ui.tabs2.ChannelScheduleFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class DayPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page count reported to the pager; it is fixed at construction.
     */
    public int pageCount;

    public DayPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm, pageCount);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return new ChannelScheduleFragment(position);
    }
}
