package app.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the backend and reads its replies.
 */
public abstract class HttpClient
{
	/**
	 * Posts the JSON as the request body and returns the reply body, or "" when the request fails.
	 */
	public static String postJson(String url, JSONObject json)
	{
		HttpURLConnection connection;
		
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = connection.getInputStream()) {
				return readAll(is);
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			AppLog.logError(e);
			return "";
		}
	}
	
	public static String readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out;
		byte[] buffer;
		int n;
		
		out = new ByteArrayOutputStream();
		buffer = new byte[8192];
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
	
	/**
	 * Null for text that is not a JSON object.
	 */
	public static JSONObject parseJsonObject(String text)
	{
		try {
			return new JSONObject(text);
		}
		catch (JSONException | NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * Null for text that is not a JSON array.
	 */
	public static JSONArray parseJsonArray(String text)
	{
		try {
			return new JSONArray(text);
		}
		catch (JSONException | NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * The backend's link list, split on commas and white space.
	 */
	public static ArrayList<String> splitUrls(String text)
	{
		ArrayList<String> urls;
		
		urls = new ArrayList<>();
		for (String url : text.split("[,\\s]+")) {
			if (!url.isEmpty()) {
				urls.add(url);
			}
		}
		return urls;
	}
}
