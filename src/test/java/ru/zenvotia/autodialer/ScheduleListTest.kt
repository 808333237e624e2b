/*
 * Drives the main screen and the item editor under Robolectric to check that scheduled calls are
 * stored through AlarmScheduler, armed as WorkManager jobs, and shown, switched and deleted in the
 * list. Most tests add items through addItem, which starts AddItemActivity from the menu's intent
 * or from a given one, lets a lambda fill the form, saves, and then pauses and resumes the main
 * activity so the list reloads. Assertions then read three sources: the stored rows, the enqueued
 * WorkSpec tagged with the item's alarm id, and the RecyclerView rows after a forced layout. setUp
 * must run before any of this, so that work is enqueued and cancelled inline and is visible at
 * once.
 */
package ru.zenvotia.autodialer

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.zenvotia.autodialer.activities.AddItemActivity
import schedule.ScheduleItem
import settings.AppSettings
import java.util.Calendar

/** Issue 8: add, list, edit, switch and delete scheduled calls from the main screen. */
@RunWith(RobolectricTestRunner::class)
class ScheduleListTest {

    /**
     * The Robolectric application, passed to AlarmScheduler, WorkManager and every resource lookup
     * in the tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installed as the WorkManager delegate in setUp and queried directly, for work by tag and for
     * the stored WorkSpec.
     */
    private lateinit var wm: WorkManagerImpl
    /**
     * Kept so addItem can pause and resume the main screen after each save, and so the list and
     * menu can be reached.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The object keeps its database helper (with the previous test's context); WorkManager
        // runs on the test thread with an in-memory database.
        AlarmScheduler::class.java.getDeclaredField("dbHelper").apply { isAccessible = true }.set(null, null)
        // Both executors are synchronous, so enqueue and cancel complete before the call returns
        // and works() needs no idling.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        wm = WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true)
        // From here the app's WorkManager calls reach this instance; tearDown sets the delegate
        // back to null, so a later test cannot reach a manager bound to this test's application.
        WorkManagerImpl.setDelegate(wm)
        // Built with the launcher intent and taken through setup, which creates, starts and
        // resumes it.
        main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // Runs work posted during the launch, such as the first load of the list.
        ShadowLooper.idleMainLooper()
        // Drops the activities recorded during the launch, so addItem's nextStartedActivity
        // returns the editor's intent and nothing older.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Runs after every test, including failed ones.
     */
    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /** Opens the editor the way the menu does, fills it in with [fill] and saves; back to the main screen. */
    private fun addItem(fill: (AddItemActivity) -> Unit = {}, intent: Intent? = null) {
        // Without an intent, the menu click starts the editor and the shadow returns the intent it
        // recorded.
        val start = intent ?: run {
            shadowOf(main.get()).clickMenuItem(R.id.action_add_item)
            shadowOf(main.get()).nextStartedActivity
        }
        // The intent must be explicit and name the editor; component!! fails on an implicit one.
        assertEquals(AddItemActivity::class.java.name, start.component!!.className)
        // A fresh controller creates the editor from the intent alone, so an edit intent brings
        // its extras into the form.
        val add = Robolectric.buildActivity(AddItemActivity::class.java, start).setup().get()
        fill(add)
        add.findViewById<View>(R.id.save_btn).performClick()
        // Saving must finish the editor; a validation failure would leave it open and stop the
        // test here.
        assertTrue(add.isFinishing)
        // Pause and resume stand in for coming back from the editor, and idling runs the reload
        // this may post.
        main.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 1920 pixels, so the adapter's rows exist
     * as child views before row() reads them.
     */
    private fun rows(): RecyclerView {
        val list = main.get().findViewById<RecyclerView>(R.id.list_ufl)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        ShadowLooper.idleMainLooper()
        return list
    }

    /**
     * Looks up a view id by its resource name, used for the day_su to day_sa checkboxes built from
     * key strings.
     */
    private fun resId(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
    /**
     * Child i of the laid-out list; row() is the first attached row.
     */
    private fun row(i: Int = 0): View = rows().getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun stored() = AlarmScheduler.getAllAlarms(app)
    /**
     * All work with this tag in any state, cancelled work included; callers filter by state.
     */
    private fun works(tag: String) = wm.getWorkInfosByTag(tag).get()
    /**
     * single() fails unless exactly one work with the tag is ENQUEUED, so each call also checks
     * that no duplicate was armed.
     */
    private fun enqueued(tag: String): WorkSpec = wm.workDatabase.workSpecDao()
        .getWorkSpec(works(tag).single { it.state == WorkInfo.State.ENQUEUED }.id.toString())!!

    /**
     * Rebuilds the stored time from the item's string fields; the month is stored from 1 and
     * Calendar counts from 0, so "1" becomes January (0), and seconds and milliseconds are zeroed
     * to match a time kept to the minute.
     */
    private fun time(item: model.DialItem) = Calendar.getInstance().apply {
        set(item.year.toInt(), item.month.toInt() - 1, item.day.toInt(), item.hour.toInt(), item.min.toInt(), 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun addsAOneTimeCallAndListsIt() {
        // Only the number is filled in, so the schedule type and time are the editor's defaults.
        addItem({ it.findViewById<EditText>(R.id.numbers_et).setText("+15550001") })

        // single() also proves that one save stored exactly one row.
        val item = stored().single()
        assertEquals("one_time", item.schType)
        // Five minutes from now by default, to the minute.
        val at = time(item)
        // The stored minute must lie within two minutes of now plus 300000 ms; for example, saved
        // at 10:00:40 and stored as 10:05, it is 260000 ms away, 40000 off.
        assertTrue(Math.abs(at - System.currentTimeMillis() - 300000) < 120000)
        // The work's input must carry the same moment to the millisecond, so the job fires at the
        // stored minute.
        assertEquals(at, enqueued(item.alarmId).input.getLong("SCH_TASK_TIME", 0))

        val r = row()
        assertEquals("+15550001", text(r, R.id.number))
        // A one-time row's parameter label contains the not-repeat text.
        assertTrue(text(r, R.id.alarm_parameter).contains(app.getString(R.string.not_repeat)))
        // The time column shows the time of day only, formatted as DateUtils does with
        // FORMAT_SHOW_TIME.
        assertEquals(android.text.format.DateUtils.formatDateTime(app, at, android.text.format.DateUtils.FORMAT_SHOW_TIME),
            text(r, R.id.time))
    }

    @Test
    fun addsAWeekdayCallForTwoDaysAndSchedulesTheNextOfThem() {
        // Tomorrow and yesterday's weekday: the next call is tomorrow. The day before today
        // mostly comes first in mo..su order, so keeping only the first listed day would miss it.
        val keys = listOf("su", "mo", "tu", "we", "th", "fr", "sa")
        // Five minutes ahead, matching the editor's default time for a new item.
        val start = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        val next = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        val prev = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and keys starts at Sunday, so
        // subtracting one indexes it; a Wednesday (4) gives keys[3], "we".
        val days = listOf(keys[next[Calendar.DAY_OF_WEEK] - 1], keys[prev[Calendar.DAY_OF_WEEK] - 1])
        addItem({
            it.findViewById<EditText>(R.id.numbers_et).setText("+15550002")
            // Switches the editor to weekday scheduling, which shows the day checkboxes.
            it.findViewById<android.widget.RadioGroup>(R.id.sch_type_rg).check(R.id.rb_weekdays)
            // Every day is ticked for a new item: the user leaves just the two.
            for (d in keys) it.findViewById<AppCompatCheckBox>(resId("day_$d")).isChecked = d in days
        })

        val item = stored().single()
        // Builds the expected weekday slots in mo..su order, with each unticked day as "null";
        // ticking tu and sa gives "null_tu_null_null_null_sa_null".
        val slots = listOf("mo", "tu", "we", "th", "fr", "sa", "su").joinToString("_") { if (it in days) it else "null" }
        // exactTime is the two-digit hour and minute joined by a colon, an underscore, then the
        // slots.
        assertEquals(item.hour.padStart(2, '0') + ":" + item.min.padStart(2, '0') + "_" + slots, item.exactTime)
        val spec = enqueued(item.alarmId)
        // The work fires exactly one day after the stored date and time, on the first of the two
        // days to come.
        assertEquals(Calendar.getInstance().apply { timeInMillis = time(item); add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis, spec.input.getLong("SCH_TASK_TIME", 0))
        // The task JSON in the work's input carries the same slots as the stored row.
        assertEquals(slots, Gson().fromJson(spec.input.getString("SCH_TASK"), ScheduleItem::class.java).daysOfWeek)
        val label = text(row(), R.id.alarm_parameter)
        val names = mapOf("mo" to "Mo", "tu" to "Tu", "we" to "We", "th" to "Th", "fr" to "Fr", "sa" to "Sa", "su" to "Su")
        // The label shows the two-letter name of each ticked day and of no other day; the label
        // itself is the failure message.
        for ((k, v) in names) assertEquals(label, k in days, label.contains(v))
    }

    @Test
    fun editsSwitchesAndDeletesAnItem() {
        addItem({ it.findViewById<EditText>(R.id.numbers_et).setText("+15550003") })
        // Kept to compare the row's id after the edit.
        val before = stored().single()

        // A row tap opens the editor with the row's 17 extras; saving updates that row.
        row().findViewById<View>(R.id.item_ll).performClick()
        // The row tap's intent is kept and handed to addItem below, which then skips the menu.
        val edit = shadowOf(main.get()).nextStartedActivity
        assertEquals(17, edit.extras!!.size())
        addItem({
            // Runs inside the editor before any change: the form must already hold the stored
            // number from the extras.
            assertEquals("+15550003", it.findViewById<EditText>(R.id.numbers_et).text.toString())
            it.findViewById<EditText>(R.id.numbers_et).setText("+15550004")
        }, edit)
        val after = stored().single()
        // The same id means the edit updated the row rather than adding one.
        assertEquals(before.id, after.id)
        assertEquals("+15550004", after.number)
        assertEquals("+15550004", text(row(), R.id.number))
        // Still exactly one ENQUEUED work for the alarm after the edit, not the old and the new
        // one.
        enqueued(after.alarmId)

        // Off cancels the work, on enqueues it again.
        val sw = row().findViewById<SwitchCompat>(R.id.btnSwActiv)
        // A click toggles the switch and runs its listener, as a tap would.
        sw.performClick()
        assertEquals("off", stored().single().swActive)
        // Cancelled work stays in works(), so the check is that none of it is still ENQUEUED.
        assertTrue(works(after.alarmId).none { it.state == WorkInfo.State.ENQUEUED })
        sw.performClick()
        assertEquals("on", stored().single().swActive)
        enqueued(after.alarmId)

        // Long-press offers delete and edit, and does not open the editor as well.
        assertTrue(row().findViewById<View>(R.id.item_ll).performLongClick())
        // The long-press must not have started the editor too.
        assertNull(shadowOf(main.get()).nextStartedActivity)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the dialog's list is delete; the view argument may be null because the list's
        // click handling receives only the position.
        menu.listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(stored().isEmpty())
        assertTrue(works(after.alarmId).none { it.state == WorkInfo.State.ENQUEUED })
        // An empty list hides the RecyclerView.
        assertEquals(View.GONE, rows().visibility)
    }

    @Test
    fun aRecycledRowShowsAndSwitchesOnlyItsOwnItem() {
        // A and B in five minutes, B switched off, and a past call C whose limit has no seconds.
        for (n in listOf("+15550011", "+15550012")) addItem({ it.findViewById<EditText>(R.id.numbers_et).setText(n) })
        // Reads B's stored fields, which setOff needs.
        val b = stored().single { it.number == "+15550012" }
        // Switches B off through the scheduler directly, not through the row's switch.
        AlarmScheduler.setOff(app, b.id, b.callType, b.exactTime, b.schType, b.alarmId)
        // C is written straight to the store with a past date; its "2" is what the row later shows
        // as 2 minutes.
        AlarmScheduler.addAlarm(app, arrayListOf("+15550013"), "one_time", "2020", "1", "7",
            "10", "5", "0", "", "once", "10:05", "", "2", "", "777")
        // The broadcast is limited to this package and makes the main screen reload the list with
        // all three items.
        app.sendBroadcast(Intent("REFRESH_LIST_RECEIVER").setPackage(app.packageName))
        val list = rows()
        // Three reloads of a non-empty list so far, one divider.
        assertEquals(1, list.itemDecorationCount)
        val adapter = list.adapter as ru.zenvotia.autodialer.adapters.DialAdapter
        // Adapter positions are taken as the indexes of the stored list.
        val order = stored().map { it.number }
        fun state(n: String) = stored().single { it.number == n }.swActive
        // One holder bound to items in turn, as the list does when it recycles a row.
        val holder = adapter.onCreateViewHolder(list, 1)
        fun bind(n: String) = adapter.onBindViewHolder(holder, order.indexOf(n))
        // Binding A after B changes the switch from off to on; this must not write back to either
        // item.
        bind("+15550012"); bind("+15550011")
        assertTrue(holder.swActiveItem.isChecked)
        // Binding A over B's holder must not have switched B on.
        assertEquals("off", state("+15550012"))
        bind("+15550013")
        // Binding C must not have changed A, whose state the holder showed before.
        assertEquals("on", state("+15550011"))
        // C's duration text shows 2 followed by the minutes label.
        assertTrue(holder.durTxt.text.contains("2 " + app.getString(R.string.min)))
        bind("+15550011"); bind("+15550012")
        // Back on B the switch shows B's own off state, not a left-over from A.
        assertFalse(holder.swActiveItem.isChecked)
    }

    @Test
    fun severalNumbersGetTheirOwnAlarmsAndASipRowKeepsItsDomain() {
        // Turns on the SIP option so the call type spinner offers SIP at index 1.
        AppSettings.getPreferences(app).isEnableSipTypeCall = true
        addItem({
            // Two numbers, one per line, are to become two stored rows.
            it.findViewById<EditText>(R.id.numbers_et).setText("alice\nbob")
            it.findViewById<android.widget.Spinner>(R.id.call_type_spinner).setSelection(1)
            // Lets the spinner's selection listener run, so the SIP domain field is in place
            // before it is filled in.
            ShadowLooper.idleMainLooper()
            it.findViewById<EditText>(R.id.sip_domain_et).setText("sip.example.org")
        })
        val items = stored()
        assertEquals(2, items.size)
        // Each number has its own alarm id, and so its own tagged work.
        assertEquals(2, items.map { it.alarmId }.toSet().size)
        for (item in items) {
            assertEquals("1", item.sipFlag)
            assertEquals("sip.example.org", item.sipDomain)
            // enqueued() also checks that each number has exactly one armed job.
            val task = Gson().fromJson(enqueued(item.alarmId).input.getString("SCH_TASK"), ScheduleItem::class.java)
            // The task JSON in the job's input carries the SIP domain in its hour field.
            assertEquals("sip.example.org", task.hour)
        }
        // A SIP row stored without a SIM (as older rows are) still reads back its domain.
        AlarmScheduler.addAlarms(app, items[0].id.toLong(), arrayListOf("alice"), "one_time", "2027", "1", "7",
            "10", "5", "1", "sip.example.org", "once", "10:05", "", "-1:-1", "", items[0].alarmId)
        assertEquals("sip.example.org", stored().single { it.id == items[0].id }.sipDomain)
    }

    @Test
    fun redeployKeepsAOneDigitDayAndCancelAllDeletesTheRows() {
        // Next year, so the call is still ahead when redeploy re-arms it.
        val year = (Calendar.getInstance()[Calendar.YEAR] + 1).toString()
        // The day is stored as a single digit, "5".
        AlarmScheduler.addAlarm(app, arrayListOf("+15550009"), "one_time", year, "1", "5", "10", "5",
            "0", "", "once", "", "", "-1:-1", "", "700")
        // An app update re-arms every stored call; the day keeps one padding however often.
        AlarmScheduler.redeployToWorkers(app)
        // A second run must neither pad the day again nor arm a second job.
        AlarmScheduler.redeployToWorkers(app)
        val item = stored().single()
        // Padded once to two digits, not "005" after the second run.
        assertEquals("05", item.day)
        // Exactly one job is armed after both redeploys.
        enqueued(item.alarmId)

        // cancelAll both deletes the stored rows and cancels their work, as the two checks below
        // require.
        AlarmScheduler.cancelAll(app)
        assertTrue(stored().isEmpty())
        assertTrue(works(item.alarmId).none { it.state == WorkInfo.State.ENQUEUED })
    }
}
