/*
 * Checks StreamResolver's static helpers against fixed page fixtures: numbers read from
 * dash-separated fields, VK pages turned into an HLS address with or without a title, and YouTube
 * links turned into an HLS manifest or else a progressive format of a chosen quality. Failed
 * lookups expect a fixed localhost URL, except fetchTitleAndHls, which gives two empty strings.
 */
package ixnolix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.stream.StreamResolver;

import org.junit.Test;

/** StreamResolver against the stand-in YouTube and VK pages of stubs/videos. */
public class StreamResolverTest extends AppTest {

    private static final String VK_HLS = "https://vkvideo.example/hls/100_200/index.m3u8";
    private static final String YT_HLS = "https://manifest.example/hls/stub0001/index.m3u8";
    private static final String YT_FAIL = "http://localhost/yt-fail.m3u8";

    @Test
    public void dashFieldsAreReadOrZero() {
        // 1-2-35-4 gives 1, 2, 35 and 4: fields are split at dashes, so a multi-digit piece stays
        // whole.
        assertEquals(1, (int) StreamResolver.parseFirstField("1-2-35-4"));
        assertEquals(2, (int) StreamResolver.parseSecondField("1-2-35-4"));
        assertEquals(35, (int) StreamResolver.parseThirdField("1-2-35-4"));
        assertEquals(4, (int) StreamResolver.parseFourthField("1-2-35-4"));
        // A missing, empty or non-numeric piece gives 0 rather than throwing, as 7, 1-2- and 7-x
        // show.
        assertEquals(0, (int) StreamResolver.parseSecondField("7"));
        assertEquals(0, (int) StreamResolver.parseThirdField("1-2-"));
        assertEquals(0, (int) StreamResolver.parseFourthField("1-2-3"));
        assertEquals(0, (int) StreamResolver.parseFirstField(""));
        assertEquals(0, (int) StreamResolver.parseSecondField("7-x"));
    }

    @Test
    public void vkPagesGiveTheirStreamOrTheFallback() {
        assertEquals(VK_HLS, StreamResolver.getHlsUrl("https://vk.com/video-100_200"));
        assertArrayEquals(new String[] {"Sample VK stream / Sample channel", VK_HLS},
                StreamResolver.fetchTitleAndHls("https://vk.com/video-100_200"));
        assertEquals("http://localhost/vk-fail.m3u8", StreamResolver.getHlsUrl("https://vk.com/video-1_1"));
        assertArrayEquals(new String[] {"", ""}, StreamResolver.fetchTitleAndHls("https://vk.com/video-1_1"));
    }

    @Test
    public void youtubeHlsNeedsAnOkStatusAndAManifest() {
        assertEquals(YT_HLS, StreamResolver.getYoutubeHlsUrl("https://www.youtube.com/watch?v=stub0001", ""));
        assertEquals(YT_HLS, StreamResolver.getYoutubeHlsUrl("https://youtu.be/stub0001", ""));
        // stub0002 fails here though the next test gets progressive formats from it, so playable
        // formats alone don't give an HLS answer.
        assertEquals(YT_FAIL, StreamResolver.getYoutubeHlsUrl("https://www.youtube.com/watch?v=stub0002", ""));
        assertEquals(YT_FAIL, StreamResolver.getYoutubeHlsUrl("https://www.youtube.com/watch?v=unknown", ""));
        // A page whose player response can't be read.
        assertEquals(YT_FAIL, StreamResolver.getYoutubeHlsUrl("https://www.youtube.com/watch?v=stub0003", ""));
    }

    @Test
    public void youtubeStreamFallsBackToTheFormatOfTheQuality() {
        String watch = "https://www.youtube.com/watch?v=stub0002";
        // A manifest wins even when a quality is asked for.
        assertEquals(YT_HLS, StreamResolver.getYoutubeStreamUrl("http://youtu.be/stub0001", "720"));
        assertEquals("https://media.example/videoplayback/stub0002-720.mp4", StreamResolver.getYoutubeStreamUrl(watch, "720"));
        assertEquals("https://media.example/videoplayback/stub0002-1080.mp4", StreamResolver.getYoutubeStreamUrl(watch, ""));
        // A quality the page lacks gives YT_FAIL, not a nearby one.
        assertEquals(YT_FAIL, StreamResolver.getYoutubeStreamUrl(watch, "2160"));
        assertEquals(YT_FAIL, StreamResolver.getYoutubeStreamUrl("https://www.youtube.com/live", ""));
    }
}
