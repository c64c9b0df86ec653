/*
 * Writes errors and debug lines to the Android log under one shared tag.
 */
package app.stream;

import android.util.Log;

public abstract class AppLog
{
	public static void logError(Throwable e)
	{
		// String.valueOf turns a null message into the text "null" rather than throwing.
		Log.e("AppLog", String.valueOf(e.getMessage()), e);
	}
	
	public static void logMessage(String line)
	{
		Log.d("AppLog", line);
	}
}
