package ru.zenvotia.autodialer

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import ads.appodeal.AppUtils
import ads.appodeal.Logger
import schedule.ScheduleItem
import scheduler.AlarmScheduler as WorkerScheduler
import java.util.Calendar

/**
 * Runs one scheduled call. scheduler.AlarmScheduler enqueues it with SCH_TASK (the Gson
 * ScheduleItem) and SCH_TASK_TIME (the fire time). In ScheduleItem, switchMode holds the call type
 * ("1" = SIP), hour the SIP domain and minute the SIM. A recurring item is armed again for the
 * step after this fire time, and the list is refreshed.
 */
class AlarmWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val json = inputData.getString("SCH_TASK") ?: return Result.failure()
        val task = Gson().fromJson(json, ScheduleItem::class.java)
        val fireTime = inputData.getLong("SCH_TASK_TIME", System.currentTimeMillis())
        val ctx = applicationContext
        Logger.debug("FRO_ AlarmWorker phone=" + task.phoneNumber + " type=" + task.schType + " fireTime=" + fireTime)

        if ("1".equals(task.switchMode, ignoreCase = true)) {
            AppUtils.startSipCallFromAlarm(ctx, task.phoneNumber, task.hour, task.duration, 0L, 1, "AlarmReceiver")
        } else {
            AppUtils.startCallFromAlarm(ctx, task.phoneNumber, task.duration, 0L, 1, task.minute)
        }

        try {
            val durCal = WorkerScheduler.formatDuration(task.duration)
            val start = Calendar.getInstance()
            start.timeInMillis = task.startTime
            val hour = start[Calendar.HOUR_OF_DAY].toString()
            val min = start[Calendar.MINUTE].toString()
            if (task.schType == "recurringMany") {
                // The next step is anchored one interval after this fire time, on the same grid.
                val every = task.timeEvery.split(":")
                val step = ((every[0].toLongOrNull() ?: 0) * 60 + (every.getOrNull(1)?.toLongOrNull() ?: 0)) * 60000
                val anchor = Calendar.getInstance()
                anchor.timeInMillis = maxOf(task.startTime, fireTime + step)
                // This also stores the next time and refreshes the list.
                WorkerScheduler.scheduleRecurringManyAlarm(task.id, ctx, task.phoneNumber, anchor[Calendar.YEAR].toString(),
                        (anchor[Calendar.MONTH] + 1).toString(), anchor[Calendar.DAY_OF_MONTH].toString(),
                        anchor[Calendar.HOUR_OF_DAY].toString(), anchor[Calendar.MINUTE].toString(),
                        task.switchMode, task.hour, task.timeEvery, durCal, task.minute, task.alarmId)
            } else if (task.schType == "recurringOnce") {
                // Starting from the day after this fire time gives the next listed weekday.
                val next = Calendar.getInstance()
                next.timeInMillis = fireTime
                next.add(Calendar.DAY_OF_MONTH, 1)
                next[Calendar.HOUR_OF_DAY] = start[Calendar.HOUR_OF_DAY]
                next[Calendar.MINUTE] = start[Calendar.MINUTE]
                next[Calendar.SECOND] = 0
                next[Calendar.MILLISECOND] = 0
                WorkerScheduler.scheduleRecurringOnceAlarm(task.id, ctx, task.phoneNumber, next[Calendar.YEAR].toString(),
                        (next[Calendar.MONTH] + 1).toString(), next[Calendar.DAY_OF_MONTH].toString(),
                        task.switchMode, task.hour, hour + ":" + min + "_" + task.daysOfWeek, durCal, task.minute, task.alarmId)
                val nextTime = WorkerScheduler.nextRecurringOnceTime(System.currentTimeMillis(), next.timeInMillis, task.daysOfWeek)
                AlarmScheduler.updateNextTime(ctx, task.id, nextTime.toString())
            }
        } catch (e: Exception) {
            Logger.error("FRO_ AlarmWorker Err:" + e.message)
        }

        val intent = Intent("REFRESH_LIST_RECEIVER")
        intent.setPackage(ctx.packageName)
        ctx.sendBroadcast(intent)
        return Result.success()
    }
}
