// Stand-in for the WebRTC engine's decoder factory interface.
package org.webrtc;

public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
