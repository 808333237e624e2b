/*
 * Keeps at most one wake lock in a shared field. acquireWakeLock releases any previous lock, then
 * creates a full wake lock that wakes the device and takes it with a time limit. Failures from
 * either method are logged, not thrown.
 */
package ads.appodeal

import android.content.Context
import android.os.PowerManager

object WakeLockHelper {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLock(ctx: Context) {
        try {
            // Released first so that overwriting the field does not leave an earlier lock held.
            releaseWakeLock()
            val mgr = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // An app named "Foo" gives the tag "Foo.WakeLockTAG".
            val localWakeLockTag: String = AppUtils.getApplicationName(ctx) + ".WakeLockTAG"
            Logger.debug("LLS_ tag=$localWakeLockTag")
            wakeLock = mgr.newWakeLock(
                PowerManager.ON_AFTER_RELEASE or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.FULL_WAKE_LOCK,
                localWakeLockTag
            )
            if (null != wakeLock) {
                // The 2000 ms timeout lets the system release the lock after two seconds even if
                // releaseWakeLock is never called.
                if (!wakeLock!!.isHeld) wakeLock!!.acquire(2000L)
            }
        } catch (e: Exception) {
            Logger.error("E:" + e.localizedMessage)
        }
    }

    @JvmStatic
    fun releaseWakeLock() {
        try {
            if (null != wakeLock) {
                if (wakeLock!!.isHeld) wakeLock!!.release()
                // Cleared whether or not the lock was still held, so the next acquire always
                // builds a new lock.
                wakeLock = null
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.message)
        }
    }
}
