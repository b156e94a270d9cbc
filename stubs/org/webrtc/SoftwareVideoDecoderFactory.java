// Stand-in for the WebRTC engine's software decoders (native code that can't load on the JVM):
// it lists the engine's codec names.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return VideoCodecInfo.engineCodecs();
    }
}
