/*
 * Sells one in-app item through the Google Play Billing library and confirms each purchase with a
 * billing backend. onCreate reads device details and calls connectBillingClient, which checks that
 * the Play Store billing service resolves, connects, and runs queryProducts. Owned purchases go to
 * handlePurchase; otherwise the product's price is shown and the button launches the purchase
 * flow, whose results return through purchaseListener. A purchased item is posted by CheckoutTask
 * and, on a "success" reply, acknowledged with Play before the prefs are updated and
 * AccessActivity opens. While the activity is visible, a 5-second CheckMacTask poll asks the
 * backend whether the device is registered and leaves for AccessActivity when it is.
 */
package ixnolix.app;

import com.google.common.collect.ImmutableList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.stream.AppLog;
import app.stream.DeviceInfo;
import app.stream.HttpClient;
import app.stream.Prefs;

import java.util.Objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

/**
 * Shares the layout and view ids of the Amazon purchase screen.
 */
public class InAppBillingActivity extends Activity {
    private TextView titleView, macView;
    private Button activateButton;
    private String macAddress, country;
    /**
     * The only product id queried; it is requested as the "inapp" type.
     */
    private final String inAppSku = "ixnolix_inapp";
    private Tracker tracker;
    private FirebaseAnalytics analytics;
    private BillingClient billingClient;
    private ProductDetails productDetails;
    private AsyncTask checkMacTask, checkoutTask, deactivateTask;
    /**
     * productsLoaded is set as soon as queryProducts starts, before any result, so CheckMacTask
     * stops reconnecting once a query has begun, whatever its outcome.
     */
    private boolean billingStarted = false, productsLoaded = false;
    /**
     * purchaseHandler carries the CheckMacTask poll that onResume starts and onStop removes.
     */
    private Handler handler, purchaseHandler;
    private Runnable purchaseChecker;
    private PurchasesUpdatedListener purchaseListener;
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

