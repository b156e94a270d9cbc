package mirolor.hitwicket.strategy.services.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Drains the {@link PnTrackerQueue} and sends what fits the budget. The send is an injected
 * {@code Consumer<PnTrackerEvent>} and all work runs on one serial executor, so drains never
 * overlap and never block the caller.
 *
 * <p>A drain is two-phase: {@code beginDrain} takes the queued events, the drainer sends them in
 * memory, and {@code commitDrain} hands back the unsent remainder. The budget is a ceiling across
 * all passes of one flush, so a flush sends at most {@code sendBudget} events.
 *
 * <p>A partially-sent compacted event keeps only its unsent remainder, so nothing sent is re-sent
 * on the next flush.
 */
public final class PnTrackerDrainer {

    public static final int SEND_BUDGET = 500;

    private final Executor serial;
    private final Supplier<PnTrackerQueue> queue;
    private final Consumer<PnTrackerEvent> sender;
    private final PnTrackerLog log;
    private final int sendBudget;

    public PnTrackerDrainer(Executor serial, Supplier<PnTrackerQueue> queue,
                            Consumer<PnTrackerEvent> sender, PnTrackerLog log, int sendBudget) {
        this.serial = serial;
        this.queue = queue;
        this.sender = sender;
        this.log = log;
        this.sendBudget = sendBudget;
    }

    public void flush() {
        submit(this::drainOnce);
    }

    /** Runs {@code task} after the current submitted work completes; safe to call after a flush. */
    public void runAfterFlush(Runnable task) {
        submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.warn("runAfterFlush task failed", t);
            }
        });
    }

    private void submit(Runnable work) {
        try {
            serial.execute(work);
        } catch (Exception e) {
            log.warn("submit rejected", e);
        }
    }

    private void drainOnce() {
        try {
            PnTrackerQueue q = queue.get();
            int budgetLeft = sendBudget;
            // Up to MAX_PASSES rounds run while budget lasts, so events appended during the first
            // pass can still go out in the same flush.
            for (int pass = 0; pass < MAX_PASSES && budgetLeft > 0; pass++) {
                List<PnTrackerEvent> raw = q.beginDrain();
                List<PnTrackerEvent> kept = new ArrayList<>();
                budgetLeft = sendBatch(raw, budgetLeft, kept);
                // Every beginDrain is paired with commitDrain, even when nothing is kept.
                q.commitDrain(kept);
                // queue was empty, or something was left unsent: stop and let the next flush
                // pick up the remainder
                if (raw.isEmpty() || !kept.isEmpty()) {
                    return;
                }
            }
        } catch (Throwable t) {
            log.warn("flush failed", t);
        }
    }

    private static final int MAX_PASSES = 2;

    /**
     * Sends part by part up to the remaining budget. Returns the budget left and appends to
     * {@code kept} every unsent remainder, including the whole tail the budget or throw cut off.
     */
    private int sendBatch(List<PnTrackerEvent> events, int budget, List<PnTrackerEvent> kept) {
        int i = 0;
        for (; i < events.size(); i++) {
            PnTrackerEvent ev = events.get(i);
            // A compacted event stands for count sends, each costing one unit of budget. For
            // example, count 5 with budget 3 sends 3, keeps a copy with count 2 and leaves budget
            // 0.
            int parts = ev.kind == PnTrackerEvent.Kind.COMPACTED ? ev.count : 1;
            int attempts = Math.min(parts, budget);
            int sent = 0;
            for (; sent < attempts; sent++) {
                try {
                    sender.accept(ev);
                } catch (Throwable t) {
                    // event-specific failure: do not take the rest of the queue down with it
                    log.warn("send failed; keeping the rest for the next flush", t);
                    break;
                }
            }
            budget -= sent;
            if (sent < parts) {
                // Raw and dropped events are kept whole; only compacted events shrink.
                kept.add(ev.kind == PnTrackerEvent.Kind.COMPACTED ? ev.withCount(parts - sent) : ev);
                // Advances past the kept event so the tail copy does not add it twice.
                i++;
                break;
            }
        }
        kept.addAll(events.subList(i, events.size()));
        return budget;
    }
}
