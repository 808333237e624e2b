package ads.appodeal

import android.util.Log
import java.io.File

/**
 * The file log that Logger writes to while file logging is on. start() opens it at a path with the
 * lowest level it keeps (android.util.Log levels) and a size limit past which the file starts again.
 */
object RemoteLogger {
    private var file: File? = null
    private var level = Log.VERBOSE
    private var sizeLimit = 0

    @JvmStatic
    fun start(path: String, logLevel: Int, logSizeLimit: Int) {
        file = File(path)
        level = logLevel
        sizeLimit = logSizeLimit
    }

    @JvmStatic
    fun stop() {
        file = null
    }

    fun verbose(tag: String, msg: String) = write(Log.VERBOSE, "V", tag, msg)

    fun debug(tag: String, msg: String) = write(Log.DEBUG, "D", tag, msg)

    fun info(tag: String, msg: String) = write(Log.INFO, "I", tag, msg)

    fun warn(tag: String, msg: String) = write(Log.WARN, "W", tag, msg)

    fun error(tag: String, msg: String) = write(Log.ERROR, "E", tag, msg)

    @Synchronized
    private fun write(priority: Int, letter: String, tag: String, msg: String) {
        val f = file ?: return
        if (priority < level) return
        try {
            if (sizeLimit > 0 && f.length() > sizeLimit) f.writeText("")
            f.appendText(System.currentTimeMillis().toString() + " " + letter + "/" + tag + ": " + msg + "\n")
        } catch (e: Exception) {
            Log.e("RemoteLogger", "err:" + e.localizedMessage)
        }
    }
}
