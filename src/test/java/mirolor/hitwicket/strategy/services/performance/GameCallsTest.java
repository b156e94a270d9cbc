/*
 * Calls the performance-trace bridge, the ringtone plugin and the WebRTC helper through their
 * static entry points, the way the game calls them. It checks results through tagged log lines,
 * Robolectric shadows of the vibrator and media player, and static fields read or set by
 * reflection. Each test drives one helper through a sequence of calls in which later steps depend
 * on the state that earlier calls left behind.
 */
package mirolor.hitwicket.strategy.services.performance;

import static mirolor.hitwicket.strategy.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;
import android.provider.Settings;

import com.dalletor.wrtc.WrtcAndroid;

import mirolor.hitwicket.strategy.services.ringtone.SystemRingtonePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Jobs 15 (performance traces), 16 (ringtone) and 17 (WebRTC setup), called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void traceIsStartedEnrichedAndStopped() {
        FirebasePerformanceBridge.startTrace("match_load");
        FirebasePerformanceBridge.putAttribute("match_load", "mode", "t20");
        FirebasePerformanceBridge.putMetric("match_load", "balls", 120);
        // A null attribute key, an unknown trace name and an empty trace name are each ignored.
        FirebasePerformanceBridge.putAttribute("match_load", null, "x");
        FirebasePerformanceBridge.putMetric("unknown", "balls", 1);
        FirebasePerformanceBridge.startTrace("");
        FirebasePerformanceBridge.stopTrace("match_load");
        // Stopping an already stopped trace logs nothing more.
        FirebasePerformanceBridge.stopTrace("match_load");

        List<String> traces = logs("FirebasePerformance");
        // Only the first stop of match_load logged a line.
        assertEquals(1, traces.size());
        // The line holds the elapsed time and the attribute and metric set above.
        assertTrue(traces.get(0), Pattern.matches(
                "Trace match_load finished in \\d+ ms, attributes=\\{mode=t20}, metrics=\\{balls=120}", traces.get(0)));

        FirebasePerformanceBridge.startTrace("replay");
        FirebasePerformanceBridge.startTrace("replay");
        // The two starts of replay add exactly one log line between them.
        assertEquals(2, logs("FirebasePerformance").size());
        FirebasePerformanceBridge.setCollectionEnabled(false);
        FirebasePerformanceBridge.stopTrace("replay");
        // With collection disabled, stopping replay logs nothing.
        assertEquals(2, logs("FirebasePerformance").size());
    }

    private Vibrator vibrator() {
        return app.getSystemService(Vibrator.class);
    }

    private Ringtone ringtone() {
        // The plugin's static ringtone, read by reflection.
        return ReflectionHelpers.getStaticField(SystemRingtonePlugin.class, "ringtone");
    }

    @Test
    public void ringtoneFollowsTheRingerMode() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With no ringtone set, play reports failure but still starts vibrating.
        assertEquals(SystemRingtonePlugin.RINGTONE_FAILED, SystemRingtonePlugin.play(app));
        assertTrue(shadowOf(vibrator()).isVibrating());
        SystemRingtonePlugin.stop();

        // Points the ringtone setting at a media item, and the media info below gives the default
        // ringtone a 30-second duration so the media player can open it.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/7");
        // The device's ringtone, as the media player finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        assertEquals(SystemRingtonePlugin.RINGTONE_STARTED, SystemRingtonePlugin.play(app));
        assertNotNull(ringtone());
        assertTrue(shadowOf(vibrator()).isVibrating());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Switching to silent while it rings does not change this play call's result.
        assertEquals(SystemRingtonePlugin.RINGTONE_STARTED, SystemRingtonePlugin.play(app));
        SystemRingtonePlugin.stop();
        assertNull(ringtone());
        // Stop clears the ringtone and ends vibration.
        assertFalse(shadowOf(vibrator()).isVibrating());

        // In silent mode play is suppressed, with no sound and no vibration.
        assertEquals(SystemRingtonePlugin.RINGTONE_SUPPRESSED, SystemRingtonePlugin.play(app));
        assertNull(ringtone());
        assertFalse(shadowOf(vibrator()).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(SystemRingtonePlugin.RINGTONE_SUPPRESSED, SystemRingtonePlugin.play(app));
        assertNull(ringtone());
        // In vibrate mode play is suppressed but still vibrates.
        assertTrue(shadowOf(vibrator()).isVibrating());
        SystemRingtonePlugin.stop();
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    private static List<String> names(VideoCodecInfo[] codecs) {
        List<String> names = new ArrayList<>();
        for (VideoCodecInfo codec : codecs) {
            names.add(codec.name);
        }
        return names;
    }

    @Test
    public void webRtcInitReportsTheLoadAndFactoriesFollowTheCodecSettings() {
        // The native library does not load under the test JVM, so init returns false and logs zero
        // video codecs.
        assertFalse(WrtcAndroid.init(app));
        assertTrue(logs("WrtcAndroid").contains("Failed to load native library"));
        assertTrue(logs("WrtcAndroid").contains("Video codecs on this device: 0"));
        // Marks the library as loaded by reflection, after which init succeeds and logs a
        // different message.
        ReflectionHelpers.setStaticField(WrtcAndroid.class, "sNativeLibraryLoaded", true);
        assertTrue(WrtcAndroid.init(app));
        assertTrue(logs("WrtcAndroid").contains("Failed to load the native library. Likely already loaded"));

        assertEquals(List.of("VP8", "VP9"), names(WrtcAndroid.CreateDefaultEncoderFactory().getSupportedCodecs()));
        WrtcAndroid.ConfigureCodecs(false, false, "VP9", false);
        // Naming VP9 moves it to the front of the encoder list.
        assertEquals(List.of("VP9", "VP8"), names(WrtcAndroid.CreateDefaultEncoderFactory().getSupportedCodecs()));
        WrtcAndroid.ConfigureCodecs(true, false, "VP9", true);
        // With the last flag set, only the named codec is offered.
        assertEquals(List.of("VP9"), names(WrtcAndroid.CreateDefaultEncoderFactory().getSupportedCodecs()));
        WrtcAndroid.ConfigureCodecs(false, false, "H264", true);
        // Naming H264 with the last flag set leaves nothing, as H264 is not in the list.
        assertEquals(List.of(), names(WrtcAndroid.CreateDefaultEncoderFactory().getSupportedCodecs()));
        WrtcAndroid.ConfigureCodecs(false, false, null, true);
        // A null codec name returns the default order even with the last flag set.
        assertEquals(List.of("VP8", "VP9"), names(WrtcAndroid.CreateDefaultEncoderFactory().getSupportedCodecs()));
        assertEquals(List.of("VP8", "VP9"), names(WrtcAndroid.CreateDefaultDecoderFactory().getSupportedCodecs()));

        EglBase given = EglBase.create(null, EglBase.CONFIG_PLAIN);
        WrtcAndroid.SetEglBase(given);
        WrtcAndroid.CheckAndInitEglBase();
        // Under these codec settings, the given EGL base is not kept after CheckAndInitEglBase.
        assertNull(ReflectionHelpers.getStaticField(WrtcAndroid.class, "eglBase"));
        WrtcAndroid.ConfigureCodecs(true, true, "VP8", false);
        WrtcAndroid.SetEglBase(given);
        // After reconfiguring with both first flags true, SetEglBase keeps the exact instance
        // passed.
        assertSame(given, ReflectionHelpers.getStaticField(WrtcAndroid.class, "eglBase"));
        ReflectionHelpers.setStaticField(WrtcAndroid.class, "eglBase", null);
        WrtcAndroid.CheckAndInitEglBase();
        // With the field cleared, CheckAndInitEglBase creates an EGL base of its own.
        assertNotNull(ReflectionHelpers.getStaticField(WrtcAndroid.class, "eglBase"));
    }
}
