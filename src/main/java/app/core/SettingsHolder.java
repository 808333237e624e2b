/*
 * Shared static user agent and sizes, where userAgent starts empty and sizes starts null.
 */
package app.core;

public final class SettingsHolder {

    public static String userAgent = "";
    public static int[] sizes;
    public static final SettingsHolder INSTANCE = new SettingsHolder();

    public final String getUserAgent() {
        return userAgent;
    }

    public final int[] getSizes() {
        return sizes;
    }


}
