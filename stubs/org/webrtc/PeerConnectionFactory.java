// Stand-in for the WebRTC engine's factory (native Android code that can't load on the JVM):
// initialize asks the given loader for the engine's library, as the engine does.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static final String NATIVE_LIBRARY = "jingle_peerconnection_so";

    public static void initialize(InitializationOptions options) {
        options.loader.load(NATIVE_LIBRARY);
    }

    public static class InitializationOptions {
        final NativeLibraryLoader loader;

        private InitializationOptions(NativeLibraryLoader loader) {
            this.loader = loader;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private NativeLibraryLoader loader = name -> {
                System.loadLibrary(name);
                return true;
            };

            public Builder setNativeLibraryLoader(NativeLibraryLoader loader) {
                this.loader = loader;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loader);
            }
        }
    }
}