    /* Constructor initializing two handlers, a runnable and the purchase listener */
    public InAppBillingActivity() {
        handler = new Handler();
        purchaseHandler = new Handler();
        purchaseChecker = new Runnable() {
            @Override public void run() {
                // Each tick starts a fresh CheckMacTask and re-posts itself 5000 ms later without
                // waiting for the previous request to finish.
                checkMacTask = new CheckMacTask().execute(new Void[0]);
                purchaseHandler.postDelayed(this, 5000);
            }
        };
        purchaseListener = new PurchasesUpdatedListener() {
            // Response code 0 is OK and 1 is USER_CANCELED in the billing library, so a user
            // cancel stays silent. Other codes show their number, e.g. "Billing Error: 7" when the
            // item is already owned.
            @Override public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                /* Calling handlePurchase if there is a response code "0" */
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    // The raw List is cast because the listener is declared without generics; each
                    // purchase is routed by its state in handlePurchase.
                    for (Purchase purchase : (List<Purchase>) purchases) handlePurchase(purchase);
                } else if (billingResult.getResponseCode() != 1) {
                    // Handle any other error codes except "1"
                    String msg = "Billing Error: " + billingResult.getResponseCode();
                    showToast(msg);
                }
            }
        };
    }

    /* Sets an Intent object pointing to Google Play services binding process */
    private static Intent billingServiceIntent() {
        // Restricting the intent to the Play Store package means only that app's service can
        // resolve the bind action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /* Checks for Google Play availability */
    private static boolean isBillingServiceAvailable(Context context) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(billingServiceIntent(), 0);
        // A non-empty match list means the Play Store exposes the billing service; a null or empty
        // list sends connectBillingClient to its unavailable branches.
        return list != null && list.size() > 0;
    }

    /* Stops firstRun and starts the access activity */
    private void goToAccess() {
        // Clears firstRun, then finishAffinity closes this activity and those below it so Back
        // cannot return here.
        Prefs.deleteFile("firstRun");
        Intent intent = new Intent(this, AccessActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    /* Starts the TrialExpiredActivity activity */
    private void showBillingUnavailable() {
        showToast("In-app billing service is unavailable");
        Intent intent = new Intent(this, TrialExpiredActivity.class);
        startActivity(intent);
        // Only this activity finishes, unlike goToAccess.
        finish();
    }

    /* Shows a toast message */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /* Launches the purchase flow for the loaded product details */
    public void launchPurchaseFlow() {
        ImmutableList productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        // productDetails must already be set; the button is wired to this method only inside the
        // product-details callback that sets it.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // Launches the billing flow
        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

        /* If anything but "0" is received, the billing becomes unavailable */
        if (responseCode.getResponseCode() != 0) showBillingUnavailable();
    }

    public void startDeactivation() {
        // The empty array is not used; the task reads the macAddress and country fields.
        deactivateTask = new InAppDeactivateTask().execute(new String[0]);
    }

    @Override public void onBackPressed() {
        // Back leaves only this activity.
        finish();
        super.onBackPressed();
        AppLog.logMessage("onBackPressed " + this.getClass().getSimpleName());
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppLog.logMessage("onCreate " + this.getClass().getSimpleName());

        setContentView(R.layout.amazon_iap);

        tracker = ((App) this.getApplication()).getTracker();
        // Firebase Analytics is initialised alongside the screen-view tracker.
        analytics = FirebaseAnalytics.getInstance(this);
        /* Get the id of components */
        titleView = findViewById(R.id.amazonInfo);
        macView = findViewById(R.id.infoMac);
        activateButton = findViewById(R.id.amazonBuyButton);
        // Gives the button initial focus, so a key press reaches it without navigating first.
        activateButton.requestFocus();

        loadDeviceInfo();

        // Runs after loadDeviceInfo, so macAddress and country are set before any purchase can
        // reach CheckoutTask.
        connectBillingClient();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        // endConnection runs only on a ready client; a client never built or not yet connected is
        // left alone.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override public void onRestart() {
        super.onRestart();
        AppLog.logMessage("onRestart " + this.getClass().getSimpleName());
    }

    @Override public void onResume() {
        super.onResume();
        AppLog.logMessage("onResume " + this.getClass().getSimpleName());
        hideSystemUi();
        purchaseHandler.removeCallbacks(purchaseChecker);
        // Removing first keeps repeated resumes from stacking several pollers; the first check
        // runs 5 seconds after resume.
        purchaseHandler.postDelayed(purchaseChecker, 5000);
    }

    @Override public void onStart() {
        super.onStart();
        AppLog.logMessage("onStart " + this.getClass().getSimpleName());

        tracker.setScreenName("Google IAP");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public void onStop() {
        super.onStop();
        AppLog.logMessage("onStop " + this.getClass().getSimpleName());

        Prefs.deleteFile("firstRun");
        // Pairs with onResume, so the backend is polled only while the activity is visible.
        purchaseHandler.removeCallbacks(purchaseChecker);
    }

    public void loadDeviceInfo() {
        macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        // This is the region part of the locale, e.g. "US", or an empty string when there is none.
        country = getResources().getConfiguration().locale.getCountry();
        macView.setText(macAddress);
    }

    public void hideSystemUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void connectBillingClient() {
        /* Checking for an availability of Google Play services */
        if (!isBillingServiceAvailable(this)) {
            // Check if the device is in trial mode
            if (Prefs.readFile("deviceStatus").equals("trial")) {
                // A trial device gets a toast and goes back; any other status goes to
                // TrialExpiredActivity.
                showToast("In-app billing service is unavailable");
                // Going back
                onBackPressed();
            } else {
                // Calling billing unavailable method
                showBillingUnavailable();
            }
        } else {
            // Building a new billing client
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchaseListener)
                    .enablePendingPurchases()
                    .build();

            /* Starting the billing client connection */
            billingClient.startConnection(new BillingClientStateListener() {
                // Only code 0 (OK) queries products. Any other result leaves the button unwired
                // with productsLoaded still false, so the next CheckMacTask tick that receives
                // "unregistered" calls connectBillingClient again.
                @Override public void onBillingSetupFinished(BillingResult responseCode) {
                    if (responseCode.getResponseCode() == 0) {
                        // Launch queryProducts method
                        queryProducts();
                    }
                }
                // A dropped connection is treated the same as an unavailable service:
                // TrialExpiredActivity opens and this activity finishes.
                @Override public void onBillingServiceDisconnected() {
                    // Calling for connection error
                    showBillingUnavailable();
                }
            });
        }
    }

    public void queryProducts() {
        // Set before the async query so a poll tick arriving mid-query does not start a second
        // connection.
        productsLoaded = true;
        /* Querying existing in-app purchases */
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
            new PurchasesResponseListener() {
                // Code 0 with at least one purchase hands each one to handlePurchase and skips the
                // details query, so the button is not wired on that path. An error code or an
                // empty list falls through to the product-details query.
                @Override public void onQueryPurchasesResponse(BillingResult responseCode, List purchaseList) {
                    // Looping through purchases and handling them
                    if (responseCode.getResponseCode() == 0 && purchaseList.size() > 0) {
                        for (Purchase purchase : (List<Purchase>) purchaseList) handlePurchase(purchase);
                    } else {
                        // Creating a new list of products
                        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(inAppSku).setProductType("inapp").build());
                        // Bulding a new query based on the products list
                        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                        // Querying the products
                        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                            @Override public void onProductDetailsResponse(BillingResult responseCode, List prodDetailsList) {
                                // Reaching details means no owned purchase was found; a device
                                // still marked with ackStatus from an earlier acknowledgement is
                                // reported for deactivation first.
                                if (responseCode.getResponseCode() == 0 && prodDetailsList.size() > 0) {
                                    // Checking ackstatus
                                    if (Prefs.fileExists("ackStatus")) startDeactivation();

                                    for (int i = 0; i < prodDetailsList.size(); i++) {
                                        // Each iteration overwrites productDetails and the click
                                        // listener, so with several results the last one is the
                                        // product purchased.
                                        productDetails = (ProductDetails) prodDetailsList.get(i);
                                        // Getting the price of the product
                                        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                                        // Throws a NullPointerException when the product has no
                                        // one-time offer, e.g. a subscription id, and stops the
                                        // loop.
                                        Objects.requireNonNull(offer);
                                        final String label = offer.getFormattedPrice();
                                        // Creating a new runnable
                                        runOnUiThread(new Runnable() {
                                            // The label is captured as a final local, so the
                                            // Runnable shows the price of this iteration.
                                            @Override public void run() {
                                                // Sets the product price as a button text
                                                activateButton.setText("Activate " + label);
                                            }
                                        });
                                        // Setting up a listener to lauch the purchase flow
                                        // upon clicking on the activate button
                                        activateButton.setOnClickListener(new View.OnClickListener() {
                                            // The click listener is attached only after details
                                            // load, so earlier clicks do nothing.
                                            @Override public void onClick(View view) {
                                                launchPurchaseFlow();
                                            }
                                        });
                                    }
                                } else {
                                    // Creating a new runnable to display the error message
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            // A failed or empty details query opens
                                            // TrialExpiredActivity and finishes this one.
                                            showBillingUnavailable();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        );
    }

    /* Handles a purchase depending on its state */
    public void handlePurchase(Purchase purchase) {
        /* Purchased (state "1"): sending the checkout request */
        if (purchase.getPurchaseState() == 1) {
            // State 1 is PURCHASED; the purchase is sent to the backend off the main thread and
            // acknowledged only after the reply.
            checkoutTask = new CheckoutTask().execute(new Purchase[]{purchase});
        } else if (purchase.getPurchaseState() == 2) {
            // State 2 is PENDING: the purchase is not yet paid, so the user is asked to return
            // once it completes.
            showToast("Please return after completing purchase!");
            // The button is re-pointed to goToAccess, so pressing it restarts at AccessActivity
            // instead of buying again.
            activateButton.setText("Restart");
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { goToAccess(); }
            });
        }
    }

    /**
     * doInBackground posts the checkout off the main thread; onPostExecute then acknowledges or
     * reports the reply on the main thread.
     */
    private class CheckoutTask extends AsyncTask {
        @Override protected void onPreExecute() { }

        protected Map buildCheckoutRequest(Purchase... purchases) {
            String response;
            // Only the first purchase passed in is sent; handlePurchase always passes exactly one.
            Purchase purchase = purchases[0];
            String fcmToken = Prefs.readFile("fcmToken");
            JSONObject checkoutData = new JSONObject();

            try {
                // Setting data values
                checkoutData.put("purchaseTime", purchase.getPurchaseTime());
                // Uses the purchase's first product id, which for this single-item flow is
                // inAppSku.
                checkoutData.put("productId", purchase.getProducts().get(0));
                checkoutData.put("orderId", purchase.getOrderId());
                checkoutData.put("purchaseToken", purchase.getPurchaseToken());
                // Storing the device tokens
                checkoutData.put("gpToken", Prefs.readFile("gpToken"));
                checkoutData.put("fcmToken", fcmToken);
                // Adding additional parameters
                checkoutData.put("mac", macAddress);
                checkoutData.put("country", country);
                checkoutData.put("build", 322);
            } catch (JSONException e) { AppLog.logError(e); }

            /* Send checkout request and get the response in a trimmed sting */
            response = HttpClient.postJson("https://billing-backend.example/billing/android/checkout.php", checkoutData).trim();

            // Returns both values in one map because onPostExecute receives a single object and
            // needs the purchase token for acknowledgement.
            Map result = new HashMap();
            result.put("response", response);
            result.put("purchase", purchase);

            return result;
        }


        protected void handleCheckoutResult(Map result) {
            /* Calling onPostExecute method with the updated value */
            super.onPostExecute(result);

            // These keys match those written in buildCheckoutRequest.
            String response = (String) result.get("response");
            Purchase purchase = (Purchase) result.get("purchase");
            /* Handling the device updates */
            if (response.toLowerCase().contains("success")
                    && ! response.toLowerCase().contains("restarting")) {
                // Building the acknowledge purchase parameters
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Listener for the acknowledge result
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    // AccessActivity opens whether or not acknowledgement succeeds; only the prefs
                    // differ.
                    @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Checking if there was any error
                        if (billingResult.getResponseCode() == 0) {
                            // Setting preferences values
                            Prefs.writeFile("deviceStatus", "active");
                            // Code 0 marks the device active and acknowledged and clears the retry
                            // flag.
                            Prefs.writeFile("ackStatus", "1");
                            Prefs.deleteFile("consumeFailed");
                        } else {
                            // If not leaving a flag to retry in the next launch
                            Prefs.deleteFile("ackStatus");
                            // Any other code clears ackStatus and sets consumeFailed.
                            Prefs.writeFile("consumeFailed", "1");
                        }
                        // Start the access activity
                        goToAccess();
                    }
                };
                // Acknowledging the purchase
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else if (! response.toLowerCase().contains("restarting")) {
                // Examples: "success" acknowledges; "success, restarting" does nothing; "card
                // declined" is shown as a toast.
                showToast(response);
            }
        }

        /**
         * The cast is valid because handlePurchase executes with a Purchase array.
         */
        @Override protected Object doInBackground(Object[] objects) { return buildCheckoutRequest((Purchase[]) objects); }

        @Override protected void onPostExecute(Object o) { handleCheckoutResult((Map) o); }
    }

    private class InAppDeactivateTask extends AsyncTask {
        @Override protected void onPreExecute() { }

        /**
         * The arguments are ignored; the payload comes from prefs and the activity's fields.
         */
        protected String deactivateDevice(String... deviceInfo) {
            String fcmToken = Prefs.readFile("fcmToken");
            String deactivateUrl = "https://billing-backend.example/billing/android/deactivate.php";
            JSONObject deactivateData = new JSONObject();

            try {
                // Add parameters to the JSONObject
                deactivateData.put("gpToken", Prefs.readFile("gpToken"));
                deactivateData.put("fcmToken", fcmToken);
                deactivateData.put("mac", macAddress);
                deactivateData.put("country", country);
                deactivateData.put("build", 322);
            } catch (JSONException e) { AppLog.logError(e); }

            // The reply is trimmed so a trailing newline does not break the exact "OK" check.
            return HttpClient.postJson(deactivateUrl, deactivateData).trim();
        }


        protected void handleDeactivationResult(String response) {
            super.onPostExecute(response);

            // Exact and case-sensitive: only "OK" clears ackStatus, so any other reply leaves it
            // set and the next successful details query deactivates again.
            if (response.equals("OK"))
                Prefs.deleteFile("ackStatus");
        }

        /**
         * The cast is valid because startDeactivation executes with a String array.
         */
        @Override protected Object doInBackground(Object[] objects) { return deactivateDevice((String[]) objects); }

        @Override protected void onPostExecute(Object o) { handleDeactivationResult((String) o); }
    }

    /*
     * Asynchronously checks the status of macAddress
     * if it is not unregistered starts AccessActivity
     * if not, connects the billing client when products are not loaded yet
     */
    private class CheckMacTask extends AsyncTask {
        @Override protected void onPreExecute() { }

        protected String checkMac(Void... params) {
            // Refreshes macAddress on every tick, so CheckoutTask and InAppDeactivateTask also use
            // the latest value.
            macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
            String user = Prefs.readFile("myUzer");
            String checkMacUrl = "https://billing-backend.example/billing/android/check_mac.php";
            JSONObject checkMacData = new JSONObject();

            try {
            // add parameters to the JSONObject
                checkMacData.put("mac", macAddress);
                checkMacData.put("user", user);
                // The myUzer and secret prefs are sent as stored, alongside the MAC.
                checkMacData.put("secret", Prefs.readFile("secret"));
                checkMacData.put("build", 322);
            } catch (JSONException e) { AppLog.logError(e); }

            // Trimmed so that "unregistered\n" still matches exactly in handleMacCheck.
            return HttpClient.postJson(checkMacUrl, checkMacData).trim();
        }

        protected void handleMacCheck(String response) {
            /* Calling onPostExecute method with the updated value */
            super.onPostExecute(response);

            /* If the response does not equal unregistered
             * calls access activity
             */
            if (! response.equals("unregistered")) {
                // Any reply other than exactly "unregistered", including an error text, leaves for
                // AccessActivity. "unregistered" reconnects billing only while productsLoaded is
                // false.
                goToAccess();
            } else if (! productsLoaded) {
                // Connects the billing client
                connectBillingClient();
            }
        }

        /**
         * The cast is valid because the poll executes with a Void array.
         */
        @Override protected Object doInBackground(Object[] objects) { return checkMac((Void[]) objects); }

        /**
         * The reply is handled on the main thread, where goToAccess and connectBillingClient can
         * touch the activity.
         */
        @Override protected void onPostExecute(Object o) { handleMacCheck((String) o); }
    }
}
