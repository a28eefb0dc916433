package app.schedule;

import androidx.fragment.app.Fragment;

import app.ui.tabs2.ChannelScheduleFragment;

import d.l.d.r;
import d.l.d.y;

/**
 * Each position gets a new ChannelScheduleFragment built with that position. pageCount is fixed at
 * construction.
 */
public class DayPagerAdapter extends y {
    public int pageCount;

    public DayPagerAdapter(r fm, int pageCount) {
        super(fm, pageCount);
        this.pageCount = pageCount;
    }

    @Override
    public int c() {
        return pageCount;
    }

    @Override
    public Fragment f(int position) {
        return new ChannelScheduleFragment(position);
    }
}
