package ixnolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ixnolix.app.common.App;
import stubs.StubServer;

/** Runs each test with the stand-in server up and the store stand-ins empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        BillingClient.testPurchases.clear();
        PurchasingService.testReceipts.clear();
        PurchasingService.fulfilledReceipts.clear();
    }

    @After
    public void restore() {
        App.isAmazon = false;
    }

    private static HttpServer files;

    /** Serves body at path from a local HTTP server on 127.0.0.1 and gives its link. */
    public static String serve(String path, final String body) throws IOException {
        if (files == null) {
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            files.start();
        }
        files.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    /** Makes the Play Store's billing service resolvable, as on a device that has it. */
    public static void playStoreInstalled() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
    }

    /** Lets the main looper and the background tasks run until done holds (10 s at most). */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Waits until the AsyncTask that owner keeps in field has finished. */
    public static void settleTask(Object owner, String field) {
        settle(() -> ((AsyncTask) ReflectionHelpers.getField(owner, field)).getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Waits for the next screen the app starts and takes it. */
    public static Intent nextScreen() {
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
