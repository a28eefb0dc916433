/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab moves the pager to the page with the
 * same index. Unselect and reselect do nothing. Tab positions must therefore line up with the
 * pager's page indexes.
 */
package app.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import com.lanvetec.mobile.epg.android.free.activities.ScheduleActivity;
import com.google.android.material.tabs.TabLayout;

public class TabPagerListener implements TabLayout.OnTabSelectedListener {
    public final ViewPager pager;
    public final ScheduleActivity owner;

    public TabPagerListener(ScheduleActivity act, ViewPager pager) {
        this.owner = act;
        this.pager = pager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab index maps one to one onto page index, and the change animates using ViewPager's
        // default.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
