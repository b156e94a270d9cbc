// Stand-in for the WebRTC engine's library loader interface (the engine is native Android code
// that can't load on the JVM).
package org.webrtc;

public interface NativeLibraryLoader {
    boolean load(String name);
}
