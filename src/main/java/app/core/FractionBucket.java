/*
 * Maps a float to buckets 0 to 5, where exactly zero gives 0 and quarter-wide steps follow, so 0.3
 * gives 2 and 1.0 or more gives 5.
 */
package app.core;

public abstract class FractionBucket {

    public static final int bucketOf(float value) {
        if (value == 0.0f) {
            return 0;
        }
        if (value < 0.25f) {
            return 1;
        }
        if (value < 0.5f) {
            return 2;
        }
        if (value < 0.75f) {
            return 3;
        }
        if (value < 1.0f) {
            return 4;
        }
        return 5;
    }
}
