/*
 * Tests the scheduled-call path from start to end, using a real WorkManager and the app's own
 * screens. Each test saves an item through the add screen or the scheduler, runs its enqueued work
 * by hand, and checks three things: what the worker starts, what the call screen does with
 * permissions and the ask-before setting, and how the work is enqueued again. Static state in the
 * scheduler, the call service and the deadline is reset before each test. WorkManager is replaced
 * by an instance with synchronous executors, so enqueuing has finished before the next line runs.
 */
package ru.zenvotia.autodialer

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.preference.SwitchPreference
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ads.appodeal.AppUtils
import ads.appodeal.CallHelper
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.zenvotia.autodialer.activities.AddItemActivity
import ru.zenvotia.autodialer.activities.SettingActivity
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.DurationPicker2
import settings.AppSettings
import java.util.Calendar
import java.util.UUID

/** Issue 9: scheduled calls fire through AlarmWorker and ScheduleAlarmCallActivity, and are re-armed. */
@RunWith(RobolectricTestRunner::class)
class AlarmWorkerTest {

    /**
     * Robolectric's Application for this test; every screen, broadcast and permission grant below
     * goes through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built fresh in setUp and installed as the delegate, so WorkManager.getInstance inside app
     * code returns this instance.
     */
    private lateinit var wm: WorkManagerImpl

    @Before
    fun setUp() {
        // Objects keep state between tests: the database helper (with the previous context),
        // the pending-update flag, the service flag and the call deadline.
        AlarmScheduler::class.java.getDeclaredField("dbHelper").apply { isAccessible = true }.set(null, null)
        // Reset so a reschedule left pending by an earlier test cannot change whether this test
        // enqueues work.
        AlarmScheduler::class.java.getDeclaredField("updatePending").apply { isAccessible = true }.set(null, false)
        CallService::class.java.getDeclaredField("serviceRunning").apply { isAccessible = true }.set(null, false)
        // A deadline of -1 here lets a test that checks the deadline see only the value set by its
        // own worker run.
        CallHelper.setTimerDeadline(-1L)
        // Synchronous executors make enqueue, cancel and database writes complete inside the
        // calling method, so enqueued() can read the result at once.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        wm = WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true)
        // From here on, app code that asks for WorkManager gets this instance rather than a
        // default one.
        WorkManagerImpl.setDelegate(wm)
    }

    /**
     * Clears the delegate so the next test cannot reach this test's WorkManager and its database.
     */
    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /**
     * Fails unless exactly one ENQUEUED request carries the tag, then loads its WorkSpec to read
     * the input data. After a re-arm, the earlier request must therefore no longer be enqueued.
     */
    private fun enqueued(tag: String): WorkSpec = wm.workDatabase.workSpecDao()
        .getWorkSpec(wm.getWorkInfosByTag(tag).get().single { it.state == WorkInfo.State.ENQUEUED }.id.toString())!!

