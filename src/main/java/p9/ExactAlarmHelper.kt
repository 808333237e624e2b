package p9

import android.content.Context
import ads.appodeal.Logger
import ru.zenvotia.autodialer.AlarmScheduler

/**
 * Called when the exact-alarm permission changes: every switched-on schedule is armed again
 * (sequence 3 leaves the items due within 18 minutes as they are).
 */
object ExactAlarmHelper {

    fun onPermissionChanged(context: Context) {
        Logger.debug("ALA_ onPermissionChanged: rescheduling")
        AlarmScheduler.scheduleUpdate(context.applicationContext, 3)
    }
}
