/*
 * Edits the form for one scheduled call and writes it through AlarmScheduler as one row per
 * number. onCreate fills callTime, the repeat interval, the duration, the day boxes and the call
 * type from the row's extras or from defaults. The picker dialogs change that state, and
 * showSchedule and showDuration redraw the texts from it. save() checks the form for the chosen
 * mode and builds the stored strings. The repeat interval and call type reach save() through the
 * companion's fields, not through the views.
 */
package ru.zenvotia.autodialer.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import ads.appodeal.Logger
import kotlin.jvm.internal.Ref
import ru.zenvotia.autodialer.AlarmScheduler
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.SpinnerSelectionListener
import ru.zenvotia.autodialer.TimePickerListener
import ru.zenvotia.autodialer.ui.DurationPicker2
import ru.zenvotia.autodialer.ui.RepetitionPicker
import ru.zenvotia.autodialer.ui.TimePicker
import settings.AppSettings
import java.util.Calendar
import java.util.Locale

/**
 * Adds a scheduled call (opened from the menu) or edits one (opened from a list row with the row's
 * extras). Numbers go one per line and each becomes its own row. Storage formats: schType
 * "one_time"/"recurring", occurFreq "once" (at a time, on weekdays) or "many" (every H:M from the
 * start), timeExact "HH:mm" or "HH:mm_mo_null_we_..." (seven slots, "null" for a day left out),
 * timeEvery "H:M", duration "m:s" ("-1:-1" none),
 * callType "1" for SIP with the domain, "0" for SIM.
 */
class AddItemActivity : AppCompatActivity() {

    private lateinit var numbersEt: EditText
    private lateinit var callTypeSpinner: Spinner
    private lateinit var simSpinner: Spinner
    private lateinit var sipDomainEt: EditText
    private lateinit var schTypeGroup: RadioGroup
    private lateinit var dateTxt: AppCompatTextView
    private lateinit var timeTxt: AppCompatTextView
    private lateinit var daysLl: LinearLayout
    private lateinit var repeatEveryTxt: AppCompatTextView
    private lateinit var durationTxt: AppCompatTextView
    /**
     * The insertion order mo..su sets the slot order of the days string built in save().
     */
    private val dayBoxes = LinkedHashMap<String, AppCompatCheckBox>()

    // Row being edited; null when a new item is added.
    private var editId: String? = null
    /**
     * An edited row keeps this alarm id when it is saved again.
     */
    private var editAlarmId: String? = null
    /**
     * The row's stored SIM; "sim2" selects the second spinner entry and anything else the first.
     */
    private var simSelected: String = ""

    // Date and time of a one-time call, or the start of a recurring one.
    private val callTime: Calendar = Calendar.getInstance()
    /**
     * These holders are passed to TimePickerListener, so the listener and this screen read the
     * same values; -1 means not set.
     */
    private val repeatHour = Ref.IntRef()
    private val repeatMinute = Ref.IntRef()
    /**
     * Stored as "m:s" in minutes and seconds; "-1:-1" means no limit.
     */
    private var duration = "-1:-1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_item)
        setTitle(R.string.add_item_title)

        numbersEt = findViewById<EditText>(R.id.numbers_et)!!
        callTypeSpinner = findViewById<Spinner>(R.id.call_type_spinner)!!
        simSpinner = findViewById<Spinner>(R.id.sim_spinner)!!
        sipDomainEt = findViewById<EditText>(R.id.sip_domain_et)!!
        schTypeGroup = findViewById<RadioGroup>(R.id.sch_type_rg)!!
        dateTxt = findViewById<AppCompatTextView>(R.id.date_txt)!!
        timeTxt = findViewById<AppCompatTextView>(R.id.time_txt)!!
        daysLl = findViewById<LinearLayout>(R.id.days_ll)!!
        repeatEveryTxt = findViewById<AppCompatTextView>(R.id.repeat_every_txt)!!
        durationTxt = findViewById<AppCompatTextView>(R.id.duration_txt)!!
        val simLl = findViewById<LinearLayout>(R.id.sim_ll)!!
        val sipLl = findViewById<LinearLayout>(R.id.sip_ll)!!
        dayBoxes["mo"] = findViewById<AppCompatCheckBox>(R.id.day_mo)!!
        dayBoxes["tu"] = findViewById<AppCompatCheckBox>(R.id.day_tu)!!
        dayBoxes["we"] = findViewById<AppCompatCheckBox>(R.id.day_we)!!
        dayBoxes["th"] = findViewById<AppCompatCheckBox>(R.id.day_th)!!
        dayBoxes["fr"] = findViewById<AppCompatCheckBox>(R.id.day_fr)!!
        dayBoxes["sa"] = findViewById<AppCompatCheckBox>(R.id.day_sa)!!
        dayBoxes["su"] = findViewById<AppCompatCheckBox>(R.id.day_su)!!

