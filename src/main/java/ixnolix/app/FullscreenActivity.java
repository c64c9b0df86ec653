/*
 * Shows the stored channels in a list and plays the chosen one in a VideoView, with an option menu
 * and a settings list that open over it. onCreate loads the channels, hands over to NoListActivity
 * when none can be played, and otherwise resumes the saved channel number, clamped to the list's
 * range. Menu clicks change prefs and then rebuild the channels through loadChannels, so a list
 * row's position always matches its index in channels. Links on vk.com or YouTube go through a
 * background task that resolves a stream url before playback; the task is cancelled when it is
 * replaced or the activity is destroyed.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import app.options.MenuAdapter;
import app.options.SettingsAdapter;
import app.stream.AppLog;
import app.stream.FavouritesMerger;
import app.stream.HttpClient;
import app.stream.Prefs;
import app.stream.StreamResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player: the channels of prefs "chData" with the favourites of "favs" merged in, the chosen
 * one playing, the option menu on MENU and the settings list on SETTINGS.
 */
public class FullscreenActivity extends Activity implements AdapterView.OnItemClickListener {

    private VideoView videoView;
    private ListView channelList, menuList, settingsList;
    private SettingsAdapter settingsAdapter;
    /**
     * Playable channels in display order: index i is list row i and channel number i + 1, because
     * loadChannels fills both from the same loop.
     */
    private final ArrayList<JSONObject> channels = new ArrayList<>();
    /**
     * The channel last passed to playChannel; toggleFavourite and showMenu read its url and name.
     */
    private JSONObject playing;
    /**
     * The pending resolve, kept so that a new channel or onDestroy can cancel it before it starts
     * playback.
     */
    private AsyncTask resolveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logMessage("onCreate " + this.getClass().getSimpleName());
        setContentView(R.layout.fullscreen);
        videoView = findViewById(R.id.videoView);
        channelList = findViewById(R.id.channelList);
        menuList = findViewById(R.id.menuList);
        settingsList = findViewById(R.id.settingsList);

        loadChannels();
        // With no playable channel there is nothing to show, so the screen hands over and
        // finishes; the return skips the listener setup and playChannel, which would fail on an
        // empty list.
        if (channels.isEmpty()) {
            Intent intent = new Intent(this, NoListActivity.class);
            intent.putExtra("nolist", true);
            startActivity(intent);
            finish();
            return;
        }
        channelList.setOnItemClickListener(this);
        menuList.setOnItemClickListener(this);
        settingsList.setOnItemClickListener(this);

