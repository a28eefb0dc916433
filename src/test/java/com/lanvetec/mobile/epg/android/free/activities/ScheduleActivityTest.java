/*
 * Drives the programme guide screen under Robolectric against the stub server. open builds
 * ScheduleActivity the way MainActivity starts it, shown waits until the guide has been populated,
 * and text reads one TextView from a freshly inflated adapter row. The first test checks the three
 * day pages, each page's 20:00 programme for its weekday and the highlighted on-now row, both on
 * first open and after a recreation. The second test calls populateSchedule itself with an error
 * and then with a hand-written JSON answer.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanvetec.mobile.epg.android.free.R;

import app.schedule.ScheduleItem;
import app.ui.tabs2.ChannelScheduleFragment;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServerProcess;
import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Starts the stub server before any activity is built, sets up MainActivity, and has it show
     * the player with an ad for a ScheduleItem carrying mediaNo. ScheduleActivity is then built
     * from the intent MainActivity started, because Robolectric only records that intent and does
     * not launch it.
     */
    static ActivityController<ScheduleActivity> open(String mediaNo) throws Exception {
        StubServerProcess.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPlayerWithAd(new ScheduleItem(mediaNo, "Harbour News 24", "", "", "", "", ""));
        return shown(Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup());
    }

    static ActivityController<ScheduleActivity> shown(ActivityController<ScheduleActivity> controller) throws Exception {
        // The progress bar going to GONE marks the point where the guide has been populated, so
        // pages are read only after it.
        Wait.until("the guide", () -> controller.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return controller;
    }

    static String text(ListAdapter adapter, int row, int id) {
        // Inflates a new row with no convertView and no parent, so each call sees the adapter's
        // current binding for that row and not a reused view.
        return ((TextView) adapter.getView(row, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void guideShowsEachDaysProgrammesWithTodaySelectedAndTheProgrammeOnNowHighlighted() throws Exception {
        ActivityController<ScheduleActivity> controller = open("1");
        // turning the screen restores each day's page
        for (int turn = 0; turn < 2; turn++) {
            // The first pass uses the activity as opened; the second recreates it and waits again
            // for the guide, so every assertion below runs twice.
            ScheduleActivity activity = (turn == 0 ? controller : shown(controller.recreate())).get();
            String[] days = {"Yesterday", "Today", "Tomorrow"};
            // Indexed by DayOfWeek.ordinal(), with Monday at 0: the programme the stub guide has
            // at 20:00 on each weekday.
            String[] at20 = {"Business Week", "World Desk", "Science Now", "Politics Tonight", "Business Week", "World Desk", "Science Now"};
            assertEquals(3, activity.tabLayout.getTabCount());
            assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                // position is the page's day index (0 yesterday, 1 today, 2 tomorrow), so checks
                // are keyed by it rather than by the order the fragment manager returns.
                int day = ((ChannelScheduleFragment) page).position;
                assertEquals(days[day], activity.tabLayout.getTabAt(day).getText().toString());
                ListAdapter adapter = ((ListView) page.getView().findViewById(R.id.scheduleList)).getAdapter();
                assertEquals(5, adapter.getCount());
                // each page shows its own day: the 20:00 programme changes with the weekday
                assertEquals(at20[LocalDate.now().plusDays(day - 1).getDayOfWeek().ordinal()], text(adapter, 4, R.id.ProgramName));
                // On-now is the last row whose start hour is not after the current time. It stays
                // 0 when every programme starts later, so before the first start time the first
                // row counts as on now.
                int onNow = 0;
                for (int row = 0; row < 5; row++) {
                    if (!LocalTime.parse(text(adapter, row, R.id.ProgramHour)).isAfter(LocalTime.now())) onNow = row;
                }
                for (int row = 0; row < 5; row++) {
                    View hour = adapter.getView(row, null, null).findViewById(R.id.ProgramHour);
                    // Only today's on-now row has a background on its hour view; the message names
                    // the day and row of a failing cell.
                    assertEquals(day + " " + row, day == 1 && row == onNow, hour.getBackground() != null);
                }
            }
            // Today's tab and pager page stay selected after the restore as well as on the first
            // open.
            assertEquals(1, activity.tabLayout.getSelectedTabPosition());
            assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        }
    }

    @Test
    public void errorOnlyHidesTheProgressBarAndTheLastActiveDayIsSelected() throws Exception {
        ScheduleActivity activity = open("99").get();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // The bar is made visible again so that the error answer can be seen to hide it.
        progressBar.setVisibility(View.VISIBLE);
        activity.populateSchedule(progressBar, "error");
        assertEquals(View.GONE, progressBar.getVisibility());
        // An unparseable answer adds no tabs.
        assertEquals(0, activity.tabLayout.getTabCount());
        // The placeholders {yesterday}, {today} and {tomorrow} are replaced by words while the
        // text around them is kept. The selected tab is the last one marked active: index 2 here,
        // even though index 0 is active too.
        activity.populateSchedule(progressBar, "{\"schedule\":[{\"name\":\"{yesterday}\",\"active\":true,\"program\":[]},"
                + "{\"name\":\"Mon {today}\",\"active\":false,\"program\":[]},{\"name\":\"{tomorrow}!\",\"active\":true,\"program\":[]}]}");
        assertEquals("Mon Today", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals(2, activity.tabLayout.getSelectedTabPosition());
    }
}
