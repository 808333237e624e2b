/*
 * Three device categories, each carrying the lowercase label that toString returns, so MOBILE
 * prints as mobile.
 */
package app.core;

public enum DeviceType {
    CTV("ctv"),
    MOBILE("mobile"),
    OTHER("other");

    public final String label;


    DeviceType(String label) {
        this.label = label;
    }

    public static DeviceType[] allTypes() {
        return new DeviceType[] { CTV, MOBILE, OTHER };
    }

    @Override
    public String toString() {
        return label;
    }
}
