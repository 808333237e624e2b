/*
 * Passes type and id in that order to StringEncoder.encode and returns its result.
 */
package app.core;

public abstract class ValueHelper {

    public static String resolve(String type, String id) {
        return StringEncoder.encode(type, id);
    }
}
