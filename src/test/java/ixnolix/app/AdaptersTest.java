/*
 * Checks MenuAdapter's row icons and labels, and SettingsAdapter's conditional rows, value lists,
 * saved indexes and view reuse, by reading the views they inflate into one shared parent. Rows are
 * found by key through the row helper, because which rows exist depends on display modes, App
 * switches and prefs.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.options.MenuAdapter;
import app.options.SettingsAdapter;
import app.stream.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ixnolix.app.common.App;

/** The menu's and the settings list's rules the player screen tests don't reach. */
public class AdaptersTest extends AppTest {

    /**
     * A single parent serves every getView call; the views are inflated but never added to it.
     */
    private static final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    @Test
    public void menuRowsHaveTheirIcons() {
        MenuAdapter menu = new MenuAdapter(false, true);
        int[] icons = {R.drawable.info_mod, R.drawable.favs2_minus_2, R.drawable.epg_mod, R.drawable.sort,
                R.drawable.channels_list, R.drawable.gropus_menu, R.drawable.open_link_2};
        for (int row = 0; row < icons.length; row++) {
            ImageView icon = menu.getView(row, null, parent).findViewById(R.id.optionsIcon);
            assertEquals(icons[row], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Remove Favourite", menu.getItem(1));
        // A chSortType that isn't a number gives the sort row the label Sort A-Z.
        Prefs.writeFile("chSortType", "x");
        assertEquals("Sort A-Z", ((TextView) menu.getView(3, null, parent).findViewById(R.id.optionsLabel)).getText().toString());
    }

    /**
     * Returns -1 when no row has the key, which is how the tests assert that a row is absent.
     */
    private static int row(SettingsAdapter settings, String key) {
        for (int row = 0; row < settings.getCount(); row++) {
            if (settings.getKey(row).equals(key)) {
                return row;
            }
        }
        return -1;
    }

    private static String shown(SettingsAdapter settings, int row) {
        TextView value = settings.getView(row, null, parent).findViewById(R.id.settingsValue);
        // Null means the value is hidden, so rows without a value can be asserted.
        return value.getVisibility() == View.VISIBLE ? value.getText().toString() : null;
    }

    @Test
    public void settingsRowsFollowTheirConditions() {
        // With no modes, no mode ids and the switches off, none of the three conditional rows
        // exists.
        SettingsAdapter plain = new SettingsAdapter(null, new ArrayList());
        assertEquals(-1, row(plain, "frameRate"));
        assertEquals(-1, row(plain, "ffrwButtonsInMenu"));
        assertEquals(-1, row(plain, "menuButton"));

        Display.Mode[] modes = {new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 1280, 720, 60f)};
        App.extraPlayerOptions = true;
        Prefs.writeFile("menuButton", "1");
        try {
            SettingsAdapter full = new SettingsAdapter(modes, new ArrayList<>(Arrays.asList(1, 2)));
            // Modes, extraPlayerOptions and the menuButton pref together add exactly three rows.
            assertEquals(plain.getCount() + 3, full.getCount());
            // The frame rate values are Default and Auto, then the rates of listed ids 1 and 2;
            // mode 3 isn't listed and is left out.
            assertEquals("[Default, Auto, 60.0 Hz, 50.0 Hz]", full.getItem(row(full, "frameRate")).getValue().toString());
            full.selectValue(row(full, "menuButton"), 1);
            assertTrue(App.menuButtonEnabled);
        } finally {
            App.extraPlayerOptions = false;
            App.menuButtonEnabled = false;
        }
    }

    @Test
    public void settingsValuesDefaultsBoundsAndSingleValueRows() {
        SettingsAdapter settings = new SettingsAdapter(null, new ArrayList());
        int buffer = row(settings, "bufferSize");
        assertEquals("Default", shown(settings, buffer));
        // With no bufferSize pref, the saved index is 5, the Default entry.
        assertEquals(5, (int) settings.getSavedIndex(buffer));
        assertEquals("Default", settings.selectValue(buffer, 5));
        // Index 2 is 1000 ms, a stored 1500 maps to index 3, and a stored value outside the list,
        // 99, shows as 0 ms.
        assertEquals("1000 ms", settings.selectValue(buffer, 2));
        Prefs.writeFile("bufferSize", "1500");
        assertEquals(3, (int) settings.getSavedIndex(buffer));
        Prefs.writeFile("bufferSize", "99");
        assertEquals("0 ms", shown(settings, buffer));

        int lock = row(settings, "macLock");
        // Choosing Off leaves no macLock pref behind.
        assertEquals("Off", settings.selectValue(lock, 0));
        assertFalse(Prefs.fileExists("macLock"));
        assertEquals(null, shown(settings, row(settings, "privacyPolicy")));

        // 86400 seconds is one day after the epoch, so the restart row shows 01/01 or 01/02
        // depending on the time zone.
        Prefs.writeFile("plistTime", "86400");
        int restart = row(new SettingsAdapter(null, new ArrayList()), "appRestart");
        assertTrue(shown(new SettingsAdapter(null, new ArrayList()), restart).matches("01/0[12] \\d\\d:\\d\\d"));

        // A row view reused from a multi-value row keeps none of its value or arrows.
        settings = new SettingsAdapter(null, new ArrayList());
        View reused = settings.getView(buffer, null, parent);
        settings.getView(restart, reused, parent);
        // The restart row hides the left arrow, and the policy row hides the value and the right
        // arrow on the same view.
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.prefImgLeft).getVisibility());
        settings.getView(row(settings, "privacyPolicy"), reused, parent);
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.settingsValue).getVisibility());
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.prefImgRight).getVisibility());
    }
}
