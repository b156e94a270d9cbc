// Stand-in for the WebRTC engine's encoder (native Android code that can't load on the JVM).
package org.webrtc;

public interface VideoEncoder {
}
