// Stand-in for the WebRTC engine's hardware-first encoder factory (native code that can't load on
// the JVM): no hardware codec is known here, so it lists the engine's software codecs.
package org.webrtc;

public class DefaultVideoEncoderFactory extends SoftwareVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
