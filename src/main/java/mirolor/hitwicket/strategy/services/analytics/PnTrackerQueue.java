package mirolor.hitwicket.strategy.services.analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/* Durable, file-backed PN Tracker queue.

  Threading — every file operation FIRST takes PROCESS_LOCK (serialises
   * threads), THEN a FileLock on the .lock file (cross-process guard).
   * All public calls BLOCK their caller.

  Losses — an event that cannot be written is counted into a 'D' dropped
   * frame written ahead of the next appended event.

  Overflow — once the file reaches the soft limit it is compacted (raws merged
   * into hour-bucket compacted frames, whole OLD buckets dropped until the
   * content is under half the soft limit) before the next append. */
public final class PnTrackerQueue {

    public static final String QUEUE_FILE = "pn_tracker_queue.log";

    public static final String SENDING_FILE = "pn_tracker_queue.sending";

    public static final String LOCK_FILE = "pn_tracker_queue.lock";

    /**
     * Applies only to action and extras; event, tag and uid are stored at full length.
     */
    public static final int MAX_FIELD_CHARS = 100;
    public static final int SOFT_LIMIT_BYTES = 32 * 1024;

    private static final int LOCK_ATTEMPTS = 5;
    private static final long LOCK_RETRY_MS = 20;

    static final long HOUR_MS = 60L * 60L * 1000L;

    // IST = UTC+05:30 — all hour-bucket math pins here, never to device tz
    static final long IST_OFFSET_MS = 19_800_000L;

    private static final ReentrantLock PROCESS_LOCK = new ReentrantLock();

    /**
     * Static, so the count is shared by every instance in this process. It lives only in memory
     * until an append writes it out.
     */
    private static final AtomicInteger PENDING_DROPPED = new AtomicInteger();

    private final File dir;
    private final PnTrackerLog log;
    private final LongSupplier clock;
    private final int softLimit;

    public PnTrackerQueue(File dir, PnTrackerLog log) {
        this(dir, log, () -> System.currentTimeMillis(), SOFT_LIMIT_BYTES);
    }

    /**
     * The clock and limit can be injected here.
     */
    PnTrackerQueue(File dir, PnTrackerLog log, LongSupplier clock, int softLimit) {
        this.dir = dir;
        this.log = log;
        this.clock = clock;
        this.softLimit = softLimit;
    }

    // start of the fixed hour bucket containing ms, in IST
    static long bucketStart(long ms) {
        // floorMod keeps pre-1970 times correct. Example: ms = 0 is 05:30 IST,
        // floorMod(19_800_000, 3_600_000) = 1_800_000, so the bucket starts at -1_800_000 (05:00
        // IST).
        return ms - Math.floorMod(ms + IST_OFFSET_MS, HOUR_MS);
    }

    // stamps tsMs, enqueues one event
    public boolean append(String event, String action, String extras, String tag, String uid) {
        if (event == null || event.isEmpty()) {
            log.warn("append: empty event name", null);
            return false;
        }
        PnTrackerEvent e = new PnTrackerEvent(clock.getAsLong(), event,
                truncate(action), truncate(extras), tag, uid, 1, PnTrackerEvent.Kind.RAW);
        Lock lock = acquire();
        if (lock == null) {
            // The event is not written now; it is counted in the 'D' frame of the next successful
            // append.
            PENDING_DROPPED.incrementAndGet();
            return false;
        }
        int fold = 0;
        try {
            File file = new File(dir, QUEUE_FILE);
            // The size is checked before appending, so the file can end up larger than softLimit
            // by one write.
            if (file.length() >= softLimit) compactLocked(file);
            // Taken only after compaction and after the lock is held, so the pending losses land
            // in the same write as this event. On failure they go back below with this event
            // added.
            fold = PENDING_DROPPED.getAndSet(0);
            StringBuilder out = new StringBuilder();
            // Without the fence, the torn fragment and the new record would parse as one malformed
            // line and lose this event. With it, only the fragment is lost and it is counted as
            // dropped.
            if (endsTorn(file)) out.append('\n'); // fence off a torn last line
            if (fold > 0) out.append(serialize(PnTrackerEvent.dropped(fold)));
            out.append(serialize(e));
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception ex) {
            log.warn("append failed", ex);
            // fold is 0 if the failure came before the getAndSet, so only this event is counted.
            PENDING_DROPPED.addAndGet(fold + 1); // nothing is silent: this event is lost too, say so
            return false;
        } finally {
            lock.release();
        }
    }

