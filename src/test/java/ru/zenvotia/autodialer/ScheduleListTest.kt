package ru.zenvotia.autodialer

import android.content.Intent
import android.os.SystemClock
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
import ru.zenvotia.autodialer.adapters.DialAdapter
import schedule.ScheduleItem
import settings.AppSettings
import java.util.Calendar

/** Issue 8: add, list, edit, switch and delete scheduled calls from the main screen. */
@RunWith(RobolectricTestRunner::class)
class ScheduleListTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var wm: WorkManagerImpl
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Thursday 2027-01-07 10:00 local time; WorkManager runs on the test thread.
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().apply { set(2027, 0, 7, 10, 0, 0) }.timeInMillis)
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        wm = WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true)
        WorkManagerImpl.setDelegate(wm)
        main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        ShadowLooper.idleMainLooper()
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /** Opens the editor the way the menu does, fills it in with [fill] and saves; back to the main screen. */
    private fun addItem(fill: (AddItemActivity) -> Unit = {}, intent: Intent? = null) {
        val start = intent ?: run {
            shadowOf(main.get()).clickMenuItem(R.id.action_add_item)
            shadowOf(main.get()).nextStartedActivity
        }
        assertEquals(AddItemActivity::class.java.name, start.component!!.className)
        val add = Robolectric.buildActivity(AddItemActivity::class.java, start).setup().get()
        fill(add)
        add.findViewById<View>(R.id.save_btn).performClick()
        assertTrue(add.isFinishing)
        main.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    private fun rows(): RecyclerView {
        val list = main.get().findViewById<RecyclerView>(R.id.list_ufl)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        ShadowLooper.idleMainLooper()
        return list
    }

    private fun row(i: Int = 0): View = rows().getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun stored() = model.DialItem::class.java.let { AlarmScheduler.getAllAlarms(app) }
    private fun works(tag: String) = wm.getWorkInfosByTag(tag).get()
    private fun enqueued(tag: String): WorkSpec = wm.workDatabase.workSpecDao()
        .getWorkSpec(works(tag).single { it.state == WorkInfo.State.ENQUEUED }.id.toString())!!

    @Test
    fun addsAOneTimeCallAndListsIt() {
        addItem({ it.findViewById<EditText>(R.id.numbers_et).setText("+15550001") })

        val item = stored().single()
        assertEquals("one_time", item.schType)
        val spec = enqueued(item.alarmId)
        val at = Calendar.getInstance().apply { set(2027, 0, 7, 10, 5, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(at, spec.input.getLong("SCH_TASK_TIME", 0))

        val r = row()
        assertEquals("+15550001", text(r, R.id.number))
        assertTrue(text(r, R.id.alarm_parameter).contains(app.getString(R.string.not_repeat)))
        assertEquals(android.text.format.DateUtils.formatDateTime(app, at, android.text.format.DateUtils.FORMAT_SHOW_TIME),
            text(r, R.id.time))
    }

    @Test
    fun addsAWeekdayCallForTwoDaysAndSchedulesTheNextOfThem() {
        // Monday and Friday on a Thursday: the next call is Friday (keeping only the first
        // listed day would give Monday).
        addItem({
            it.findViewById<EditText>(R.id.numbers_et).setText("+15550002")
            it.findViewById<android.widget.RadioGroup>(R.id.sch_type_rg).check(R.id.rb_weekdays)
            it.findViewById<AppCompatCheckBox>(R.id.day_mo).isChecked = true
            it.findViewById<AppCompatCheckBox>(R.id.day_fr).isChecked = true
        })

        val item = stored().single()
        assertEquals("10:05_mo_null_null_null_fr_null_null", item.exactTime)
        val spec = enqueued(item.alarmId)
        val fri = Calendar.getInstance().apply { set(2027, 0, 8, 10, 5, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(fri, spec.input.getLong("SCH_TASK_TIME", 0))
        assertEquals("mo_null_null_null_fr_null_null",
            Gson().fromJson(spec.input.getString("SCH_TASK"), ScheduleItem::class.java).daysOfWeek)
        val label = text(row(), R.id.alarm_parameter)
        assertTrue(label, label.contains("Mo") && label.contains("Fr") && !label.contains("We"))
    }

    @Test
    fun editsSwitchesAndDeletesAnItem() {
        addItem({ it.findViewById<EditText>(R.id.numbers_et).setText("+15550003") })
        val before = stored().single()

        // A row tap opens the editor with the row's 17 extras; saving updates that row.
        row().findViewById<View>(R.id.item_ll).performClick()
        val edit = shadowOf(main.get()).nextStartedActivity
        assertEquals(17, edit.extras!!.size())
        addItem({
            assertEquals("+15550003", it.findViewById<EditText>(R.id.numbers_et).text.toString())
            it.findViewById<EditText>(R.id.numbers_et).setText("+15550004")
        }, edit)
        val after = stored().single()
        assertEquals("+15550004", after.number)
        assertEquals("+15550004", text(row(), R.id.number))
        assertEquals(WorkInfo.State.ENQUEUED, works(after.alarmId).last().state)

        // Off cancels the work, on enqueues it again.
        val sw = row().findViewById<SwitchCompat>(R.id.btnSwActiv)
        sw.performClick()
        assertEquals("off", stored().single().swActive)
        assertTrue(works(after.alarmId).none { it.state == WorkInfo.State.ENQUEUED })
        sw.performClick()
        assertEquals("on", stored().single().swActive)
        enqueued(after.alarmId)

        // Long-press offers delete and edit, and does not open the editor as well.
        assertTrue(row().findViewById<View>(R.id.item_ll).performLongClick())
        assertNull(shadowOf(main.get()).nextStartedActivity)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(stored().isEmpty())
        assertTrue(works(after.alarmId).none { it.state == WorkInfo.State.ENQUEUED })
        assertEquals(View.GONE, rows().visibility)
        assertEquals(before.id, after.id)
    }

    @Test
    fun severalNumbersGetTheirOwnAlarmsAndASipRowKeepsItsDomain() {
        AppSettings.getPreferences(app).isEnableSipTypeCall = true
        addItem({
            it.findViewById<EditText>(R.id.numbers_et).setText("alice\nbob")
            it.findViewById<android.widget.Spinner>(R.id.call_type_spinner).setSelection(1)
            ShadowLooper.idleMainLooper()
            it.findViewById<EditText>(R.id.sip_domain_et).setText("sip.example.org")
        })
        val items = stored()
        assertEquals(2, items.size)
        assertEquals(2, items.map { it.alarmId }.toSet().size)
        for (item in items) {
            assertEquals("1", item.sipFlag)
            assertEquals("sip.example.org", item.sipDomain)
            val task = Gson().fromJson(enqueued(item.alarmId).input.getString("SCH_TASK"), ScheduleItem::class.java)
            assertEquals("sip.example.org", task.hour)
        }
        // A SIP row stored without a SIM (as older rows are) still reads back its domain.
        AlarmScheduler.addAlarms(app, items[0].id.toLong(), arrayListOf("alice"), "one_time", "2027", "1", "7",
            "10", "5", "1", "sip.example.org", "once", "10:05", "", "-1:-1", "", items[0].alarmId)
        assertEquals("sip.example.org", stored().single { it.id == items[0].id }.sipDomain)
    }
}
