/*
 * Sets up the tabbed channel screen and routes every user action either to the tabs or to a
 * player. onCreate loads favourites, hidden categories and schedule data from the "DB" preferences
 * and builds two or three tabs. It then fetches the channel list on a worker thread, whose decoded
 * answer reaches showMediaList on the UI thread. Search text, spinner choice and favourite changes
 * go to every page through pages(). A channel tap goes to MediaLauncher, whose callback lands in
 * startPlayer, which picks the web activity or a player service by PlayerType.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService;
import com.lanvetec.mobile.epg.android.free.player.PopupPlayerService;
import com.lanvetec.mobile.epg.android.free.player.WebPlayerActivity;
import com.lanvetec.mobile.epg.android.free.service.SleepModeService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.media.launch.MediaLauncher;
import app.media.launch.ResponseUtils;
import app.media.launch.TlsFetcher;
import app.schedule.CategoryItem;
import app.schedule.CategoryListAdapter;
import app.schedule.CategorySpinnerAdapter;
import app.schedule.ChannelItem;
import app.schedule.MainPagerAdapter;
import app.schedule.ScheduleItem;
import app.ui.tabs2.BaseListFragment;
import app.ui.tabs2.FavoriteFragment;
import app.ui.tabs2.MediaFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: channel, favourite and now-on tabs with search, categories and the menu. The
 * channel list and the favourites are static so that the tabs and adapters share them.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * In this class it is changed only in place, never replaced, so references the adapters hold
     * stay valid.
     */
    public static List<ChannelItem> mediaItems = new ArrayList<>();
    /**
     * Replaced with a new list read from the preferences on every onCreate.
     */
    public static List<String> favorites = new ArrayList<>();
    /**
     * Raw text of the ScheduleData preference; this class only loads it.
     */
    public static String scheduleData = "";

    public SharedPreferences prefs;
    public MainPagerAdapter pagerAdapter;
    public List<CategoryItem> categories = new ArrayList<>();
    public List<CategoryItem> spinnerCategories = new ArrayList<>();
    public CategorySpinnerAdapter spinnerAdapter;
    /**
     * The same list object is given to the categories dialog's adapter, so toggles show there at
     * once.
     */
    public List<String> hiddenCategories;
    /**
     * Last search text, reapplied when the channel list arrives after the user has typed.
     */
    public String searchQuery = "";
    /**
     * Follows the dark theme setting and is passed to the category adapters.
     */
    public boolean whiteIcons;

    /**
     * "|"-joined values as kept in the "DB" preferences; "" is an empty list.
     */
    public static List<String> splitList(String value)
    {
        List<String> list = new ArrayList<>();
        // split drops trailing empties but keeps inner ones, which the check removes: "12||7|"
        // gives [12, 7] and "" gives an empty list.
        for (String item : value.split("\\|")) {
            if (!item.equals("")) list.add(item);
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        whiteIcons = prefs.getBoolean("UseDarkTheme", false);

        // Set theme
        if (whiteIcons) {
            // setTheme must come before setContentView, or the inflated views keep the default
            // theme.
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // The loader is a process-wide singleton, so only the first activity instance sets it up.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        favorites = splitList(prefs.getString("Favorites", ""));
        hiddenCategories = splitList(prefs.getString("HiddenCategories", ""));
        scheduleData = prefs.getString("ScheduleData", "");

        // A device whose status is false gets only the schedule and the default tab.
        boolean shifted = !prefs.getBoolean("DeviceStatus", true);
        // Shifted puts the schedule first and drops favourites; the same flag tells
        // MainPagerAdapter which fragments to place.
        int[] titles = shifted ? new int[] { R.string.main_Schedule, R.string.main_Channels }
                : new int[] { R.string.main_Channels, R.string.main_Favorites, R.string.main_Schedule };

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), titles.length, shifted);
        viewPager.setAdapter(pagerAdapter);
        for (int title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        // The two listeners link both ways: swiping moves the tab indicator and tapping a tab
        // moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // The category spinner: the first row shows every channel
        Spinner spinner = findViewById(R.id.categorySpinner);
        spinnerAdapter = new CategorySpinnerAdapter(this, spinnerCategories, whiteIcons);
        spinner.setAdapter(spinnerAdapter);
        // Called before the listener is set and while categories is still empty, so at first only
        // the All row exists.
        updateCategorySpinner();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (BaseListFragment page : pages()) {
                    // The All row passes "" as its number; other rows pass their category number.
                    page.onQueryChanged(spinnerCategories.get(position).number);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Read on the main thread before the worker starts; the lambda captures it.
        String mediaServerUrl = prefs.getString("MediaServerUrl", "");
        // The fetch blocks on the network, which Android does not allow on the main thread.
        new Thread(() -> {
            String response = new TlsFetcher().fetch(mediaServerUrl, null, null, ResponseUtils.buildUserAgent(this, prefs));
            // Only a real answer is decoded; "" and "error" pass through unchanged and
            // showMediaList ignores them.
            if (!response.equals("") && !response.equals("error")) {
                response = ResponseUtils.decodeResponse(response);
            }
            final String finalResponse = response;
            // showMediaList changes adapters and views, so it is posted back to the UI thread.
            runOnUiThread(() -> showMediaList(finalResponse));
        }).start();
    }

    public List<BaseListFragment> pages()
    {
        List<BaseListFragment> pages = new ArrayList<>();
        // Two or three pages, depending on the shifted flag given to the adapter.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pages.add(pagerAdapter.getItem(i));
        }
        return pages;
    }

    /**
     * Reads the categories and channels of the media server's answer and hands them to the tabs.
     * An answer that cannot be read leaves the lists as they are.
     */
    public void showMediaList(String response)
    {
        // The fetch may finish after the activity has started closing; the result is then dropped.
        if (isFinishing() || response.equals("") || response.equals("error")) {
            return;
        }
        List<ChannelItem> channels = new ArrayList<>();
        try {
            JSONObject media = new JSONObject(response);
            JSONArray categoryArray = media.getJSONArray("categories");
            JSONArray channelArray = media.getJSONArray("channels");
            // categories is cleared and refilled while it is parsed, whereas channels collects in
            // a local list and reaches mediaItems only after every entry has parsed.
            categories.clear();
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject category = categoryArray.getJSONObject(i);
                categories.add(new CategoryItem(category.getString("number"), category.getString("name"),
                        category.getString("description"), category.getString("logo")));
            }
            for (int i = 0; i < channelArray.length(); i++) {
                JSONObject channel = channelArray.getJSONObject(i);
                // getString throws on a missing key, so one incomplete channel entry ends the
                // parse and no channel of this answer is shown.
                channels.add(new ChannelItem(channel.getString("MediaNo"), channel.getString("MediaName"),
                        channel.getString("MediaLogo"), channel.getString("Description"), channel.getString("Categories"),
                        channel.getString("MediaUrl"), channel.getString("MediaType"), channel.getString("PlayerType"),
                        channel.getString("PlayerControl"), channel.getString("OpenType"), channel.getString("PatternText"),
                        channel.getString("StaticText"), channel.getString("LinkIndex"), channel.getString("Headers"),
                        channel.getString("UserAgent")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The adapters hold mediaItems itself, so it is filled in place.
        mediaItems.clear();
        mediaItems.addAll(channels);
        // Refreshes the spinner with the new categories before the pages filter the new list.
        updateCategorySpinner();
        for (BaseListFragment page : pages()) {
            page.updateEmptyState();
            // Reapplies the current search so the new list matches what the search box shows.
            page.applyFilter(searchQuery);
        }
    }

    /**
     * "All" first, then every category that is not hidden.
     */
    public void updateCategorySpinner()
    {
        // Refilled in place because spinnerAdapter holds this list object; for categories 1, 2 and
        // 3 with 2 hidden, the rows are All, 1, 3.
        spinnerCategories.clear();
        spinnerCategories.add(new CategoryItem("", getString(R.string.main_AllCategories), "", ""));
        for (CategoryItem category : categories) {
            if (!hiddenCategories.contains(category.number)) spinnerCategories.add(category);
        }
        spinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Called by ChannelAdapter when a heart changed the favourites: the favourites tab sorts and
     * filters again, and the channel tab redraws its hearts.
     */
    public void onFavoritesChanged()
    {
        for (BaseListFragment page : pages()) {
            page.updateEmptyState();
            // FavoriteFragment keeps its own query, which is reapplied so order and filter follow
            // the new favourites.
            if (page instanceof FavoriteFragment) {
                page.applyFilter(((FavoriteFragment) page).query);
            } else if (page instanceof MediaFragment && ((MediaFragment) page).adapter != null) {
                ((MediaFragment) page).adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves the channel's media URL and starts the player it names. This app shows no ads.
     */
    public void showMediaWithAd(ChannelItem channel)
    {
        // openByType answers through the callback with a Message whose data bundle carries the
        // fields startPlayer reads, PlayerType included.
        new MediaLauncher().openByType(this, channel.id, channel.name, channel.mediaUrl, channel.mediaType, channel.playerType,
                channel.playerControl, channel.openType, channel.patternText, channel.staticText, channel.linkIndex,
                channel.headers, channel.userAgent, message -> {
                    startPlayer(message.getData());
                    // Returning true marks the message as handled.
                    return true;
                });
    }

    /**
     * PlayerType "web" opens WebPlayerActivity, "background" starts BackgroundPlayerService and
     * "popup" starts PopupPlayerService, which reads the media from the preferences.
     */
    public void startPlayer(Bundle media)
    {
        // A missing or unknown PlayerType matches no case, and nothing is started.
        switch (media.getString("PlayerType", "")) {
            case "web":
                startActivity(new Intent(this, WebPlayerActivity.class).putExtras(media));
                break;
            case "background":
                // AutoStart is sent as the text "true", not as a boolean.
                startService(new Intent(this, BackgroundPlayerService.class).putExtras(media).putExtra("AutoStart", "true"));
                break;
            case "popup":
                // commit writes before it returns, so the values are already stored when the
                // service starts.
                prefs.edit()
                        .putString("PopupPlayer_MediaName", media.getString("MediaName"))
                        .putString("PopupPlayer_MediaUrl", media.getString("MediaUrl"))
                        .putString("PopupPlayer_MediaType", media.getString("MediaType"))
                        .putString("PopupPlayer_Headers", media.getString("Headers"))
                        .putString("PopupPlayer_UserAgent", media.getString("UserAgent"))
                        .commit();
                startService(new Intent(this, PopupPlayerService.class));
                break;
        }
    }

    /**
     * Opens the programme guide of the schedule row's channel. This app shows no ads.
     */
    public void showPlayerWithAd(ScheduleItem item)
    {
        // Only the channel number and name travel in the intent.
        startActivity(new Intent(this, ScheduleActivity.class).putExtra("MediaNo", item.mediaNo).putExtra("MediaName", item.mediaName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on every change, so submitting does nothing more; true
                // keeps the search view from handling the submit itself.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Stored so showMediaList can reapply it once the list has loaded.
                searchQuery = query;
                for (BaseListFragment page : pages()) {
                    page.applyFilter(query);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_categories) {
            showCategoriesDialog();
        } else if (id == R.id.action_sleepmode) {
            showSleepModeDialog();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
        } else if (id == R.id.action_contact) {
            startActivity(new Intent(this, ContactActivity.class));
        } else if (id == R.id.action_dmca) {
            startActivity(new Intent(this, DmcaActivity.class));
        } else {
            // Items not listed here go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Lists the categories; a row's switch hides the category from the spinner or shows it again.
     */
    public void showCategoriesDialog()
    {
        CategoryListAdapter adapter = new CategoryListAdapter(this, categories, whiteIcons);
        // The adapter shares the hiddenCategories list, so notifyDataSetChanged is enough to
        // redraw the switches.
        adapter.hiddenIds = hiddenCategories;
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String number = categories.get(position).number;
            // remove returns false when the number was not hidden, so the tap hides it; with
            // hidden [3], tapping 3 shows it again and tapping 5 gives [3, 5].
            if (!hiddenCategories.remove(number)) hiddenCategories.add(number);
            // Stored "|"-joined, the form splitList reads back; apply writes in the background.
            prefs.edit().putString("HiddenCategories", TextUtils.join("|", hiddenCategories)).apply();
            adapter.notifyDataSetChanged();
            // The spinner is rebuilt so a newly hidden category leaves it at once.
            updateCategorySpinner();
        });
        new AlertDialog.Builder(this).setTitle(R.string.main_Categories).setView(listView)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The sleep timer stops the players after the chosen number of minutes.
     */
    public void showSleepModeDialog()
    {
        // labels[i] and minutes[i] share an index, so the tapped row's which picks its minutes,
        // sent as the int extra Time.
        int[] minutes = getResources().getIntArray(R.array.sleepmode_Minutes);
        String[] labels = new String[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            labels[i] = getString(R.string.main_Minutes, minutes[i]);
        }
        new AlertDialog.Builder(this).setTitle(R.string.main_SleepMode).setItems(labels, (dialog, which) ->
                startService(new Intent(this, SleepModeService.class).putExtra("Time", minutes[which]))).show();
    }
}
