/*
 * Keeps a table of scheduled calls in ScheduleDatabase and mirrors each row as work in
 * scheduler.AlarmScheduler, imported here as WorkerScheduler. Adding, editing, switching on or off
 * and removing entries first write the row, then schedule or cancel work. The call is chosen by
 * schType ("recurring" or not) and occurFreqSave ("once" or "many"). scheduleUpdate and
 * redeployToWorkers walk every row to rebuild its work, and redeployToWorkers also gives each row
 * a new alarmId. The alarmId kept in a row is what every later cancel is given, and the SIP domain
 * and SIM share one column as "domain@>sim" that readers split again.
 */
package ru.zenvotia.autodialer

import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref.BooleanRef
import model.DialItem
import schedule.ScheduleDatabase
import ads.appodeal.AppUtils
import ads.appodeal.Logger
import scheduler.AlarmScheduler as WorkerScheduler
import java.util.ArrayList
import java.util.Calendar

/**
 * All members share one database helper. Each public call opens it and closes it before returning.
 * The members that use it are synchronized: updateNextTime also runs off the main thread (the
 * scheduler's IO coroutine, AlarmWorker), and must not close the helper under another call.
 */
object AlarmScheduler {

    /**
     * Created lazily from the first Context passed to openDatabase and reused by every later call,
     * which reopens the same instance. Nothing here sets it back to null.
     */
    private var dbHelper: ScheduleDatabase? = null
    /**
     * Base for the alarmIds that redeployToWorkers hands out. It only grows, because each
     * redeployed row adds its own numeric id. It lives only in memory, so it starts again from
     * 100000 in a new process.
     */
    private var idCounter = 100000
    /**
     * Set when scheduleUpdate posts a rebuild and cleared in the finally of runAlarmUpdate. Only
     * sequence 3 reads it, to drop a request that arrives while an earlier rebuild has not yet run
     * or finished.
     */
    private var updatePending = false

    /**
     * Row view that loadEntries builds for cancelAll; of its fields, cancelAll passes schType,
     * occurFreq and alarmId to dispatchAlarmCancel.
     */
    class AlarmItem(var id: Long,
                    var schType: String,
                    var occurFreq: String?,
                    var timeExact: String?,
                    var alarmId: String)

