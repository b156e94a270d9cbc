/*
 * Keeps small notification state as one JSON object in an app-private file that several processes
 * read and change. Every access first takes an in-process monitor, then an exclusive OS lock on a
 * separate lock file. Only while holding both does it read the JSON file, apply a change and write
 * the result back through a temporary file and a rename. The first locked read that finds no JSON
 * file seeds it from the notification SharedPreferences and writes it out at once. Each typed
 * getter does a full locked read, and each typed putter goes through edit, so every put is its own
 * read-modify-write.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.json.JSONObject;

/**
 * Cross-process key-value store backed by a single JSON file, serialized with an OS-level
 * {@link FileLock} held on a companion lock file.
 *
 * <p>The file lock serializes the read-modify-write across processes; the in-process
 * {@code synchronized} guards against two threads in the same process sharing one file channel.
 * On first use the state is migrated from the notification SharedPreferences.
 */
public final class NotificationSharedStore {

    private static final String TAG = "NotificationSharedStore";
    private static final String FILE_NAME = "pn_shared_state.json";
    private static final String LOCK_FILE_NAME = "pn_shared_state.lock";

    /**
     * Java FileLocks are held per JVM, so a second lock() on the same file from another thread
     * here would throw OverlappingFileLockException instead of waiting; this monitor makes such
     * threads queue first.
     */
    private static final Object IN_PROCESS_LOCK = new Object();

    private NotificationSharedStore() {}

    public static String getString(@NonNull Context context, @NonNull String key, String defaultValue) {
        JSONObject json = read(context);
        // read never returns null, so the real test is has(key): a missing key yields
        // defaultValue, and each call re-reads the whole file under the lock.
        return json != null && json.has(key) ? json.optString(key, defaultValue) : defaultValue;
    }

    public static long getLong(@NonNull Context context, @NonNull String key, long defaultValue) {
        JSONObject json = read(context);
        // optLong also falls back to defaultValue when the stored value cannot be read as a
        // number.
        return json != null ? json.optLong(key, defaultValue) : defaultValue;
    }

    @SuppressWarnings("SameParameterValue")
    public static int getInt(@NonNull Context context, @NonNull String key, int defaultValue) {
        JSONObject json = read(context);
        return json != null ? json.optInt(key, defaultValue) : defaultValue;
    }

    public static void putString(@NonNull Context context, @NonNull String key, String value) {
        edit(context, json -> json.put(key, value));
    }

    public static void putLong(@NonNull Context context, @NonNull String key, long value) {
        edit(context, json -> json.put(key, value));
    }

    public static void putInt(@NonNull Context context, @NonNull String key, int value) {
        edit(context, json -> json.put(key, value));
    }

    /**
     * Runs on the freshly read object while both locks are held; throwing skips the write, so the
     * file keeps its previous contents.
     */
    public interface Mutation {
        void apply(@NonNull JSONObject json) throws Exception;
    }

    public static void edit(@NonNull Context context, @NonNull Mutation mutation) {
        synchronized (IN_PROCESS_LOCK) {
            RandomAccessFile lockFile = null;
            FileLock lock = null;
            try {
                File dir = context.getFilesDir();
                lockFile = new RandomAccessFile(new File(dir, LOCK_FILE_NAME), "rw");
                // Blocks until no other process holds the lock; the lock file only carries the
                // lock, and the data lives in FILE_NAME.
                lock = lockFile.getChannel().lock();
                // A file that fails to parse reads back as an empty object, so the write below
                // replaces it and its earlier keys are gone.
                JSONObject json = readLocked(context);
                mutation.apply(json);
                writeLocked(dir, json);
            } catch (Exception e) {
                Log.w(TAG, "edit failed", e);
            } finally {
                releaseLock(lock, lockFile);
            }
        }
    }

    public interface IntMutation {
        int apply(@NonNull JSONObject json) throws Exception;
    }

