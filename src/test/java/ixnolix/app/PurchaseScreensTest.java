/*
 * Exercises the Google Play, Amazon and trial-expired purchase screens against StubServer and the
 * lists the billing classes expose: testPurchases, testReceipts and fulfilledReceipts. A device ID
 * is stored before each test, and StubServer.markPaid(ID) decides whether the server reports that
 * device as paid. Purchase answers and server calls finish off the main thread, so tests wait on
 * button text, toasts, Prefs keys or the next started screen. Polling screens are advanced with
 * idleFor and checked by counting StubServer.calls.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.stream.Prefs;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The Google Play, Amazon and trial-expired screens against the unpaid stand-ins. */
public class PurchaseScreensTest extends AppTest {

    /**
     * The server's paid state is keyed on this ID, and the Google screen shows it in infoMac.
     */
    private static final String ID = "0a:1b:2c:3d:4e:5f";

    @Before
    public void knownDevice() {
        // The ID is stored as uuid, so the device info sent to the server carries this ID.
        Prefs.writeFile("uuid", ID);
    }

    private static Purchase purchase(int state) throws Exception {
        // purchaseState 1 is the completed purchase and 2 the pending one, as the tests below use
        // them.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"ixnolix_inapp\",\"purchaseTime\":1700000000000,"
                + "\"purchaseToken\":\"token-1\",\"purchaseState\":" + state + "}", "");
    }

    /** Gives a request in flight time to be answered and handled. */
    private static void pause() {
        try {
            // Sleeps for the server round trip and then runs what reached the main looper. It
            // waits for no condition, so it suits checks that something did not happen.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googlePlayScreenShowsDeviceAndPriceAndCancelledFlowStays() {
        // Without this, the billing service cannot be resolved and the screen goes straight to
        // TrialExpiredActivity.
        playStoreInstalled();
        InAppBillingActivity screen = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        Button button = screen.findViewById(R.id.amazonBuyButton);
        settle(() -> button.getText().toString().equals("Activate " + BillingClient.PRICE));
        assertEquals(ID, ((TextView) screen.findViewById(R.id.infoMac)).getText().toString());

        // A click with no purchase queued ends with no toast and no new screen, so the screen
        // stays.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void googlePlayPurchaseIsCheckedOutAndAcknowledged() throws Exception {
        playStoreInstalled();
        // A paid device with a completed purchase goes on to AccessActivity, acknowledges the
        // purchase and stores deviceStatus "active" and ackStatus "1".
        StubServer.markPaid(ID);
        Purchase purchase = purchase(1);
        BillingClient.testPurchases.add(purchase);
        Robolectric.buildActivity(InAppBillingActivity.class).setup();
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        assertTrue(purchase.isAcknowledged());
        assertEquals("active", Prefs.readFile("deviceStatus"));
        assertEquals("1", Prefs.readFile("ackStatus"));
    }

    @Test
    public void googlePlayPendingPurchaseAsksForRestart() throws Exception {
        playStoreInstalled();
        // A pending purchase turns the button into Restart and shows a toast. The click then
        // restarts through AccessActivity.
        BillingClient.testPurchases.add(purchase(2));
        InAppBillingActivity screen = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        Button button = screen.findViewById(R.id.amazonBuyButton);
        settle(() -> button.getText().toString().equals("Restart"));
        assertEquals("Please return after completing purchase!", ShadowToast.getTextOfLatestToast());
        button.performClick();
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
    }

    @Test
    public void googlePlayDeactivatesAnAcknowledgedDeviceWithoutPurchase() {
        playStoreInstalled();
        // ackStatus is set but no purchase exists. The screen calls deactivate.php and removes
        // ackStatus; the test waits on that key because the call ends off the main thread.
        Prefs.writeFile("ackStatus", "1");
        Robolectric.buildActivity(InAppBillingActivity.class).setup();
        settle(() -> !Prefs.fileExists("ackStatus"));
        assertTrue(StubServer.calls.contains("/billing/android/deactivate.php"));
    }

    @Test
    public void googlePlayUnavailableOpensTrialExpired() {
        // playStoreInstalled is not called here, so billing is unavailable.
        Robolectric.buildActivity(InAppBillingActivity.class).setup();
        assertEquals(".TrialExpiredActivity", nextScreen().getComponent().getShortClassName());
        assertEquals("In-app billing service is unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlayPollsCheckMacUntilRegistered() {
        playStoreInstalled();
        ActivityController<InAppBillingActivity> screen = Robolectric.buildActivity(InAppBillingActivity.class).setup();
        Button button = screen.get().findViewById(R.id.amazonBuyButton);
        settle(() -> button.getText().toString().startsWith("Activate "));
        // Once the price label shows, no check_mac.php call has happened yet.
        assertFalse(StubServer.calls.contains("/billing/android/check_mac.php"));
        StubServer.markPaid(ID);
        // Paused and resumed without a stop, as over the purchase dialog, it still polls once.
        screen.pause().resume();
        // Five seconds of looper time fire the poll, and the now-paid device moves on. One
        // recorded call shows that pause and resume together scheduled a single poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        settleTask(screen.get(), "checkMacTask");
        assertEquals(1, StubServer.calls.stream().filter("/billing/android/check_mac.php"::equals).count());

        // Stopped, the screen polls no more.
        screen.pause().stop();
        // The list is cleared so any entry left afterwards comes from after the stop. Twenty
        // seconds of looper time would let any poll still scheduled fire.
        StubServer.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(StubServer.calls.contains("/billing/android/check_mac.php"));
    }

    @Test
    public void amazonScreenShowsPriceAndUnpaidPurchaseFails() {
        AmazonIAPActivity screen = Robolectric.buildActivity(AmazonIAPActivity.class).setup().get();
        Button button = screen.findViewById(R.id.amazonBuyButton);
        settle(() -> button.getText().toString().equals("Activate " + PurchasingService.PRICE));
        // With no receipt and an unpaid device, the purchase ends in the error toast.
        button.performClick();
        settle(() -> "Purchase error: Failed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void amazonReceiptIsCheckedOutAndFulfilledOnlyWhenPaid() {
        PurchasingService.testReceipts.add(new Receipt("receipt-1", "amazon_inapp", false));
        Robolectric.buildActivity(AmazonIAPActivity.class).setup();
        // The server does not yet report the device as paid, so the receipt is left unfulfilled
        // and consumeFailed is written.
        settle(() -> Prefs.fileExists("consumeFailed"));
        assertTrue(PurchasingService.fulfilledReceipts.isEmpty());

        StubServer.markPaid(ID);
        // Once paid, a new screen fulfils receipt-1, stores "active" and removes consumeFailed.
        Robolectric.buildActivity(AmazonIAPActivity.class).setup();
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());
        assertTrue(PurchasingService.fulfilledReceipts.contains("receipt-1"));
        assertEquals("active", Prefs.readFile("deviceStatus"));
        assertFalse(Prefs.fileExists("consumeFailed"));
    }

    @Test
    public void amazonDeactivatesAnAcknowledgedDeviceWithoutReceipt() {
        // As on Google Play: ackStatus with no receipt leads to deactivate.php and the key's
        // removal.
        Prefs.writeFile("ackStatus", "1");
        Robolectric.buildActivity(AmazonIAPActivity.class).setup();
        settle(() -> !Prefs.fileExists("ackStatus"));
        assertTrue(StubServer.calls.contains("/billing/android/deactivate.php"));
    }

    @Test
    public void trialExpiredPollsUntilRegisteredAndContinueGoesBack() {
        TrialExpiredActivity screen = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
        // The screen polls check_mac.php by itself. After pause(), still nothing has started while
        // the device is unpaid.
        settle(() -> StubServer.calls.contains("/billing/android/check_mac.php"));
        pause();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        StubServer.markPaid(ID);
        // The next poll, fired by five seconds of looper time, finds the device paid and opens
        // AccessActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(".AccessActivity", nextScreen().getComponent().getShortClassName());

        // The button starts AccessActivity at once, so the started intent is read without waiting.
        Robolectric.buildActivity(TrialExpiredActivity.class).setup().get().findViewById(R.id.updateButton).performClick();
        assertEquals(".AccessActivity", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getShortClassName());
    }
}
