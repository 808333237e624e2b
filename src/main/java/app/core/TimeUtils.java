/*
 * Clock and unit helpers, where millisToSeconds truncates toward zero, so 1999 ms gives 1.
 */
package app.core;

public abstract class TimeUtils {

    public static final long nowMillis() {
        return System.currentTimeMillis();
    }

    public static final long millisToSeconds(long millis) {
        return millis / 1000;
    }
}
