/*
 * Keeps one shared context in static fields for code that has none of its own. getContext prefers
 * the weakly held context and falls back to the application when that reference is unset or its
 * context has already been collected.
 */
package app.core;

import android.app.Application;
import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ContextHolder {

    public static WeakReference contextRef;
    public static Application application;
    public static final ContextHolder INSTANCE = new ContextHolder();

    public final Context getContext() {
        Reference ref = contextRef;
        if (ref != null) {
            Object obj = ref.get();
            if (obj != null) {
                return (Context) obj;
            }
            return application;
        }
        return application;
    }

    public final void setContext(Context context) {
        // An Application argument replaces only the application field, and contextRef keeps its
        // earlier value.
        if (!(context instanceof Application)) {
            contextRef = new WeakReference(context);
            Context appCtx = null;
            if (context != null) {
                appCtx = context.getApplicationContext();
            }
            application = appCtx instanceof Application ? (Application) appCtx : null;
        } else {
            application = (Application) context;
        }
    }
}
