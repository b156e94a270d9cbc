/*
 * Plays the device's default ringtone together with a repeating call-style vibration, and stops
 * both, through two static calls. play reads the ringer mode: normal mode sounds the ringtone and
 * vibrates, vibrate mode only vibrates and reports the ringtone as suppressed, and silent mode
 * does neither. All state lives in static fields guarded by LOCK, so only one session exists at a
 * time, and calling play while a session is active just returns the earlier result. stop ends the
 * ringtone, the vibration and the restart loop used before API 28, then clears the fields so the
 * next play starts fresh.
 */
package mirolor.hitwicket.strategy.services.ringtone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

public final class SystemRingtonePlugin {

    /**
     * Result codes returned by play to describe the ringtone part only; vibration success is not
     * reported.
     */
    public static final int RINGTONE_STARTED = 0;
    public static final int RINGTONE_SUPPRESSED = 1;
    public static final int RINGTONE_FAILED = 2;

    private static final String TAG = "SystemRingtonePlugin";
    /**
     * Repeat index 0 makes the waveform loop from its first timing until it is cancelled.
     */
    private static final int REPEAT_FROM_START = 0;
    private static final long LEGACY_LOOP_CHECK_INTERVAL_MS = 500L;

    /**
     * Timings alternate off and on, starting with off: 0 off, 1000 on, 500 off, 1000 on, 1500 off,
     * then the cycle repeats every 4000 ms.
     */
    private static final long[] CALL_VIBRATION_TIMINGS_MS = new long[]{
            0L, 1000L, 500L, 1000L, 1500L
    };

    private static final Object LOCK = new Object();
    /**
     * Runs LEGACY_LOOP on the main thread, whichever thread called play.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static boolean playing;
    /**
     * Returned only while playing is true, and play assigns it before setting playing, so this
     * initial value is just a default.
     */
    private static int lastRingtoneResult = RINGTONE_FAILED;

    // Before API 28 the ringtone cannot loop by itself, so restart it when it ends
    private static final Runnable LEGACY_LOOP = new Runnable() {
        @Override
        public void run() {
            synchronized (LOCK) {
                // A run still queued after stop, or after the ringtone was cleared, exits here
                // without rescheduling, which ends the loop.
                if (!playing || ringtone == null) {
                    return;
                }
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }
                // The ringtone is checked every 500 ms, so a gap of up to half a second can occur
                // between its end and the restart.
                MAIN_HANDLER.postDelayed(this, LEGACY_LOOP_CHECK_INTERVAL_MS);
            }
        }
    };

    private SystemRingtonePlugin() {
    }

    public static int play(Context context) {
        if (context == null) {
            return RINGTONE_FAILED;
        }

        // The static fields outlive the caller, so services are looked up through the application
        // context.
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // A second play during a session neither restarts sound nor re-reads the ringer mode.
            if (playing) {
                return lastRingtoneResult;
            }

            int ringerMode = getRingerMode(appContext);
            int ringtoneResult;
            // In vibrate mode the result is SUPPRESSED and vibration still starts; in silent mode
            // it is SUPPRESSED with no vibration, so both fields stay null, playing stays false
            // and the next play checks the mode again.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                ringtoneResult = startRingtone(appContext)
                        ? RINGTONE_STARTED
                        : RINGTONE_FAILED;
            } else {
                ringtoneResult = RINGTONE_SUPPRESSED;
            }
            lastRingtoneResult = ringtoneResult;

            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                startVibration(appContext);
            }

            // The session counts as active if either output started; if both failed, playing stays
            // false and the next play retries.
            playing = ringtone != null || vibrator != null;
            return ringtoneResult;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    private static void stopLocked() {
        // The flag is cleared and the pending restart removed first, so no later LEGACY_LOOP run
        // can restart the ringtone.
        playing = false;
        MAIN_HANDLER.removeCallbacks(LEGACY_LOOP);

        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Exception e) {
                Log.w(TAG, "ringtone stop failed", e);
            }
            // The field is cleared even if stop threw, so the next play does not reuse this
            // ringtone.
            ringtone = null;
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                Log.w(TAG, "vibrator cancel failed", e);
            }
            vibrator = null;
        }
    }

    private static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return audioManager.getRingerMode();
        }
        // Without an AudioManager the mode is treated as normal, so the ringtone is still
        // attempted.
        return AudioManager.RINGER_MODE_NORMAL;
    }

    private static boolean startRingtone(Context context) {
        try {
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE
            );
            // A null actual default means no ringtone is selected on the device, so nothing is
            // played.
            if (ringtoneUri == null) {
                Log.w(TAG, "no default ringtone set");
                return false;
            }

            // Plays through the system's default-ringtone URI, which resolves to whatever ringtone
            // is currently selected.
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone selected = RingtoneManager.getRingtone(context, ringtoneUri);
            if (selected == null) {
                Log.w(TAG, "ringtone unavailable for " + ringtoneUri);
                return false;
            }

            // Attributes are applied before play so the sound is routed and volume-controlled as a
            // ringtone.
            selected.setAudioAttributes(ringtoneAudioAttributes());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setLooping is available only from API 28; older versions depend on LEGACY_LOOP
                // instead.
                selected.setLooping(true);
            }
            selected.play();
            // Stored only after play() returns, so a ringtone that threw while starting is never
            // kept.
            ringtone = selected;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                MAIN_HANDLER.postDelayed(LEGACY_LOOP, LEGACY_LOOP_CHECK_INTERVAL_MS);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "ringtone start failed", e);
            return false;
        }
    }

    private static void startVibration(Context context) {
        try {
            vibrateCallPattern(context);
        } catch (Exception e) {
            Log.e(TAG, "vibration start failed", e);
            // vibrateCallPattern stores the vibrator before calling vibrate, so clearing it here
            // keeps a failed vibration from marking the session as playing.
            vibrator = null;
        }
    }

    private static void vibrateCallPattern(Context context) {
        Vibrator selected = getVibrator(context);
        // Without vibration hardware nothing is stored, so the vibrator field stays null.
        if (selected == null || !selected.hasVibrator()) {
            return;
        }

        vibrator = selected;
        // API 33 and later tag the vibration with a ringtone usage, API 26 to 32 pass the ringtone
        // audio attributes with a waveform effect, and older versions use the timing-array
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            selected.vibrate(
                    VibrationEffect.createWaveform(CALL_VIBRATION_TIMINGS_MS, REPEAT_FROM_START),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE)
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            selected.vibrate(
                    VibrationEffect.createWaveform(CALL_VIBRATION_TIMINGS_MS, REPEAT_FROM_START),
                    ringtoneAudioAttributes()
            );
        } else {
            selected.vibrate(CALL_VIBRATION_TIMINGS_MS, REPEAT_FROM_START, ringtoneAudioAttributes());
        }
    }

    private static Vibrator getVibrator(Context context) {
        // From API 31 the default vibrator comes from VibratorManager; earlier versions get it
        // from the vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) {
                return vibratorManager.getDefaultVibrator();
            }
            return null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static AudioAttributes ringtoneAudioAttributes() {
        // Shared by the ringtone and by vibration below API 33, giving both the
        // notification-ringtone usage.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
