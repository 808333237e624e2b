/*
 * Starts progress updates, and provides a static helper that fills in the default interval before
 * calling startProgressUpdateWithInterval.
 */
package app.core;

public interface ProgressUpdater {
    void startProgressUpdate();
    void startProgressUpdateWithInterval(long intervalMs);

    abstract class ProgressUpdaterDefaults {
        // Uses an interval of 500 ms when bit 0 of the mask is set.
        public static void startProgressUpdateWithInterval(ProgressUpdater progressUpdater, long intervalMs, int mask, Object handler) {
            // A non-null handler always throws, so callers must pass null. With mask 0 the given
            // interval passes through unchanged, so 1000 stays 1000.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startProgressUpdate");
            }
            if ((mask & 1) != 0) {
                intervalMs = 500;
            }
            progressUpdater.startProgressUpdateWithInterval(intervalMs);
        }
    }

    interface LongProvider {
        long get();
    }
}
