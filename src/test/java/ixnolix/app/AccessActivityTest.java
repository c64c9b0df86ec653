/*
 * Runs AccessActivity under Robolectric as a TV with a D-pad, against a stub backend, and checks
 * which screen each device state leads to. The cases cover unpaid, acknowledged and paid starts,
 * an upload that is due or not due, an offline start with and without cached channels, a phone,
 * and API 28, where the phone-state permission is asked. Prefs written before setup define each
 * case.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.stream.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ixnolix.app.common.App;
import stubs.StubServer;

@Config(qualifiers = "television-dpad")
public class AccessActivityTest extends AppTest {

    /**
     * The device id written as the uuid pref and marked paid on the stub server.
     */
    private static final String ID = "0a:1b:2c:3d:4e:5f";

    /**
     * Builds and sets up a new activity and returns the short class name of the screen it opened,
     * such as .InAppBillingActivity.
     */
    private static String start() {
        Robolectric.buildActivity(AccessActivity.class).setup();
        return nextScreen().getComponent().getShortClassName();
    }

    @Test
    public void unpaidTvStartPostsDeviceAndOpensPurchaseScreen() {
        playStoreInstalled();
        // With no paid mark, a TV start with the Play Store installed posts the device to the
        // backend and opens the Play billing screen.
        assertEquals(".InAppBillingActivity", start());
        assertTrue(StubServer.calls.contains("/common/go_android_local.php"));
        assertEquals("default", Prefs.readFile("myUzer"));
        // No push token can be had here, so the default stands in for it.
        assertEquals("news", Prefs.readFile("fcmToken"));

        // The Amazon flag is set after the first start, so one test covers both purchase screens.
        App.isAmazon = true;
        assertEquals(".AmazonIAPActivity", start());
    }

    @Test
    public void acknowledgedDeviceWithoutPurchaseGoesStraightToPurchaseScreen() {
        playStoreInstalled();
        // An acknowledged status skips the device post.
        Prefs.writeFile("ackStatus", "1");
        assertEquals(".InAppBillingActivity", start());
        assertFalse(StubServer.calls.contains("/common/go_android_local.php"));
    }

    @Test
    public void paidStartWithRefreshDueUploadsPlaylistsAndOpensPlayer() throws Exception {
        // One readable playlist link and one that can't be read, so the upload has both a good
        // list and a failed one.
        String good = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,First channel\nhttp://streams.example/first.m3u8\n");
        Prefs.writeFile("extUrl", good + ",http://127.0.0.1:9/missing.m3u");
        Prefs.writeFile("uuid", ID);
        StubServer.markPaid(ID);

        Robolectric.buildActivity(AccessActivity.class).setup();
        Intent next = nextScreen();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        // A completed upload gives the player the plistUpdate extra.
        assertTrue(next.getBooleanExtra("plistUpdate", false));
        String list = Prefs.readFile("chData");
        assertTrue(list, list.contains("\"name\":\"First channel\",\"url\":\"http:\\/\\/streams.example\\/first.m3u8\""));
        // The unreadable link becomes the error placeholder.
        assertTrue(list, list.contains("URL Nr. 2 Error!") && list.contains("Check playlist Nr. 2 URL!"));
        // plistTime holds the upload time in seconds; the one-minute margin allows for the test's
        // run time.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(Prefs.readFile("plistTime"))) < 60);
    }

    @Test
    public void refreshNotDueSkipsUpload() {
        Prefs.writeFile("uuid", ID);
        Prefs.writeFile("extUrl", "http://127.0.0.1:9/list.m3u");
        StubServer.markPaid(ID);
        // The last upload was 3000 seconds ago, short of the 3600 that an hour needs.
        Prefs.writeFile("plistTime", String.valueOf(System.currentTimeMillis() / 1000 - 3000));
        // "1 Hour" has not passed yet.
        Prefs.writeFile("plistRefresh", "2");

        Robolectric.buildActivity(AccessActivity.class).setup();
        Intent next = nextScreen();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("plistUpdate"));
        assertFalse(StubServer.calls.contains("/scripts/process_upload_blob.php"));
    }

    @Test
    public void offlineStartOpensCachedPlayerOrNoListScreen() {
        // With the backend stopped and no cached channels, the start falls back to the no-list
        // screen, while the newVersion pref still brings up the update label.
        StubServer.stop();
        Prefs.writeFile("newVersion", "325");
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        Intent noList = nextScreen();
        assertEquals(".NoListActivity", noList.getComponent().getShortClassName());
        // A new, cleared task: back doesn't return to the start screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, noList.getFlags());
        TextView label = access.findViewById(R.id.versionLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("IPTV Player325 is available", label.getText().toString());

        // A cached list whose only object has a url is enough for an offline start to open the
        // player; FullscreenActivity skips the leading array.
        Prefs.writeFile("chData", "[[],{\"name\":\"A\",\"url\":\"http://a\"}]");
        Prefs.deleteFile("firstRun");
        assertEquals(".FullscreenActivity", start());
    }

    @Test
    @Config(qualifiers = "nonav")
    public void phoneStartOpensPlaylistPage() {
        // Without D-pad navigation the device counts as a phone and goes to the playlist page.
        assertEquals(".MyListActivity", start());
    }

    @Test
    public void phonePermissionOnApi28IsAskedAndDenialGoesBack() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched to 28 to reach the permission request and is restored in finally, so
        // other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ActivityController<AccessActivity> controller = Robolectric.buildActivity(AccessActivity.class).setup();
            AccessActivity access = controller.get();
            String[] asked = shadowOf(access).getLastRequestedPermission().requestedPermissions;
            assertEquals("android.permission.READ_PHONE_STATE", asked[0]);
            // The answer is delivered by hand with the request code the shadow recorded; a grant
            // stores the phone pref.
            access.onRequestPermissionsResult(shadowOf(access).getLastRequestedPermission().requestCode, asked,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals("1", Prefs.readFile("phone"));

            Prefs.deleteFile("phone");
            access = Robolectric.buildActivity(AccessActivity.class).setup().get();
            access.onRequestPermissionsResult(shadowOf(access).getLastRequestedPermission().requestCode, asked,
                    new int[] {PackageManager.PERMISSION_DENIED});
            // A denial on a new activity finishes it without writing the pref.
            assertTrue(access.isFinishing());
            assertFalse(Prefs.fileExists("phone"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
