/*
 * Builds a JSON description of the device with an address-style id, serial, model, SDK level, a
 * stored URL and three flag strings. The id comes from the eth0 or wlan0 address or, when
 * App.sdkVersion is 33 or higher, from a stored "uuid" file, App.macAddress or a random UUID. The
 * serial falls back to that id without colons whenever the system serial is unavailable. Stored
 * values are read through Prefs, and the two formatting helpers shape raw hex into colon-separated
 * pairs.
 */
package app.stream;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

public abstract class DeviceInfo
{
	// Делит первые 12 символов на пары через двоеточие
	public static String formatMacAddress(String macClear)
	{
		StringBuilder sb;
		
		sb = new StringBuilder();
		// Needs at least 12 characters, or substring throws; for example "aabbccddeeff" gives
		// "aa:bb:cc:dd:ee:ff".
		for (int i = 0; i < 12; i += 2) {
			sb.append(macClear.substring(i, i + 2));
			if (i != 10) {
				sb.append(":");
			}
		}
		return sb.toString();
	}
	
	// Берёт последнюю часть UUID и вставляет двоеточия между парами символов
	public static String formatLastSegmentMac(String uuid)
	{
		String[] segments;
		String result;
		StringBuilder sb;
		
		segments = uuid.split("-");
		result = segments[segments.length - 1];
		sb = new StringBuilder();
		for (int i = 0; i < result.length(); i++) {
			// A colon follows each odd index except the final one, so "0123456789ab" gives
			// "01:23:45:67:89:ab".
			if ((i > 0) && (i % 2 != 0) && (i != result.length() - 1)) {
				sb.append(result.charAt(i)).append(":");
			}
			else {
				sb.append(result.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public static JSONObject buildDeviceInfo()
	{
		JSONObject json;
		String model;
		String exturl;
		String serial;
		String phone;
		String mac;
		String manuf;
		int build;
		String ran;
		int sdk;
		int sdkVersion;
		
		json = new JSONObject();
		manuf = "Android";
		sdk = App.sdk;
		sdkVersion = App.sdkVersion;
		model = Build.MODEL;
		exturl = Prefs.readFile("extUrl");
		build = 322;
		// eth0 is kept only when non-empty and not one of the three listed addresses; otherwise
		// wlan0 is used.
		if (!NetworkUtils.getMacAddress("eth0").isEmpty() && !NetworkUtils.getMacAddress("eth0").equals("02:03:05:07:34:2A") && !NetworkUtils.getMacAddress("eth0").equals("00:15:18:01:81:31") && !NetworkUtils.getMacAddress("eth0").equals("36:C9:E3:F1:B8:05")) {
			mac = NetworkUtils.getMacAddress("eth0");
		}
		else {
			mac = NetworkUtils.getMacAddress("wlan0");
		}
		phone = "1";
		ran = "1";
		// From SDK 33, a stored "uuid" wins, then App.macAddress; only the random-UUID case leaves
		// "random" as "1".
		if (sdkVersion >= 33) {
			if (!Prefs.fileExists("uuid")) {
				if (App.macAddress == null) {
					mac = formatLastSegmentMac(UUID.randomUUID().toString());
				}
				else {
					ran = "0";
					mac = formatMacAddress(App.macAddress);
				}
			}
			else {
				ran = "0";
				mac = Prefs.readFile("uuid");
			}
		}
		else {
			ran = "0";
		}
		// In 26–28, a successful getSerial leaves "phone" at "1", a SecurityException sets it to
		// "2", and all other levels set "0".
		if ((sdk >= 26) && (sdk <= 28)) {
			try {
				serial = Build.getSerial();
			} 
			catch (SecurityException e) {
				AppLog.logError(e);
				serial = mac.replace(":", "");
				phone = "2";
			}
		}
		else {
			serial = Build.SERIAL;
			if (serial.equals("unknown") || serial.equals("1234567890") || serial.equals("0123456789ABCDEF")) {
				serial = mac.replace(":", "");
			}
			phone = "0";
		}
		// Case is normalised so the same device always yields the same serial and mac text.
		serial = serial.toUpperCase();
		mac = mac.toLowerCase();
		try {
			// If encoding fails, the unencoded stored value is sent instead.
			exturl = URLEncoder.encode(exturl, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) { AppLog.logError(e); }
		try {
			json.put("mac", mac);
			json.put("manuf", manuf);
			json.put("serial", serial);
			json.put("model", model);
			json.put("sdk", sdk);
			json.put("extUrl", exturl);
			json.put("source", App.source);
			json.put("appid", "iptv.app");
			json.put("build", build);
			json.put("phone", phone);
			json.put("random", ran);
		}
		catch (JSONException e) {
			AppLog.logError(e);
		}
		return json;
	}
}
