/*
 * Holds process-wide WebRTC setup state in static fields. init loads and initializes the native
 * library, ConfigureCodecs records codec and texture choices, and the factory creators read those
 * choices to build hardware or software encoder and decoder factories. ConfigureCodecs must run
 * before the factories are created, because they read the static settings at creation time. The
 * texture setting also decides whether a shared EGL base is created or accepted, and hardware
 * factories receive its context, or null when none exists.
 */
package com.dalletor.wrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class WrtcAndroid {

    private  static final String TAG = "WrtcAndroid";

    private static EglBase eglBase = null;

    /**
     * Stays true once any init call succeeds, so a later loader failure is treated as an already
     * loaded library.
     */
    private static boolean sNativeLibraryLoaded = false;

    private static String sPreferredCodec = "VP8";
    private static boolean sForcePreferredCodec = false;
    private static boolean sUseTextures = false;
    private static boolean sHardwareAcceleration = false;
    private static boolean sEnableIntelVp8Encoder = false;
    private static boolean sEnableH264HighProfile = false;


    private static VideoEncoderFactory last_encoder_factory = null;
    private static VideoDecoderFactory last_decoder_factory = null;


    public static boolean init(Context context) {
        boolean ret = false;
        // Exceptions are caught and logged rather than rethrown, and ret keeps whatever value it
        // had reached before the throw.
        try {
            PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(context);
            SoLoader loader = new SoLoader();
            builder.setNativeLibraryLoader(loader);
            PeerConnectionFactory.initialize(builder.createInitializationOptions());

            // A failed load after an earlier success is logged as info and still returns true;
            // only a failure with no prior success returns false.
            if (loader.WasSuccessful()) {
                sNativeLibraryLoaded = true;
                ret = true;
            } else {
                if (!sNativeLibraryLoaded) {
                    logError("Failed to load native library");
                } else {
                    logInfo("Failed to load the native library. Likely already loaded");
                    ret = true;
                }
            }
            AndroidVideo.printDebugInfo();
        } catch (Exception ex) {
            logError("Exception during WebRTC initialization", ex);
        }

        return ret;
    }

    public static void SetEglBase(EglBase egl)
    {
        // An external EGL base is stored only when textures are enabled, so ConfigureCodecs must
        // run first or the base is ignored under the default setting.
        if(sUseTextures)
            eglBase = egl;
        else
            logInfo( "Egl context ignored. mUseSoftwareFrames == true");
    }

    /**
     * @param isHardwareAccelerated - use the default (hardware) codec factories
     * @param useTextures - use textures to store video frames
     * @param preferredCodec - codec name to put first in the supported codec list
     * @param forcePreferredCodec - remove all codecs except preferred
     */
    public static void ConfigureCodecs(boolean isHardwareAccelerated, boolean useTextures,
                                       String preferredCodec, boolean forcePreferredCodec) {
        sHardwareAcceleration = isHardwareAccelerated;
        sUseTextures = useTextures;
        sPreferredCodec = preferredCodec;
        sForcePreferredCodec = forcePreferredCodec;
    }

    public static void CheckAndInitEglBase() {
        // An existing EGL base, whether created here or passed to SetEglBase, is reused; none is
        // created without textures.
        if(eglBase == null) {
            if (sUseTextures)
                eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
            else
                logInfo("Skip creating egl context. mUseSoftwareFrames == true");
        }
    }

    private static EglBase.Context GetEglContextEncoder() {
        // Returns null when no EGL base exists, and the hardware factories then get a null
        // context.
        return (eglBase == null) ? null : eglBase.getEglBaseContext();
    }

    private static EglBase.Context GetEglContextDecoder() {
        return  (eglBase == null) ? null : eglBase.getEglBaseContext();
    }


    public static VideoDecoderFactory CreateDefaultDecoderFactory() {  // default decoders factory
        CheckAndInitEglBase();
        VideoDecoderFactory factory = sHardwareAcceleration ? new DefaultVideoDecoderFactory(GetEglContextDecoder()) : new SoftwareVideoDecoderFactory();
        last_decoder_factory = factory;
        return factory;
    }

    public static VideoEncoderFactory CreateDefaultEncoderFactory() {  // default encoders factory
        CheckAndInitEglBase();
        VideoEncoderFactory factory = sHardwareAcceleration ? new DefaultVideoEncoderFactory(GetEglContextEncoder(), sEnableIntelVp8Encoder, sEnableH264HighProfile) : new SoftwareVideoEncoderFactory();
        // Every encoder factory is wrapped, so the preferred-codec ordering (VP8 first by default)
        // applies to hardware and software encoders alike.
        factory = new CustomEncoderFactory(factory, sPreferredCodec, sForcePreferredCodec);
        last_encoder_factory = factory;
        return factory;
    }


    public static void logError(String txt, Exception ex) { Log.e(TAG, txt, ex);}
    public static void logError(String txt) { Log.e(TAG, txt); }
    public static void logInfo(String txt) { Log.v(TAG, txt); }
}
