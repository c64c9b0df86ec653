/*
 * Runs the splash screen that decides where the app goes at launch. On each resume it checks
 * purchases through the Amazon or Google Play billing services, and the results lead to
 * continueStartup or a billing screen. continueStartup either opens a list or player screen
 * directly or, when the firstRun preference is absent, fetches an FCM token and runs
 * LoadConfigTask, which posts device info to the backend and copies the reply into fields. When a
 * playlist refresh is due, UploadPlaylistTask concatenates every configured playlist into one
 * stream and uploads it, then launchNextActivity persists the fields to Prefs and routes by the
 * user value. Refresh timing comes from the plistRefresh and plistTime preferences, evaluated in
 * onCreate.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.Permission;
import permissions.PermissionDeniedListener;
import permissions.PermissionManager;
import permissions.PermissionResultListener;
import permissions.PermissionUtils;

import ixnolix.app.common.App;

import com.google.android.gms.analytics.Tracker;

import app.stream.AppLog;
import app.stream.DeviceInfo;
import app.stream.HttpClient;
import utils.PlaylistStore;
import app.stream.Prefs;

public class AccessActivity extends Activity implements PurchasingListener, LicensingListener {

    private Tracker tracker;

    // IABs
    private BillingClient billingClient;
    final private String inAppType = "amazon_inapp";
    /**
     * Server status string, filled by applyConfig and written to the deviceStatus preference; the
     * purchase callbacks reload it from that preference and set the ackUser flag when it is
     * "trial".
     */
    private String deviceStatus;
    /**
     * Version string from the server: "0" means no notice, "1" shows a generic notice, and any
     * other value is shown inside the notice text.
     */
    private String newVersion;
    /**
     * Mirrors whether the ackStatus preference file exists; it is reloaded at the start of each
     * purchase callback before being read.
     */
    private boolean ackStatus = false;

    // playlist
    private String user, serial, secret;
    /**
     * Server "private" flag: "1" and "2" are persisted by launchNextActivity, and any other value
     * clears it; a failed upload forces "2".
     */
    private String privateList;
    /**
     * Each holds a URL list that HttpClient.splitUrls turns into urls and epgUrls.
     */
    private String extUrl, epgUrl;
    /**
     * Server refresh directive: "0" suppresses a playlist refresh, "2" forces one and also saves
     * extUrl, and other values keep the decision made by updateRefreshState.
     */
    private String plistUpdate;
    /**
     * Epoch seconds of the last successful upload, or 0 when unknown or unreadable.
     */
    private Integer plistTime;
    /**
     * Starts as a stream that always reports end of data, so uploadPlaylists can chain onto it
     * with SequenceInputStream from the first URL on.
     */
    private InputStream playlistStream = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };
    /**
     * Playlist URLs, plus the ones also listed as EPG sources; an entry found in both is fetched
     * with the xml method.
     */
    private ArrayList urls, epgUrls;
    /**
     * Number of entries in urls, which bounds the uploadPlaylists recursion.
     */
    private int urlCount;

    // refresh
    private boolean firstRun = true, phonePermission = false;
    /**
     * localXml "0" disables the xml fetch method, and a macLock other than "0" sets the
     * macIsLocked preference.
     */
    private String epgId, macLock, localXml, gpToken, vkToken;
    private JSONObject playlistData;
    /**
     * Default refresh option index, three below the size of App.plistRefreshOptions;
     * refreshInterval starts there and falls back to it when the stored value is missing or
     * invalid.
     */
    int defaultRefresh = App.plistRefreshOptions.size() - 3, refreshInterval = defaultRefresh;
    private TextView versionLabel;
    /**
     * Purchase update listener that BillingClient takes at build time.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases != null) {
                        for (final Purchase purchase : purchases) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Held so that onDestroy, and a failed config load, can cancel them.
     */
    private AsyncTask versionTask, uploadTask;

    /**
     * Stores the current epoch seconds in plistTime; loadPlistTime later reads it back to measure
     * how long ago the last upload succeeded.
     */
    private void markPlistTime() {
        // Dividing by 1000 gives seconds, the unit updateRefreshState compares against.
        String timeDate = String.valueOf((System.currentTimeMillis() / 1000));

        // save mtime
        Prefs.writeFile("plistTime", timeDate);
    }

    /**
     * Decides whether this launch refreshes the playlist by comparing the seconds elapsed since
     * the last upload with the threshold for the stored refresh option.
     */
    private void updateRefreshState() {
        // set refresh interval
        loadRefreshInterval();

        // get previous mtime
        loadPlistTime();

        // mtime now
        long currentDate = (System.currentTimeMillis() / 1000);

        // Option 0, a missing upload time, or a pending plistUpdate marker each force a refresh.
        if ((refreshInterval == 0 || plistTime.intValue() == 0) || Prefs.fileExists("plistUpdate")) {
            firstRun = true;
        } else {
            // Options 2 to 8 need more than 1, 3, 6, 12, 24, 72 or 168 hours since the last
            // upload. Example: option 3 with plistTime 100000 and now 112000 gives 12000 > 10800,
            // so a refresh is due. Any other option, 1 included, never triggers one here.
            if (refreshInterval == 2 && currentDate - plistTime.intValue() > 3600) {
                firstRun = true;
            } else if (refreshInterval == 3 && currentDate - plistTime.intValue() > 10800) {
                firstRun = true;
            } else if (refreshInterval == 4 && currentDate - plistTime.intValue() > 21600) {
                firstRun = true;
            } else if (refreshInterval == 5 && currentDate - plistTime.intValue() > 43200) {
                firstRun = true;
            } else if (refreshInterval == 6 && currentDate - plistTime.intValue() > 86400) {
                firstRun = true;
            } else if (refreshInterval == 7 && currentDate - plistTime.intValue() > 259200) {
                firstRun = true;
            } else if (refreshInterval == 8 && currentDate - plistTime.intValue() > 604800) {
                firstRun = true;
            } else firstRun = false;
        }
        // Deleting the firstRun preference makes continueStartup fetch the server config again
        // instead of going straight to the player.
        if (firstRun) Prefs.deleteFile("firstRun");
        // The plistUpdate marker is consumed here whether or not it forced the refresh.
        Prefs.deleteFile("plistUpdate");
    }

    /**
     * A missing or non-numeric stored time yields 0, which updateRefreshState treats as a refresh
     * being due.
     */
    private void loadPlistTime() {
        if (Prefs.fileExists("plistTime")) {
            try {
                plistTime = Integer.parseInt(Prefs.readFile("plistTime"));
            } catch (NumberFormatException nfe) {
                plistTime = 0;
            }
        } else plistTime = 0;
    }

    /**
     * Recursively appends the playlist at index, and then each later one, to playlistStream. Past
     * the last index it puts a JSON header in front and uploads the whole stream. Example with two
     * URLs: header JSON, separator, first playlist, separator, second playlist. The recursion
     * depth equals urlCount.
     */
    private void uploadPlaylists(int index) {
        if (index < urlCount) {
            String method;
            // A URL also listed among the EPG URLs is fetched as xml, unless localXml is "0".
            if (epgUrls.contains(urls.get(index)) && !(localXml.equals("0"))) {
                method = "xml";
            } else {
                method = "plist";
            }
            InputStream result = PlaylistStore.open((String) urls.get(index), method);
            // A failed open is replaced by a placeholder entry that names the one-based URL number
            // (index 0 becomes "URL Nr. 1"), so the upload still has one section per URL.
            if (result == null)
                result = new ByteArrayInputStream(("group,URL Nr. " + (index + 1) + " Error!\next,Check playlist Nr. " + (index + 1) + " URL!,Check_your_playlist_URL").getBytes());
            // Each section starts with the #EXTPLIST separator line.
            result = new SequenceInputStream(new ByteArrayInputStream("\n#EXTPLIST\n".getBytes()), result);
            playlistStream = new SequenceInputStream(playlistStream, result);

            // next step
            uploadPlaylists(index + 1);
        } else {
            AppLog.logMessage("Server upload...");
            // The full URL list is also sent in the header as a JSON array.
            JSONArray urlsData = new JSONArray();
            for (int i = 0; i < urls.size(); i++) {
                urlsData.put(urls.get(i));
            }

            // build json body
            JSONObject json = new JSONObject();
            try {
                json.put("user", user);
                json.put("serial", serial);
                json.put("keep", privateList);
                json.put("method", "file");
                json.put("urls", urlsData);
            } catch (JSONException e) {
                AppLog.logError(e);
            }
            // The header goes in front of the playlists already chained, so the server reads it
            // first.
            playlistStream = new SequenceInputStream(new ByteArrayInputStream(json.toString().getBytes()), playlistStream);

            // Success records the upload time, which restarts the refresh countdown. Failure sets
            // privateList to "2" and clears firstRun, so launchNextActivity deletes chListUpdate
            // and does not pass the plistUpdate extra.
            if (PlaylistStore.upload("https://backend.example/scripts/process_upload_blob.php", playlistStream)) {
                markPlistTime();
            } else {
                privateList = "2";
                firstRun = false;
            }
        }
    }

    /**
     * Runs the blocking fetch and upload off the main thread, then routes in onPostExecute on the
     * main thread once the upload has finished or failed.
     */
    private class UploadPlaylistTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            uploadPlaylists(0); // start build from zero
            return "done!";
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            // Routing waits for the upload so that launchNextActivity sees privateList and
            // firstRun as uploadPlaylists left them.
            launchNextActivity();
        }
    }

    /**
     * Builds the intent for the Play Store billing service, pinned to that package so only it can
     * resolve the intent; used by isBillingAvailable.
     */
    private static Intent billingServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * A missing or non-numeric stored option falls back to defaultRefresh.
     */
    private void loadRefreshInterval() {
        if (Prefs.fileExists("plistRefresh")) {
            try {
                refreshInterval = Integer.parseInt(Prefs.readFile("plistRefresh"));
            } catch (NumberFormatException nfe) {
                refreshInterval = defaultRefresh;
            }
        } else {
            refreshInterval = defaultRefresh;
        }
    }

    /**
     * Posts the device info to the backend and copies the reply into fields. It then routes at
     * once, starts the playlist upload, or shows the connection error when the reply does not
     * parse as a JSON object. Called from LoadConfigTask.doInBackground.
     */
    private void applyConfig(JSONObject post) {
        String goPage = HttpClient.postJson("https://backend.example/common/go_android_local.php?ver=" + App.version, post);
        JSONObject json = HttpClient.parseJsonObject(goPage);
        if (json != null) {
            // optString returns an empty string for a missing key, so these fields are non-null
            // after a parsed reply; launchNextActivity relies on that.
            user = json.optString("user");
            serial = json.optString("serial");
            privateList = json.optString("private");

            extUrl = json.optString("extUrl");
            epgUrl = json.optString("epgUrl");
            gpToken = json.optString("gpToken");
            vkToken = json.optString("vkToken");
            deviceStatus = json.optString("status");
            newVersion = json.optString("newVersion");
            epgId = json.optString("epgId");
            macLock = json.optString("macLock");
            secret = json.optString("secret");
            localXml = json.optString("localXml");

            plistUpdate = json.optString("plistUpdate");
            // The server can override the local refresh decision from updateRefreshState: "0"
            // forbids a refresh and "2" forces one.
            if (plistUpdate.equals("0")) {
                firstRun = false;
            } else if (plistUpdate.equals("2")) {
                firstRun = true;
            }

            // lock prefs
            if (!macLock.equals("0")) {
                Prefs.writeFile("macIsLocked", "1");
            } else {
                Prefs.deleteFile("macIsLocked");
            }

            // On API 30 and above, the mac value sent in the request is stored as the uuid
            // preference.
            if (App.sdkVersion >= 30) {
                Prefs.writeFile("uuid", post.optString("mac"));
            }

            // No refresh is due, so routing happens immediately with the new values.
            if (!firstRun) {
                launchNextActivity();
            } else {
                // Uploads only when URLs exist and the user value does not contain "default", so
                // both "default" and "default-apk" skip it.
                if (!extUrl.isEmpty() && !user.contains("default")) {
                    urls = HttpClient.splitUrls(extUrl);
                    epgUrls = HttpClient.splitUrls(epgUrl);
                    urlCount = urls.size();
                    playlistData = new JSONObject();

                    // init AsyncTask
                    uploadTask = new UploadPlaylistTask().execute();
                } else {
                    // With nothing to upload, a forced refresh still records the time, which
                    // restarts the countdown.
                    if (plistUpdate.equals("2")) {
                        markPlistTime();
                    }
                    launchNextActivity();
                }
            }
        } else {
            // A reply that is missing or unparsable leads to cached data or the no-list screen,
            // and the config task is cancelled.
            showConnectionError();
            if (versionTask != null) {
                versionTask.cancel(true);
            }
        }
    }

    /**
     * True when at least one service answers the billing bind intent; a null or empty result means
     * billing is unavailable.
     */
    private static boolean isBillingAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent serviceIntent = billingServiceIntent();
        List<ResolveInfo> availableServices = pm.queryIntentServices(serviceIntent, 0);
        return availableServices != null && availableServices.size() > 0;
    }

    /**
     * Without cached channel data (chData), it resets the current group and channel and shows
     * NoListActivity as a new task. With cached data, it clears chListUpdate and opens the player
     * anyway.
     */
    private void showConnectionError() {
        AppLog.logMessage("Connection Failed!");
        if (!Prefs.fileExists("chData")) {
            Prefs.writeFile("currentGroup", "0");
            Prefs.writeFile("currentChannel", "1");
            Intent intent = new Intent(AccessActivity.this, NoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Prefs.deleteFile("chListUpdate");
            // go anyway
            startActivity(new Intent(AccessActivity.this, FullscreenActivity.class));
        }
    }

    /**
     * Opens the billing screen for the current store as a fresh task and finishes this activity.
     */
    private void openInAppBilling() {
        // open inapp billing
        AppLog.logMessage("restartToIab");
        if (App.isAmazon) {
            Intent ibIntent = new Intent(AccessActivity.this, AmazonIAPActivity.class);
            ibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(ibIntent);
        } else {
            Intent ibIntent = new Intent(AccessActivity.this, InAppBillingActivity.class);
            ibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(ibIntent);
        }
        finish();
    }

    /**
     * Persists the values applyConfig read, then routes by user. "default" or a pending ackUser
     * flag goes to billing, "default-apk" goes to the trial-expired screen, and any other user
     * goes to the player. It expects applyConfig to have set the string fields it dereferences.
     */
    private void launchNextActivity() {
        // setup user data
        Prefs.writeFile("myUzer", user);
        Prefs.writeFile("gpToken", gpToken);
        Prefs.writeFile("vkToken", vkToken);
        Prefs.writeFile("deviceStatus", deviceStatus);
        Prefs.writeFile("newVersion", newVersion);
        Prefs.writeFile("epgId", epgId);
        Prefs.writeFile("secret", secret);
        // privateList "1" clears chListUpdate, and "2" sets it only on a refresh run; any other
        // value removes both preferences.
        if (privateList.equals("1")) {
            Prefs.writeFile("privateList", "1");
            Prefs.deleteFile("chListUpdate");
        } else if (privateList.equals("2")) {
            Prefs.writeFile("privateList", "2");
            if (firstRun) {
                Prefs.writeFile("chListUpdate", "1");
            } else {
                Prefs.deleteFile("chListUpdate");
            }
        } else {
            Prefs.deleteFile("privateList");
            Prefs.deleteFile("chListUpdate");
        }

        // extUrl is saved or cleared only on a refresh the server forced.
        if (plistUpdate.equals("2")) {
            if (!extUrl.isEmpty()) {
                Prefs.writeFile("extUrl", extUrl);
            } else {
                Prefs.deleteFile("extUrl");
            }
        }

        // forward to workflow
        if (user.equals("default") || Prefs.fileExists("ackUser")) {
            // The ackUser flag is consumed here, so it sends the user to billing once.
            Prefs.deleteFile("ackUser");
            if(App.isAmazon){
                Intent ibIntent = new Intent(AccessActivity.this, AmazonIAPActivity.class);
                ibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ibIntent);
            } else {
                Intent ibIntent = new Intent(AccessActivity.this, InAppBillingActivity.class);
                ibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(ibIntent);
            }
        } else if (user.equals("default-apk")) {
            // show timeout screen
            Intent intent = new Intent(AccessActivity.this, TrialExpiredActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(AccessActivity.this, FullscreenActivity.class);
            // On a refresh run, the plistUpdate extra tells the player.
            if (firstRun) {
                intent.putExtra("plistUpdate", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Fetches the config in the background, then shows or hides the new-version notice on the main
     * thread.
     */
    private class LoadConfigTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // buildDeviceInfo supplies the POST body, and applyConfig also reads its mac entry.
            applyConfig(DeviceInfo.buildDeviceInfo());
            return "done!";
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            // Example: newVersion "2.1" shows the app name followed directly by "2.1 is
            // available", "1" drops the number, and "0" or a missing reply hides the label and
            // deletes the stored value.
            if (newVersion != null && !newVersion.equals("0")) {
                versionLabel.setVisibility(View.VISIBLE);
                if (!newVersion.equals("1")) {
                    versionLabel.setText(getResources().getString(R.string.app_name) + newVersion + " is available");
                } else {
                    versionLabel.setText(getResources().getString(R.string.app_name) + " is available");
                }
            } else {
                versionLabel.setVisibility(View.INVISIBLE);
                Prefs.deleteFile("newVersion");
            }
        }
    }

    /**
     * Also used when the phone permission is denied. Deleting the firstRun preference makes the
     * next continueStartup reload the server config.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Prefs.deleteFile("firstRun");
    }

    @Override
    protected void onCreate(Bundle params) {
        super.onCreate(params);
        AppLog.logMessage("onCreate " + this.getClass().getSimpleName());
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.splash);
        this.tracker = ((App) this.getApplication()).getTracker();
        this.versionLabel = this.findViewById(R.id.versionLabel);

        // Checked up front so that onResume can start billing right away when the permission was
        // already granted.
        phonePermission = PermissionUtils.isGranted(this, Permission.READ_PHONE_STATE);
        // Only API 26 to 28 request the phone-state permission here as required; a denial backs
        // out of the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!phonePermission) {
                // Clearing the phone flag keeps onResume from starting billing until the request
                // result arrives.
                Prefs.deleteFile("phone");
                PermissionManager.newRequest().withPermission(Permission.READ_PHONE_STATE).setRequired(true)
                        .setDeniedListener(new PermissionDeniedListener() {
                            @Override
                            public void onDenied(PermissionDeniedListener.Details details) {
                                AccessActivity.this.onBackPressed();
                            }
                        }).setResultListener(new PermissionResultListener() {
                            @Override
                            public void onResult(ArrayList granted, ArrayList denied, ArrayList permanentlyDenied,
                                                 ArrayList asked) {
                                // Once the result arrives, the phone flag is written, and onResume
                                // reads it.
                                Prefs.writeFile("phone", "1");
                            }
                        }).request(this);
            }
        }
        // The refresh decision is made once per creation, before onResume starts the billing check
        // that leads to continueStartup.
        updateRefreshState();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        // Cancels the tasks still held and closes the billing connection if it is ready.
        if (versionTask != null) {
            versionTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (this.billingClient != null) {
            if (this.billingClient.isReady()) {
                this.billingClient.endConnection();
            }
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    }

    /**
     * Handles the Amazon purchase history result, reloading ackStatus and deviceStatus from Prefs
     * first. With receipts, a non-cancelled receipt plus ackStatus continues startup (setting
     * ackUser on trial devices), and ackStatus without one opens billing. Without ackStatus, a
     * device with no stored myUzer gets ackUser and continues, and others open billing. With no
     * receipts, ackStatus opens billing; otherwise startup continues. NOT_SUPPORTED and FAILED
     * continue startup; other statuses do nothing.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        deviceStatus = Prefs.readFile("deviceStatus");
        ackStatus = Prefs.fileExists("ackStatus");

        boolean itemPurchased = false;

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                AppLog.logMessage("response " + response);
                if (response.getReceipts().size() > 0) {
                    // One non-cancelled receipt is enough to count as purchased.
                    for (final Receipt receipt : response.getReceipts()) {
                        if (!receipt.isCanceled()) {
                            itemPurchased = true;
                        }
                    }

                    if (ackStatus) {
                        if (itemPurchased) {
                            // update app settings
                            if (deviceStatus.equals("trial")) {
                                Prefs.writeFile("ackUser", "1");
                            }
                            continueStartup();
                        } else {
                            // open inapp billing
                            openInAppBilling();
                        }
                    } else {
                        if (!(Prefs.fileExists("myUzer"))) {
                            // set flag and continue
                            Prefs.writeFile("ackUser", "1");
                            continueStartup();
                        } else {
                            // open inapp billing
                            openInAppBilling();
                        }
                    }
                } else {
                    if (ackStatus) {
                        // open inapp billing
                        openInAppBilling();
                    } else {
                        continueStartup();
                    }
                }
                break;
            case NOT_SUPPORTED:
            case FAILED:
                continueStartup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so PermissionManager can call the listeners registered in onCreate.
        PermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage("onResume " + this.getClass().getSimpleName());

        // Immersive mode is reapplied each time the activity resumes.
        hideSystemUi();

        // On API 26 to 28, billing waits for the phone permission or the phone flag written by the
        // permission result; other versions start it directly. This runs on every resume, so
        // purchases are checked again each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (phonePermission || Prefs.fileExists("phone")) {
                if (App.isAmazon) {
                    startAmazonBilling();
                } else {
                    startGoogleBilling();
                }
            }
        } else {
            if (App.isAmazon) {
                startAmazonBilling();
            } else {
                startGoogleBilling();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logMessage("onStart " + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.logMessage("onStop " + this.getClass().getSimpleName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        // Hide the nav bar and status bar
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        // Sticky immersive mode
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onLicenseCommandResponse(LicenseResponse licenseResponse) {
        // Licence results are only logged; none of them changes the startup flow.
        switch (licenseResponse.getRequestStatus()) {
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

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    /**
     * Registers this activity as the purchase listener before requesting purchase updates, so the
     * answer reaches onPurchaseUpdatesResponse. The true argument asks for the full purchase
     * history rather than only changes since the last request.
     */
    public void startAmazonBilling() {
        AppLog.logMessage("initAmazonBilling");
        PurchasingService.registerListener(this.getApplicationContext(), this);
        // The licence result arrives in onLicenseCommandResponse.
        LicensingService.verifyLicense(getApplicationContext(), this);
        AppLog.logMessage("IS_SANDBOX_MODE: " + LicensingService.getAppstoreSDKMode());

        AppLog.logMessage("getPurchaseUpdates");
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * Without a resolvable billing service, startup continues with no purchase check. Otherwise a
     * client is built and connected; it queries purchases once setup reports OK and continues
     * startup if the service disconnects.
     */
    public void startGoogleBilling() {
        if (!isBillingAvailable(AccessActivity.this)) {
            continueStartup();
        } else {
            this.billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(this.purchaseListener)
                    .enablePendingPurchases()
                    .build();
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryInAppPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    continueStartup();
                }
            });
        }
    }

    /**
     * Queries owned in-app products and checks each purchase in turn. With ackStatus, an
     * acknowledged purchase continues startup and sets ackUser on trial devices. Without
     * ackStatus, a device with no stored myUzer gets ackUser and continues, and others open
     * billing. An empty list, or a non-OK result with no purchases, opens billing when ackStatus
     * is set; otherwise startup continues.
     */
    public void queryInAppPurchases() {
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                // Reloaded on each response so the decision uses the values stored at callback
                // time.
                deviceStatus = Prefs.readFile("deviceStatus");
                ackStatus = Prefs.fileExists("ackStatus");

                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        if (purchasesList.size() > 0) {
                            // check each purchase
                            for (final Purchase purchase : purchasesList) {
                                if (ackStatus) {
                                    if (purchase.isAcknowledged()) {
                                        if (deviceStatus.equals("trial")) {
                                            Prefs.writeFile("ackUser", "1");
                                        }
                                        continueStartup();
                                    }
                                } else {
                                    if (!(Prefs.fileExists("myUzer"))) {
                                        // set flag and continue
                                        Prefs.writeFile("ackUser", "1");
                                        continueStartup();
                                    } else {
                                        // open inapp billing
                                        openInAppBilling();
                                    }
                                }
                            }
                        } else {
                            // check ack status
                            if (ackStatus && purchasesList.size() == 0) {
                                // open inapp billing
                                openInAppBilling();
                            } else {
                                continueStartup();
                            }
                        }
                        break;
                    default:
                        // check ack status
                        if (ackStatus && purchasesList.size() == 0) {
                            // open inapp billing
                            openInAppBilling();
                        } else {
                            continueStartup();
                        }
                        break;
                }
            }
        });
    }

    /**
     * The last step of the billing check shows any stored version notice, then routes. Devices
     * without D-pad navigation go to MyListActivity. On D-pad devices, a consumeFailed flag opens
     * billing, a missing firstRun preference starts the token fetch and config load, and otherwise
     * the player opens directly.
     */
    public void continueStartup() {
        // continue normal workflow
        AppLog.logMessage("onResumeTasks");
        Prefs.deleteFile("ackUpdate");

        if (Prefs.fileExists("newVersion")) {
            final String version = Prefs.readFile("newVersion");
            if (!version.equals("0")) {
                // runOnUiThread lets a caller on any thread update the label, since views may only
                // change on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        versionLabel.setVisibility(View.VISIBLE);
                        if (!version.equals("1")) {
                            versionLabel.setText(getResources().getString(R.string.app_name) + version + " is available");
                        } else {
                            versionLabel.setText(getResources().getString(R.string.app_name) + " is available");
                        }
                    }
                });
            }
        }

        // workflow
        if (getResources().getConfiguration().navigation != Configuration.NAVIGATION_DPAD) {
            // Devices without D-pad navigation skip the config fetch entirely.
            Intent intent = new Intent(AccessActivity.this, MyListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {

            // A consumeFailed flag sends the user back to the billing screen for this store.
            if (Prefs.fileExists("consumeFailed")) {
                if(App.isAmazon){
                    Intent intent = new Intent(AccessActivity.this, AmazonIAPActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(AccessActivity.this, InAppBillingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                // firebase token
                if (!Prefs.fileExists("firstRun")) {
                    // The token is fetched once and cached; a failed fetch stores the default_news
                    // string instead. Either way, LoadConfigTask starts only after the token
                    // preference is written.
                    if(!Prefs.fileExists("fcmToken")){
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(final Task task) {
                                if (!task.isSuccessful()) {
                                    Prefs.writeFile("fcmToken", getResources().getString(R.string.default_news));
                                    versionTask = new LoadConfigTask().execute();
                                } else {
                                    //Save the token to Prefs
                                    Prefs.writeFile("fcmToken", (String) task.getResult());
                                    versionTask = new LoadConfigTask().execute();
                                }
                            }
                        });
                    } else {
                        versionTask = new LoadConfigTask().execute();
                    }
                } else {
                    // With the firstRun preference present, the config fetch is skipped and the
                    // player opens.
                    startActivity(new Intent(AccessActivity.this, FullscreenActivity.class));
                }
            }
        }

        // Written right after the routing above starts, so a later continueStartup, such as on the
        // next resume, skips the config fetch until updateRefreshState or onBackPressed deletes
        // it.
        Prefs.writeFile("firstRun", "on");
    }
}
