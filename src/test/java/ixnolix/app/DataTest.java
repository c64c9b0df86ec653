/*
 * Checks the app-wide helpers directly, without opening any screen: the App fields, the Prefs
 * key-value files, the device-info JSON, favourites merged into a channel list, the JSON and HTTP
 * helpers, and PlaylistStore fetching and uploading. AppTest has already started and reset
 * StubServer before each test, so backend calls reach it. Several tests write Prefs keys and read
 * them back later in the same test, so the order of writes inside a test matters.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import app.codec.PerformancePoints;
import app.stream.DeviceInfo;
import app.stream.FavouritesMerger;
import app.stream.HttpClient;
import app.stream.Prefs;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ixnolix.app.common.App;
import utils.PlaylistStore;

/** The app's wiring, its stores, device info, favourites and backend helpers. */
public class DataTest extends AppTest {

    @Test
    public void appWiresDeviceFactsAndRefreshLabels() {
        // App.context must be the Robolectric application itself, and getTracker must hand back
        // the same object on repeated calls.
        assertSame(RuntimeEnvironment.getApplication(), App.context);
        assertEquals(322, App.version);
        assertEquals("", App.source);
        // Worked case: "1 Day" sits third from last in the refresh labels, which PlayerTest relies
        // on when it steps right past the end of the list.
        assertEquals("1 Day", App.plistRefreshOptions.get(App.plistRefreshOptions.size() - 3));
        assertSame(((App) App.context).getTracker(), ((App) App.context).getTracker());
    }

    @Test
    public void prefsKeepTheFirstLineAndEmptyCountsAsAbsent() {
        // A missing key reads as "", and only the first line of a stored value comes back, so
        // "one\ntwo" reads as "one".
        assertEquals("", Prefs.readFile("k"));
        Prefs.writeFile("k", "one\ntwo");
        assertEquals("one", Prefs.readFile("k"));
        assertTrue(Prefs.fileExists("k"));
        // Writing "" makes fileExists false, so an empty value counts the same as a missing one.
        Prefs.writeFile("k", "");
        assertFalse(Prefs.fileExists("k"));
        Prefs.writeFile("k", "x");
        Prefs.deleteFile("k");
        assertFalse(Prefs.fileExists("k"));
    }

