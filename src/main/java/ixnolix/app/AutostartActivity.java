/*
 * Broadcast receiver that, on BOOT_COMPLETED and only when the autoStart pref reads "1", launches
 * AccessActivity in a new task; any other action or pref value does nothing.
 */
package ixnolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.stream.AppLog;
import app.stream.Prefs;

/* Starts AccessActivity after boot when autostart is enabled */
public class AutostartActivity extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		if (! Prefs.readFile("autoStart").isEmpty() && Prefs.readFile("autoStart").equals("1") && "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			AppLog.logMessage("Autorun started!");

			Intent startAccess = new Intent(context, AccessActivity.class);
			// A receiver's Context is not an activity, so starting one from it requires the
			// new-task flag.
			startAccess.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startAccess);
		}
	}
}
