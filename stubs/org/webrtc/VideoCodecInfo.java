// Stand-in for the WebRTC engine's codec description (native Android code that can't load on the
// JVM).
package org.webrtc;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }

    static VideoCodecInfo[] engineCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8"), new VideoCodecInfo("VP9")};
    }
}
