/*
 * Builds an Android MediaCodec performance point from a frame width and height in pixels and a
 * frame rate.
 */
package app.codec;

import android.media.MediaCodecInfo;

public abstract class PerformancePoints {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }
}
