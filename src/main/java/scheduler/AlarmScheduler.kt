/*
 * Schedules call alarms as delayed one-time WorkManager requests for AlarmWorker, and cancels them
 * either by WorkManager tag or by AlarmManager request code. Each scheduling method builds a
 * Calendar from string date and time fields and works out the next fire time, through
 * nextIntervalTime for fixed intervals or nextRecurringOnceTime for chosen weekdays. It then gives
 * up if that time is not more than a minute away; otherwise it cancels any work tagged with the
 * alarmId and enqueues one request. That request carries the ScheduleItem as JSON plus the fire
 * time. Call durations travel as "M:S" text, converted by parseDurationMillis and formatDuration.
 */
package scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.gson.Gson
import ads.appodeal.AppUtils
import ads.appodeal.Logger
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.zenvotia.autodialer.AlarmScheduler as AlarmController
import ru.zenvotia.autodialer.AlarmWorker
import schedule.ScheduleItem
import ru.zenvotia.autodialer.receivers.AlarmReceiver

/**
 * The imported AlarmScheduler from the autodialer package is a separate object; its alias
 * AlarmController keeps it apart from this one, and it is used for storing next times and for
 * redeploying workers.
 */
object AlarmScheduler {

    /**
     * Orders Ints from largest to smallest by swapping the operands of compareTo; parseDaysOfWeek
     * uses it to sort its result.
     */
    class DescendingIntComparator : Comparator<Int> {
        override fun compare(a: Int, b: Int): Int {
            return b.compareTo(a) // Reverse order
        }
    }

