/*
 * Wraps Firebase Performance custom traces behind static calls keyed by trace name, keeping each
 * started trace in a shared static map until it is stopped. startTrace registers a running trace
 * under its name, putAttribute and putMetric look that trace up and quietly do nothing when none
 * is running, and stopTrace removes and ends it. Every Firebase call is wrapped so that a failure
 * is logged as a warning instead of being thrown to the caller.
 */
package mirolor.hitwicket.strategy.services.performance;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

public final class FirebasePerformanceBridge {

    private static final String TAG = "FirebasePerformanceBridge";
    /**
     * Holds only traces that have been started and not yet stopped, one per name.
     */
    private static final Map<String, Trace> ACTIVE_TRACES = new HashMap<>();

    private FirebasePerformanceBridge() {
    }

    public static void setCollectionEnabled(boolean enabled) {
        try {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
        } catch (Exception e) {
            Log.w(TAG, "setCollectionEnabled failed: " + e.getMessage());
        }
    }

    public static void startTrace(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        try {
            // Starting a name that is already running ends the old trace first so it is not left
            // open; calling startTrace("load") twice records one trace that ends at the second
            // call and leaves a new one running.
            Trace existing = ACTIVE_TRACES.remove(name);
            if (existing != null) {
                existing.stop();
            }
            Trace trace = FirebasePerformance.getInstance().newTrace(name);
            trace.start();
            // The trace is stored only after start() returns, so if newTrace or start throws, the
            // name stays absent and later putAttribute, putMetric and stopTrace calls for it do
            // nothing.
            ACTIVE_TRACES.put(name, trace);
        } catch (Exception e) {
            Log.w(TAG, "startTrace failed for " + name + ": " + e.getMessage());
        }
    }

    public static void putAttribute(String traceName, String key, String value) {
        Trace trace = ACTIVE_TRACES.get(traceName);
        // startTrace never stores a null or empty name, so a null traceName also finds no trace
        // and returns here.
        if (trace == null || key == null || value == null) {
            return;
        }
        try {
            trace.putAttribute(key, value);
        } catch (Exception e) {
            Log.w(TAG, "putAttribute failed for " + traceName + ": " + e.getMessage());
        }
    }

    public static void putMetric(String traceName, String key, long value) {
        Trace trace = ACTIVE_TRACES.get(traceName);
        if (trace == null || key == null) {
            return;
        }
        try {
            trace.putMetric(key, value);
        } catch (Exception e) {
            Log.w(TAG, "putMetric failed for " + traceName + ": " + e.getMessage());
        }
    }

    public static void stopTrace(String name) {
        // The entry is removed before stop(), so even if stop throws, a repeated stopTrace for the
        // same name is a no-op.
        Trace trace = ACTIVE_TRACES.remove(name);
        if (trace == null) {
            return;
        }
        try {
            trace.stop();
        } catch (Exception e) {
            Log.w(TAG, "stopTrace failed for " + name + ": " + e.getMessage());
        }
    }
}
