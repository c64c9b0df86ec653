/*
 * Sells one consumable item through the Amazon Appstore purchasing SDK and reports each completed
 * purchase to a billing backend. onCreate binds the views, reads device details and registers this
 * activity as the purchasing and licensing listener; onResume then requests purchase updates and
 * product data, and the SDK answers through the on...Response callbacks. A successful purchase, or
 * a non-canceled receipt found in purchase updates, goes through submitCheckout. That method posts
 * the receipt to the backend and, on a reply containing "success", fulfills the receipt, marks the
 * device active in prefs and moves to AccessActivity. When purchase updates return only canceled
 * receipts, or none while ackStatus is set, AmazonDeactivateTask notifies the backend. A 5-second
 * purchase-update poll starts only on a resume that finds the ackUpdate pref.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.stream.AppLog;
import app.stream.DeviceInfo;
import app.stream.HttpClient;
import app.stream.Prefs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

/**
 * The SDK delivers product, purchase, purchase-update and license results to this activity's
 * callbacks because it registers itself as both listeners in initAmazonBilling.
 */
public class AmazonIAPActivity extends Activity implements PurchasingListener, LicensingListener {
    private TextView titleView, macView;
    private Button buyButton;

    private String macAddress, country, userId;
    private final String billingAppId = "ixnolixIAPConsumablesApp";
    /**
     * Holds the initial SKU to request; onProductDataResponse overwrites it with the SKU the store
     * returns, and buyProduct purchases whatever value it holds at click time.
     */
    private String productSku = "amazon_inapp";
    private String billingUrl = "https://billing-backend.example/billing/android/";
    private Tracker tracker;

    /**
     * deactivatePending is set in onResume when the poll starts and from then on stops
     * onPurchaseUpdatesResponse from deactivating while only canceled receipts come back.
     */
    private boolean billingStarted = false, purchaseFlag = false, deactivatePending = false;
    private Handler handler;
    private Runnable purchaseChecker;
    private AsyncTask deactivateTask;

    /* Billing response messages */
    private String[] responseMessages = new String[]{
        "Success",
        "Purchase canceled",
        "Network connection is down",
        "Billing API version is not supported for the type requested",
        "Item is not available for purchase",
        "Invalid arguments provided",
        "Fatal error",
        "Item is already owned",
        "Item is not owned"
    };

    /* Constructor assigns a new Handler and Runnable to a variable */
    public AmazonIAPActivity() {
        // Built without a Looper argument, so it posts to the looper of the thread that constructs
        // the activity.
        handler = new Handler();
        purchaseChecker = new Runnable() {
            @Override public void run() {
                AppLog.logMessage("Runnable checkPurchaseInterval");
                // Every 5 seconds the method runs getPurchaseUpdates with the reset flag true
                PurchasingService.getPurchaseUpdates(true);
                // Re-posts itself, so once started the poll repeats every 5000 ms until
                // buyProduct, consumeProduct or onDestroy removes it.
                handler.postDelayed(this, 5000);
            }
        };
    }

    private void submitReceipt(String orderId, JSONObject receipt) {
        // The orderId passed here is the SDK request id string from the calling callback, and the
        // backend receives it as orderId.
        submitCheckout(orderId, receipt);
    }

