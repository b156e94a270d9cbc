/*
 * Wraps another video encoder factory: encoder creation passes straight through, while the
 * advertised codec list is reordered, or filtered, so that one codec name comes first or stands
 * alone.
 */
package com.dalletor.wrtc;

import java.util.ArrayList;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

public class CustomEncoderFactory implements VideoEncoderFactory {

    private VideoEncoderFactory mEncoderFactory;
    private String mPreferredCodec;
    private boolean mForcePreferred;

    public CustomEncoderFactory(VideoEncoderFactory encoderFactory, String preferredCodec, boolean forcePreferred) {
        mEncoderFactory = encoderFactory;
        mPreferredCodec = preferredCodec;
        mForcePreferred = forcePreferred;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return mEncoderFactory.createEncoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // With no preferred name, the wrapped list is returned unchanged.
        if(mPreferredCodec == null)
        {
            return mEncoderFactory.getSupportedCodecs();
        }
        // preferred codec first, then (unless forced) all remaining codecs
        ArrayList<VideoCodecInfo> result = new ArrayList<>();
        VideoCodecInfo[] codecs = mEncoderFactory.getSupportedCodecs();
        for (int i = 0; i < codecs.length; i++) {
            // The name match is exact and case-sensitive, and every matching entry is kept in its
            // original order.
            if(codecs[i].name.equals(mPreferredCodec))
                result.add(codecs[i]);
        }
        // Example: wrapped [VP8, VP9, H264] with preferred H264 gives [H264, VP8, VP9], or only
        // [H264] when forced; a forced name that matches nothing gives an empty array.
        if(!mForcePreferred)
            for (int i = 0; i < codecs.length; i++) {
                if(!codecs[i].name.equals(mPreferredCodec))
                    result.add(codecs[i]);
            }
        return result.toArray(new VideoCodecInfo[result.size()]);
    }
}