    /**
     * Queues a full rebuild of scheduled work on the main thread and returns at once. Sequence 3
     * may be dropped while a rebuild is pending, and in runAlarmUpdate it spares any item due
     * within 18 minutes of this call. Any other value reschedules every active row.
     */
    fun scheduleUpdate(ctx: Context, sequence: Int) {
        Logger.debug("FAK_ FRO updateAlarmWorkerItems")
        // sequence 3 is skipped while an earlier update is still pending
        if (sequence == 3) {
            if (updatePending) {
                return
            }
        }

        /**
         * One flag is shared by all rows. A row's check may clear it, and runAlarmUpdate sets it
         * back to true after each row, so one row's skip never carries into the next.
         */
        val isExecute = BooleanRef()
        isExecute.element = true
        /**
         * Taken here, not when the posted block runs, so the 18-minute window is measured from the
         * request.
         */
        val curTime = System.currentTimeMillis()

        /**
         * Set before posting, so a sequence-3 call made before this rebuild has run is dropped.
         */
        updatePending = true
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            this.runAlarmUpdate(ctx, sequence, curTime, isExecute)
        }
    }

    /**
     * Cancels and reschedules the work of every active row in the database. Rows whose id is not a
     * number, or whose switchmode is not "on", are passed over. A recurring row whose
     * occurFreqSave is neither "once" nor "many" is left alone. The catch sits outside the loop,
     * so an exception in one row stops the walk and the rows after it keep their current work.
     */
    @Synchronized
    private fun runAlarmUpdate(context: Context, sequence: Int, curTime: Long, isExecute: BooleanRef) {
        Logger.debug("FAK_ FRO updateAlarmWorkerItems running")
        openDatabase(context)
        var cursor: Cursor? = null
        try {
            cursor = dbHelper!!.queryAll()
            cursor.moveToFirst()
            // On an empty table moveToFirst is false and nothing is scheduled.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                    val number = cursor.getString(cursor.getColumnIndexOrThrow("number"))
                    val switchmode = cursor.getString(cursor.getColumnIndexOrThrow("switchmode"))
                    val schType = cursor.getString(cursor.getColumnIndexOrThrow("schType"))
                    val year = cursor.getString(cursor.getColumnIndexOrThrow("year"))
                    val month = cursor.getString(cursor.getColumnIndexOrThrow("month"))
                    val day = cursor.getString(cursor.getColumnIndexOrThrow("day"))
                    val hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"))
                    val min = cursor.getString(cursor.getColumnIndexOrThrow("min"))
                    val occurFreqSave = cursor.getString(cursor.getColumnIndexOrThrow("occurFreqSave"))
                    val timeEverySave = cursor.getString(cursor.getColumnIndexOrThrow("timeEverySave"))
                    val timeExactSave = cursor.getString(cursor.getColumnIndexOrThrow("timeExactSave"))
                    val duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))
                    val occurSave = cursor.getString(cursor.getColumnIndexOrThrow("occurSave"))
                    var occurEverySave = cursor.getString(cursor.getColumnIndexOrThrow("occurEverySave"))
                    val alarmId = cursor.getString(cursor.getColumnIndexOrThrow("alarmId"))
                    val nextTime = cursor.getString(cursor.getColumnIndexOrThrow("nextTime"))
                    var simProvider = ""
                    // SIP domain and SIM are stored together as "domain@>sim"
                    if (occurEverySave.contains("@>")) {
                        // For example, "dom@>2" gives "dom" and "2". The domain goes back into
                        // occurEverySave, which is then passed on in the domain position.
                        val parts = (occurEverySave.split("@>".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray())
                        occurEverySave = parts[0]
                        simProvider = parts[1]
                    }
                    // -1 marks a failed parse, so a row whose id really is -1 is passed over as
                    // well.
                    var idLong = -1L
                    try {
                        idLong = id.toLong()
                    } catch (e: Exception) {
                        Logger.error("BBB_ PWA_" + e.message)
                    }

                    if (idLong != -1L) {
                        if (switchmode.equals("on", ignoreCase = true)) {
                            if (schType.equals("recurring", ignoreCase = true)) {
                                if (occurFreqSave.equals("once", ignoreCase = true)) {
                                    // an item due within 18 minutes of now is not rescheduled
                                    if (sequence == 3) {
                                        try {
                                            // parseNextOccurrence gives today's time only when
                                            // today is a listed day, and -1 otherwise. -1 never
                                            // falls inside the window, so such rows are
                                            // rescheduled.
                                            val schTime = parseNextOccurrence(timeExactSave, curTime)
                                            // 1080000 ms is 18 × 60 × 1000. With curTime at 12:00,
                                            // a time of 11:45 or 12:10 keeps the current work,
                                            // while 12:20 is past 12:18 and is rescheduled.
                                            if (schTime <= (curTime + 1080000L) && (curTime - 1080000L <= schTime)) {
                                                isExecute.element = false
                                            }
                                            Logger.debug("FAK_34 here 1 number=" + number + " schTime=" + schTime + " shiftTime=1080000 curTime=" + curTime)
                                        } catch (e: java.lang.Exception) {
                                            Logger.error("FAK_34 Err:" + e.localizedMessage)
                                        }
                                    }
                                    Logger.debug("FAK_34 here 1 number=" + number + " isExecute=" + isExecute.element)
                                    if (isExecute.element) {
                                        // The old work is cancelled under the row's alarmId before
                                        // new work is scheduled under that same id.
                                        WorkerScheduler.cancelAlarmByDaysOfWeek(context, alarmId)
                                        // As in dispatchAlarm, occurSave goes in the call-type
                                        // position and occurEverySave, now without its SIM, in the
                                        // domain position, with the SIM passed on its own.
                                        WorkerScheduler.scheduleRecurringOnceAlarm(id, context, number, year, month, day, occurSave, occurEverySave, timeExactSave, duration, simProvider, alarmId)
                                    }
                                    // Reset for the next row, whatever this row decided.
                                    isExecute.element = true
                                } else if (occurFreqSave.equals("many", ignoreCase = true)) {
                                    if (sequence == 3) {
                                        try {
                                            // nextTime is compared as epoch milliseconds. Rows
                                            // written by addAlarm and addAlarms hold "-1", which
                                            // never lands in the window, so they are rescheduled.
                                            // Text that is not a number throws here, is logged,
                                            // and also leaves the row to be rescheduled.
                                            val nextTimeMillis = nextTime.toLong()
                                            if (nextTimeMillis <= curTime + 1080000L && curTime - 1080000L <= nextTimeMillis) {
                                                isExecute.element = false
                                            }
                                        } catch (e: java.lang.Exception) {
                                            Logger.error("Err:" + e.localizedMessage)
                                        }
                                    }
                                    Logger.debug("FAK_34 here 2 number=" + number + " isExecute=" + isExecute.element)

                                    if (isExecute.element) {
                                        WorkerScheduler.cancelAlarmByDays(context, alarmId)
                                        WorkerScheduler.scheduleRecurringManyAlarm(id.toString(), context, number, year, month, day, hour, min, occurSave, occurEverySave, timeEverySave, duration, simProvider, alarmId)
                                    }
                                    isExecute.element = true
                                }
                            } else {
                                // Every schType other than "recurring" is handled as one-time.
                                if (sequence == 3) {
                                    try {
                                        // parseDateTime returns -1 when a field is missing or not
                                        // a number, so such rows are rescheduled.
                                        val schTime = parseDateTime(year, month, day, hour, min)
                                        if (schTime <= (curTime + 1080000L) && (curTime - 1080000L <= schTime)) {
                                            isExecute.element = false
                                        }
                                    } catch (e: java.lang.Exception) {
                                        Logger.error("Err:" + e.localizedMessage)
                                    }
                                }
                                Logger.debug("FAK_34 here 3 number=" + number + " isExecute=" + isExecute.element)
                                if (isExecute.element) {
                                    WorkerScheduler.cancelAlarmByTag(context, alarmId)
                                    WorkerScheduler.scheduleOneTimeAlarm(id, context, number, year, month, day, hour, min, occurSave, occurEverySave, duration, simProvider, alarmId)
                                }
                                isExecute.element = true
                            }
                        }
                    }

                    cursor.moveToNext()
                } // while
            }
        } catch (e: java.lang.Exception) {
            Logger.error("FAK_ FRO Err" + e.message)
        } finally {
            try {
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            } catch (e: java.lang.Exception) {
                Logger.error("FAK_ FRO Err" + e.message)
            }
            // Cleared even after an exception, so later sequence-3 requests are not shut out.
            updatePending = false
        }

        dbHelper?.close()

    }



    /**
     * Updates the existing row whose id is rowId as a string and replaces its work. It does not
     * insert a new row.
     */
    @Synchronized
    fun addAlarms(ctx: Context, rowId: Long,
                  numbers: ArrayList<String>,
                  SCTYPE: String?,
                  YEAR: String?,
                  MONTH: String?,
                  DAY: String?,
                  HOUR: String?,
                  MINUTE: String?,
                  CALLTYPE: String?,
                  SIPDOMAIN: String?,
                  OCCURFREQ: String?,
                  TIMEEXACT: String?,
                  TIMEEVERY: String?,
                  duration: String, sim: String, alarmId: String) {
        openDatabase(ctx)
        try {

            // The stored value joins domain and SIM as "domain@>sim" only when sim is non-blank.
            // The scheduler calls below still get SIPDOMAIN and sim separately.
            var rawsimprovider = SIPDOMAIN

            // trim { it <= ' ' } strips spaces and control characters, so "  " counts as blank.
            if (!sim.trim { it <= ' ' }.equals("", ignoreCase = true)) {
                rawsimprovider = SIPDOMAIN + "@>" + sim
            }
            // Every non-blank number rewrites the same row, so after the loop the row holds the
            // last non-blank number. Each number's work is cancelled and scheduled under the one
            // alarmId.
            for (i in numbers.indices) {

                if (!numbers[i].trim { it <= ' ' }.equals("", ignoreCase = true)) {
                    // nextTime goes back to "-1", so until updateNextTime stores a time, a
                    // sequence-3 update will not spare a "many" row.
                    dbHelper!!.updateItem(rowId.toString(), numbers[i], "on", SCTYPE,
                            YEAR, MONTH, DAY, HOUR, MINUTE, CALLTYPE, rawsimprovider, OCCURFREQ, TIMEEXACT, TIMEEVERY, duration,
                            alarmId, "-1")

                    // A null SCTYPE does not equal "recurring" and takes the one-time branch.
                    if (SCTYPE.equals("recurring", ignoreCase = true)) {
                        if (OCCURFREQ.equals("once", ignoreCase = true)) {
                            WorkerScheduler.cancelAlarmByDaysOfWeek(ctx, alarmId)
                            WorkerScheduler.scheduleRecurringOnceAlarm(rowId.toString(), ctx,
                                    numbers[i], YEAR, MONTH, DAY, CALLTYPE, SIPDOMAIN, TIMEEXACT, duration, sim, alarmId)
                        } else if (OCCURFREQ.equals("many", ignoreCase = true)) {
                            WorkerScheduler.cancelAlarmByDays(ctx, alarmId)
                            // A null field throws NullPointerException at !!. The catch below logs
                            // it, and numbers later in the list are not handled.
                            WorkerScheduler.scheduleRecurringManyAlarm(rowId.toString(), ctx,
                                    numbers[i], YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, CALLTYPE, SIPDOMAIN, TIMEEVERY!!, duration, sim, alarmId)
                        }
                    } else {
                        WorkerScheduler.cancelAlarmByTag(ctx, alarmId)
                        WorkerScheduler.scheduleOneTimeAlarm(rowId.toString(), ctx,
                                numbers[i], YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, CALLTYPE, SIPDOMAIN, duration, sim, alarmId)
                    }

                }
            }

        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
        } finally {
            dbHelper?.close()
        }
    }

    @Synchronized
    fun updateNextTime(c: Context, id: String, nextTime: String) {
        try {
            openDatabase(c)
            if (dbHelper != null) {
                dbHelper!!.updateNextTime(id.toLong(), nextTime)
                dbHelper!!.close()
            }
        } catch (e: java.lang.Exception) {
            Logger.error("MRZ_ Err" + e.message)
        }
    }

    @Synchronized
    fun getAllAlarms(c: Context): ArrayList<DialItem> {

        val allAlarms = ArrayList<DialItem>()

        try {
            openDatabase(c)

            var cursor: Cursor? = null
            try {
                cursor = dbHelper!!.queryAll()
                cursor.moveToFirst()

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val number = cursor.getString(cursor.getColumnIndexOrThrow("number"))
                        val switchmode = cursor.getString(cursor.getColumnIndexOrThrow("switchmode"))
                        val schType = cursor.getString(cursor.getColumnIndexOrThrow("schType"))
                        val year = cursor.getString(cursor.getColumnIndexOrThrow("year"))
                        val month = cursor.getString(cursor.getColumnIndexOrThrow("month"))
                        var day = cursor.getString(cursor.getColumnIndexOrThrow("day"))
                        val hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"))
                        val min = cursor.getString(cursor.getColumnIndexOrThrow("min"))
                        val occurFreqSave = cursor.getString(cursor.getColumnIndexOrThrow("occurFreqSave"))
                        val timeEverySave = cursor.getString(cursor.getColumnIndexOrThrow("timeEverySave"))
                        val timeExactSave = cursor.getString(cursor.getColumnIndexOrThrow("timeExactSave"))
                        val duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"))
                        val occurSave = cursor.getString(cursor.getColumnIndexOrThrow("occurSave"))
                        val occurEverySave = cursor.getString(cursor.getColumnIndexOrThrow("occurEverySave"))
                        val alarmId = cursor.getString(cursor.getColumnIndexOrThrow("alarmId"))
                        val nextTime = cursor.getString(cursor.getColumnIndexOrThrow("nextTime"))

                        var callType = occurEverySave
                        var simProvider = ""
                        // callType and sim are split only when the stored value holds "@>".
                        // Otherwise callType keeps the plain domain and sim stays empty.
                        if (occurEverySave.contains("@>")) {
                            val parts = (occurEverySave.split("@>".toRegex())
                                    .dropLastWhile { it.isEmpty() }
                                    .toTypedArray())
                            callType = parts[0]
                            simProvider = parts[1]
                        }
                        // Placeholder built from "-1" ids and empty strings, which the assignments
                        // below overwrite.
                        val alItem = DialItem("-1",
                                "", "", "", "", "",
                                "", "", "", "", "",
                                "", "", "", "", "",
                                "-1", "-1")
                        alItem.alarmId = alarmId
                        alItem.timestamp = nextTime
                        alItem.sim = simProvider
                        alItem.id = id
                        alItem.number = number
                        alItem.swActive = switchmode
                        alItem.schType = schType

                        alItem.sipFlag = occurSave
                        alItem.sipDomain = callType
                        alItem.year = year

                        alItem.month = month

                        // day is zero-padded to two digits
                        try {
                            // For example, "5" (or an already padded "05") becomes "05". A day
                            // that is not a number is kept unchanged.
                            if (day.toInt() < 10) day = "0" + day.toInt()
                        } catch (e: Exception) {
                            Logger.error("Err" + e.message)
                        }
                        alItem.day = day
                        alItem.hour = hour
                        alItem.min = min
                        alItem.callType = occurFreqSave
                        alItem.everyTime = timeEverySave
                        alItem.dur = duration
                        alItem.sim = simProvider
                        Logger.debug("QWS_ BRR_ otexs=" + timeExactSave)
                        alItem.exactTime = timeExactSave
                        allAlarms.add(alItem)


                        // An exception in any row jumps to the catch below, so the list ends at
                        // the row before it.
                        cursor.moveToNext()
                    } // while
                }
            } catch (e: Exception) {
                Logger.error("Err" + e.message)
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed) {
                        cursor.close()
                    }
                } catch (e: Exception) {
                    Logger.error("Err" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        } finally {
            dbHelper?.close()
        }

        return allAlarms
    }

    @Synchronized
    fun getSwitchMode(c: Context, id: String?): String {
        openDatabase(c)
        var switchMode = "on"
        var cursor: Cursor? = null
        try {
            cursor = dbHelper!!.queryById(id ?: "")
            cursor.moveToFirst()
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    switchMode = cursor.getString(cursor.getColumnIndexOrThrow("switchmode"))
                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            Logger.error("Err" + e.message)
        } finally {
            try {
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            } catch (e: Exception) {
                Logger.error("Err" + e.message)
            }
        }

        dbHelper?.close()
        return switchMode
    }

    /**
     * Creates the helper only once, with the first Context it is given, and opens it on every
     * call. A failure to construct or open is logged and not passed on. If construction failed,
     * dbHelper stays null and the next call tries again.
     */
    private fun openDatabase(context: Context) {
        try {
            if (dbHelper == null) {
                dbHelper = ScheduleDatabase(context)
            }
            dbHelper!!.open()
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    @Synchronized
    fun redeployToWorkers(context: Context) {
        try {
            Logger.debug("RDD_ redeployToWorkers")
            // getAllAlarms closes the helper before returning, so it is opened again before the
            // loop writes rows.
            val allAlarms = getAllAlarms(context)
            openDatabase(context)
            for (item in allAlarms) {
                // The old work is cancelled with the alarmId still stored, before the row gets its
                // new one. Here item.callType holds occurFreqSave, as mapped by getAllAlarms.
                WorkerScheduler.cancelAlarmById(context, item.alarmId, item.callType, item.exactTime, item.schType)
                // For example, starting at 100000, rows with ids 3 and 5 get 100003 and 100008,
                // and a second redeploy continues from 100008. A non-numeric id throws here and
                // ends the loop for the rows after it.
                idCounter += item.id.toInt()
                // Rows that are off are passed too. dispatchAlarm schedules nothing for them, but
                // they still get the new alarmId written. sipFlag fills the call-type slot and
                // callType the occurFreq slot, which reverses the mapping made by getAllAlarms.
                dispatchAlarm(context, item.id, item.number, item.year, item.month, item.day, item.hour,
                        item.min, item.sipFlag, item.exactTime, item.everyTime, item.dur, item.callType,
                        item.sipDomain, item.swActive, item.sim, item.schType, idCounter.toString())
                // The SIM is joined back onto the trimmed domain, so the row keeps the
                // "domain@>sim" form that readers split.
                var sipDomain = item.sipDomain
                if (!item.sim.trim { it <= ' ' }.equals("", ignoreCase = true)) {
                    sipDomain = item.sipDomain.trim() + "@>" + item.sim
                }
                // timestamp carries the row's nextTime through unchanged.
                dbHelper!!.updateItem(item.id, item.number, item.swActive, item.schType, item.year,
                        item.month, item.day, item.hour, item.min, item.sipFlag, sipDomain,
                        item.callType, item.exactTime, item.everyTime, item.dur, idCounter.toString(),
                        item.timestamp)
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        } finally {
            dbHelper?.close()
        }
    }


    /**
     * Schedules only when switchMode is "on" and id is a number. The caller must cancel existing work
     * first.
     */
    fun dispatchAlarm(ctx: Context, id: String, number: String, year: String, month: String, day: String, hour: String, min: String,
                      callType: String, exactTime: String, everyTime: String, dur: String, occurFreq: String, sipDomain: String, switchMode: String,
                      sim: String, schType: String, alarmId: String) {

        // -1 marks a failed parse, so an id of "-1" also schedules nothing.
        var idLong = -1L
        try {
            idLong = id.toLong()
        } catch (e: Exception) {
            Logger.error("BBB_ PWA_" + e.message)
        }
        if (idLong != -1L) {
            try {
                Logger.debug("BBB_ PWA_ idLong=" + idLong +
                        ", number=" + number +
                        ", year=" + year +
                        ", month=" + month +
                        ", day=" + day +
                        ", hour=" + hour +
                        ", min=" + min +
                        ", callType=" + callType +
                        ", exactTimeList=" + exactTime +
                        ", everyTimeList=" + everyTime +
                        ", durList=" + dur +
                        ", freqTypeList=" + occurFreq +
                        ", SIPdomain=" + sipDomain +
                        ", sim=" + sim +
                        ", sw=" + switchMode +
                        ", schType=" + schType)
                // Any other switchMode, such as "off", schedules nothing.
                if (switchMode.equals("on", ignoreCase = true)) {
                    // Same branches as addAlarm. A recurring item whose occurFreq is neither
                    // "once" nor "many" schedules nothing. This method does not use the database
                    // and is not synchronized.
                    if (schType.equals("recurring", ignoreCase = true)) {
                        if (occurFreq.equals("once", ignoreCase = true)) {
                            WorkerScheduler.scheduleRecurringOnceAlarm(id, ctx, number, year, month, day, callType, sipDomain, exactTime, dur, sim, alarmId)
                        } else if (occurFreq.equals("many", ignoreCase = true)) {
                            WorkerScheduler.scheduleRecurringManyAlarm(id, ctx, number, year, month, day, hour, min, callType, sipDomain, everyTime, dur, sim, alarmId)
                        }
                    } else {
                        WorkerScheduler.scheduleOneTimeAlarm(id, ctx, number, year, month, day, hour, min, callType, sipDomain, dur, sim, alarmId)
                    }
                }
            } catch (e: Exception) {
                Logger.error("Err" + e.message)
            }
        }
    }



    /**
     * Each non-blank number gets its own row and work under its own alarmId (alarmId + 10 × its
     * index, as weekday alarms add 1..7), so scheduling one number does not cancel the work of the
     * one before. Nothing is cancelled first.
     */
    @Synchronized
    fun addAlarm(c: Context, numbers: ArrayList<String>, schType: String, YEAR: String?, MONTH: String?, DAY: String?, HOUR: String?, MINUTE: String?, callType: String?, SIPdomain: String?, occurFreq: String?, timeExact: String?, timeEvery: String?, duration: String?, sim: String, alarmId: String) {
        var sipDomainWithSim = SIPdomain
        openDatabase(c)
        Logger.debug("SDF_ numbers=" + numbers)
        Logger.debug("SDF_ BBB_ SIPdomain=" + SIPdomain)
        Logger.debug("SDF_ callType=" + callType)
        Logger.debug("SDF_ schType=" + schType)
        Logger.debug("SDF_ freqType=" + occurFreq)
        Logger.debug("SDF_ timeExactSave=" + timeExact)
        Logger.debug("FVV_ addItem duration=" + duration)
        Logger.debug("SDF_ alarmId=" + alarmId)

        // As in addAlarms, only the stored column gets "domain@>sim". The scheduler calls get
        // SIPdomain and sim separately.
        if (!sim.trim { it <= ' ' }.equals("", ignoreCase = true)) {
            sipDomainWithSim = SIPdomain + "@>" + sim
        }
        for (i in numbers.indices) {
            if (!numbers[i].trim { it <= ' ' }.equals("", ignoreCase = true)) {
                // For example, alarmId "500" with numbers ["a", " ", "b"] gives 500 and 520,
                // because blank entries still use up an index. A non-numeric alarmId throws
                // NumberFormatException, which is not caught in this method.
                val alarmId = (alarmId.toInt() + i * 10).toString()
                // The id returned by insertItem becomes the work's id, tying the work to the new
                // row. nextTime starts at "-1".
                val id = dbHelper!!.insertItem(numbers[i], "on", schType,
                        YEAR, MONTH, DAY, HOUR, MINUTE, callType, sipDomainWithSim, occurFreq, timeExact, timeEvery, duration,
                        alarmId, "-1")

                if (schType.equals("recurring", ignoreCase = true)) {
                    if (occurFreq.equals("once", ignoreCase = true)) {
                        WorkerScheduler.scheduleRecurringOnceAlarm(id.toString(), c,
                                numbers[i], YEAR, MONTH, DAY, callType, SIPdomain, timeExact, duration, sim, alarmId)
                    } else if (occurFreq.equals("many", ignoreCase = true)) {
                        WorkerScheduler.scheduleRecurringManyAlarm(id.toString(), c,
                                numbers[i], YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, callType, SIPdomain, timeEvery!!, duration, sim, alarmId)
                    }
                } else {
                    WorkerScheduler.scheduleOneTimeAlarm(id.toString(), c,
                            numbers[i], YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, callType, SIPdomain, duration, sim, alarmId)
                }


            }


        }

        // Reached only when no call in the loop threw.
        dbHelper?.close()
    }


    @Synchronized
    fun setOn(ctx: Context, id: String, number: String, schType: String,
              YEAR: String?, MONTH: String?, DAY: String?,
              HOUR: String?, MINUTE: String?, callType: String, SIPdomain: String, duration: String, occurFreq: String, timeExact: String?, timeEvery: String?, sim: String, alarmId: String) {

        // If id is not a number, idLong stays 0, so the switch update targets id 0 while the work
        // is still scheduled under the string id.
        var idLong = 0L
        openDatabase(ctx)

        try {
            idLong = id.toLong()
        } catch (e: java.lang.Exception) {
            Logger.error("err" + e.localizedMessage)
        }

        // The switch is written and the helper closed before the work is scheduled. Scheduling
        // happens even if the update failed.
        if (dbHelper != null) {
            try {
                dbHelper!!.updateSwitchMode(idLong, "on")
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            } finally {
                dbHelper?.close()
            }
        }

        if (schType.equals("recurring", ignoreCase = true)) {
            if (occurFreq.equals("once", ignoreCase = true)) {
                WorkerScheduler.scheduleRecurringOnceAlarm(id, ctx, number, YEAR, MONTH, DAY, callType, SIPdomain, timeExact, duration, sim, alarmId)
            } else if (occurFreq.equals("many", ignoreCase = true)) {
                WorkerScheduler.scheduleRecurringManyAlarm(id, ctx, number, YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, callType, SIPdomain, timeEvery!!, duration, sim, alarmId)
            }
        } else {
            WorkerScheduler.scheduleOneTimeAlarm(id, ctx, number, YEAR!!, MONTH!!, DAY!!, HOUR!!, MINUTE!!, callType, SIPdomain, duration, sim, alarmId)
        }


    }


    @Synchronized
    fun setOff(c: Context, id: String, occurFreq: String?, timeExact: String?, type: String?, alarmId: String) {
        Logger.debug("FKK_ setOff")
        openDatabase(c)
        if (dbHelper == null) {
            dispatchAlarmCancel(c, type, occurFreq, alarmId)
        } else {

            try {
                dbHelper!!.updateSwitchMode(id.toLong(), "off")
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            } finally {
                dbHelper?.close()
            }
            dispatchAlarmCancel(c, type, occurFreq, alarmId)

        }
    }

    @Synchronized
    fun cancelAll(c: Context) {
        // Work is cancelled before the rows are deleted, because the alarm ids are read from those
        // rows. loadEntries closes the database, which is why it is opened after it.
        for (item in loadEntries(c)) {
            // schType and occurFreq pick the cancel call, just as they picked the schedule call.
            dispatchAlarmCancel(c, item.schType, item.occurFreq, item.alarmId)
        }
        openDatabase(c)
        if (dbHelper != null) {
            try {
                dbHelper!!.deleteAll()
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            } finally {
                dbHelper?.close()
            }
        }

    }

    @Synchronized
    fun removeAlarm(c: Context, id: String, occurFreq: String?, timeExact: String?, type: String?, alarmId: String, number: String?) {

        openDatabase(c)
        try {
            dbHelper!!.deleteById(id.toLong())
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
        } finally {
            dbHelper?.close()
        }

        dispatchAlarmCancel(c, type, occurFreq, alarmId)

        number?.let { AppUtils.removeContactNameCache(c, it) }
    }

    /**
     * Picks the cancel call with the same schType and occurFreq branches used for scheduling. A
     * null type does not equal "recurring" and goes to cancelAlarmByTag. A recurring item with a
     * null or other occurFreq cancels nothing.
     */
    private fun dispatchAlarmCancel(context: Context, type: String?, occurFreq: String?, alarmID: String) {
        if (type.equals("recurring", ignoreCase = true)) {
            if (occurFreq.equals("once", ignoreCase = true)) {
                WorkerScheduler.cancelAlarmByDaysOfWeek(context, alarmID)
            } else if (occurFreq.equals("many", ignoreCase = true)) {
                WorkerScheduler.cancelAlarmByDays(context, alarmID)
            }
        } else {
            WorkerScheduler.cancelAlarmByTag(context, alarmID)
        }
    }

    @Synchronized
    private fun loadEntries(context: Context): ArrayList<AlarmItem> {
        val scheduleEntries = ArrayList<AlarmItem>()

        openDatabase(context)
        var cursor: Cursor? = null
        try {
            cursor = dbHelper!!.queryAll()
            cursor.moveToFirst()

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                    val schType = cursor.getString(cursor.getColumnIndexOrThrow("schType"))
                    val occurFreq = cursor.getString(cursor.getColumnIndexOrThrow("occurFreqSave"))
                    val timeExact = cursor.getString(cursor.getColumnIndexOrThrow("timeExactSave"))
                    val alarmId = cursor.getString(cursor.getColumnIndexOrThrow("alarmId"))

                    val nextEntry = AlarmItem(-1, "", "", "", "")
                    nextEntry.id = id.toLong()
                    nextEntry.schType = schType
                    nextEntry.timeExact = timeExact
                    nextEntry.occurFreq = occurFreq
                    nextEntry.alarmId = alarmId
                    scheduleEntries.add(nextEntry)

                    cursor.moveToNext()
                }
            }
        } catch (e: Exception) {
            Logger.error("Err" + e.message)
        } finally {
            try {
                if (cursor != null && !cursor.isClosed) cursor.close()
            } catch (e: java.lang.Exception) {
                Logger.error("Err" + e.message)
            }
        }

        dbHelper?.close()
        return scheduleEntries
    }


    /**
     * Builds epoch milliseconds in the default time zone from text fields, with seconds and
     * milliseconds zeroed. The month text is 1-based and is shifted for Calendar's 0-based field,
     * so "3" becomes Calendar.MARCH. Any null field, or any trimmed field that is not an integer,
     * gives -1. Calendar is lenient by default, so a minute of "75" rolls over into the next hour
     * instead of failing.
     */
    private fun parseDateTime(YEAR: String?, MONTH: String?, DAY: String?, HOUR: String?, MINUTE: String?): Long {
        val schedTime = Calendar.getInstance()
        var mScheduledTime: Long = -1
        schedTime.timeInMillis = System.currentTimeMillis()

        if (YEAR != null && MONTH != null && DAY != null && HOUR != null && MINUTE != null) {
            try {
                schedTime.set(Calendar.YEAR, YEAR.trim { it <= ' ' }.toInt())
                schedTime.set(Calendar.MONTH, MONTH.trim { it <= ' ' }.toInt() - 1)
                schedTime.set(Calendar.DATE, DAY.trim { it <= ' ' }.toInt())
                schedTime.set(Calendar.HOUR_OF_DAY, HOUR.trim { it <= ' ' }.toInt())
                schedTime.set(Calendar.MINUTE, MINUTE.trim { it <= ' ' }.toInt())
                schedTime.set(Calendar.SECOND, 0)
                schedTime.set(Calendar.MILLISECOND, 0)
                mScheduledTime = schedTime.timeInMillis
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }

        }
        return mScheduledTime
    }



    // Input has the form "HH:mm_days"; returns today's time if today is one of the days, else -1
    private fun parseNextOccurrence(timeExact: String?, curTime: Long): Long {

        // -1 is returned when today is not a listed day, when there is no "_", or on any parse
        // error.
        var mScheduledTime = -1L
        var hour = 0
        var minute = 0
        var scheduledDays : ArrayList<Int>

        try {
            if (timeExact != null) {
                // Text without "_" leaves the result at -1.
                if (timeExact.contains("_")) {
                    // Only the first "_" separates the time from the "_"-joined days, so only it
                    // becomes "=". An "=" already in the input also splits; the first two parts are used.
                    val marked = timeExact.replaceFirst("_", "=")

                    // For example, "07:05_2_4" becomes "07:05=2_4", which gives time "07:05" and
                    // days "2_4". "07:05_" keeps one part once the trailing empty one is dropped,
                    // so parts[1] throws and -1 is returned.
                    val parts = (marked.split("=".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray())

                    val time = parts[0]

                    val days = parts[1]

                    // The values parseDaysOfWeek returns are compared as they are, with no further
                    // conversion here.
                    scheduledDays = WorkerScheduler.parseDaysOfWeek(days)

                    // cal starts at curTime, so only hour, minute, second and millisecond change
                    // below and the date stays the day of curTime.
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = curTime
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). parseDaysOfWeek's
                    // values are compared against it directly.
                    val ctDayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)

                    var inDays = false


                    for (day in scheduledDays) {
                        if (day == ctDayOfWeek) {
                            inDays = true
                        }
                    }
                    // An empty time, or one without ":", also leaves -1.
                    if (inDays) {
                        if (!"".equals(time, ignoreCase = true)) {
                            if (time.contains(":")) {
                                val hm = (time.split(":".toRegex())
                                        .dropLastWhile { it.isEmpty() }
                                        .toTypedArray())

                                // "07:05" gives hour 7 and minute 5. "07:" loses its empty minute
                                // part, so hm[1] throws and the result stays -1. The time returned
                                // may already be earlier than curTime.
                                hour = hm[0].toInt()
                                minute = hm[1].toInt()
                                cal.set(Calendar.HOUR_OF_DAY, hour)
                                cal.set(Calendar.MINUTE, minute)
                                cal.set(Calendar.SECOND, 0)
                                cal.set(Calendar.MILLISECOND, 0)
                                mScheduledTime = cal.timeInMillis
                            }
                        }
                    }


                }
            }

        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }


        return mScheduledTime
    }
}