    /* Removes "firstRun" pref, starts AccessActivity and finishes all activities */
    private void goToAccess() {
        // Clears firstRun, then finishAffinity closes this activity and those below it in the
        // task, so Back cannot return to the purchase screen.
        Prefs.deleteFile("firstRun");
        Intent access = new Intent(this, AccessActivity.class);
        startActivity(access);
        finishAffinity();
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /* Creates a Toast message */
    private void showPositionedToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        // Anchored bottom-left with x and y offsets of 240 and 120 pixels, unlike the centered
        // default used by showToast.
        toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, 240, 120);
        toast.show();
    }

    public void buyProduct() {
        AppLog.logMessage("buyProduct");
        // Stops the runnable purchaseChecker
        handler.removeCallbacks(purchaseChecker);
        /* Trying purchase the product, if it throws an error
         * runs showPurchaseError passing the error message
         */
        try {
            // The outcome arrives later in onPurchaseResponse; only an exception thrown
            // synchronously by this call reaches the catch, and its message becomes the toast
            // text.
            PurchasingService.purchase(productSku);
        } catch (Throwable e) { showPurchaseError(e.getMessage()); }
    }

    /* Calls the PurchasingService notifyFulfillment passing
     * the receipt id and FulfillmentResult.FULFILLED
     */
    public void consumeProduct(String productId) {
        AppLog.logMessage("consumeProduct");
        // Stopping the poll here keeps later getPurchaseUpdates cycles from handing the same
        // unfulfilled receipt back to submitReceipt.
        handler.removeCallbacks(purchaseChecker);

        // Receives the receipt id from submitCheckout, not a SKU, since the SDK identifies the
        // fulfilled purchase by its receipt id.
        PurchasingService.notifyFulfillment(productId, FulfillmentResult.FULFILLED);
    }

    /* Executes an AmazonDeactivateTask */
    public void startDeactivation() {
        // The empty argument array is not used; the task reads the macAddress and country fields
        // instead.
        deactivateTask = new AmazonDeactivateTask().execute(new String[0]);
    }

    public void loadDeviceInfo() {
        // Writes into macView, so it must run after the views are bound; macAddress and country
        // are later sent in checkout and deactivation requests.
        macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        // This is the region part of the default locale, e.g. "US" for en_US, or an empty string
        // when the locale has no country.
        country = getResources().getConfiguration().locale.getCountry();
        macView.setText(macAddress);
    }

    /* Getting the product ids used to initiate a purchase */
    public void fetchProductData() {
        AppLog.logMessage("getProductData");

        // The set holds a single SKU; the answer arrives in onProductDataResponse, which updates
        // productSku and the button label.
        Set<String> productSkus = new HashSet<String>();
        productSkus.add(productSku);
        PurchasingService.getProductData(productSkus);
    }

    public void hideSystemUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Hides both system bars in sticky immersive mode; onResume re-applies it on every resume.
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void initAmazonBilling() {
        AppLog.logMessage("initAmazonBilling");

        // Must come before any getPurchaseUpdates, getProductData or purchase call; onResume and
        // the buy button issue those only after onCreate has run this.
        PurchasingService.registerListener(this.getApplicationContext(), this);

        // The result arrives in onLicenseCommandResponse, which only logs it, so no license status
        // blocks the purchase screen.
        LicensingService.verifyLicense(this.getApplicationContext(), this);

        AppLog.logMessage("IS_SANDBOX_MODE: " + LicensingService.getAppstoreSDKMode());
    }

    /* Creates a Toast message */
    public void showProductError(String error) {
        String msg = "Product error: " + error;
        showToast(msg);
    }

    /* Creates a Toast message */
    public void showPurchaseError(String error) {
        String msg = "Purchase error: " + error;
        showToast(msg);
    }

    /* Building a new checkout request */
    public void submitCheckout(String productId, JSONObject receipt) {
        // fcmToken and gpToken come from prefs written elsewhere and are sent unchanged with the
        // receipt.
        String fcmToken = Prefs.readFile("fcmToken");
        JSONObject checkoutData = new JSONObject();
        try {
            // Setting data values
            checkoutData.put("purchaseTime", receipt.opt("purchaseDate"));
            checkoutData.put("productId", receipt.opt("sku"));
            checkoutData.put("orderId", productId);
            checkoutData.put("purchaseToken", receipt.opt("receiptId"));
            // Storing device tokens
            checkoutData.put("gpToken", Prefs.readFile("gpToken"));
            checkoutData.put("fcmToken", fcmToken);
            // Adding additional parameters
            checkoutData.put("mac", macAddress);
            checkoutData.put("userId", userId);
            checkoutData.put("country", country);
            // The same fixed build number is sent by the deactivation task.
            checkoutData.put("build", 322);
        } catch (JSONException e) { AppLog.logError(e); }

        /* Trimming server response */
        String response = HttpClient.postJson(billingUrl + "checkout.php", checkoutData).trim();
        // Display server response
        showPositionedToast(response);

        /* If the server returns "success" instructs Amazon to consume the product and updates prefs */
        if (response.toLowerCase().contains("success")) {
            // Setting consumable
            consumeProduct(receipt.opt("receiptId").toString());

            // The reply is tested as a case-insensitive substring, so "Payment SUCCESS" also takes
            // this branch. These prefs record an active, acknowledged device and clear the
            // consumeFailed flag that the else branch writes.
            Prefs.writeFile("deviceStatus", "active");
            Prefs.writeFile("ackStatus","1");
            Prefs.deleteFile("consumeFailed");
            /* Storing "ackUpdate" value.
             * Later in onResume is checked and is told the app that there is a new purchase
             */
            Prefs.writeFile("ackUpdate","1");

            // Leaves for AccessActivity only after the prefs are written.
            Intent access = new Intent(this, AccessActivity.class);
            startActivity(access);
            // Closing all activities before starting AccessActivity
            finishAffinity();
        } else {
            // Any other reply, including an error page, drops ackStatus and sets consumeFailed;
            // notifyFulfillment is not called on this path.
            Prefs.deleteFile("ackStatus");
            Prefs.writeFile("consumeFailed","1");
        }
    }

    @Override public void onBackPressed() {
        // Closing all activities
        finishAffinity();
        // Runs after finishAffinity has already closed the task's activities.
        super.onBackPressed();
        AppLog.logMessage("onBackPressed " + this.getClass().getSimpleName());
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppLog.logMessage("onCreate " + this.getClass().getSimpleName());

        /* Setting the activity layout */
        setContentView(R.layout.amazon_iap);

        /* Initializing analytics */
        tracker = ((App) getApplication()).getTracker();

        // Removing firstRun value
        Prefs.deleteFile("firstRun");

        /* Getting UI components by their Ids */
        titleView = findViewById(R.id.amazonInfo);
        macView = findViewById(R.id.infoMac);
        buyButton = findViewById(R.id.amazonBuyButton);
        // Modifying buyButton background drawable
        buyButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);
        // buyProduct reads productSku at click time, so a click before onProductDataResponse
        // arrives uses the initial SKU value.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                buyProduct();
            }
        });

        // Runs after the views are bound because it writes macView; billing init follows so the
        // listener is registered before onResume sends its requests.
        loadDeviceInfo();

        // Checking if billing has started
        if(!billingStarted) initAmazonBilling();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Without removing the callback, the Handler would keep calling getPurchaseUpdates every 5
        // seconds after this activity is destroyed.
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        /* Removing the queued Runnable */
        handler.removeCallbacks(purchaseChecker);
    }

    @Override public void onLicenseCommandResponse(LicenseResponse response) {
        LicenseResponse.RequestStatus status = response.getRequestStatus();

        // Each status is only logged; none changes the UI or prefs, and a status with no case here
        // does nothing.
        switch (status) {
            case LICENSED:
                AppLog.logMessage("onLicenseCommandResponse: LICENSED");
                break;
            case NOT_LICENSED:
                AppLog.logMessage("onLicenseCommandResponse: NOT_LICENSED");
                break;
            case ERROR_VERIFICATION:
                AppLog.logMessage("onLicenseCommandResponse: ERROR_VERIFICATION");
                break;
            case ERROR_INVALID_LICENSING_KEYS:
                AppLog.logMessage("onLicenseCommandResponse: ERROR_INVALID_LICENSING_KEYS");
                break;
            case EXPIRED:
                AppLog.logMessage("onLicenseCommandResponse: EXPIRED");
                break;
            case UNKNOWN_ERROR:
                AppLog.logMessage("onLicenseCommandResponse: ERROR");
                break;
        }
    }

    @Override public void onProductDataResponse(ProductDataResponse response) {
        ProductDataResponse.RequestStatus status = response.getRequestStatus();

        Map<String, Product> products;

        // Calling switch based on the status value
        switch (status) {
            case SUCCESSFUL:
                // Iterates every returned product, so with several products the last one iterated
                // sets both productSku and the label, e.g. "Activate $0.99". An empty map leaves
                // the SKU and button text unchanged.
                products = response.getProductData();
                // Looping through the product keys
                for (String sku : products.keySet()) {
                    Product product = products.get(sku);
                    // Updating the productSku value with the sku of the product
                    productSku = product.getSku();
                    // Updating the button text with the price of the product
                    buyButton.setText("Activate " + product.getPrice());
                }
                break;
            case FAILED:
                // FAILED and NOT_SUPPORTED only show a toast; productSku keeps its previous value.
                showProductError("Unavailable!");
                break;
            case NOT_SUPPORTED:
                showProductError("Not supported!");
                break;
        }
    }

    @Override public void onPurchaseResponse(PurchaseResponse response) {
        // This is the SDK request id, not the SKU, and it is forwarded as the checkout orderId.
        String productId = response.getRequestId().toString();
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        // Stored for submitCheckout, which sends it as userId; onPurchaseUpdatesResponse does not
        // set it, so a receipt submitted from purchase updates carries the value from the last
        // purchase response, or null if there was none.
        userId = response.getUserData().getUserId();

        Receipt receipt;

        switch (status) {
            case SUCCESSFUL:
                AppLog.logMessage("response " + response);

                receipt = response.getReceipt();

                AppLog.logMessage("onPurchaseResponse: receipt json: " + receipt.toJSON());

                // submitCheckout reads receiptId, sku and purchaseDate from this JSON.
                submitReceipt(productId, receipt.toJSON());
                break;
            case ALREADY_PURCHASED:
                showPurchaseError("Already purchased!");
                // Moves straight to AccessActivity without contacting the checkout backend.
                goToAccess();
                break;
            case INVALID_SKU:
                showPurchaseError("Invalid SKU!");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                showPurchaseError("Failed!");
                break;
        }
    }

    @Override public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // As in onPurchaseResponse, the request id string becomes the checkout orderId.
        String productId = response.getRequestId().toString();
        response.getUserData().getUserId();
        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        Receipt receipt = null;

        switch (status) {
            case SUCCESSFUL:
                AppLog.logMessage("response " + response);

                // Any receipt not canceled counts, and the last such receipt in iteration order is
                // submitted. Example: [A canceled, B active] submits B; [A canceled] leaves
                // purchased false, so deactivation runs unless deactivatePending is set.
                if (response.getReceipts().size() > 0) {
                    boolean purchased = false;
                    // Looping through the purchases
                    for(Receipt purchase : response.getReceipts()) {
                        // Checking if is not canceled
                        if(!purchase.isCanceled()) {
                            purchased = true;
                            receipt = purchase;
                        }
                    }
                    // Checking if purchased has changed from false to true
                    if(purchased) submitReceipt(productId, receipt.toJSON());
                    else {
                        // Not deactivating while purchase updates are being polled
                        if(!deactivatePending) {
                            AppLog.logMessage("Deactivate device!");
                            startDeactivation();
                        }
                    }
                } else if (Prefs.fileExists("ackStatus")) {
                    AppLog.logMessage("Deactivate device!");
                    startDeactivation();
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                showPurchaseError("Failed!");
                break;
        }
    }

    /**
     * getUserData is not requested anywhere here; userId comes from purchase responses instead.
     */
    @Override public void onUserDataResponse(UserDataResponse response) { }

    @Override public void onRestart() {
        super.onRestart();
        AppLog.logMessage("onRestart " + this.getClass().getSimpleName());
    }

    @Override public void onResume() {
        super.onResume();
        AppLog.logMessage("onResume " + this.getClass().getSimpleName());
        hideSystemUi();
        // Requesting purchase updates with the reset flag set to true
        AppLog.logMessage("getPurchaseUpdates");
        // reset=true asks for the full purchase history rather than only changes since the last
        // call, so every resume re-evaluates all receipts.
        PurchasingService.getPurchaseUpdates(true);

        // Checking if "ackUpdate" exists and starting the checkPurchaseInterval task
        AppLog.logMessage("checkItem ackUpdate "+Prefs.fileExists("ackUpdate"));
        // The pref is deleted right after the poll starts, so only the first resume after
        // submitCheckout writes it starts polling.
        if(Prefs.fileExists("ackUpdate")) {
            // Starting the runnable purchaseChecker
            handler.postDelayed(purchaseChecker, 5000);
            // From here on, canceled-only update results no longer trigger deactivation.
            deactivatePending = true;
            Prefs.deleteFile("ackUpdate");
        }
        // Refreshes productSku and the price label on every resume.
        fetchProductData();
    }

    @Override public void onStart() {
        super.onStart();
        AppLog.logMessage("onStart " + this.getClass().getSimpleName());
        // Setting screen name
        tracker.setScreenName("Amazon IAP");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * doInBackground posts the deactivation request off the main thread; onPostExecute then
     * handles the reply on the main thread.
     */
    private class AmazonDeactivateTask extends AsyncTask {
        @Override protected void onPreExecute() { }


        /**
         * The arguments are ignored; the payload uses prefs and the activity's macAddress and
         * country.
         */
        protected String deactivateDevice(String... deviceInfo) {
            String fcmToken = Prefs.readFile("fcmToken");
            String deactivateUrl = "https://billing-backend.example/billing/android/deactivate.php";

            JSONObject deactivateData = new JSONObject();
            try {
                deactivateData.put("gpToken", Prefs.readFile("gpToken"));
                deactivateData.put("fcmToken", fcmToken);
                deactivateData.put("mac", macAddress);
                deactivateData.put("country", country);
                deactivateData.put("build", 322);
            } catch (JSONException e) { AppLog.logError(e); }

            // The reply is trimmed, so "OK\n" becomes "OK" for the check in
            // handleDeactivationResult.
            return HttpClient.postJson(deactivateUrl, deactivateData).trim();
        }


        protected void handleDeactivationResult(String response) {
            super.onPostExecute(response);

            // The test is exact and case-sensitive: "OK" clears ackStatus, but "ok" or "OK done"
            // leave it set, so a later empty update list triggers deactivation again.
            if (response.equals("OK")) {
                Prefs.deleteFile("ackStatus");
            }
        }

        /**
         * The raw AsyncTask passes Object arrays; the cast is valid because startDeactivation
         * executes with a String array.
         */
        @Override protected Object doInBackground(Object[] objects) { return deactivateDevice((String[])objects); }

        @Override protected void onPostExecute(Object o) { handleDeactivationResult((String)o); }
    }
}
