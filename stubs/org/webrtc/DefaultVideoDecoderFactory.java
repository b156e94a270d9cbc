// Stand-in for the WebRTC engine's hardware-first decoder factory (native code that can't load on
// the JVM): no hardware codec is known here, so it lists the engine's software codecs.
package org.webrtc;

public class DefaultVideoDecoderFactory extends SoftwareVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