        // A missing or non-numeric saved number falls back to 1, and the value is clamped into
        // 1..size: with 5 channels a stored 9 plays channel 5 and a stored 0 plays channel 1.
        int current = 1;
        try {
            current = Integer.parseInt(Prefs.readFile("currentChannel"));
        } catch (NumberFormatException ignore) {
        }
        playChannel(Math.max(1, Math.min(current, channels.size())));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        // A cancelled AsyncTask skips onPostExecute, so a pending resolve can't start playback on
        // a destroyed screen.
        if (resolveTask != null) {
            resolveTask.cancel(true);
        }
    }

    /**
     * Channel objects only: index 0 may hold the section header array. "chSortType" 0 sorts the
     * names A-Z, 1 Z-A; anything else keeps the stored order.
     */
    private void loadChannels() {
        JSONArray list = HttpClient.parseJsonArray(Prefs.readFile("chData"));
        JSONArray favs = HttpClient.parseJsonArray(Prefs.readFile("favs"));
        // Missing or unreadable chData gives an empty list, which onCreate turns into the
        // NoListActivity hand-over.
        if (list == null) {
            list = new JSONArray();
        }
        if (favs != null) {
            list = FavouritesMerger.mergeFavourites(list, favs);
        }
        channels.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject channel = list.optJSONObject(i);
            // Entries that aren't objects, and objects without a url, are dropped, so every kept
            // channel can be played.
            if (channel != null && !channel.optString("url").isEmpty()) {
                channels.add(channel);
            }
        }
        final String sortType = Prefs.readFile("chSortType");
        if (sortType.equals("0") || sortType.equals("1")) {
            // Both sort types share one comparator, and type 1 negates its case-insensitive
            // result: names b, A, c become A, b, c under 0 and c, b, A under 1.
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int order = a.optString("name").compareToIgnoreCase(b.optString("name"));
                    return sortType.equals("0") ? order : -order;
                }
            });
        }
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject channel : channels) {
            names.add(channel.optString("name"));
        }
        // A new adapter is set on every load so the rows follow the current order of channels.
        channelList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * number counts from 1, as "currentChannel" does. VK and YouTube page links are resolved off
     * the main thread first.
     */
    private void playChannel(int number) {
        // The number is saved before playback starts, so the next onCreate resumes here.
        Prefs.writeFile("currentChannel", String.valueOf(number));
        // number must be within 1..channels.size(); callers pass either the clamped saved number
        // or a list row plus one.
        playing = channels.get(number - 1);
        String url = playing.optString("url");
        // A substring test on the url chooses the path, and any other url goes straight to the
        // VideoView.
        if (url.contains("vk.com") || url.contains("youtube.com") || url.contains("youtu.be")) {
            // Only one resolve runs at a time, so a slow earlier answer can't start the wrong
            // channel.
            if (resolveTask != null) {
                resolveTask.cancel(true);
            }
            resolveTask = new ResolveStreamTask().execute(url);
        } else {
            startPlayback(url);
        }
    }

    private void startPlayback(String url) {
        AppLog.logMessage("play " + url);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    /**
     * A channel counts as a favourite when any stored favourite has the same url; names aren't
     * compared, and favs that are missing or don't parse give false.
     */
    private boolean isFavourite(JSONObject channel) {
        JSONArray favs = HttpClient.parseJsonArray(Prefs.readFile("favs"));
        for (int i = 0; favs != null && i < favs.length(); i++) {
            if (favs.optJSONObject(i).optString("url").equals(channel.optString("url"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps every favourite whose url differs from the playing channel's; if none matched, it
     * appends the channel as a name and url pair, so repeated calls remove it and then add it back
     * at the end.
     */
    private void toggleFavourite() {
        JSONArray favs = HttpClient.parseJsonArray(Prefs.readFile("favs"));
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; favs != null && i < favs.length(); i++) {
            if (favs.optJSONObject(i).optString("url").equals(playing.optString("url"))) {
                removed = true;
            } else {
                kept.put(favs.optJSONObject(i));
            }
        }
        if (!removed) {
            try {
                kept.put(new JSONObject().put("name", playing.optString("name")).put("url", playing.optString("url")));
            } catch (JSONException e) {
                AppLog.logError(e);
            }
        }
        // An emptied list deletes the pref instead of storing an empty array.
        if (kept.length() > 0) {
            Prefs.writeFile("favs", kept.toString());
        } else {
            Prefs.deleteFile("favs");
        }
    }

    private void showMenu() {
        // The adapter is rebuilt each time so that its favourite row follows the playing channel,
        // and focus moves to the list so key presses land in it.
        menuList.setAdapter(new MenuAdapter(isFavourite(playing), false));
        menuList.setVisibility(View.VISIBLE);
        menuList.requestFocus();
    }

    private void showSettings() {
        Display.Mode[] modes = null;
        ArrayList<Integer> modeIds = new ArrayList<>();
        // From API 23, only the modes with the current physical size are collected: with a
        // 1920x1080 current mode, 1920x1080 modes at 60 and 50 Hz are kept and a 1280x720 mode is
        // not. Below API 23, modes stays null and the id list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            modes = display.getSupportedModes();
            for (Display.Mode mode : modes) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                    modeIds.add(mode.getModeId());
                }
            }
        }
        // The adapter is kept in a field because stepSetting and onItemClick look up settings rows
        // through it.
        settingsAdapter = new SettingsAdapter(modes, modeIds);
        settingsList.setAdapter(settingsAdapter);
        settingsList.setVisibility(View.VISIBLE);
        settingsList.requestFocus();
    }

    /**
     * Steps the selected settings row's value, wrapping within its values.
     */
    private void stepSetting(int step) {
        int row = settingsList.getSelectedItemPosition();
        // Nothing changes while no row is selected.
        if (row == AdapterView.INVALID_POSITION) {
            return;
        }
        int count = settingsAdapter.getValueCount(row);
        // Rows with one value or none aren't stepped.
        if (count > 1) {
            // Adding count before the modulo keeps the index from going negative: with 4 values,
            // index 0 and step -1 give (0 - 1 + 4) % 4 = 3, and index 3 and step 1 give 0.
            settingsAdapter.selectValue(row, (settingsAdapter.getSavedIndex(row) + step + count) % count);
            settingsAdapter.notifyDataSetChanged();
        }
    }

    private void reloadPlaylist() {
        Prefs.writeFile("plistUpdate", "1");
        startActivity(new Intent(this, AccessActivity.class));
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == channelList) {
            // List rows count from 0, channel numbers from 1.
            playChannel(position + 1);
        } else if (parent == menuList) {
            // Menu row 1 toggles the favourite and row 3 cycles the sort; both reload the channels
            // because the merge and the order depend on those prefs, and other rows change nothing
            // here.
            if (position == 1) {
                toggleFavourite();
                loadChannels();
            } else if (position == 3) {
                int sortType = 0;
                try {
                    // The sort type cycles 0, 1, 2, 0, and a missing or non-numeric value starts
                    // again at 0.
                    sortType = (Integer.parseInt(Prefs.readFile("chSortType")) + 1) % 3;
                } catch (NumberFormatException ignore) {
                }
                Prefs.writeFile("chSortType", String.valueOf(sortType));
                loadChannels();
            }
            // The menu is rebuilt after every click so that its rows follow the changed prefs.
            showMenu();
        } else if (settingsAdapter.getKey(position).equals("privacyPolicy")) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else if (settingsAdapter.getKey(position).equals("appRestart")) {
            reloadPlaylist();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // MENU and the M key toggle the menu, and SETTINGS toggles the settings list; both
            // keys are consumed.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
                if (menuList.getVisibility() == View.VISIBLE) {
                    menuList.setVisibility(View.GONE);
                } else {
                    showMenu();
                }
                return true;
            case KeyEvent.KEYCODE_SETTINGS:
                if (settingsList.getVisibility() == View.VISIBLE) {
                    settingsList.setVisibility(View.GONE);
                } else {
                    showSettings();
                }
                return true;
            // Left and right step a setting only while the settings list shows; otherwise they
            // fall through to the default handling.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (settingsList.getVisibility() == View.VISIBLE) {
                    stepSetting(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes both overlays at once, and it leaves the activity only when neither is
        // showing.
        if (menuList.getVisibility() == View.VISIBLE || settingsList.getVisibility() == View.VISIBLE) {
            menuList.setVisibility(View.GONE);
            settingsList.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Resolves a page link on a worker thread and then plays the result on the main thread.
     */
    private class ResolveStreamTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // vk.com links use the HLS resolver, and every other link that reaches here is
            // resolved as YouTube with an empty second argument.
            if (urls[0].contains("vk.com")) {
                return StreamResolver.getHlsUrl(urls[0]);
            }
            return StreamResolver.getYoutubeStreamUrl(urls[0], "");
        }

        @Override
        protected void onPostExecute(String url) {
            startPlayback(url);
        }
    }
}
