/*
 * Shows one media's programme schedule as swipeable day tabs. onCreate reads MediaNo and MediaName
 * from the launching intent, fetches the schedule on a worker thread, decodes a successful reply
 * and hands it to populateSchedule on the UI thread. populateSchedule parses the JSON into one tab
 * and one ProgramList per day, attaches a DayPagerAdapter sized to the tab count and links pager
 * swipes to tabs. It then selects the day the server marked active.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lanvetec.mobile.epg.android.free.R;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.tabs.TabPagerListener;
import app.schedule.ProgramList;
import app.schedule.DayPagerAdapter;
import app.schedule.ProgramItem;
import app.media.launch.ResponseUtils;
import app.media.launch.TlsFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleActivity extends AppCompatActivity
{
    /**
     * Static, so the parsed days are shared by every instance and reachable without a reference to
     * this activity; populateSchedule clears it before refilling.
     */
    public static List<ProgramList> scheduleList = new ArrayList<>();
    public TabLayout tabLayout;
    /**
     * Index of the last day whose "active" flag is true; it stays 0 when no day is marked or the
     * reply could not be parsed.
     */
    public int activeTab = 0;
    public SharedPreferences prefs;

    /**
     * Must run on the UI thread because it changes views, and the progress bar is hidden whatever
     * the reply. The reply is expected to hold a "schedule" array of days. Each day has "name",
     * "active" and a "program" array of items with "start", "name" and "active".
     */
    public void populateSchedule(ProgressBar progressBar, String response)
    {
        if (!isFinishing()) {
            progressBar.setVisibility(View.GONE);

            // "" and "error" are the failure values passed through from the fetch. For them no
            // tabs are built, but the tab selection below still runs with activeTab 0.
            if (!response.equals("") && !response.equals("error")) {
                try {
                    scheduleList.clear();
                    JSONArray scheduleArray = new JSONObject(response).getJSONArray("schedule");

                    for (int i = 0; i < scheduleArray.length(); i++) {
                        JSONObject schedule = scheduleArray.getJSONObject(i);
                        String tabName = schedule.getString("name");

                        // Placeholders in the day name are swapped for localized words; for
                        // example "{today}" becomes the schedule_Today string. The second argument
                        // selects only the first tab added, while the count is still 0.
                        tabLayout.addTab(tabLayout.newTab()
                                .setText(tabName.replace("{yesterday}",
                                        getString(R.string.schedule_Yesterday)).replace("{today}",
                                        getString(R.string.schedule_Today)).replace("{tomorrow}",
                                        getString(R.string.schedule_Tomorrow))), tabLayout.getTabCount() == 0);

                        ArrayList<ProgramItem> programItemArrayList = new ArrayList<>();

                        // A later active day overwrites an earlier one, so with days 0 and 2 both
                        // active, tab 2 is selected.
                        if (schedule.getBoolean("active")) {
                            activeTab = i;
                        }

                        JSONArray programArray = schedule.getJSONArray("program");

                        for (int j = 0; j < programArray.length(); j++) {
                            JSONObject program = programArray.getJSONObject(j);
                            ProgramItem programItem = new ProgramItem(program.getString("start"),
                                    program.getString("name"), program.getBoolean("active"));
                            programItemArrayList.add(programItem);
                        }
                        // One list per day, so page i shows day i.
                        scheduleList.add(new ProgramList(programItemArrayList));
                    }

                    // The page count is the tab count, which equals the number of lists added,
                    // since each day adds one tab and one list.
                    DayPagerAdapter adapter = new DayPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
                    ViewPager viewPager =  findViewById(R.id.pager);
                    viewPager.setAdapter(adapter);
                    // Swiping a page moves the tab indicator to match.
                    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

                    // Register the tab selection listener only once
                    // (addOnTabSelectedListener skips a listener that is already registered).
                    TabPagerListener tabPagerListener = new TabPagerListener(this, viewPager);
                    tabLayout.addOnTabSelectedListener(tabPagerListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set the active tab
            ResponseUtils.selectTab(tabLayout, activeTab);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        // Set theme
        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_schedule);

        Intent intent = getIntent();
        // MediaNo is appended to the query as is; if the extra is absent, string concatenation
        // inserts "null".
        String mediaNo = intent.getStringExtra("MediaNo");
        String mediaName = intent.getStringExtra("MediaName");

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Set toolbar
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        setTitle(mediaName);
        toolbar.setNavigationOnClickListener(v -> finish());

        ProgressBar progressBar = findViewById(R.id.progressBar);

        // Set tab layout
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The request carries a user agent built from the shared preferences. It runs on a worker
        // thread because network access is not allowed on the main thread.
        new Thread(() -> {
            // Do the task
            String response = new TlsFetcher().fetch("https://www." + getString(R.string.app_host) + "/epg/get.php?mediaNo=" + mediaNo,
                    null, null, ResponseUtils.buildUserAgent(ScheduleActivity.this, prefs));

            // Only a real reply is decoded; "" and "error" pass through unchanged so
            // populateSchedule recognizes them.
            if (!response.equals("") && !response.equals("error")) {
                response = ResponseUtils.decodeResponse(response);
            }

            final String finalResponse = response;

            runOnUiThread(() -> {
                // Populate the schedule
                populateSchedule(progressBar, finalResponse);
            });
        }).start();
    }
}