    // O(1) under the lock: renames the growing file to .sending and RETURNS its
    // content, so appenders stall for one rename, not the read.
    // A leftover .sending (crash) is returned as-is — that is the retry.
    public List<PnTrackerEvent> beginDrain() {
        File sending = new File(dir, SENDING_FILE);
        try {
            // A leftover .sending is read again without taking the lock. Appenders keep writing a
            // fresh queue file meanwhile.
            if (!sending.exists()) {
                Lock lock = acquire();
                if (lock == null) return Collections.emptyList();
                try {
                    File queue = new File(dir, QUEUE_FILE);
                    if (!queue.exists()) return Collections.emptyList();
                    // The rename happens under the lock, so no append can land in the file after
                    // it becomes .sending.
                    if (!queue.renameTo(sending)) {
                        log.warn("beginDrain: rename failed", null);
                        return Collections.emptyList();
                    }
                } finally {
                    lock.release();
                }
            }
            // The read happens outside the lock, so only the rename blocks appenders.
            return parse(read(sending));
        } catch (Exception ex) {
            log.warn("beginDrain failed", ex);
            return Collections.emptyList();
        }
    }

    // An empty remainder deletes .sending; otherwise .sending is rewritten to hold
    // just the remainder. A failed rewrite keeps the original .sending and its
    // events resend whole (duplicates over loss).
    public void commitDrain(List<PnTrackerEvent> remainder) {
        File sending = new File(dir, SENDING_FILE);
        try {
            if (remainder == null || remainder.isEmpty()) {
                // The queue file is left alone here; only .sending is touched.
                if (sending.exists() && !sending.delete()) log.warn("commitDrain: delete failed", null);
                return;
            }
            StringBuilder out = new StringBuilder();
            for (PnTrackerEvent e : remainder) out.append(serialize(e));
            if (!writeAtomically(sending, out.toString())) {
                log.warn("commitDrain: rewrite failed; remainder may resend", null);
            }
        } catch (Exception ex) {
            log.warn("commitDrain failed", ex);
        }
    }

    // merges the (old) file into one frame per (hour-bucket|event|action|extras|
    // tag|uid). Overflow drops whole OLD buckets until the file is under half the
    // soft limit; the running drop total leads the file. Caller holds both locks.
    private void compactLocked(File file) throws Exception {
        List<PnTrackerEvent> events = parse(read(file));
        LinkedHashMap<String, PnTrackerEvent> merged = new LinkedHashMap<>();
        int dropped = 0;
        for (PnTrackerEvent e : events) {
            if (e.kind == PnTrackerEvent.Kind.DROPPED) {
                dropped += e.count;
                continue;
            }
            long bucket = bucketStart(e.tsMs);
            // Fields are encoded before joining, so a tab inside a value cannot shift the key. A
            // null field and an empty field give the same key.
            String key = bucket + "\t" + enc(e.event) + "\t" + enc(e.action) + "\t"
                    + enc(e.extras) + "\t" + enc(e.tag) + "\t" + enc(e.uid);
            PnTrackerEvent cur = merged.get(key);
            // The first event seen in a key gives the frame's timestamp, set to the bucket start.
            // Later events only add to its count.
            merged.put(key, cur != null
                    ? cur.withCount(cur.count + e.count)
                    : new PnTrackerEvent(bucket, e.event, e.action, e.extras, e.tag, e.uid, e.count,
                            PnTrackerEvent.Kind.COMPACTED));
        }
        TreeMap<Long, List<PnTrackerEvent>> byBucket = new TreeMap<>();
        for (PnTrackerEvent e : merged.values()) {
            List<PnTrackerEvent> list = byBucket.get(e.tsMs);
            if (list == null) {
                list = new ArrayList<>();
                byBucket.put(e.tsMs, list);
            }
            list.add(e);
        }
        String content = render(byBucket, dropped);
        // pollFirstEntry removes the oldest bucket, and its counts move into the drop total. If
        // every bucket goes, only the 'D' frame is left.
        while (content.length() > softLimit / 2 && !byBucket.isEmpty()) {
            for (PnTrackerEvent e : byBucket.pollFirstEntry().getValue()) dropped += e.count;
            content = render(byBucket, dropped);
        }
        if (!writeAtomically(file, content)) {
            log.warn("compaction rewrite failed; queue keeps growing", null);
        }
    }

