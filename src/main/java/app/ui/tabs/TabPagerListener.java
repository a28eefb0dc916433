package app.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import com.lanvetec.mobile.epg.android.free.activities.ScheduleActivity;
import com.google.android.material.tabs.TabLayout;

/**
 * Only tab selection moves the pager; the other two callbacks do nothing.
 */
public class TabPagerListener implements TabLayout.d_2 {
    public final ViewPager pager;
    public final ScheduleActivity owner;

    public TabPagerListener(ScheduleActivity act, ViewPager pager) {
        this.owner = act;
        this.pager = pager;
    }

    @Override
    public void c(TabLayout.g_2 tab) {
        pager.setCurrentItem(tab.d_4);
    }

    @Override
    public void a(TabLayout.g_2 tab) {
    }

    @Override
    public void b(TabLayout.g_2 tab) {
    }
}
