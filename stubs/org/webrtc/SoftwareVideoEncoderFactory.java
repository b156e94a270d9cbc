// Stand-in for the WebRTC engine's software encoders (native code that can't load on the JVM):
// it lists the engine's codec names; the encoders themselves live in the native engine.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.engineCodecs();
    }
}
