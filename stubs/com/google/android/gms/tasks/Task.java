// Stand-in for Play services' Task (not served here): it completes once, and each listener runs
// on the executor it was added with, at once if the task is already complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    public void complete(boolean successful) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                return;
            }
            this.complete = true;
            this.successful = successful;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && successful;
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        Runnable run = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!complete) {
                pending.add(run);
                return this;
            }
        }
        run.run();
        return this;
    }
}
