/*
 * Screen shown when no playlist is found for the device. onCreate fills it from Prefs keys: the
 * device MAC, an active or trial badge, a new-version notice, and an unlock button while
 * "macIsLocked" exists. Update writes the "plistUpdate" flag and moves to AccessActivity. Cancel
 * finishes. Unlock posts an unlock request. Buy opens the store activity. While resumed,
 * pollRunnable runs CheckPlaylistTask every 5 seconds, and a reply of "1" also moves to
 * AccessActivity. finishAll decides whether that move clears only this screen or the whole task.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.stream.AppLog;
import app.stream.DeviceInfo;
import app.stream.HttpClient;
import app.stream.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

public class NoListActivity extends Activity {

    private TextView updateText;
    private TextView macText;
    private TextView statusText;
    private TextView hintText;
    private TextView titleText;

    private Button cancelButton;
    private Button updateButton;
    private Button unlockButton;
    private Button buyButton;

    private Toast toast;

    /**
     * Latest poll task. Each tick starts a new one and overwrites this reference.
     */
    private AsyncTask playlistTask;
    /**
     * The unlock button cancels the previous task before it starts a new one. A cancelled
     * AsyncTask does not run onPostExecute, so only the newest reply is handled.
     */
    private AsyncTask unlockTask;

    private final int modeOff = 0;
    private final int modeOn = 1;

    private String user;
    private String pin = "0000";
    private String secret;
    private String scrollSetting = "scroll";

    /**
     * Set in onCreate when the "nolist" extra is absent or false. goToAccess then uses
     * finishAffinity instead of finish.
     */
    private Boolean finishAll = false;

    private Handler handler = new Handler();
    private Handler pollHandler = new Handler();
    /**
     * Each run starts a CheckPlaylistTask and schedules itself again after 5000 ms. The chain
     * keeps going until removeCallbacks runs in onStop or onDestroy, and onResume starts it again.
     */
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            playlistTask = new CheckPlaylistTask().execute();
            pollHandler.postDelayed(this, 5000);
        }
    };

    /**
     * false (Cancel) leaves the screen; true runs the playlist update the update button runs.
     */
    private void applyUpdate(Boolean runUpdate) {
        // The only caller passing true is onRequestPermissionsResult, when request code 0 is
        // granted. The path then matches the update button's.
        if (runUpdate) {
            Prefs.writeFile("plistUpdate", "1");
            goToAccess();
        } else {
            finish();
        }
    }

    private void showToast(String message) {
        // Cancelling the previous toast makes a new message replace it rather than queue behind
        // it. toast is created at the end of onCreate, so this must not run before onCreate.
        toast.cancel();
        toast = Toast.makeText(NoListActivity.this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 252, 153);
        toast.show();
    }

    private void goToAccess() {
        Intent switchActivity = new Intent(this, AccessActivity.class);
        startActivity(switchActivity);

        // finishAffinity also closes the activities below this one in the task that share its
        // affinity. Plain finish closes only this screen.
        if (finishAll) {
            finishAffinity();
        } else {
            finish();
        }
    }

    private void openPurchase() {
        // App.isAmazon chooses between the Amazon in-app purchase screen and the billing screen.
        if (App.isAmazon) {
            Intent iapActivity = new Intent(this, AmazonIAPActivity.class);
            startActivity(iapActivity);
        } else {
            Intent iapActivity = new Intent(this, InAppBillingActivity.class);
            startActivity(iapActivity);
        }
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // Hide navigation bar
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            // Hide status bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    @Override
    public void onBackPressed() {
        // finish runs before super, and super also finishes. Either way the screen closes.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_list);

        // Clears the "firstRun" key every time this screen is created.
        Prefs.deleteFile("firstRun");

        updateText = findViewById(R.id.updateText);
        macText = findViewById(R.id.macText);
        statusText = findViewById(R.id.statusText);
        hintText = findViewById(R.id.hintText);
        titleText = findViewById(R.id.titleText);

        cancelButton = findViewById(R.id.cancelButton);
        updateButton = findViewById(R.id.updateButton);
        unlockButton = findViewById(R.id.unlockButton);
        buyButton = findViewById(R.id.buyButton);

        titleText.setText(getString(R.string.playlist_not_found));
        unlockButton.setText(getString(R.string.change_mac));
        // Key navigation starts on the update button.
        updateButton.requestFocus();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyUpdate(false);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request a playlist update
                Prefs.writeFile("plistUpdate", "1");
                goToAccess();
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels any unlock request still running so that two replies cannot both update
                // the button.
                if (unlockTask != null) {
                    unlockTask.cancel(true);
                }
                unlockTask = new UnlockMacTask().execute();
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPurchase();
            }
        });

        // Show DEVICE MAC address
        String macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        macText.setText(macAddress);

        // "active" shows the active label with a tint. "trial" shows the trial label with another
        // tint and reveals the buy button, the only place it is made visible. Any other value, or
        // no key, hides the status view.
        if (Prefs.fileExists("deviceStatus")) {
            if (Prefs.readFile("deviceStatus").equals("active")) {
                statusText.setText(R.string.active);
                statusText.getBackground().setColorFilter(0xFF315600, PorterDuff.Mode.MULTIPLY);
            } else if (Prefs.readFile("deviceStatus").equals("trial")) {
                statusText.setText(R.string.trial);
                statusText.getBackground().setColorFilter(0xFFC49014, PorterDuff.Mode.MULTIPLY);
                buyButton.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
        } else {
            statusText.setVisibility(View.GONE);
        }

        // Get the latest version code
        if (Prefs.fileExists("newVersion")) {
            String newVersionCode = Prefs.readFile("newVersion");
            // "0" shows nothing, and "1" shows the generic notice. Any other value is put into the
            // text, e.g. "57" gives app_name_labeled + "57 is available".
            if (!newVersionCode.equals("0")) {
                updateText.setVisibility(View.VISIBLE);
                if (!newVersionCode.equals("1")) {
                    updateText.setText(getResources().getString(R.string.app_name_labeled) + newVersionCode + " is available");
                } else {
                    updateText.setText(getResources().getString(R.string.app_name_labeled) + " is available");
                }
            }
        }

        Intent activityIntent = getIntent();
        // With "nolist" true the hint is shown and finishAll stays false. Otherwise the hint is
        // hidden and leaving later also closes the activities below.
        Boolean noList = activityIntent.getBooleanExtra("nolist", false);
        if (noList) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
            finishAll = true;
        }

        // The unlock button stays visible only while "macIsLocked" exists; a successful unlock
        // deletes the key and hides the button.
        if (Prefs.fileExists("macIsLocked")) {
            unlockButton.setVisibility(View.VISIBLE);
        }

        // Read once here for the unlock request. CheckPlaylistTask reads both again on every poll.
        user = Prefs.readFile("myUzer");
        secret = Prefs.readFile("secret");

        // Gives showToast an instance to cancel on its first call.
        toast = new Toast(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        // Stops the poll so that no task is started for a destroyed activity.
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_MENU:
                // The first menu key press is stored in Prefs and in App.menuButtonUsed, so it is
                // recorded only once.
                if (!App.menuButtonUsed) {
                    Prefs.writeFile("menuButton", "1");
                    App.menuButtonUsed = true;
                }
                if (App.menuExits) {
                    super.onBackPressed();
                    return true;
                }
                break;
            // Consumed on key down so the key-up handler alone acts on it.
            case KeyEvent.KEYCODE_PROG_BLUE:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Each of these keys acts as back when released. super.onBackPressed skips this class's
        // override, but the screen still finishes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_L:
                super.onBackPressed();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
                if (App.menuExits) {
                    super.onBackPressed();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /*
    Handle requests for runtime permissions
    */

    @Override
    public void onRequestPermissionsResult(int resultCode, String[] permArray, int[] grantResults) {
        // Only request code 0 is handled. An empty grantResults array, which means the request was
        // cancelled, counts as denied.
        switch (resultCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.logMessage("Permission granted!");

                    applyUpdate(true);
                } else {
                    AppLog.logMessage("Permission denied!");
                    showToast("Update cancelled!");
                }
                return;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        AppLog.logMessage("onRestart " + this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage("onResume " + this.getClass().getSimpleName());

        // Hide system bars on launch
        hideSystemUi();

        // Removing first keeps two resumes from stacking two polling chains. The first poll runs 5
        // seconds after resume.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, 5000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No state is saved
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
        // The poll runs only while the activity is visible.
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * doInBackground posts the unlock request on a worker thread. onPostExecute then updates Prefs
     * and the button on the UI thread.
     */
    private class UnlockMacTask extends AsyncTask<Void, Void, String> {

        protected String requestUnlock(Void... params) {
            String fcmToken = Prefs.readFile("fcmToken");

            // The body carries mac, serial, user, pin, secret and the stored FCM token. If a put
            // throws, the error is logged and the request is still sent with the fields added so
            // far.
            JSONObject unlockData = new JSONObject();

            try {
                unlockData.put("mac", DeviceInfo.buildDeviceInfo().getString("mac"));
                unlockData.put("serial", DeviceInfo.buildDeviceInfo().getString("serial"));
                unlockData.put("user", user);
                unlockData.put("pin", pin);
                unlockData.put("secret", secret);
                unlockData.put("token", fcmToken);
            } catch (JSONException e) {
                AppLog.logError(e);
            }

            return HttpClient.postJson("https://backend-host.example/common/scripts/lock_mac.php", unlockData);
        }

        protected void handleUnlock(String result) {
            super.onPostExecute(result);

            // Only an "OK" reply removes the key and hides the button. A failed or refused request
            // changes nothing.
            if (!result.trim().equals("OK")) {
                return;
            }
            Prefs.deleteFile("macIsLocked");
            unlockButton.setVisibility(View.GONE);

            showToast("ID Unlocked!");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            return requestUnlock(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handleUnlock(result);
        }

    }

    private class CheckPlaylistTask extends AsyncTask<Void, Void, String> {

        /**
         * user and secret are read from Prefs on every run, with the fixed build value 322. The
         * trimmed reply is passed to handlePlaylistStatus.
         */
        protected String fetchPlaylistStatus(Void... params) {
            AppLog.logMessage("checkPlaylistTask doInBackground");

            String user = Prefs.readFile("myUzer");

            JSONObject checkData = new JSONObject();

            try {
                checkData.put("user", user);
                checkData.put("secret", Prefs.readFile("secret"));
                checkData.put("build", 322);
            } catch (JSONException e) {
                AppLog.logError(e);
            }

            String jsonString = HttpClient.postJson("https://backend-host.example/common/scripts/check_plist.php", checkData);

            return jsonString.trim();
        }

        protected void handlePlaylistStatus(String result) {
            super.onPostExecute(result);
            AppLog.logMessage("checkPlaylistTask onPostExecute!");

            // Only an exact "1" leaves the screen. Any other reply leaves the screen in place, and
            // the next tick asks again.
            if (result.equals("1")) {
                goToAccess();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchPlaylistStatus(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePlaylistStatus(result);
        }

    }
}
