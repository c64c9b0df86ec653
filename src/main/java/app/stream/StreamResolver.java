package app.stream;

import java.io.IOException;

import org.jsoup.Jsoup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that turn stream page links into playable URLs; failures are logged and replaced
 * by a fallback value instead of being thrown.
 */
public abstract class StreamResolver
{
	/**
	 * Разбирает 3-ю часть строки, разделённой дефисами
	 * @param uid Строка
	 * @return Число или 0, если части нет
	 */
	public static Integer parseThirdField(String uid)
	{
		String[] parts;
		Integer p;
		// Fewer than three dash-separated parts gives 0: "1-2-35" gives 35, but "1-2" and "1-2-"
		// give 0 because split drops trailing empty parts.
		parts = uid.split("-");
		try {
			p = Integer.parseInt(parts[2]);
		} 
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// Ошибка
			p = 0;
			AppLog.logError(e);
		}
		return p;
	}
	
	/**
	 * Разбирает 2-ю часть строки, разделённой дефисами
	 * @param uid Строка
	 * @return Число или 0, если части нет
	 */
	public static Integer parseSecondField(String uid)
	{
		String[] parts;
		Integer p;
		// Same rule for the second part: "7-42" gives 42, "7" gives 0.
		parts = uid.split("-");
		try {
			p = Integer.parseInt(parts[1]);
		} 
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// Ошибка
			p = 0;
			AppLog.logError(e);
		}
		return p;
	}
	
	/**
	 * Разбирает 4-ю часть строки, разделённой дефисами
	 * @param uid Строка
	 * @return Число или 0, если части нет
	 */
	public static Integer parseFourthField(String uid)
	{
		String[] parts;
		Integer p;
		parts = uid.split("-");
		try {
			p = Integer.parseInt(parts[3]);
		} 
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// Ошибка
			p = 0;
			AppLog.logError(e);
		}
		return p;
	}
	
	/**
	 * Разбирает 1-ю часть строки, разделённой дефисами
	 * @param uid Строка
	 * @return Число или 0, если части нет
	 */
	public static Integer parseFirstField(String uid)
	{
		String[] parts;
		Integer p;
		parts = uid.split("-");
		try {
			p = Integer.parseInt(parts[0]);
		} 
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// Ошибка
			p = 0;
			AppLog.logError(e);
		}
		return p;
	}
	
	/**
	 * Извлеаает ссылку для трансляции Vk
	 * @param a_vk Ссылка для трансляции Vk
	 * @return Ссылка или ошибку (http://localhost/vk-fail.m3u8)
	 */
	public static String getHlsUrl(String a_vk)
	{
		JSONObject j;
		String hls;
		
		// This fallback is returned unchanged if the fetch or any parsing step fails.
		hls = "http://localhost/vk-fail.m3u8";
		try {
			String html = Jsoup.connect(a_vk).get().select("script:containsData(\"hls\")").first().data();
			// The JSON after the first "player": key holds a params array whose first entry, read
			// as a string, is parsed a second time to reach hls.
			j = HttpClient.parseJsonObject(HttpClient.parseJsonObject(html.split("\"player\":")[1]).optJSONArray("params").optString(0));
			hls = j.optString("hls");
		} 
		catch (IOException | NullPointerException | IndexOutOfBoundsException e) { AppLog.logError(e); }
		return hls;
	}
	
	/**
	 * Извлеаает ссылку для трансляции Vk и наименование канала
	 * @param a_vk Ссылка для трансляции Vk
	 * @return Наименование канала и ссылка (пустые при ошибке)
	 */
	public static String[] fetchTitleAndHls(String a_vk)
	{
		JSONObject j;
		String title;
		String hls;
		String author;
		
		// All three stay empty if the page cannot be read, so the result is then two empty
		// strings.
		title = new String();
		hls = new String();
		author = new String("");
		try {
			String html = Jsoup.connect(a_vk).get().select("script:containsData(\"hls\")").first().data();
			j = HttpClient.parseJsonObject(HttpClient.parseJsonObject(html.split("\"player\":")[1]).optJSONArray("params").optString(0));
			hls = j.optString("hls");
			title = j.optString("md_title");
			author = j.optString("md_author");
			// The author is added only when present, giving "Title / Author".
			if (!author.isEmpty()) {
				author = " / " + author;
			}
		} 
		catch (IOException | NullPointerException | IndexOutOfBoundsException e) { AppLog.logError(e); }
		// Always two elements: display title first, then the HLS link.
		return new String[] { title + author, hls };
	}
	
	/**
	 * Извлеаает ссылку для трансляции YouTube
	 * @param a_yt Ссылка для трансляции YouTube
	 * @param quality Качество
	 * @return Ссылка или ошибку (http://localhost/yt-fail.m3u8)
	 */
	public static String getYoutubeHlsUrl(String a_yt, String quality)
	{
		JSONObject streamingData;
		JSONObject j;
		String url;
		String id;
		
		j = new JSONObject();
		streamingData = new JSONObject();
		id = new String();
		// For youtu.be links everything after the host becomes the id. For other links the id is
		// everything after "?v=", and a link without it gets id "0".
		if (a_yt.contains("http://youtu.be/")) {
			id = a_yt.replace("http://youtu.be/", "");
		}
		else if (a_yt.contains("https://youtu.be/")) {
			id = a_yt.replace("https://youtu.be/", "");
		}
		else {
			try {
				id = a_yt.split("\\?v=")[1];
			} 
			catch (ArrayIndexOutOfBoundsException e) {
				AppLog.logError(e);
				id = "0";
			}
		}
		// The request always goes to the standard watch page, whatever link form came in.
		a_yt = new String("https://www.youtube.com/watch?v=" + id);
		try {
			String html = Jsoup.connect(a_yt).get().select("script:containsData(var ytInitialPlayerResponse)").first().data();
			j = HttpClient.parseJsonObject(html.split("var ytInitialPlayerResponse = ")[1]);
			streamingData = HttpClient.parseJsonObject(j.optString("streamingData"));
		} 
		catch (IOException | NullPointerException | IndexOutOfBoundsException e) { AppLog.logError(e); }
		
		url = new String();
		// If the fetch failed, both objects stay empty, the status is not OK, and the fallback is
		// returned.
		// A player response that can't be parsed leaves j null, and gives the fallback too.
		if ((j != null) && (streamingData != null)) {
			j = HttpClient.parseJsonObject(j.optString("playabilityStatus"));
			if ((j != null) && (j.optString("status").equals("OK"))) {
				try {
					url = streamingData.optString("hlsManifestUrl");
				} 
				catch (NullPointerException e) { AppLog.logError(e); }
			}
		}
		// An empty or absent manifest field also gives the fallback.
		if (url.isEmpty()) {
			url = "http://localhost/yt-fail.m3u8";
		}
		return url;
	}
	
	/**
	 * Извлеаает ссылку для трансляции YouTube
	 * @param a_yt Ссылка для трансляции YouTube
	 * @param quality Качество
	 * @return Ссылка или ошибку (http://localhost/yt-fail.m3u8)
	 */
	public static String getYoutubeStreamUrl(String a_yt, String quality)
	{
		JSONObject streamingData;
		JSONArray ja;
		JSONObject j;
		String url;
		String id;
		int i;
		
		j = new JSONObject();
		streamingData = new JSONObject();
		id = new String();
		if (a_yt.contains("http://youtu.be/")) {
			id = a_yt.replace("http://youtu.be/", "");
		}
		else if (a_yt.contains("https://youtu.be/")) {
			id = a_yt.replace("https://youtu.be/", "");
		}
		else {
			try {
				id = a_yt.split("\\?v=")[1];
			} 
			catch (ArrayIndexOutOfBoundsException e) {
				AppLog.logError(e);
				id = "0";
			}
		}
		a_yt = new String("https://www.youtube.com/watch?v=" + id);
		try {
			// This variant sends a desktop Safari user agent with the request.
			String html = Jsoup.connect(a_yt).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.4 Safari/605.1.15").get().select("script:containsData(var ytInitialPlayerResponse)").first().data();
			j = HttpClient.parseJsonObject(html.split("var ytInitialPlayerResponse = ")[1]);
			streamingData = HttpClient.parseJsonObject(j.optString("streamingData"));
		} 
		catch (IOException | NullPointerException | IndexOutOfBoundsException e) { AppLog.logError(e); }
		
		url = new String();
		if (streamingData != null) {
			url = streamingData.optString("hlsManifestUrl");
			// Without an HLS manifest, a URL comes from adaptiveFormats. With a quality, the last
			// entry whose qualityLabel contains it is used, so "720" matches "720p60". With an
			// empty quality, the first entry is used.
			if (url.isEmpty()) {
				ja = HttpClient.parseJsonArray(streamingData.optString("adaptiveFormats"));
				if (!quality.isEmpty()) {
					if (ja != null) {
						for (i = 0; i < ja.length(); i++) {
							j = ja.optJSONObject(i);
							if (j.optString("qualityLabel").contains(quality)) {
								try {
									url = j.optString("url");
								} 
								catch (NullPointerException e) { AppLog.logError(e); }
							}
						}
					} 
				}
				else {
					try {
						url = ja.optJSONObject(0).optString("url");
					} 
					catch (NullPointerException e) { AppLog.logError(e); }
				} 
			}
		}
		if (url.isEmpty()) {
			url = "http://localhost/yt-fail.m3u8";
		}
		return url;
	}
}
