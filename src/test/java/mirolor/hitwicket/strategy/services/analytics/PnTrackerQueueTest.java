/*
 * Exercises the file-backed event queue and the drainer that empties it, each built over a
 * temporary folder with a clock the test sets. Events go in through append and come out through
 * beginDrain, and only commitDrain removes them, so a drain that is not committed returns the same
 * batch again. Each event is checked through its toString text, which shows its kind (RAW,
 * COMPACTED or DROPPED), its time, its fields and a repeat count. Some tests write queue lines by
 * hand to feed in torn or already compacted records, and the drainer runs its work inline so that
 * flush has finished before the assertions.
 */
package mirolor.hitwicket.strategy.services.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** The rules of the file queue and its drainer that job 12 rests on. */
public class PnTrackerQueueTest {

    /**
     * One second past the start of a bucket, so appends made at this time share one bucket until a
     * test moves the clock.
     */
    private static final long T0 = PnTrackerQueue.bucketStart(1_700_000_000_000L) + 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    /**
     * The queue's clock lambda reads this field on each call, so assigning it moves time for the
     * queue under test.
     */
    private long now = T0;
    private final List<String> warnings = new ArrayList<>();
    /**
     * Records only the message; the throwable is dropped.
     */
    private final PnTrackerLog log = (message, t) -> warnings.add(message);

    @Before
    public void setUp() {
        dir = folder.getRoot();
    }

    /**
     * Each call builds a new queue over the same folder, so a later queue reads what an earlier
     * one wrote.
     */
    private PnTrackerQueue queue(int softLimit) {
        return new PnTrackerQueue(dir, log, () -> now, softLimit);
    }