    /**
     * Cancels AlarmManager broadcasts, not WorkManager work. The request code is alarmid itself,
     * or, for a "once" frequency inside a "recurring" schedule, alarmid plus a weekday offset for
     * each day listed in the schedule spec.
     */
    fun cancelAlarmById(context: Context, alarmid: String, freqType: String, timeExactFull: String, schType: String) {
        Logger.debug("GGE_1 freqType=" + freqType + " schType=" + schType)
        Logger.debug("FKK_ cancelAlarmById alarmid=" + alarmid)
        // alarmid must be a decimal Int; any other text throws here, outside a try, and reaches
        // the caller.
        val requestCode = alarmid.toInt()
        Logger.debug("TIK_ cancelAlarmById RQS=$requestCode")

        // Both tests ignore case. Any other combination falls through to the single base request
        // code.
        if (freqType.equals("once", true) && schType.equals("recurring", true)) {
            // The days come from the daysOfWeek field of what AppUtils.parseScheduleSpec returns,
            // split on "_". If any step yields null, nothing at all is cancelled.
            var daysToDelete = AppUtils.parseScheduleSpec(timeExactFull)?.daysOfWeek?.split("_".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            if (daysToDelete != null) for (i in daysToDelete.indices) {
                Logger.debug("FAK_ days[i]=" + daysToDelete[i])
                // The offset equals Calendar's DAY_OF_WEEK value (Sunday 1 through Saturday 7), so
                // alarmid "100" with "mo" cancels request code 102 and with "su" cancels 101.
                // Tokens that match no day are skipped.
                when {
                    daysToDelete[i].equals("mo", true) -> {
                        cancelPendingAlarm(context, requestCode + 2)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "2")
                    }
                    daysToDelete[i].equals("tu", true) -> {
                        cancelPendingAlarm(context, requestCode + 3)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "3")
                    }
                    daysToDelete[i].equals("we", true) -> {
                        cancelPendingAlarm(context, requestCode + 4)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "4")
                    }
                    daysToDelete[i].equals("th", true) -> {
                        cancelPendingAlarm(context, requestCode + 5)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "5")
                    }
                    daysToDelete[i].equals("fr", true) -> {
                        cancelPendingAlarm(context, requestCode + 6)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "6")
                    }
                    daysToDelete[i].equals("sa", true) -> {
                        cancelPendingAlarm(context, requestCode + 7)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "7")
                    }
                    daysToDelete[i].equals("su", true) -> {
                        cancelPendingAlarm(context, requestCode + 1)
                        Logger.debug("TIK_ cancelAlarmById RQS=" + requestCode + "1")
                    }
                }
            }
        } else {
            cancelPendingAlarm(context, requestCode)
        }
    }

    /**
     * The Intent matches only by AlarmReceiver's component, so the request code alone picks out
     * which pending broadcast is meant. Any exception is logged and swallowed.
     */
    private fun cancelPendingAlarm(context: Context, requestCode: Int) {
        try {
            Logger.debug("FKK_ cancelalarm id=" + requestCode)
            val intent = Intent(context, AlarmReceiver::class.java)
            // FLAG_CANCEL_CURRENT returns a PendingIntent for this code whether or not one
            // existed. It is removed from AlarmManager and then cancelled itself.
            var pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (pendingIntent != null) {
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarm.cancel(pendingIntent)
                pendingIntent.cancel()
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this second
            // pass acts only if one is still registered.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (pendingIntent != null) {
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarm.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        } catch (e: Exception) {
            Logger.error("ERR:" + e.localizedMessage)
        }
    }

    /**
     * Reads "M:S" text as milliseconds: "2:30" gives 2*60000 + 30*1000 = 150000. Null, blank text,
     * text with no colon, "-1:-1" and non-numeric parts all give -1. formatDuration produces the
     * matching text.
     */
    private fun parseDurationMillis(durStr: String?): Long {
        if (durStr == null || durStr.equals("-1:-1", true) || durStr.trim { it <= ' ' }.equals("", true) || !durStr.contains(":") ) {
            return -1
        }
        try {
            val parts = durStr.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return parts[0].toInt().toLong() * 60 * 1000 + parts[1].toInt() * 1000L
        } catch (e: Exception) {
            Logger.error("err: GGE_ BBB_" + e.message)
            return -1
        }
    }

    /**
     * Enqueues a single run at the given local date and time. Only the year and month may be left
     * unparsable, in which case they keep the current ones.
     */
    fun scheduleOneTimeAlarm(id: String, context: Context, phone: String, year: String, month: String, day: String, hour: String, min: String, callType: String?, sipDomain: String?, durCal: String?, sim: String?, alarmId: String) {
        try {
            Logger.debug("QWS_ year=" + year)
            Logger.debug("QWS_ month=" + month)
            Logger.debug("QWS_ day=" + day)
            Logger.debug("QWS_ hour=" + hour)
            Logger.debug("QWS_ min=" + min)
            Logger.debug("FVV_ oneTime duration=" + durCal)
            Logger.debug("FKK_ once alarmId=" + alarmId)

            var iyear = -1
            try {
                iyear = year.trim { it <= ' ' }.toInt()
            } catch (e: Exception) {
                Logger.error("ERR: " + e.message)
            }
            var imonth = -1
            try {
                imonth = month.trim { it <= ' ' }.toInt()
            } catch (e: Exception) {
                Logger.error("ERR: " + e.message)
            }
            val calendar = Calendar.getInstance()
            try {
                if (iyear != -1) calendar[Calendar.YEAR] = iyear
                // Calendar months are zero-based, so an input month of 3 becomes index 2.
                if (imonth != -1) calendar[Calendar.MONTH] = month.trim { it <= ' ' }.toInt() - 1
                // A bad day, hour or minute jumps to the catch and skips the fields after it.
                // Those fields keep the values from Calendar.getInstance(), which holds the
                // current moment, and scheduling still goes ahead with the partly set time.
                calendar[Calendar.DAY_OF_MONTH] = day.trim { it <= ' ' }.toInt()
                calendar[Calendar.HOUR_OF_DAY] = hour.trim { it <= ' ' }.toInt()
                calendar[Calendar.MINUTE] = min.trim { it <= ' ' }.toInt()
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
            } catch (e: Exception) {
                Logger.error("ERR:" + e.message)
            }
            val startTime: Long = calendar.getTimeInMillis()
            val currentTime = System.currentTimeMillis()
            Logger.debug("QWS_ currentTime=$currentTime")
            Logger.debug("QWS_ startTime=$startTime")

            Logger.debug("FAK_ FRO_ oneTimeWorker phone=$phone nextTime=$startTime")

            val schTask = ScheduleItem(id, phone, startTime, parseDurationMillis(durCal), callType, "oneTime", sipDomain, sim, alarmId, "", "", -1)

            val delay = startTime - currentTime
            // Only a start more than 60000 ms ahead is enqueued. A nearer or past start returns
            // without scheduling and without cancelling earlier work for this alarmId.
            if (delay > 60000) {
                val workManager = WorkManager.getInstance(context)
                val constraints = Constraints.Builder().build()

                // Work tagged with alarmId is cancelled before the enqueue, so a fresh call
                // replaces a pending request for the same alarm instead of adding a second one.
                workManager.cancelAllWorkByTag(alarmId)

                val gson = Gson()
                // The worker receives the whole ScheduleItem as JSON under SCH_TASK and the fire
                // time under SCH_TASK_TIME.
                val data = Data.Builder().putString("SCH_TASK", gson.toJson(schTask)).putLong("SCH_TASK_TIME", startTime).build()

                val workRequest: WorkRequest = OneTimeWorkRequestBuilder<AlarmWorker>()
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .addTag(schTask.alarmId)
                    .build()

                workManager.enqueue(workRequest)
            }
        } catch (e: Exception) {
            Logger.error("ERR:" + e.message)
        }
    }

    /**
     * Schedules the next run of an alarm that repeats every timeEvery ("H:M") from an anchor built
     * from the given date and time. Parse failures go to the inner catch and schedule nothing.
     */
    fun scheduleRecurringManyAlarm(
        id: String,
        context: Context, phone: String, year: String, month: String, day: String, hour: String, min: String, callType: String?, sipDomain: String?, timeEvery: String, durCal: String?, sim: String?, alarmId: String) {
        try {
            // A blank interval returns at once, before any stored time is touched.
            if (timeEvery.trim { it <= ' ' }.equals("", true)) return
            try {
                val calendar = Calendar.getInstance()
                val currTime = System.currentTimeMillis()
                calendar.timeInMillis = currTime
                calendar[Calendar.YEAR] = year.trim { it <= ' ' }.toInt()
                calendar[Calendar.MONTH] = month.trim { it <= ' ' }.toInt() - 1
                calendar[Calendar.DAY_OF_MONTH] = day.trim { it <= ' ' }.toInt()
                calendar[Calendar.HOUR_OF_DAY] = hour.trim { it <= ' ' }.toInt()
                calendar[Calendar.MINUTE] = min.trim { it <= ' ' }.toInt()
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                val startTime = calendar.getTimeInMillis()

                Logger.debug("BBB_ FAK_ timeEvery=" + timeEvery)
                Logger.debug("BBB_ FAK_ startTime=" + startTime)

                // nextIntervalTime returns -1 for an unusable interval. The stored time is then
                // updated to "-1", and the negative delay stops the enqueue.
                val nextTime = nextIntervalTime(startTime, timeEvery)

                // Update the stored next time and refresh the list
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        AlarmController.updateNextTime(context, id, nextTime.toString())
                        val intent = Intent("REFRESH_LIST_RECEIVER")
                        intent.setPackage(context.packageName)
                        context.sendBroadcast(intent)
                    } catch (e: Exception) {
                        Logger.error("FRO_ MRZ_ Err:" + e.localizedMessage)
                    }
                }

                val delay = nextTime - System.currentTimeMillis()
                Logger.debug("FAK_ FRO_ setForRecurringManyWorker phone=$phone nextTime=$nextTime")

                if (delay > 60000) {
                    // The ScheduleItem keeps the original anchor in startTime and carries nextTime
                    // separately. SCH_TASK_TIME is set to nextTime, the moment the request fires.
                    val schTask = ScheduleItem(id, phone, startTime, parseDurationMillis(durCal), callType, "recurringMany", sipDomain, sim, alarmId, "", timeEvery, nextTime)
                    val workManager = WorkManager.getInstance(context)
                    val constraints = Constraints.Builder().build()

                    Logger.debug("FRO_ RRE_2 createAlarmTaskRepeatByDays isNext=true schTask.alarm_id=" + schTask.alarmId)

                    workManager.cancelAllWorkByTag(schTask.alarmId)

                    val gson = Gson()
                    val data = Data.Builder().putString("SCH_TASK", gson.toJson(schTask)).putLong("SCH_TASK_TIME", nextTime).build()

                    val workRequest: WorkRequest = OneTimeWorkRequestBuilder<AlarmWorker>()
                        .setInputData(data)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .addTag(schTask.alarmId)
                        .build()

                    workManager.enqueue(workRequest)
                }
            } catch (e: Exception) {
                Logger.error("BBB_" + e.message)
            }
        } catch (e: Exception) {
            Logger.error("ERR:" + e.message)
        }
    }

    /**
     * Schedules the next run at a fixed time of day on chosen weekdays. The date fields only seed
     * the starting day, and null or non-numeric ones keep today's values.
     */
    fun scheduleRecurringOnceAlarm(id: String, context: Context, phone: String, year: String?, month: String?, day: String?, callType: String?, sipDomain: String?, timeExactFull: String?, durCal: String?, sim: String?, alarmId: String) {
        var timeExactDaysOfWeek = "mo_tu_we_th_fr_sa_su"
        var timeExact = "00:00"
        // Without an underscore the defaults apply: every day at 00:00. The text before the first
        // underscore is the time, the rest the "_"-joined days.
        if (timeExactFull != null && timeExactFull.contains("_")) {
            // Turning the first "_" into "=" and splitting on "=" keeps the later underscores:
            // "08:30_mo_we" gives "08:30" and "mo_we".
            val parts = timeExactFull.replaceFirst("_", "=").split("=".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            timeExact = parts[0]
            timeExactDaysOfWeek = parts[1]
        }
        Logger.debug("FAK_ data year=" + year + " month=" + month + " day=" + day)

        Logger.debug("FAK_ 1 FKK_ setForRecurringOnce alarmId=" + alarmId)

        Logger.debug("FAK_ timeExact=" + timeExact)
        Logger.debug("FAK_ timeExactDaysOfWeek=" + timeExactDaysOfWeek)
        Logger.debug("FAK_ timeExactFull=" + timeExactFull)
        Logger.debug("FAK_ FVV_ setForRecurringOnce durCal=" + durCal)
        try {
            // A time with no colon returns without scheduling. A non-numeric hour or minute throws
            // below and is logged by the catch.
            if (timeExact.equals("", true) || !timeExact.contains(":")) return

            Logger.debug("FAK_ FKK_ 1 alarmId=" + alarmId)

            val parts = timeExact.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val hour = parts[0].toInt()
            val min = parts[1].toInt()

            val calendar = Calendar.getInstance()
            year?.toIntOrNull()?.let { calendar[Calendar.YEAR] = it }
            month?.toIntOrNull()?.let { calendar[Calendar.MONTH] = it - 1 }
            day?.toIntOrNull()?.let { calendar[Calendar.DAY_OF_MONTH] = it }
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = min
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            Logger.debug("FAK_2 fak time millis=" + calendar.getTimeInMillis())
            val startTime = calendar.getTimeInMillis()

            val currTime = System.currentTimeMillis()

            // The result is at least 15 s past currTime and lands on one of the listed weekdays.
            // See nextRecurringOnceTime.
            val nextTime = nextRecurringOnceTime(currTime, startTime, timeExactDaysOfWeek)

            Logger.debug("FAK_ FRO_ createAlarmTaskRepeatByDays phone=$phone nextTime=$nextTime")
            val delay = nextTime - currTime

            if (delay > 60000) {
                // The ScheduleItem stores the weekday list where the interval kind stores
                // timeEvery, and stores the interval field empty.
                val schTask = ScheduleItem(id, phone, startTime, parseDurationMillis(durCal), callType, "recurringOnce", sipDomain, sim, alarmId, timeExactDaysOfWeek, "", nextTime)
                val workManager = WorkManager.getInstance(context)
                val constraints = Constraints.Builder().build()

                Logger.debug("FRO_ RRE_2 createAlarmTaskRepeatByDays isNext=true schTask.alarm_id=" + schTask.alarmId)

                workManager.cancelAllWorkByTag(schTask.alarmId)

                val gson = Gson()
                val data = Data.Builder().putString("SCH_TASK", gson.toJson(schTask)).putLong("SCH_TASK_TIME", nextTime).build()

                val workRequest: WorkRequest = OneTimeWorkRequestBuilder<AlarmWorker>()
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .addTag(schTask.alarmId)
                    .build()

                workManager.enqueue(workRequest)
            }

        } catch (e: Exception) {
            Logger.error("ERR:" + e.message)
        }
    }

    /**
     * Returns the next run time from anchor, stepping by timeEvery in "H:M" form, or -1 for a
     * blank or unparsable interval.
     */
    fun nextIntervalTime(anchor: Long, timeEvery: String): Long {
        // When the current time is past the anchor, the anchor is moved to the first interval step
        // after the current minute. Any result within 2 minutes of now is pushed one more step.
        // Example with a 10:00 anchor every 1:30: at 12:10:20 it returns 13:00; at 12:59:00 the
        // 13:00 step is only 60000 ms away, so it returns 14:30.
        @Suppress("NAME_SHADOWING") var anchor = anchor
        if ("" != timeEvery.trim { it <= ' ' }) {
            try {
                Logger.debug("BBB_ FAK_ timeEvery=" + timeEvery)
                Logger.debug("BBB_ FAK_ startTime=" + anchor)
                val parts = timeEvery.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val hourEvery = parts[0]
                val minEvery = parts[1]
                // A non-numeric hour or minute counts as 0, so "1:30" gives 5400000 ms. Text
                // without a colon throws on parts[1], and the catch returns -1.
                val minMlsec = (minEvery.toLongOrNull() ?: 0) * 60 * 1000
                val hourMlsec = (hourEvery.toLongOrNull() ?: 0) * 60 * 60 * 1000
                // An interval of "0:0" gives 0 here. A past anchor then divides by zero and the
                // catch returns -1, while a future anchor comes back unchanged.
                val timeEveryMillis = minMlsec + hourMlsec

                var currtime = System.currentTimeMillis()
                val currSec = currtime / 1000 % 60
                // Only whole seconds are dropped, leaving the milliseconds in place, so the step
                // count is taken from the current minute.
                val currReal: Long = currtime - currSec * 1000
                if (currtime > anchor) {
                    // The +1 moves past the step at or before the current minute, which makes the
                    // new anchor later than currReal.
                    val itersBetween: Long = (currReal - anchor) / timeEveryMillis + 1
                    anchor = anchor + itersBetween * timeEveryMillis
                }

                Logger.debug("MRZ_ shiftTime=" + anchor + " currentTime=" + currtime)
                if (anchor - currtime <= 120000) {
                    Logger.debug("MRZ_ here 5")
                    anchor += timeEveryMillis
                }
            } catch (e: Exception) {
                Logger.error("BBB_" + e.message)
                return -1
            }
        } else {
            return -1
        }
        return anchor
    }

    /**
     * cancelAlarmByTag, cancelAlarmByDays and cancelAlarmByDaysOfWeek do the same thing and differ
     * only in their log text. Each cancels every WorkManager request tagged with alarmId, the tag
     * that every scheduling method here attaches.
     */
    fun cancelAlarmByTag(context: Context, alarmId: String) {
        Logger.debug("FDR_ RRE_2 NNM_ SAW_ cancelAlarm alarmId=$alarmId")

        val workManager = WorkManager.getInstance(context)
        workManager.cancelAllWorkByTag(alarmId)
    }

    fun cancelAlarmByDays(context: Context, alarmId: String) {
        Logger.debug("FDR_ RRE_2 NNM_ SAW_ cancelAlarmByDaysOfWeek4 alarmId=$alarmId")

        val workManager = WorkManager.getInstance(context)
        workManager.cancelAllWorkByTag(alarmId)
    }

    fun cancelAlarmByDaysOfWeek(context: Context, alarmId: String) {
        Logger.debug("FDR_ RRE_2 NNM_ SAW_ cancelAlarmByDaysOfWeek4 alarmId=$alarmId")

        val workManager = WorkManager.getInstance(context)
        workManager.cancelAllWorkByTag(alarmId)
    }

    /**
     * Turns milliseconds into unpadded "M:S" text, which parseDurationMillis reads back: 150000
     * gives "2:30" and 125000 gives "2:5". Zero gives "0:0", and any negative value gives "-1:-1",
     * which parses back to -1.
     */
    fun formatDuration(lengthMillis: Long): String {
        if (lengthMillis == 0L) return "0:0"
        if (lengthMillis > 0) {
            val min = TimeUnit.MILLISECONDS.toMinutes(lengthMillis)
            val sec = TimeUnit.MILLISECONDS.toSeconds(lengthMillis) % 60
            return "$min:$sec"
        }
        return "-1:-1"
    }

    /**
     * Finds the next fire time at schMillis's time of day on a day listed in daysOfWeek. Example
     * at Wednesday 09:00 with schMillis at 08:30 today and "mo_fr": 08:30 has passed, so it
     * becomes Thursday 08:30; Thursday is not listed, so it returns Friday 08:30.
     */
    fun nextRecurringOnceTime(currentMillis: Long, schMillis: Long, daysOfWeek: String): Long {
        Logger.debug("FAK_ getNextTimeForRecurringOnce currentMillis=$currentMillis")
        Logger.debug("FAK_ getNextTimeForRecurringOnce schMillis=$schMillis")

        //Set schedule to nearby future
        @Suppress("NAME_SHADOWING") var schMillis = schMillis
        // These are fixed 86400000 ms steps. The later day steps use Calendar.add, which keeps the
        // wall-clock time across a daylight-saving change.
        while (schMillis < currentMillis + 15*1000) schMillis += 24 * 60 * 60 * 1000

        // curCal and curDay are only logged and do not affect the result.
        var curCal = Calendar.getInstance()
        curCal.timeInMillis = currentMillis + 15*1000
        val curDay = curCal[Calendar.DAY_OF_WEEK]
        Logger.debug("FAK_ curDay=$curDay")

        var schCal = Calendar.getInstance()
        schCal.timeInMillis = schMillis
        val dow = parseDaysOfWeek(daysOfWeek)
        //add 1 day
        if (schCal.timeInMillis - currentMillis <= 120000) schCal.add(Calendar.DAY_OF_MONTH, 1)
        var schDay = schCal[Calendar.DAY_OF_WEEK]
        Logger.debug("FAK_ 1 schDay=$schDay")

        var i = 0
        // The loop stops on the first listed weekday or after 8 steps. If daysOfWeek has no valid
        // token, dow is empty and the result is 8 days after schCal.
        while (!dow.contains(schDay) && i < 8) {
            //add another 1 day
            schCal.add(Calendar.DAY_OF_MONTH, 1)
            schDay = schCal[Calendar.DAY_OF_WEEK]
            i++
        }
        Logger.debug("FAK_ 1 schDay=$schDay")

        return schCal.timeInMillis
    }

    /**
     * Maps "_"-separated two-letter tokens to Calendar weekday constants. Matching is exact and
     * case-sensitive, unlike cancelAlarmById; unknown tokens are ignored and duplicates are kept.
     */
    fun parseDaysOfWeek(daysOfWeek: String): ArrayList<Int> {
        val days: ArrayList<Int> = arrayListOf()
        val tokens = daysOfWeek.split("_")
        for (i in tokens.indices) {
            when {
                tokens[i] == "mo" -> {
                    days.add(Calendar.MONDAY)
                }
                tokens[i] == "tu" -> {
                    days.add(Calendar.TUESDAY)
                }
                tokens[i] == "we" -> {
                    days.add(Calendar.WEDNESDAY)
                }
                tokens[i] == "th" -> {
                    days.add(Calendar.THURSDAY)
                }
                tokens[i] == "fr" -> {
                    days.add(Calendar.FRIDAY)
                }
                tokens[i] == "sa" -> {
                    days.add(Calendar.SATURDAY)
                }
                tokens[i] == "su" -> {
                    days.add(Calendar.SUNDAY)
                }
            }
        }
        // The list is sorted in descending order, so "mo_su_fr" gives [6, 2, 1]. Callers here only
        // test membership, so the order does not change their results.
        return days.sortedWith(DescendingIntComparator()).toCollection(ArrayList())
    }

    /**
     * Delegates entirely to the imported AlarmController's redeployToWorkers.
     */
    fun rescheduleAlarms(context: Context) {
        AlarmController.redeployToWorkers(context)
    }

}
