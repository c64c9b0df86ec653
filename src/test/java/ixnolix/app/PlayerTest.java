/*
 * Opens FullscreenActivity on a D-pad television configuration, with chData written to Prefs
 * beforehand. It then checks the channel list, the URI handed to the VideoView, the option menu
 * and the settings list. chData is a JSON array whose first element is the sections array,
 * followed by channel objects with a name and a url. Keys go straight to onKeyDown and rows are
 * clicked through the ListView shadow. Results are read back from adapters, the VideoView and
 * Prefs.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import app.options.SettingsAdapter;
import app.stream.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player behind the purchase checks: channels, playback, the option menu and the settings list. */
@Config(qualifiers = "television-dpad")
public class PlayerTest extends AppTest {

    private static FullscreenActivity player(String channels) {
        // chData is written before setup, because the player reads it while starting;
        // noChannelOpensNoListScreen depends on this.
        Prefs.writeFile("chData", channels);
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    private static String playing(FullscreenActivity player) {
        // Reads the URI last handed to the VideoView, which is the address actually played after
        // any resolving.
        return shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString();
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter, so the text reflects the adapter's current
        // state rather than a row already drawn on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void key(FullscreenActivity player, int keyCode) {
        player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void listsChannelsWithFavouritesAndPlaysTheCurrentAndTheChosen() {
        // currentChannel "2" picks A, the second channel, so the stored position counts from 1.
        // Clicking row 0 plays B and stores "1". The favourite F shows as a third row.
        Prefs.writeFile("favs", "[{\"name\":\"F\",\"url\":\"http://f\"}]");
        Prefs.writeFile("currentChannel", "2");
        FullscreenActivity player = player("[[{\"name\":\"Channels\",\"pos\":0}],{\"name\":\"B\",\"url\":\"http://b\"},{\"name\":\"A\",\"url\":\"http://a\"}]");
        ListView channels = player.findViewById(R.id.channelList);
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("F", channels.getAdapter().getItem(2));
        assertEquals("http://a", playing(player));

        shadowOf(channels).performItemClick(0);
        assertEquals("http://b", playing(player));
        assertEquals("1", Prefs.readFile("currentChannel"));
    }

    @Test
    public void noChannelOpensNoListScreen() {
        // "[[]]" holds a sections array and no channel. The player hands over to NoListActivity
        // with nolist set to true and finishes.
        FullscreenActivity player = player("[[]]");
        Intent next = nextScreen();
        assertEquals(".NoListActivity", next.getComponent().getShortClassName());
        assertTrue(next.getBooleanExtra("nolist", false));
        assertTrue(player.isFinishing());
    }

    @Test
    public void vkAndYoutubeLinksAreResolvedBeforePlaying() {
        // These links are not played as given. The test waits with settle for the resolved HLS
        // address: first for the channel played at start, then for row 1 after it is clicked.
        FullscreenActivity player = player("[[],{\"name\":\"V\",\"url\":\"https://vk.com/video-100_200\"},"
                + "{\"name\":\"Y\",\"url\":\"https://youtu.be/stub0001\"}]");
        settle(() -> "https://vkvideo.example/hls/100_200/index.m3u8".equals(playing(player)));
        shadowOf((ListView) player.findViewById(R.id.channelList)).performItemClick(1);
        settle(() -> "https://manifest.example/hls/stub0001/index.m3u8".equals(playing(player)));
    }

    @Test
    public void menuTogglesFavouriteAndStepsSort() {
        // The names b, C and a mix cases, so the expected first rows show the sort ignores case:
        // A-Z puts a first, Z-A puts C first, and Unsort restores b.
        FullscreenActivity player = player("[[],{\"name\":\"b\",\"url\":\"http://b\"},{\"name\":\"C\",\"url\":\"http://c\"},{\"name\":\"a\",\"url\":\"http://a\"}]");
        ListView menu = player.findViewById(R.id.menuList);
        ListView channels = player.findViewById(R.id.channelList);
        // MENU shows seven options. Row 1 toggles the favourite, so the channel rows go 3 to 4 and
        // back, and the label flips with them.
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(7, menu.getAdapter().getCount());
        assertEquals("Add Favourite", rowText(menu, 1, R.id.optionsLabel));

        shadowOf(menu).performItemClick(1);
        assertEquals("Remove Favourite", rowText(menu, 1, R.id.optionsLabel));
        assertEquals(4, channels.getAdapter().getCount());
        shadowOf(menu).performItemClick(1);
        assertEquals("Add Favourite", rowText(menu, 1, R.id.optionsLabel));
        assertEquals(3, channels.getAdapter().getCount());

        assertEquals("Sort", rowText(menu, 3, R.id.optionsLabel));
        // Each click on row 3 moves to the next order and the label names the order now in force.
        // After Unsort the cycle returns to A-Z.
        String[] labels = {"Sort A-Z", "Sort Z-A", "Unsort", "Sort A-Z"};
        String[] firsts = {"a", "C", "b", "a"};
        for (int i = 0; i < labels.length; i++) {
            shadowOf(menu).performItemClick(3);
            assertEquals(labels[i], rowText(menu, 3, R.id.optionsLabel));
            assertEquals(firsts[i], channels.getAdapter().getItem(0));
        }
        // Back closes the open menu instead of leaving the player.
        player.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(!player.isFinishing());
    }

    private static int row(ListView settings, String key) {
        // Scans the adapter's keys until it reaches the given one. The loop has no bound, so
        // callers must pass a key that exists.
        SettingsAdapter adapter = (SettingsAdapter) settings.getAdapter();
        int row = 0;
        while (!adapter.getKey(row).equals(key)) {
            row++;
        }
        return row;
    }

    @Test
    public void settingsValuesStepAndAreReadBack() {
        FullscreenActivity player = player("[[],{\"name\":\"A\",\"url\":\"http://a\"}]");
        ListView settings = player.findViewById(R.id.settingsList);
        key(player, KeyEvent.KEYCODE_SETTINGS);
        assertEquals(View.VISIBLE, settings.getVisibility());

        // Worked steps: from 1 Day, RIGHT gives 3 Days and stores "7". Two more RIGHT presses pass
        // 1 Week, the last label, and wrap to Every Start. LEFT wraps back to 1 Week.
        int refresh = row(settings, "plistRefresh");
        assertEquals("1 Day", rowText(settings, refresh, R.id.settingsValue));
        settings.setSelection(refresh);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("3 Days", rowText(settings, refresh, R.id.settingsValue));
        assertEquals("7", Prefs.readFile("plistRefresh"));
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Every Start", rowText(settings, refresh, R.id.settingsValue));
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("1 Week", rowText(settings, refresh, R.id.settingsValue));

        // LEFT on the autoStart row turns it on, so the boot broadcast that follows opens
        // AccessActivity.
        settings.setSelection(row(settings, "autoStart"));
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        new AutostartActivity().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());

        // Back hides the settings list.
        player.onBackPressed();
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void settingsRowsOpenPrivacyPolicyAndReloadThePlaylist() {
        FullscreenActivity player = player("[[],{\"name\":\"A\",\"url\":\"http://a\"}]");
        ListView settings = player.findViewById(R.id.settingsList);
        key(player, KeyEvent.KEYCODE_SETTINGS);
        // The privacy row opens the policy page. The appRestart row stores plistUpdate as "1",
        // starts AccessActivity and finishes the player.
        shadowOf(settings).performItemClick(row(settings, "privacyPolicy"));
        assertEquals(".PrivacyPolicyActivity", nextScreen().getComponent().getShortClassName());

        shadowOf(settings).performItemClick(row(settings, "appRestart"));
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        assertEquals("1", Prefs.readFile("plistUpdate"));
        assertTrue(player.isFinishing());
    }
}
