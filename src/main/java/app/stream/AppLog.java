package app.stream;

/**
 * Sink for errors and messages caught across the package.
 */
public abstract class AppLog
{
	public static void logError(Throwable e)
	{
	}
	
	public static void logMessage(String line)
	{
	}
}
