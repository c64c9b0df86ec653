package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.stream.AppLog;
import app.stream.HttpClient;
import app.stream.Prefs;

/**
 * Reads the device's playlist and guide links and uploads them to the backend, which answers the
 * processed channel list kept as prefs "chData".
 */
public abstract class PlaylistStore {

    /**
     * Reads a link; method "plist" is a playlist and "xml" a guide, both read alike. Null when the
     * link can't be read.
     */
    public static InputStream open(String url, String method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppLog.logMessage(method + " " + url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream is = connection.getInputStream()) {
                return new ByteArrayInputStream(HttpClient.readAll(is).getBytes("UTF-8"));
            }
        } catch (IOException | IllegalArgumentException e) {
            AppLog.logError(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the stream as the body; true on HTTP 200, when the reply becomes prefs "chData".
     */
    public static boolean upload(String url, InputStream stream) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(0);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream is = connection.getInputStream()) {
                Prefs.writeFile("chData", HttpClient.readAll(is).trim());
            }
            return true;
        } catch (IOException e) {
            AppLog.logError(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
