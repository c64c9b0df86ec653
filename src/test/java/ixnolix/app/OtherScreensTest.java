/*
 * Drives the no-playlist screen, the boot receiver, the playlist web page and the privacy page
 * through Robolectric. Each test checks what the screen shows, which screen it starts next and
 * what it writes to Prefs. Screens are rebuilt with setup() after Prefs writes, so each new
 * instance sees the current values. Background work is awaited through the AsyncTask fields
 * unlockTask and playlistTask, or through nextScreen. Delayed polls are fired by moving the main
 * looper's clock forward with idleFor.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.options.SettingsAdapter;
import app.stream.Prefs;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ixnolix.app.common.App;
import stubs.StubServer;
import utils.PlaylistStore;

/** The no-playlist screen, autostart, the playlist page and the privacy page. */
public class OtherScreensTest extends AppTest {

    private static ActivityController<NoListActivity> noListScreen() {
        // Passes the nolist extra set to true, the same extra the player sends when it has no
        // channel. setup() runs the screen through create, start and resume.
        return Robolectric.buildActivity(NoListActivity.class, new Intent().putExtra("nolist", true)).setup();
    }

    private static NoListActivity noList() {
        return noListScreen().get();
    }

    private static String text(Activity activity, int id) {
        // Returns null for any view that is not VISIBLE, so assertNull on it means the view is
        // hidden.
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void noListShowsDeviceStatusAndVersion() {
        // A stored status of "trial" is shown capitalised with a Buy button, and newVersion 325
        // fills the update line. With macIsLocked unset, the unlock button stays hidden.
        Prefs.writeFile("uuid", "0a:1b:2c:3d:4e:5f");
        Prefs.writeFile("deviceStatus", "trial");
        Prefs.writeFile("newVersion", "325");
        NoListActivity screen = noList();
        assertEquals("0a:1b:2c:3d:4e:5f", text(screen, R.id.macText));
        assertEquals("Trial", text(screen, R.id.statusText));
        assertEquals("Buy", text(screen, R.id.buyButton));
        assertEquals("New IPTV Player version 325 is available", text(screen, R.id.updateText));
        assertNull(text(screen, R.id.unlockButton));

        // A fresh screen is built so the "blocked" status is read again, and that status hides the
        // status line.
        Prefs.writeFile("deviceStatus", "blocked");
        assertNull(text(noList(), R.id.statusText));
    }

    @Test
    public void unlockClearsTheLockTheSettingsRowShows() throws Exception {
        // With macIsLocked at "1", both the unlock button and the macLock settings row show the
        // lock.
        Prefs.writeFile("macIsLocked", "1");
        NoListActivity screen = noList();
        assertEquals("[On]", lockRowValues());
        // A failed request leaves the lock and the button.
        StubServer.stop();
        // The server is down, so the request fails. settleTask waits until the unlockTask field
        // reports FINISHED, not for any visible change.
        screen.findViewById(R.id.unlockButton).performClick();
        settleTask(screen, "unlockTask");
        assertEquals("Unlock Device ID", text(screen, R.id.unlockButton));
        assertEquals("[On]", lockRowValues());
        // With the server back, success shows the toast, records the lock_mac.php call and hides
        // the button. A new screen and the settings row also see the lock as off, so the change
        // outlives this screen.
        StubServer.start();
        screen.findViewById(R.id.unlockButton).performClick();
        settle(() -> "ID Unlocked!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.calls.contains("/common/scripts/lock_mac.php"));
        assertNull(text(screen, R.id.unlockButton));
        assertNull(text(noList(), R.id.unlockButton));
        assertEquals("[Off]", lockRowValues());
    }

    private static String lockRowValues() {
        // Builds a SettingsAdapter with no context and an empty list, then scans keys until it
        // finds macLock. The row's value prints as a list, e.g. "[On]".
        SettingsAdapter settings = new SettingsAdapter(null, new ArrayList());
        int row = 0;
        while (!settings.getKey(row).equals("macLock")) {
            row++;
        }
        return settings.getItem(row).getValue().toString();
    }

    @Test
    public void noListUpdateCancelAndGrantedPermission() {
        NoListActivity screen = noList();
        // Cancel finishes the screen without starting another one.
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Update starts AccessActivity and stores plistUpdate as "1".
        noList().findViewById(R.id.updateButton).performClick();
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        assertEquals("1", Prefs.readFile("plistUpdate"));

        // plistUpdate is deleted first, so finding "1" again proves the granted permission result
        // wrote it; grant value 0 is PERMISSION_GRANTED.
        Prefs.deleteFile("plistUpdate");
        noList().onRequestPermissionsResult(0, new String[] {"p"}, new int[] {0});
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        assertEquals("1", Prefs.readFile("plistUpdate"));
    }

    @Test
    public void noListPollsUntilAPlaylistIsKept() {
        // myUzer ties the poll to "user-1", the same user the uploaded playlist names in its first
        // line.
        Prefs.writeFile("myUzer", "user-1");
        ActivityController<NoListActivity> screen = noListScreen();
        // Paused and resumed without a stop, as under a dialog, it still polls once.
        screen.pause().resume();
        // Five seconds of looper time let the delayed poll run. Exactly one check_plist.php call
        // shows that the pause/resume pair did not schedule a second poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settleTask(screen.get(), "playlistTask");
        assertEquals(1, StubServer.calls.stream().filter("/common/scripts/check_plist.php"::equals).count());
        // Once a playlist for that user is uploaded, the next poll finds it and the screen moves
        // on to AccessActivity.
        assertTrue(PlaylistStore.upload("https://backend.example/scripts/process_upload_blob.php",
                new ByteArrayInputStream("{\"user\":\"user-1\"}\n#EXTPLIST\next,A,http://a".getBytes())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
    }

    @Test
    public void noListRemoteKeys() {
        // The static flag is reset so this MENU press counts as the first use and writes
        // menuButton as "1".
        App.menuButtonUsed = false;
        NoListActivity screen = noList();
        screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("1", Prefs.readFile("menuButton"));
        assertFalse(screen.isFinishing());
        // The blue key is consumed on key down, but the screen only finishes on key up.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE)));
        assertFalse(screen.isFinishing());
        screen.onKeyUp(KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autostartOpensTheStartScreenOnlyWhenOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // A boot with autoStart unset, and a screen-on with it set, both start nothing.
        new AutostartActivity().onReceive(RuntimeEnvironment.getApplication(), boot);
        Prefs.writeFile("autoStart", "1");
        new AutostartActivity().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The broadcast is sent to the app's package through sendBroadcast, so it reaches the
        // receiver through its registration rather than a direct call. The start it makes must
        // carry FLAG_ACTIVITY_NEW_TASK because it comes from outside an activity.
        RuntimeEnvironment.getApplication().sendBroadcast(boot.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent started = nextScreen();
        assertEquals(".AccessActivity", started.getComponent().getShortClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void playlistPageHandsTheChosenFileToThePage() {
        // Setup loads the fixed playlist page address into the WebView.
        MyListActivity page = Robolectric.buildActivity(MyListActivity.class).setup().get();
        assertEquals("https://lists.media-portal.example", shadowOf(page.webView).getLastLoadedUrl());
        // The reference starts at "none", so a later null proves the callback was called with
        // null.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        ValueCallback callback = value -> answer.set(value);
        // These are minimal chooser parameters; createIntent asks for any content type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Returning true means the page keeps the callback. The picker is started for a result
        // with request code 100.
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, callback, params));
        assertEquals(100, shadowOf(page).getNextStartedActivityForResult().requestCode);
        // A second request answers the pending one with nothing.
        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, value -> { }, params);
        assertNull(answer.get());
    }

    @Test
    public void privacyPageBackStepsThroughHistory() {
        // The privacy page loads its fixed policy address during setup.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = page.webView;
        assertEquals("https://media-portal.example/about/policy.html", shadowOf(web).getLastLoadedUrl());
        // When the history can go back, BACK calls goBack once and is consumed, so the page stays
        // open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }
}