        // Defaults for a new item: five minutes from now, every day, every hour, no duration limit.
        callTime.add(Calendar.MINUTE, 5)
        repeatHour.element = 1
        repeatMinute.element = 0
        var timeEvery = "1:0"
        var callTypePos = 0
        var checkedMode = R.id.rb_one_time

        val extras = intent.extras
        // Edit mode is chosen only by the presence of an "id" extra.
        if (extras?.getString("id") != null) {
            editId = extras.getString("id")
            editAlarmId = extras.getString("alarmIdSave")
            numbersEt.setText(extras.getString("number"))
            // Every value is parsed before set() runs, so a missing or bad extra leaves callTime
            // at the five-minute default.
            try {
                // The stored month is 1-based.
                callTime.set(extras.getString("year")!!.toInt(), extras.getString("month")!!.toInt() - 1,
                    extras.getString("day")!!.toInt(), extras.getString("hour")!!.toInt(), extras.getString("min")!!.toInt())
            } catch (e: Exception) {
                Logger.error("err:" + e.localizedMessage)
            }
            // Any other schType keeps the one-time mode.
            if (extras.getString("schType").equals("recurring", true)) {
                checkedMode = if (extras.getString("occurFreqSave").equals("many", true)) R.id.rb_every else R.id.rb_weekdays
            }
            // "HH:mm_mo_null_we_...": the seven day slots follow the first underscore.
            val timeExact = extras.getString("timeExactSave") ?: ""
            if (timeExact.contains("_")) {
                val days = timeExact.substringAfter("_").split("_")
                // Example: "09:30_mo_null_we_null_null_null_null" checks Monday and Wednesday and
                // clears the rest.
                for ((day, box) in dayBoxes) box.isChecked = days.contains(day)
            }
            val every = extras.getString("timeEverySave") ?: ""
            if (every.contains(":")) {
                timeEvery = every
                // Example: "2:30" gives 2 hours 30 minutes; a part that is not a number falls back
                // to 1 hour or 0 minutes.
                repeatHour.element = every.substringBefore(":").toIntOrNull() ?: 1
                repeatMinute.element = every.substringAfter(":").toIntOrNull() ?: 0
            }
            val dur = extras.getString("durSave") ?: ""
            // A value without ":" leaves the duration at no limit.
            if (dur.contains(":")) duration = dur
            if (extras.getString("callType").equals("1")) {
                callTypePos = 1
                sipDomainEt.setText(extras.getString("addInfo"))
            }
            simSelected = extras.getString("sim") ?: ""
        }
        // Seconds are cleared, so the time shown and checked in save() falls on the chosen minute.
        callTime.set(Calendar.SECOND, 0)
        // The companion keeps its values between screens, so they are set anew here.
        setRepeatEvery(timeEvery)