    private void writeQueueFile(String content) throws Exception {
        // Opens in append mode, so the text lands after anything already queued, and no newline is
        // added unless the content carries one.
        try (FileOutputStream out = new FileOutputStream(new File(dir, PnTrackerQueue.QUEUE_FILE), true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> describe(List<PnTrackerEvent> events) {
        List<String> out = new ArrayList<>();
        for (PnTrackerEvent e : events) {
            out.add(e.toString());
        }
        return out;
    }

    @Test
    public void appendDrainAndCommitRoundTrip() {
        PnTrackerQueue q = queue(PnTrackerQueue.SOFT_LIMIT_BYTES);
        // The tab and newline in the extras come back unchanged in the drained text below.
        assertTrue(q.append("promo", "notification_tapped", "a\tb\nc", "sdk_drawn", "u1"));
        // An empty event name is refused, which is why the drain that follows holds only one
        // event.
        assertFalse(q.append("", "x", null, null, null));

        List<PnTrackerEvent> drained = q.beginDrain();
        assertEquals(Collections.singletonList("RAW(" + T0 + ",promo,notification_tapped,a\tb\nc,sdk_drawn,u1,x1)"),
                describe(drained));
        // Appended while the first batch is still uncommitted.
        q.append("later", "a", null, null, null);
        // Uncommitted, the same events come back; a new queue file waits behind them.
        assertEquals(describe(drained), describe(q.beginDrain()));
        // Committing with an empty list keeps none of the drained batch, so the next drain starts
        // with the event appended during the drain.
        q.commitDrain(Collections.emptyList());
        assertEquals("later", q.beginDrain().get(0).event);
    }

    @Test
    public void pastTheSoftLimitOldBucketsAreCompactedAndDropped() {
        // A 300-byte soft limit, small enough that the appends below cross it.
        PnTrackerQueue q = queue(300);
        for (int i = 1; i <= 6; i++) {
            q.append("ev", "a", "x" + i, null, null);
        }
        // Three hours on puts the next appends in a later bucket than the first six.
        now = T0 + 3 * PnTrackerQueue.HOUR_MS;
        for (int i = 0; i < 7; i++) {
            q.append("ev", "a", "same", null, null);
        }

        long newBucket = PnTrackerQueue.bucketStart(now);
        // The six first-bucket events come back as one DROPPED record with count 6 and time 0, six
        // of the seven identical later appends fold into one COMPACTED record at the new bucket's
        // start, and the seventh stays RAW.
        assertEquals(List.of("DROPPED(0,pn_queue,dropped,null,null,null,x6)",
                "COMPACTED(" + newBucket + ",ev,a,same,null,null,x6)",
                "RAW(" + now + ",ev,a,same,null,null,x1)"), describe(q.beginDrain()));
    }

    @Test
    public void tornLastLineIsFencedAndCountedAndLongFieldsAreCut() throws Exception {
        // A record with no closing newline, as left by a write cut short.
        writeQueueFile("E\t17000");
        // 99 ASCII characters and one surrogate pair make 101 chars; the expected action keeps 99,
        // so the cut drops the pair whole instead of leaving half of it.
        String longAction = "a".repeat(99) + "\uD83D\uDE00";
        queue(PnTrackerQueue.SOFT_LIMIT_BYTES).append("ev", longAction, "b".repeat(150), null, null);

        // A second queue reads the file from disk, as a new process would.
        List<PnTrackerEvent> drained = queue(PnTrackerQueue.SOFT_LIMIT_BYTES).beginDrain();
        assertEquals(2, drained.size());
        assertEquals("a".repeat(99), drained.get(0).action);
        // The 150-character extras are cut to 100.
        assertEquals(100, drained.get(0).extras.length());
        // The torn line comes after the valid event as one DROPPED record counted once.
        assertEquals("DROPPED(0,pn_queue,dropped,null,null,null,x1)", drained.get(1).toString());
    }

    private PnTrackerDrainer drainer(PnTrackerQueue q, Consumer<PnTrackerEvent> sender, int budget) {
        // Runnable::run executes the drainer's work on the calling thread, so flush returns only
        // after sending.
        return new PnTrackerDrainer(Runnable::run, () -> q, sender, log, budget);
    }

    @Test
    public void drainerKeepsToItsBudgetAcrossPassesAndKeepsRemainders() throws Exception {
        PnTrackerQueue q = queue(PnTrackerQueue.SOFT_LIMIT_BYTES);
        // A hand-written compacted record with count 5; its fields are tab-separated, with the
        // empty ones left blank.
        writeQueueFile("C\t" + T0 + "\tbulk\ta\t\t\t\t5\n");
        q.append("one", "a", null, null, null);
        List<String> sent = new ArrayList<>();
        PnTrackerDrainer d = drainer(q, ev -> {
            sent.add(ev.event);
            // Appended during the first pass: the second pass of the same flush sends it.
            if (sent.size() == 1) {
                q.append("during", "a", null, null, null);
            }
        }, 7);

        d.flush();
        // A budget of 7 covers the five bulk copies, the appended "one" and the "during" event
        // added mid-flush, all in one flush.
        assertEquals(List.of("bulk", "bulk", "bulk", "bulk", "bulk", "one", "during"), sent);

        sent.clear();
        writeQueueFile("C\t" + T0 + "\tbulk\ta\t\t\t\t5\n");
        // With a budget of 3, the first flush sends three bulk copies and keeps the other two
        // queued.
        PnTrackerDrainer small = drainer(q, ev -> sent.add(ev.event), 3);
        small.flush();
        assertEquals(3, sent.size());
        small.flush();
        // The second flush sends the two remaining copies, making five in all.
        assertEquals(5, sent.size());
    }

    @Test
    public void aSendThatThrowsKeepsItAndTheRest() {
        PnTrackerQueue q = queue(PnTrackerQueue.SOFT_LIMIT_BYTES);
        for (String name : new String[]{"first", "bad", "last"}) {
            q.append(name, "a", null, null, null);
        }
        List<String> sent = new ArrayList<>();
        // A one-element array, so the lambda can read a flag the test changes later.
        boolean[] failing = {true};
        PnTrackerDrainer d = drainer(q, ev -> {
            if (failing[0] && ev.event.equals("bad")) {
                // Throwing stops the pass, so "bad" and every event after it stay queued.
                throw new IllegalStateException("offline");
            }
            sent.add(ev.event);
        }, PnTrackerDrainer.SEND_BUDGET);

        d.flush();
        // Only the event before the failing one was sent.
        assertEquals(List.of("first"), sent);
        failing[0] = false;
        d.flush();
        // The second flush resumes at "bad" and does not resend "first".
        assertEquals(List.of("first", "bad", "last"), sent);
    }
}
