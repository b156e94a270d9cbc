/*
 * Logs, at verbose level, the name and encoder or decoder role of each regular codec for every
 * video MIME type it supports; any exception while reading the list is logged as an error and not
 * rethrown.
 */
package com.dalletor.wrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * Device video codec support, for the log.
 */
public class AndroidVideo {

    private static final String TAG = "WrtcAndroid";

    public static void printDebugInfo() {
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            Log.v(TAG, "Video codecs on this device: " + codecs.length);
            for (MediaCodecInfo info : codecs) {
                for (String type : info.getSupportedTypes()) {
                    // Only types with the video prefix are logged, so audio types on the same
                    // codec are skipped.
                    if (type.startsWith("video/")) {
                        Log.v(TAG, (info.isEncoder() ? "encoder " : "decoder ") + info.getName() + " " + type);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Reading the codec list failed", e);
        }
    }
}