    @Test
    public void deviceInfoPrefersStoredIdThenAppAddressThenRandom() throws Exception {
        JSONObject info = DeviceInfo.buildDeviceInfo();
        // With no stored uuid and no App.macAddress, an address is made up and random is "1". The
        // serial is that address with the colons removed and upper-cased, so 0a:1b:2c:3d:4e:5f
        // gives 0A1B2C3D4E5F.
        assertEquals("1", info.getString("random"));
        assertTrue(info.getString("mac").matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertEquals(info.getString("mac").replace(":", "").toUpperCase(), info.getString("serial"));

        // Fourteen hex digits go in, but only the first six pairs come out, lower-cased:
        // AABBCCDDEEFF00 becomes aa:bb:cc:dd:ee:ff.
        App.macAddress = "AABBCCDDEEFF00";
        try {
            assertEquals("aa:bb:cc:dd:ee:ff", DeviceInfo.buildDeviceInfo().getString("mac"));
        } finally {
            App.macAddress = null;
        }
        // A stored uuid wins over everything else and is lower-cased, and random drops to "0".
        // extUrl is form-encoded, so ':' becomes %3A, '/' becomes %2F and the space becomes '+'.
        Prefs.writeFile("uuid", "0A:1B:2C:3D:4E:5F");
        Prefs.writeFile("extUrl", "http://lists.example/a b.m3u");
        info = DeviceInfo.buildDeviceInfo();
        assertEquals("0a:1b:2c:3d:4e:5f", info.getString("mac"));
        assertEquals("0", info.getString("random"));
        assertEquals("http%3A%2F%2Flists.example%2Fa+b.m3u", info.getString("extUrl"));
        assertEquals(322, info.getInt("build"));
    }

    @Test
    public void macFormatsPairTheDigits() {
        // formatMacAddress pairs the first twelve digits and drops the rest, here "cdef".
        // formatLastSegmentMac pairs only what follows the last dash.
        assertEquals("01:23:45:67:89:ab", DeviceInfo.formatMacAddress("0123456789abcdef"));
        assertEquals("01:23:45:67:89:ab", DeviceInfo.formatLastSegmentMac("f00-ba7-0123456789ab"));
    }

    @Test
    public void favouritesAreAppendedWithTheirSection() throws Exception {
        // Element 0 is the section-header array and the rest are channels. An empty favourites
        // array leaves the same list object with its three elements.
        JSONArray list = new JSONArray("[[{\"name\":\"News\",\"pos\":0}],{\"name\":\"A\"},{\"name\":\"B\"}]");
        assertSame(list, FavouritesMerger.mergeFavourites(list, new JSONArray()));
        assertEquals(3, list.length());

        // Two favourites add a Favourites header with pos 2 and new:true after News. The second
        // favourite, G, lands at list index 4 carrying pos 4 and favPos 2.
        FavouritesMerger.mergeFavourites(list, new JSONArray("[{\"name\":\"F\"},{\"name\":\"G\"}]"));
        assertEquals("{\"name\":\"Favourites\",\"pos\":2,\"new\":true}", list.getJSONArray(0).get(1).toString());
        assertEquals("{\"name\":\"G\",\"pos\":4,\"favPos\":2}", list.get(4).toString());

        // When element 0 is a channel rather than a header array, the result gets a header array
        // made of Channels at pos 0 and Favourites at pos 1, and F ends up at index 2.
        list = FavouritesMerger.mergeFavourites(new JSONArray("[{\"name\":\"X\"},{\"name\":\"A\"}]"), new JSONArray("[{\"name\":\"F\"}]"));
        assertEquals("[{\"name\":\"Channels\",\"pos\":0},{\"name\":\"Favourites\",\"pos\":1,\"new\":true}]", list.get(0).toString());
        assertEquals("F", list.getJSONObject(2).getString("name"));
    }

    @Test
    public void httpClientPostsAndParses() throws Exception {
        // postJson returns the response body, here "OK". When the connection fails it returns ""
        // instead of throwing.
        assertEquals("OK", HttpClient.postJson("https://backend-host.example/common/scripts/lock_mac.php", new JSONObject()));
        assertEquals("", HttpClient.postJson("http://127.0.0.1:9/none", new JSONObject()));
        // Each parser returns null when the text is JSON of the other kind, rather than throwing.
        assertNull(HttpClient.parseJsonObject("[1]"));
        assertNull(HttpClient.parseJsonArray("{}"));
        assertEquals(1, HttpClient.parseJsonArray("[1]").length());
        // splitUrls splits on commas and line breaks, trims each piece and drops the empty piece
        // after the trailing comma.
        assertEquals(Arrays.asList("http://a", "http://b", "http://c"), HttpClient.splitUrls(" http://a,http://b\n http://c,"));
    }

    @Test
    public void playlistStoreReadsLinksAndUploadsTheList() throws Exception {
        // serve registers the path on the shared local HttpServer. open gives the body stream on
        // success, and null both for the unregistered path (which HttpServer answers with 404) and
        // for a refused connection.
        String link = serve("/guide.xml", "<tv/>");
        assertEquals("<tv/>", new String(PlaylistStore.open(link, "xml").readAllBytes()));
        assertNull(PlaylistStore.open(link.replace("guide.xml", "none"), "plist"));
        assertNull(PlaylistStore.open("http://127.0.0.1:9/list", "plist"));

        // The first line of the upload names the user in JSON, followed by the #EXTPLIST body. On
        // success the parsed list is kept in chData as a News header at pos 0 plus the channel's
        // name and url; the tvg-id attribute is not kept. org.json writes '/' as "\/".
        assertTrue(PlaylistStore.upload("https://backend.example/scripts/process_upload_blob.php", new ByteArrayInputStream(
                "{\"user\":\"u\"}\n#EXTPLIST\ngroup,News\n#EXTINF:-1 tvg-id=\"n\",News 1\nhttp://n1\n".getBytes())));
        assertEquals("[[{\"name\":\"News\",\"pos\":0}],{\"name\":\"News 1\",\"url\":\"http:\\/\\/n1\"}]", Prefs.readFile("chData"));
        assertFalse(PlaylistStore.upload("https://backend.example/none", new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void performancePointIsMadeOnApi29AndLater() {
        // A 1920x1080 at 60 point covers 1280x720 at 30 but not 3840x2160 at 60, which is larger
        // in size at the same rate.
        MediaCodecInfo.VideoCapabilities.PerformancePoint point = PerformancePoints.createPerformancePoint(1920, 1080, 60);
        assertTrue(point.covers(new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 30)));
        assertFalse(point.covers(new MediaCodecInfo.VideoCapabilities.PerformancePoint(3840, 2160, 60)));
    }
}