    /** Runs the enqueued work of [tag] as WorkManager does when its time comes. */
    private fun fire(tag: String): ListenableWorker.Result {
        // Takes the id and input from the stored spec so the worker sees the same data WorkManager
        // would pass it.
        val spec = enqueued(tag)
        // Hand-built parameters with the tag as the only tag, and the test's executors and
        // database for progress and foreground updates.
        val params = WorkerParameters(UUID.fromString(spec.id), spec.input, listOf(tag), WorkerParameters.RuntimeExtras(),
            0, 0, SynchronousExecutor(), wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // Calls doWork directly on the test thread, so WorkManager does not mark the enqueued
        // entry as run.
        return AlarmWorker(app, params).doWork()
    }

    /**
     * Drives the real add screen, so the saved item is exactly what the form produces. Fails
     * unless the scheduler then holds a single alarm.
     */
    private fun addItem(fill: (AddItemActivity) -> Unit): model.DialItem {
        val add = Robolectric.buildActivity(AddItemActivity::class.java, Intent(app, AddItemActivity::class.java)).setup().get()
        // Every item gets this number, which later tests expect in the extras and the tel: URI.
        add.findViewById<EditText>(R.id.numbers_et).setText("+15550005")
        fill(add)
        // Saving stores the alarm and enqueues its work before the method returns, because the
        // executors are synchronous.
        add.findViewById<android.view.View>(R.id.save_btn).performClick()
        return AlarmScheduler.getAllAlarms(app).single()
    }

    /**
     * Pops the next started activity and requires it to be a direct ACTION_CALL, not the call
     * screen.
     */
    private fun startedCall(): Intent {
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        return call
    }

    @Test
    fun oneTimeItemFiresTheCallWithItsSimAndDuration() {
        // Spinner position 1 is expected to become "sim2" in the extras and slot 1 on the call.
        val item = addItem {
            it.findViewById<Spinner>(R.id.sim_spinner).setSelection(1)
            it.findViewById<TextView>(R.id.duration_txt).performClick()
            val picker = ShadowDialog.getLatestDialog() as DurationPicker2
            // Sets 0 hours, 2 minutes and 30 seconds, which the item stores as "2:30".
            picker.updateTime(0, 2, 30)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the dialog's click handling reach the form before saving.
            ShadowLooper.idleMainLooper()
        }
        assertEquals("2:30", item.dur)
        // Drops anything the add screen started, so the next check sees only what the worker
        // launched.
        shadowOf(app).clearNextStartedActivities()

        assertEquals(ListenableWorker.Result.success(), fire(item.alarmId))
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(ScheduleAlarmCallActivity::class.java.name, screen.component!!.className)
        assertEquals("+15550005", screen.getStringExtra("number"))
        assertEquals("sim2", screen.getStringExtra("sim"))
        // The duration turned into milliseconds: (2 × 60 + 30) × 1000 = 150000.
        assertEquals(150000L, CallHelper.getTimerDeadline())

        // Ask-before is off: the screen dials at once on the second SIM and closes.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        // The screen is built only after permissions are granted, so it dials during setup without
        // asking.
        val activity = Robolectric.buildActivity(ScheduleAlarmCallActivity::class.java, screen).setup().get()
        val call = startedCall()
        assertEquals("tel:+15550005", call.dataString)
        // The SIM choice reaches the dialer as a slot extra: "sim2" becomes 1.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1))
        // A call also starts the call service.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recurringItemIsReArmedForItsNextDay() {
        // Tomorrow and yesterday's weekday: after tomorrow's call the next is six days later.
        val keys = listOf("su", "mo", "tu", "we", "th", "fr", "sa")
        // Five minutes ahead, so the first run falls on a later day, not at a time that has
        // already passed.
        val start = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes keys. If
        // start falls on a Wednesday, days is [th, tu].
        val days = listOf(1, -1).map { d -> keys[(start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, d) }[Calendar.DAY_OF_WEEK] - 1] }
        val item = addItem {
            it.findViewById<android.widget.RadioGroup>(R.id.sch_type_rg).check(R.id.rb_weekdays)
            for (d in keys) it.findViewById<AppCompatCheckBox>(
                app.resources.getIdentifier("day_$d", "id", app.packageName)).isChecked = d in days
        }
        // Builds the item's saved date and time shifted by plusDays, with seconds and milliseconds
        // at zero. It uses month − 1 because Calendar months start at 0.
        fun at(plusDays: Int) = Calendar.getInstance().apply {
            set(item.year.toInt(), item.month.toInt() - 1, item.day.toInt(), item.hour.toInt(), item.min.toInt(), 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, plusDays)
        }.timeInMillis
        // The first run is expected on the day after the saved date. In the Wednesday case that is
        // Thursday.
        assertEquals(at(1), enqueued(item.alarmId).input.getLong("SCH_TASK_TIME", 0))

        fire(item.alarmId)
        assertEquals(ScheduleAlarmCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // After firing, only the new request remains enqueued, set six days after the saved date:
        // the next Tuesday in the example.
        assertEquals(at(6), enqueued(item.alarmId).input.getLong("SCH_TASK_TIME", 0))
        // The stored item's timestamp is updated to the same new time as the work input.
        assertEquals(at(6).toString(), AlarmScheduler.getAllAlarms(app).single().timestamp)
    }

    @Test
    fun askBeforeShowsTheConfirmationAndOkDials() {
        // Turned on as a user would: Settings > "Ask before a scheduled call".
        val settings = Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).setup().get()
        // Lets the settings fragment attach before it is looked up.
        ShadowLooper.idleMainLooper()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingActivity.PrefsFragment
        // Clicking the switch must save the setting that the call screen reads.
        fragment.findPreference<SwitchPreference>("set_alertalarm")!!.performClick()
        assertTrue(AppSettings.getSettings(app).isAskBeforeScheduledCall())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Posts the call screen as an alarm would, with SIM "sim1".
        AppUtils.startCallFromAlarm(app, "+15550006", -1L, 0L, 1, "sim1")
        val activity = Robolectric.buildActivity(ScheduleAlarmCallActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The confirmation shows the number exactly as it was passed in.
        assertEquals("+15550006", dialog.findViewById<TextView>(R.id.textView2_sch)!!.text.toString())
        // Nothing is dialled while the confirmation is open.
        assertTrue(shadowOf(app).nextStartedActivity == null)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work that the OK button posts, before checking for the call.
        ShadowLooper.idleMainLooper()
        assertEquals("tel:+15550006", startedCall().dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun askBeforeShowsANumberEndingInACommaAndWaits() {
        // Sets the flag directly, skipping the settings screen used in the test above.
        AppSettings.getSettings(app).setAskBeforeScheduledCall(true)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        AppUtils.startCallFromAlarm(app, "+15550006,", -1L, 0L, 1, "sim1")
        Robolectric.buildActivity(ScheduleAlarmCallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // A nullable cast, so a missing dialog fails on the text comparison ("null") rather than
        // on the cast.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        assertEquals("+15550006 " + app.getString(R.string.ext), dialog?.findViewById<TextView>(R.id.textView2_sch)?.text.toString())
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }

    @Test
    fun withoutCallPermissionTheCallGoesAheadOnceGranted() {
        // No permission is granted before the screen is built, so it must ask instead of dialling.
        AppUtils.startCallFromAlarm(app, "+15550007", -1L, 0L, 1, "sim1")
        val activity: Activity = Robolectric.buildActivity(ScheduleAlarmCallActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The screen stays open while the request is pending.
        assertFalse(activity.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Sends the grant result straight to the activity, as the system would after the user
        // allows it.
        activity.onRequestPermissionsResult(80, arrayOf(Manifest.permission.CALL_PHONE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("tel:+15550007", startedCall().dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exactAlarmPermissionBroadcastReschedules() {
        // One hour ahead, so the one-time alarm lies in the future and gets enqueued.
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        // Calendar months start at 0, so one is added to store the month the way the form saves
        // it. The last argument, "500", is the id and also the work tag used below.
        AlarmScheduler.addAlarm(app, arrayListOf("+15550008"), "one_time", at[Calendar.YEAR].toString(),
            (at[Calendar.MONTH] + 1).toString(), at[Calendar.DAY_OF_MONTH].toString(), at[Calendar.HOUR_OF_DAY].toString(),
            at[Calendar.MINUTE].toString(), "0", "", "once", "", "", "-1:-1", "sim1", "500")
        // The work is gone, as when the permission was taken away.
        wm.cancelAllWorkByTag("500")

        // The system broadcast for an exact-alarm permission change; the app's receiver must
        // enqueue saved alarms again.
        app.sendBroadcast(Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"))
        // Runs the receiver on the main looper before the check.
        ShadowLooper.idleMainLooper()
        // The new request's input holds the item as JSON. It must parse back to a ScheduleItem
        // with the saved number.
        assertEquals("+15550008", Gson().fromJson(enqueued("500").input.getString("SCH_TASK"), schedule.ScheduleItem::class.java).phoneNumber)
    }
}
