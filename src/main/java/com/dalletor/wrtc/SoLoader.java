package com.dalletor.wrtc;

import android.util.Log;

import org.webrtc.NativeLibraryLoader;

/**
 * Loads the engine's native library with the system loader and remembers whether that worked.
 */
public class SoLoader implements NativeLibraryLoader {

    private static final String TAG = "WrtcAndroid";

    private boolean successful = false;

    @Override
    public boolean load(String name) {
        try {
            System.loadLibrary(name);
            successful = true;
        } catch (Throwable t) {
            Log.w(TAG, "loadLibrary(" + name + ") failed: " + t);
            successful = false;
        }
        return successful;
    }

    public boolean WasSuccessful() {
        return successful;
    }
}
