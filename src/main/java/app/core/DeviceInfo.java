/*
 * Gathers device, app, network and SDK details into one snapshot built in the constructor. The
 * collaborator objects passed in are stored as they are. The device fields are read once from
 * android.os.Build, the default Locale, the settings object and the app info object. The payload
 * is turned into both a string and a JSON object at the same time. All fields are final and set
 * once, and the getters only return them, except getConnectionType, which supplies a default when
 * no connection object was given.
 */
package app.core;

import android.os.Build;

import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfo {

    public AdInfo getAdInfo() {
        return this.adInfo;
    }


    public final String appKey;

    public final String appSecret;

    public final AdInfo adInfo;

    public final DeviceBodyFields settings;

    public final ScreenInfo screenInfo;

    public final String deviceModel;

    public final String manufacturer;

    public final String deviceName;

    public final String deviceId;

    public final String osVersion;

    public final String country;

    public final String language;

    public final String sdkVersion;

    public final String advertisingId;

    public final String vendorId;

    public final SdkInfo sdkInfo;

    public final String payloadString;

    public final JSONObject payloadJson;

    public final AppInfo appInfo;

    public final Payload payload;

    public final ConnectionInfo connection;

    public final Storage storage;

    public final ClientInfo clientInfo;

    public final String packageName;

    public final Integer networkType;

    public DeviceInfo(String appKey, String appSecret, SdkInfo sdkInfo, AppInfo appInfo, Payload payload,
                      ConnectionInfo network, Storage storage, ClientInfo clientInfo, AdInfo adInfo, DeviceBodyFields settings, ScreenInfo screenInfo) {
        this.sdkInfo = sdkInfo;
        this.appInfo = appInfo;
        this.payload = payload;
        this.connection = network;
        this.storage = storage;
        this.clientInfo = clientInfo;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.adInfo = adInfo;
        this.settings = settings;
        this.screenInfo = screenInfo;

        // Uses a fixed simulator label for the emulator product names sdk and google_sdk, or for a
        // manufacturer containing Genymotion, and otherwise uses the real Build.MODEL.
        if ("sdk".equals(Build.PRODUCT) ||
                "google_sdk".equals(Build.PRODUCT) ||
                (Build.MANUFACTURER != null && Build.MANUFACTURER.contains("Genymotion"))) {
            deviceModel = "Android Simulator";
        } else {
            deviceModel = Build.MODEL;
        }

        manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "unknown";
        deviceName = Build.MANUFACTURER + ' ' + Build.MODEL;
        // settings and appInfo are used here without a null check, so the constructor needs both
        // to be non-null.
        deviceId = settings.getDeviceType();
        osVersion = "Android " + Build.VERSION.RELEASE;
        country = Locale.getDefault().getCountry();
        language = Locale.getDefault().getLanguage();
        // The reported SDK version is a constant in this class and is not read from the sdkInfo
        // object.
        sdkVersion = "9.9.1";
        advertisingId = settings.getVersionName();
        vendorId = settings.getPackageName();
        // Both payload forms are derived once here, and a null payload yields an empty string and
        // an empty JSON object.
        payloadString = payloadToString(payload);
        payloadJson = buildJson(payload);
        packageName = PackageInfo2.getPackageName();
        networkType = appInfo.getNetworkType();

    }

    /**
     * Creates a fresh JsonBuilder on each call and hands it to buildJsonWith, which subclasses can
     * override to change the output.
     */
    public final JSONObject buildJson(Payload payload) {
        return payload != null ? buildJsonWith(payload, new JsonBuilder()) : new JSONObject();
    }

    public JSONObject buildJsonWith(Payload payload, JsonBuilder jsonBuilder) {
        return jsonBuilder != null ? jsonBuilder.build(payload) : new JSONObject();
    }

    public final String payloadToString(Payload payload) {
        return payload != null ? payload.asString() : "";
    }

    public DeviceBodyFields getSettings() {
        return settings;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public Integer getSettingsCode() {
        return this.settings.getOrtbDeviceType();
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public ConnectionInfo getNetwork() {
        return connection;
    }

    /**
     * Returns -1 when no ConnectionInfo was supplied, and otherwise the value that object reports.
     */
    public int getConnectionType() {
        ConnectionInfo connectionInfo = this.connection;
        return connectionInfo != null ? connectionInfo.getConnectionType() : -1;
    }

    public Storage getStorage() {
        return storage;
    }
}
