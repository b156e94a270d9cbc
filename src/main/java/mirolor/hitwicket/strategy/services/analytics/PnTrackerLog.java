/*
 * Receives warnings with their cause, used for caught drain failures.
 */
package mirolor.hitwicket.strategy.services.analytics;

public interface PnTrackerLog {
    void warn(String message, Throwable t);
}