        // SIM or SIP: the choice is offered only when the SIP setting is on.
        val callTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            listOf(getString(R.string.add_item_call_sim), getString(R.string.add_item_call_sip)))
        callTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        callTypeSpinner.adapter = callTypeAdapter
        // With SIP off, an edited SIP row is shown and saved as a SIM call.
        if (!AppSettings.preferences(this).isSipEnabled()) {
            callTypeSpinner.visibility = View.GONE
            callTypePos = 0
        }
        callTypeSpinner.setSelection(callTypePos)
        // save() reads the call type from this companion value, not from the spinner.
        setSelectedPosition(callTypePos.toString())
        simLl.visibility = if (callTypePos == 0) View.VISIBLE else View.GONE
        sipLl.visibility = if (callTypePos == 1) View.VISIBLE else View.GONE
        setupSimSpinner(this, simSpinner)
        callTypeSpinner.onItemSelectedListener = SpinnerSelectionListener(simLl, sipLl, this, this, simSpinner)

        schTypeGroup.setOnCheckedChangeListener { _, _ -> showSchedule() }
        // The direct showSchedule call covers the case where checkedMode is already checked and
        // check() reports no change.
        schTypeGroup.check(checkedMode)
        showSchedule()
        repeatEveryTxt.text = formatRepeatEvery(repeatHour.element, repeatMinute.element)
        showDuration()

        dateTxt.setOnClickListener {
            // The picker's month is 0-based like Calendar's, so it is set as given.
            DatePickerDialog(this, { _, year, month, day ->
                callTime.set(year, month, day)
                showSchedule()
            }, callTime.get(Calendar.YEAR), callTime.get(Calendar.MONTH), callTime.get(Calendar.DAY_OF_MONTH)).show()
        }
        timeTxt.setOnClickListener {
            TimePickerDialog(this, { _, hour, minute ->
                callTime.set(Calendar.HOUR_OF_DAY, hour)
                callTime.set(Calendar.MINUTE, minute)
                showSchedule()
            }, callTime.get(Calendar.HOUR_OF_DAY), callTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show()
        }
        repeatEveryTxt.setOnClickListener {
            // An unset interval opens the picker at 1 hour 0 minutes.
            RepetitionPicker(this, TimePickerListener(repeatEveryTxt, this, repeatHour, repeatMinute),
                if (repeatHour.element < 0) 1 else repeatHour.element,
                if (repeatMinute.element < 0) 0 else repeatMinute.element).show()
        }
        durationTxt.setOnClickListener { showDurationPicker() }
        findViewById<AppCompatButton>(R.id.save_btn)!!.setOnClickListener { save() }
    }

    /** The text for a repeat interval; -1 (the picker's reset button) means not set. */
    fun formatRepeatEvery(hour: Int, minute: Int): String {
        val value = when {
            hour < 0 || minute < 0 -> getString(R.string.add_item_not_set)
            // Example: (2, 15) gives "2 h 15 min" and (0, 30) gives "30 min", using the screen's
            // own labels.
            hour > 0 -> "$hour " + getString(R.string.add_item_hours_short) + " $minute " + getString(R.string.add_item_min_short)
            else -> "$minute " + getString(R.string.add_item_min_short)
        }
        return getString(R.string.add_item_repeat_every) + ": " + value
    }

    /** Shows the SIM choice; the adapter is set once, so the user's choice survives a SIP/SIM switch. */
    fun setupSimSpinner(host: AppCompatActivity?, simSpinner: Spinner) {
        simSpinner.visibility = View.VISIBLE
        if (simSpinner.adapter == null) {
            // A null host falls back to this activity.
            val adapter = ArrayAdapter(host ?: this, android.R.layout.simple_spinner_item,
                listOf(getString(R.string.add_item_sim1), getString(R.string.add_item_sim2)))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            simSpinner.adapter = adapter
            simSpinner.setSelection(if (simSelected.equals("sim2", true)) 1 else 0)
        }
    }

    private fun showSchedule() {
        val mode = schTypeGroup.checkedRadioButtonId
        daysLl.visibility = if (mode == R.id.rb_weekdays) View.VISIBLE else View.GONE
        repeatEveryTxt.visibility = if (mode == R.id.rb_every) View.VISIBLE else View.GONE
        // The recurring modes label the date as the start.
        val dateLabel = getString(if (mode == R.id.rb_one_time) R.string.add_item_date else R.string.add_item_start)
        dateTxt.text = dateLabel + ": " + DateUtils.formatDateTime(this, callTime.timeInMillis,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
        timeTxt.text = getString(R.string.add_item_time) + ": " + DateUtils.formatDateTime(this, callTime.timeInMillis, DateUtils.FORMAT_SHOW_TIME)
    }

    private fun showDuration() {
        // Example: "3:20" shows 3 minutes 20 seconds; "-1:-1" or a part that is not a number shows
        // no limit.
        val parts = duration.split(":")
        val min = parts[0].toIntOrNull() ?: -1
        val sec = parts.getOrNull(1)?.toIntOrNull() ?: -1
        val value = if (min < 0 || sec < 0) getString(R.string.add_item_no_limit)
            else "$min " + getString(R.string.add_item_min_short) + " $sec " + getString(R.string.add_item_sec_short)
        durationTxt.text = getString(R.string.add_item_duration) + ": " + value
    }

    private fun showDurationPicker() {
        val parts = duration.split(":")
        var min = parts[0].toIntOrNull() ?: -1
        var sec = parts.getOrNull(1)?.toIntOrNull() ?: -1
        // An unset duration opens the picker at one minute.
        if (min < 0 || sec < 0) { min = 1; sec = 0 }
        DurationPicker2(this, object : DurationPicker2.DurationSetListener {
            override fun onDurationSet(view: TimePicker?, hourOfDay: Int, minute: Int, seconds: Int) {
                // The reset button sends -1; a zero length also means no limit.
                val total = hourOfDay * 60 + minute
                // Hours and minutes fold back into total minutes: 1 h 15 min and 30 s store
                // "75:30"; 0, 0, 0 stores "-1:-1".
                duration = if (hourOfDay < 0 || total * 60 + seconds <= 0) "-1:-1" else "$total:$seconds"
                showDuration()
            }
        }, min / 60, min % 60, sec, true).show()
    }

    private fun save() {
        // Example: " 123 \n\n456" gives ["123", "456"]; blank lines are dropped.
        val numbers = ArrayList(numbersEt.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() })
        if (numbers.isEmpty()) return showError(R.string.add_item_err_numbers)
        val isSip = selectedPosition == "1"
        val sipDomain = if (isSip) sipDomainEt.text.toString().trim() else ""
        if (isSip && sipDomain.isEmpty()) return showError(R.string.add_item_err_domain)
        val mode = schTypeGroup.checkedRadioButtonId
        // Seven slots, mo..su, "null" for an unchecked day: "mo_null_we_null_null_null_null".
        val days = dayBoxes.map { if (it.value.isChecked) it.key else "null" }.joinToString("_")
        when (mode) {
            // A one-time call must lie more than one minute ahead.
            R.id.rb_one_time -> if (callTime.timeInMillis <= System.currentTimeMillis() + 60000) return showError(R.string.add_item_err_past)
            R.id.rb_weekdays -> if (dayBoxes.none { it.value.isChecked }) return showError(R.string.add_item_err_days)
            // The interval must be set and longer than zero minutes.
            R.id.rb_every -> if (repeatHour.element < 0 || repeatMinute.element < 0 || repeatHour.element * 60 + repeatMinute.element <= 0)
                return showError(R.string.add_item_err_every)
        }

        val schType = if (mode == R.id.rb_one_time) "one_time" else "recurring"
        val occurFreq = if (mode == R.id.rb_every) "many" else "once"
        val hour = callTime.get(Calendar.HOUR_OF_DAY)
        val minute = callTime.get(Calendar.MINUTE)
        // Locale.US keeps the digits ASCII in any locale and pads them: 9:05 becomes "09:05".
        val hhmm = String.format(Locale.US, "%02d:%02d", hour, minute)
        val timeExact = if (mode == R.id.rb_weekdays) hhmm + "_" + days else hhmm
        // The interval comes from the companion's repeatEvery, not from repeatHour and
        // repeatMinute.
        val timeEvery = if (mode == R.id.rb_every) repeatEvery else ""
        val year = callTime.get(Calendar.YEAR).toString()
        // The date parts are stored unpadded, with a 1-based month.
        val month = (callTime.get(Calendar.MONTH) + 1).toString()
        val day = callTime.get(Calendar.DAY_OF_MONTH).toString()
        val callType = if (isSip) "1" else "0"
        // A SIP row keeps a SIM too, so its stored "domain@>sim" reads back with the domain.
        val sim = if (simSpinner.selectedItemPosition == 1) "sim2" else "sim1"

        try {
            // Every number gets its own alarm id (ten apart, as weekday alarms add 1..7), so
            // scheduling one number does not cancel the work of another.
            val baseAlarmId = (System.currentTimeMillis() / 1000) % 10000000L * 100
            var newNumbers = numbers
            val id = editId
            if (id != null) {
                // The edited row takes the first number; any further numbers become new rows.
                AlarmScheduler.addAlarms(this, id.toLong(), arrayListOf(numbers[0]), schType, year, month, day,
                    hour.toString(), minute.toString(), callType, sipDomain, occurFreq, timeExact, timeEvery,
                    duration, sim, editAlarmId ?: baseAlarmId.toString())
                newNumbers = ArrayList(numbers.drop(1))
            }
            for ((i, number) in newNumbers.withIndex()) {
                // The first new number gets base + 10, then base + 20, and so on.
                AlarmScheduler.addAlarm(this, arrayListOf(number), schType, year, month, day,
                    hour.toString(), minute.toString(), callType, sipDomain, occurFreq, timeExact, timeEvery,
                    duration, sim, (baseAlarmId + 10 + i * 10).toString())
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }

        // The main screen reloads its list and looks up the contact name when it comes back.
        AppSettings.preferences(this).setPendingNumber(numbers[0])
        AppSettings.preferences(this).setRefreshListRequested(true)
        finish()
    }

    private fun showError(textId: Int) {
        // Returns Unit, so save() can use return showError(...) to stop at the first failed check.
        Toast.makeText(this, textId, Toast.LENGTH_SHORT).show()
    }

    /** State the pickers' listeners write: the repeat interval "H:M" and the call type position. */
    companion object PickerState {
        /**
         * Companion fields are static, so a value set on one screen stays until it is set again.
         */
        private var repeatEvery = "1:0"
        private var selectedPosition = "0"

        fun setRepeatEvery(value: String) {
            repeatEvery = value
        }

        fun setSelectedPosition(value: String) {
            selectedPosition = value
        }
    }
}