    /**
     * Same read-modify-write as edit, but it hands back the mutation's int, so a value can be
     * changed and read in one locked step and two processes cannot both see the same old value.
     * Any exception returns defaultValue. writeLocked only logs its own failures, so a result can
     * come back even when the file was not replaced.
     */
    public static int editForInt(@NonNull Context context, int defaultValue, @NonNull IntMutation mutation) {
        synchronized (IN_PROCESS_LOCK) {
            RandomAccessFile lockFile = null;
            FileLock lock = null;
            try {
                File dir = context.getFilesDir();
                lockFile = new RandomAccessFile(new File(dir, LOCK_FILE_NAME), "rw");
                lock = lockFile.getChannel().lock();
                JSONObject json = readLocked(context);
                int result = mutation.apply(json);
                writeLocked(dir, json);
                return result;
            } catch (Exception e) {
                Log.w(TAG, "editForInt failed", e);
            } finally {
                releaseLock(lock, lockFile);
            }
            return defaultValue;
        }
    }

    @NonNull
    public static JSONObject read(@NonNull Context context) {
        // The lock is taken even for a read because readLocked may migrate and write the file; on
        // failure the caller gets an empty object, never null.
        synchronized (IN_PROCESS_LOCK) {
            RandomAccessFile lockFile = null;
            FileLock lock = null;
            try {
                lockFile = new RandomAccessFile(new File(context.getFilesDir(), LOCK_FILE_NAME), "rw");
                lock = lockFile.getChannel().lock();
                return readLocked(context);
            } catch (Exception e) {
                Log.w(TAG, "read failed", e);
                return new JSONObject();
            } finally {
                releaseLock(lock, lockFile);
            }
        }
    }

    @NonNull
    private static JSONObject readLocked(@NonNull Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing file means first use: seed from preferences and persist at once, so later
        // reads skip the migration unless that write failed.
        if (!file.exists()) {
            JSONObject migrated = migrateFromPreferences(context);
            writeLocked(context.getFilesDir(), migrated);
            return migrated;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            return new JSONObject(baos.toString("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "readLocked failed; resetting state", e);
            return new JSONObject();
        }
    }

    private static void writeLocked(@NonNull File dir, @NonNull JSONObject json) {
        File target = new File(dir, FILE_NAME);
        // Writing a sibling temp file, syncing it and renaming it over the target means readers
        // see either the complete old file or the complete new one.
        File tmp = new File(dir, FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.toString().getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
        } catch (Exception e) {
            Log.w(TAG, "writeLocked failed", e);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return;
        }
        // If the rename fails, the target keeps its old contents and the temp file is removed.
        if (!tmp.renameTo(target)) {
            Log.w(TAG, "writeLocked rename failed");
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    @NonNull
    private static JSONObject migrateFromPreferences(@NonNull Context context) {
        JSONObject json = new JSONObject();
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "LocalPNRemoteConfig", Context.MODE_PRIVATE);
            putIfPresentLong(prefs, json, "LAST_SAVED_STATE");
            putIfPresentString(prefs, json, "user_type_id");
            putIfPresentString(prefs, json, "user_id");
            putIfPresentString(prefs, json, "dormant_user_content_key");
            putIfPresentString(prefs, json, "local_notification_json");
            putIfPresentInt(prefs, json, "badge_count");
            putIfPresentInt(prefs, json, "pn_notification_id");
        } catch (Exception e) {
            Log.w(TAG, "migrateFromPreferences failed", e);
        }
        return json;
    }

    private static void putIfPresentString(@NonNull SharedPreferences prefs, @NonNull JSONObject json,
                                           @NonNull String key) throws Exception {
        if (prefs.contains(key)) {
            json.put(key, prefs.getString(key, null));
        }
    }

    private static void putIfPresentLong(@NonNull SharedPreferences prefs, @NonNull JSONObject json,
                                         @NonNull String key) throws Exception {
        if (prefs.contains(key)) {
            json.put(key, prefs.getLong(key, 0L));
        }
    }

    private static void putIfPresentInt(@NonNull SharedPreferences prefs, @NonNull JSONObject json,
                                        @NonNull String key) throws Exception {
        if (prefs.contains(key)) {
            json.put(key, prefs.getInt(key, 0));
        }
    }

    /**
     * Releases before closing and catches each failure separately, so the file is still closed
     * when release throws; the null checks cover a failure before the open or the lock.
     */
    private static void releaseLock(FileLock lock, RandomAccessFile lockFile) {
        if (lock != null) {
            try {
                lock.release();
            } catch (Exception ignored) {
            }
        }
        if (lockFile != null) {
            try {
                lockFile.close();
            } catch (Exception ignored) {
            }
        }
    }
}
