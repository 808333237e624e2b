// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig from
// firebase-config, which no registry here serves), with the members MainActivity calls. There is no
// server: setDefaultsAsync reads the given defaults XML resource of the app for real
// (<defaultsMap><entry><key/><value/></entry>...), and the getters serve those values with Firebase's
// conversions (a missing or unconvertible value gives "", false or 0). fetchAndActivate and activate
// complete successfully with nothing new activated; their listeners run on the main thread.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE_PATTERN =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final List<ConfigUpdateListener> configUpdateListeners = new ArrayList<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads the defaults XML resource of the app; a resource that cannot be read fails the task. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Map<String, String> parsed = parseDefaults(applicationContext(), resourceId);
            synchronized (defaults) {
                defaults.clear();
                defaults.putAll(parsed);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** No server to fetch from: completes successfully, activating nothing new (result false). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** Nothing fetched to activate: completes successfully with false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /**
     * Keeps the listener until its registration is removed; with no server no real-time update
     * ever reaches it.
     */
    public ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        synchronized (configUpdateListeners) {
            configUpdateListeners.add(listener);
        }
        return () -> {
            synchronized (configUpdateListeners) {
                configUpdateListeners.remove(listener);
            }
        };
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE_PATTERN.matcher(value).matches();
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String value(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    private static Map<String, String> parseDefaults(Context context, int resourceId) throws Exception {
        Map<String, String> result = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && !key.isEmpty() && value != null) {
                            result.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
        return result;
    }

    /**
     * The real SDK gets the application from FirebaseApp, which its own content provider initializes;
     * this stand-in has none, so it asks the running process for its Application.
     */
    private static Context applicationContext() throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Application application = (Application) activityThread.getMethod("currentApplication").invoke(null);
        if (application == null) {
            throw new IllegalStateException("No application in this process");
        }
        return application;
    }
}