    private static String render(TreeMap<Long, List<PnTrackerEvent>> byBucket, int dropped) {
        StringBuilder out = new StringBuilder();
        if (dropped > 0) out.append(serialize(PnTrackerEvent.dropped(dropped)));
        for (List<PnTrackerEvent> list : byBucket.values())
            for (PnTrackerEvent e : list) out.append(serialize(e));
        return out.toString();
    }

    private List<PnTrackerEvent> parse(String raw) {
        List<PnTrackerEvent> out = new ArrayList<>();
        int malformed = 0;
        int pos = 0;
        while (pos < raw.length()) {
            int nl = raw.indexOf('\n', pos);
            // Text after the last newline is a torn write. It counts as one malformed line and is
            // not parsed.
            if (nl < 0) {
                malformed++;
                break;
            }
            String line = raw.substring(pos, nl);
            pos = nl + 1;
            if (line.isEmpty()) continue;
            PnTrackerEvent e = parseLine(line);
            if (e != null) out.add(e);
            else malformed++;
        }
        if (malformed > 0) {
            log.warn("parse: skipped " + malformed + " malformed line(s)", null);
            // The malformed lines are counted as one 'D' event at the end of the list, so they
            // still reach the drain.
            out.add(PnTrackerEvent.dropped(malformed));
        }
        return out;
    }

