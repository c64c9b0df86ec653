/*
 * Screen shown when the trial has expired. From onStart to onStop it posts the device MAC, user,
 * secret and build to a check endpoint, right away and then every 5 seconds. Any reply other than
 * "unregistered" moves on to AccessActivity, and so does the continue button. Each onStart also
 * sends a "Trial Expired" screen view to the Analytics tracker. The "firstRun" key is deleted both
 * when moving on and in onDestroy.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.stream.AppLog;
import app.stream.DeviceInfo;
import app.stream.HttpClient;
import app.stream.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

public class TrialExpiredActivity extends Activity {

    private TextView macText;
    private TextView titleText;
    private TextView hintText;
    private TextView extraText;

    private Button continueButton;

    private FirebaseAnalytics analytics;

    private AsyncTask checkTask;

    /**
     * Written by showMac on the UI thread and by CheckMacTask.checkMac on its worker thread.
     */
    private String macAddress;

    private Tracker tracker;

    private Handler handler = new Handler();
    private Handler pollHandler = new Handler();
    /**
     * Each run starts a CheckMacTask and schedules itself again after 5000 ms. The chain runs
     * until onStop removes it.
     */
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            AppLog.logMessage("Runnable checkMacInterval");
            checkTask = new CheckMacTask().execute();
            pollHandler.postDelayed(this, 5000);
        }
    };

    private void goToAccess() {
        // Deletes "firstRun" before moving on. onDestroy deletes it again for the back-key exit.
        Prefs.deleteFile("firstRun");

        Intent confirmActivity = new Intent(this, AccessActivity.class);
        startActivity(confirmActivity);

        finish();
    }

    public void showMac() {
        macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
        macText.setText(macAddress);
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
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trial_expired);

        tracker = ((App) getApplication()).getTracker();
        analytics = FirebaseAnalytics.getInstance(this);

        macText = findViewById(R.id.macText);
        titleText = findViewById(R.id.titleText);
        hintText = findViewById(R.id.noteText);
        extraText = findViewById(R.id.extraText);

        titleText.setText(getString(R.string.trial_expired_title));
        // Both views are hidden. showMac still fills macText, so showing it needs only a
        // visibility change.
        hintText.setVisibility(View.GONE);
        macText.setVisibility(View.GONE);

        // The continue button uses the layout's updateButton id.
        continueButton = findViewById(R.id.updateButton);
        continueButton.requestFocus();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccess();
            }
        });

        showMac();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage("onDestroy " + this.getClass().getSimpleName());
        Prefs.deleteFile("firstRun");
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
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logMessage("onStart " + this.getClass().getSimpleName());

        // Report the screen view
        tracker.setScreenName("Trial Expired");
        // tracker comes from App in onCreate. A hit is sent on each onStart, so coming back to the
        // screen counts again. The poll is then posted with no delay, so the first check runs at
        // once.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Run the polling task
        pollHandler.post(pollRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.logMessage("onStop " + this.getClass().getSimpleName());
        // The poll runs only while the activity is started. onStart starts it again.
        pollHandler.removeCallbacks(pollRunnable);
    }

    private class CheckMacTask extends AsyncTask<Void, Void, String> {

        protected String checkMac(Void... params) {
            AppLog.logMessage("checkMacTask doInBackground");

            // The MAC is read again on every poll and not taken from showMac.
            macAddress = DeviceInfo.buildDeviceInfo().optString("mac");
            String user = Prefs.readFile("myUzer");

            JSONObject macJSONA = new JSONObject();

            try {
                macJSONA.put("mac", macAddress);
                macJSONA.put("user", user);
                macJSONA.put("secret", Prefs.readFile("secret"));
                macJSONA.put("build", 322);
            } catch (JSONException e) {
                AppLog.logError(e);
            }

            String jsonString = HttpClient.postJson("https://backend-host.example/billing/android/check_mac.php", macJSONA);

            return jsonString.trim();
        }

        protected void handleMacResult(String result) {
            super.onPostExecute(result);
            AppLog.logMessage("checkMacTask onPostExecute!");

            // The reply was trimmed in checkMac. Anything but exactly "unregistered" leaves the
            // screen, including an error text.
            if (!result.equals("unregistered")) {
                goToAccess();
            }
        }

        @Override
        protected void onPreExecute() {
            AppLog.logMessage("checkMacTask onPreExecute");
        }

        @Override
        protected String doInBackground(Void... voids) {
            return checkMac(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handleMacResult(result);
        }

    }
}
