/*
 * Holds one analytics event as read from or written to the deferred queue, with a kind that tells
 * how many sends it stands for.
 */
package mirolor.hitwicket.strategy.services.analytics;

/** One queued or compacted analytics event. Immutable; a changed count builds a new instance. */
public final class PnTrackerEvent {

    public enum Kind { RAW, COMPACTED, DROPPED }

    public final long tsMs;
    public final String event;
    public final String action;
    public final String extras;
    public final String tag;
    public final String uid;
    /**
     * Number of sends a COMPACTED event stands for; the drainer sends it that many times and keeps
     * the rest, e.g. count 5 with 3 sent becomes withCount(2).
     */
    public final int count;
    public final Kind kind;

    PnTrackerEvent(long tsMs, String event, String action, String extras, String tag, String uid,
                   int count, Kind kind) {
        this.tsMs = tsMs;
        this.event = event;
        this.action = action;
        this.extras = extras;
        this.tag = tag;
        this.uid = uid;
        this.count = count;
        this.kind = kind;
    }

    /**
     * The count is the number of dropped events, logged under event pn_queue.
     */
    static PnTrackerEvent dropped(int count) {
        return new PnTrackerEvent(0L, "pn_queue", "dropped", null, null, null, count, Kind.DROPPED);
    }

    PnTrackerEvent withCount(int newCount) {
        return new PnTrackerEvent(tsMs, event, action, extras, tag, uid, newCount, kind);
    }

    @Override
    public String toString() {
        return kind + "(" + tsMs + "," + event + "," + action + "," + extras + "," + tag + "," + uid + ",x" + count + ")";
    }
}
