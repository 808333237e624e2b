/*
 * Sends messages to RemoteLogger when file logging is on, and to logcat when logcat output is on.
 * Every message is prefixed with a "[Class:method:line]: " tag, which is worked out from the
 * current stack on each call. withTag sets a custom tag, and getTag uses it once and then resets
 * it. The level methods share one pattern: compute the tag and caller prefix, then write to each
 * enabled target.
 */
package ads.appodeal

import text.StringUtils
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

object Logger {
    private var logTag = "Logger"
    private var logcatEnabled = false
    private var eventEnabled = false
    private var fileLoggingEnabled = false
    private var analyticsEnabled = false
    /**
     * Set by withTag and cleared by the next getTag, so a custom tag covers only one tag lookup.
     */
    private var tagPending = false

    @JvmStatic
    fun disableAnalytics(context: Context?) {
        analyticsEnabled = false
    }

    @JvmStatic
    fun debug(msg: String) {
        if (fileLoggingEnabled) RemoteLogger.debug(getTag(), getCallerTag() + msg)
        if (logcatEnabled) {
            Log.d(getTag(), getCallerTag() + msg)
            // Logcat and event output are both nested under logcatEnabled, so turning events on
            // has no effect while logcat is off.
            if (eventEnabled) logEvent(getCallerTag() + msg)
        }
    }

    @JvmStatic
    fun setEventEnabled(eventEnabled: Boolean): Boolean {
        Logger.eventEnabled = eventEnabled
        return eventEnabled
    }

    @JvmStatic
    fun error(msg: String) {
        if (fileLoggingEnabled) RemoteLogger.error(getTag(), getCallerTag() + msg)
        if (logcatEnabled) {
            // Unlike debug, the logcat text here puts a space between the caller prefix and the
            // message; the remote and event text do not.
            Log.e(getTag(), getCallerTag() + " " + msg)
            if (eventEnabled) logEvent(getCallerTag() + msg)
        }
    }

    @JvmStatic
    fun errorWithThrowable(msg: String?, e: Throwable?) {
        // Ignores every flag and always writes to logcat, passing the throwable so its stack trace
        // is printed too.
        Log.e(getTag(), getCallerTag() + " " + msg, e)
    }

    @JvmStatic
    fun enableAnalytics(context: Context?) {
        analyticsEnabled = true
    }

    /**
     * Anonymous classes have an empty simple name, so this climbs to the enclosing class. For
     * example, a lambda class inside FullVersionButton.Companion resolves to "Companion". A null
     * class gives "".
     */
    private fun getSimpleClassName(cls: Class<*>?): String {
        if (cls != null) {
            return if (!TextUtils.isEmpty(cls.simpleName)) {
                cls.simpleName
            } else {
                getSimpleClassName(cls.enclosingClass)
            }
        }
        return ""
    }

    // Describes the first stack frame after the Logger's own frames as "[Class:method:line]: "
    private fun getCallerTag(): String {
        val loggerClassName = Logger::class.java.name
        val stackTraceArray = Thread.currentThread().stackTrace
        var found = false
        // The stack starts with frames from Thread and getStackTrace. found turns true at the
        // first Logger frame, and the first non-Logger frame after that is the caller. For
        // example, getStackTrace, getCallerTag, debug, onFullVersionClicked gives
        // "[Companion:onFullVersionClicked:N]: ".
        for (st in stackTraceArray) {
            try {
                if (found) {
                    if (StringUtils.contains(st.className, loggerClassName, false)) continue
                    return "[" + getSimpleClassName(Class.forName(st.className)) + ":" + st.methodName + ":" + st.lineNumber + "]: "
                } else {
                    if (StringUtils.contains(st.className, loggerClassName, false)) {
                        found = true
                        continue
                    }
                }
            } catch (err: ClassNotFoundException) {
                // A frame whose class cannot be loaded is reported, and the scan continues with
                // the next frame.
                error("err:err:" + err.localizedMessage)
            }
        }
        // Reached only when no frame follows Logger's own frames.
        return "[]: "
    }

    @JvmStatic
    fun info(msg: String) {
        if (fileLoggingEnabled) RemoteLogger.info(getTag(), getCallerTag() + msg)
        if (logcatEnabled) {
            Log.i(getTag(), getCallerTag() + " " + msg)
            if (eventEnabled) logEvent(getCallerTag() + msg)
        }
    }

    private fun logEvent(msg: String?) {
        if (analyticsEnabled) {
            val bundle = Bundle()
            bundle.putString("item_id", logTag)
            bundle.putString("item_name", msg)
        }
    }

    @JvmStatic
    fun withTag(tag: String): Logger {
        // Returning the object allows chaining, as in Logger.withTag("X").debug("m").
        tagPending = true
        logTag = tag
        return this
    }

    @JvmStatic
    fun verbose(msg: String) {
        if (fileLoggingEnabled) RemoteLogger.verbose(getTag(), getCallerTag() + msg)
        if (logcatEnabled) {
            Log.v(getTag(), getCallerTag() + " " + msg)
            if (eventEnabled) logEvent(getCallerTag() + msg)
        }
    }

    @JvmStatic
    fun warn(msg: String) {
        if (fileLoggingEnabled) RemoteLogger.warn(getTag(), getCallerTag() + msg)
        if (logcatEnabled) {
            Log.w(getTag(), getCallerTag() + " " + msg)
            if (eventEnabled) logEvent(getCallerTag() + msg)
        }
    }

    @JvmStatic
    fun setFileLoggingEnabled(enabled: Boolean) {
        fileLoggingEnabled = enabled
    }

    // A tag set by withTag is used for one call only, then "Logger" again
    fun getTag(): String {
        return if (tagPending) {
            tagPending = false
            logTag
        } else {
            "Logger"
        }
    }
}