    private static PnTrackerEvent parseLine(String line) {
        try {
            // The -1 limit keeps trailing empty fields, so an 'E' line with a null uid still
            // splits into 7 parts.
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "E":
                    if (f.length != 7) return null;
                    return new PnTrackerEvent(Long.parseLong(f[1]), dec(f[2]), dec(f[3]),
                            dec(f[4]), dec(f[5]), dec(f[6]), 1, PnTrackerEvent.Kind.RAW);
                case "C":
                    if (f.length != 8) return null;
                    return new PnTrackerEvent(Long.parseLong(f[1]), dec(f[2]), dec(f[3]),
                            dec(f[4]), dec(f[5]), dec(f[6]), Integer.parseInt(f[7]),
                            PnTrackerEvent.Kind.COMPACTED);
                case "D":
                    if (f.length != 2) return null;
                    return PnTrackerEvent.dropped(Integer.parseInt(f[1]));
                default:
                    return null;
            }
        } catch (Exception ex) {
            return null; // bad number, bad escape, anything — the line is unusable
        }
    }

    private static String serialize(PnTrackerEvent e) {
        switch (e.kind) {
            case DROPPED:
                return "D\t" + e.count + "\n";
            case COMPACTED:
                return "C\t" + e.tsMs + "\t" + enc(e.event) + "\t" + enc(e.action) + "\t"
                        + enc(e.extras) + "\t" + enc(e.tag) + "\t" + enc(e.uid)
                        + "\t" + e.count + "\n";
            case RAW:
            default:
                return "E\t" + e.tsMs + "\t" + enc(e.event) + "\t" + enc(e.action) + "\t"
                        + enc(e.extras) + "\t" + enc(e.tag) + "\t" + enc(e.uid) + "\n";
        }
    }
    private static String enc(String s) {
        // URLEncoder escapes tab and newline, so field values cannot break the framing. null and
        // "" both encode to "", and dec turns "" back into null.
        if (s == null || s.isEmpty()) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
    private static String dec(String s) throws Exception {
        return s.isEmpty() ? null : URLDecoder.decode(s, "UTF-8");
    }
    private static String truncate(String s) {
        if (s == null || s.length() <= MAX_FIELD_CHARS) return s;
        // never split a surrogate pair: cut one unit earlier instead
        int end = Character.isHighSurrogate(s.charAt(MAX_FIELD_CHARS - 1))
                ? MAX_FIELD_CHARS - 1 : MAX_FIELD_CHARS;
        return s.substring(0, end);
    }

    // true ⇒ the last byte is not a newline (torn tail).
    private static boolean endsTorn(File file) throws Exception {
        if (file.length() == 0) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(raf.length() - 1);
            return raf.read() != '\n';
        }
    }

    private static String read(File file) throws Exception {
        if (!file.exists()) return "";
        try (FileInputStream in = new FileInputStream(file)) {
            int len = (int) file.length();
            byte[] buf = new byte[len];
            int got = 0;
            while (got < len) {
                int n = in.read(buf, got, len - got);
                if (n < 0) break;
                got += n;
            }
            return new String(buf, 0, got, StandardCharsets.UTF_8);
        }
    }

    // Atomic replace: write .tmp, fsync it, rename over the target.
    // If the first rename fails, the target is deleted and the rename tried once more.
    private boolean writeAtomically(File file, String content) {
        File tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        } catch (Exception ex) {
            log.warn("writeAtomically: write failed", ex);
            tmp.delete();
            return false;
        }
        if (tmp.renameTo(file)) return true;
        // Covers platforms where renameTo will not replace an existing file. The target is briefly
        // missing between the delete and the rename.
        if (file.delete() && tmp.renameTo(file)) return true;
        tmp.delete();
        return false;
    }

    private Lock acquire() {
        // The FileLock only guards against other processes. PROCESS_LOCK must be taken first so
        // threads in this JVM never try to lock the same file region at once.
        PROCESS_LOCK.lock();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(dir, LOCK_FILE), "rw");
            // At most 5 tries about 20 ms apart, so roughly 100 ms of waiting before giving up.
            for (int i = 0; i < LOCK_ATTEMPTS; i++) {
                FileLock fl = raf.getChannel().tryLock();
                if (fl != null) return new Lock(raf, fl);
                Thread.sleep(LOCK_RETRY_MS);
            }
            log.warn("lock busy", null);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.warn("lock failed", ex);
        }
        if (raf != null) try {
            raf.close();
        } catch (Exception ignore) { /* nothing held is left to leak */ }
        // Every path that returns null has released PROCESS_LOCK, so callers must not release
        // anything after a null.
        PROCESS_LOCK.unlock();
        return null;
    }

    // Holds both locks; release() frees the file lock, then PROCESS_LOCK.
    private static final class Lock {
        private final RandomAccessFile raf;
        private final FileLock fileLock;

        Lock(RandomAccessFile raf, FileLock fileLock) {
            this.raf = raf;
            this.fileLock = fileLock;
        }

        void release() {
            try {
                fileLock.release();
            } catch (Exception ignore) { /* closing the channel below drops it anyway */ }
            try {
                raf.close();
            } catch (Exception ignore) { /* nothing further to free */ }
            // Released last, so no other thread can take the file lock while this one still holds
            // it.
            PROCESS_LOCK.unlock();
        }
    }
}
