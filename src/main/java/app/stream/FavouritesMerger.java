/*
 * Appends favourite entries to a channel list and records a "Favourites" section header in the
 * array held at index 0. That array is created with a "Channels" header at position 0 when index 0
 * holds no array. Each favourite gets its list index as "pos" and a 1-based "favPos". Both input
 * arrays are changed in place.
 */
package app.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavouritesMerger
{
	public static JSONArray mergeFavourites(JSONArray iptv, JSONArray favs)
	{
		JSONObject tmp;
		JSONArray ja;
		int i;
		
		// With no favourites, the list is returned untouched and no header is added.
		if (favs.length() == 0) {
			return iptv;
		}
		tmp = new JSONObject();
		if (iptv.optJSONArray(0) == null) {
			ja = new JSONArray();
			tmp = new JSONObject();
			try {
				tmp.put("name", "Channels");
				tmp.put("pos", 0);
				ja.put(0, tmp);
				tmp = new JSONObject();
				tmp.put("name", "Favourites");
				// For a five-element list this is 4, while the first favourite lands at index 5.
				tmp.put("pos", iptv.length() - 1);
				tmp.put("new", true);
				ja.put(1, tmp);
				iptv.put(0, ja);
			} 
			catch (JSONException e) {
				AppLog.logError(e);
			}
		}
		else {
			ja = iptv.optJSONArray(0);
			try {
				tmp = new JSONObject();
				tmp.put("name", "Favourites");
				tmp.put("pos", iptv.length() - 1);
				tmp.put("new", true);
				ja.put(ja.length(), tmp);
				iptv.put(0, ja);
			} 
			catch (JSONException e) {
				AppLog.logError(e);
			}
		}
		for (i = 0; i < favs.length(); i++) {
			// Each entry must be a JSON object; the same object is updated and shared by both
			// arrays.
			tmp = favs.optJSONObject(i);
			try {
				tmp.put("pos", iptv.length());
				tmp.put("favPos", i + 1);
				iptv.put(iptv.length(), tmp);
			}
			catch (JSONException e) {
				AppLog.logError(e);
			}
		}
		return iptv;
	}
}
