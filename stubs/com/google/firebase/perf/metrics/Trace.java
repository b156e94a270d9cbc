// Stand-in for a Firebase Performance trace (Google's servers are out of reach here): it times
// start to stop, keeps its attributes and metrics, and logs them at stop while collection is
// enabled.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Map;
import java.util.TreeMap;

public class Trace {
    public static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();
    private final Map<String, Long> metrics = new TreeMap<>();
    private long startMs = -1;
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        if (startMs < 0) {
            startMs = SystemClock.elapsedRealtime();
        }
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void putMetric(String key, long value) {
        metrics.put(key, value);
    }

    public void stop() {
        if (startMs < 0 || stopped) {
            return;
        }
        stopped = true;
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            Log.i(TAG, "Trace " + name + " finished in " + (SystemClock.elapsedRealtime() - startMs)
                    + " ms, attributes=" + attributes + ", metrics=" + metrics);
        }
    }
}
