/*
 * Binds a list of scheduled calls to RecyclerView rows, showing each call's number or SIP address,
 * time, duration and repeat settings, plus a switch that turns it on or off. onBindViewHolder
 * reads every field of a DialItem, picks icons and texts by sipFlag, schType and callType, and
 * hands the switch to activatedItem or disactivatedItem, which call AlarmScheduler.setOn or setOff
 * when the switch is flipped. The number is shown at once using the name from preferences, then
 * replaced by a contact name looked up off the main thread. Row taps, long presses and
 * editSelectedItem reach the fragment only when it is an AutoDialFragment. The clock is read once,
 * when the adapter is built, and one-time items are compared against that moment.
 */
package ru.zenvotia.autodialer.adapters

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import ads.appodeal.AppUtils
import ads.appodeal.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.zenvotia.autodialer.AlarmScheduler
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.fragments.AutoDialFragment

import settings.AppSettings
import helpers.AttachListener

import model.DialItem

import java.util.ArrayList
import java.util.Calendar

/**
 * mIsSecondSimAvailable only decides which leading icon a non-SIP row gets and whether the item's
 * sim value is kept or blanked before it goes to the switch and click callbacks.
 */
class DialAdapter(val mContext: Context, dialItemList: ArrayList<DialItem>?, private val mFragment: Fragment, private val mIsSecondSimAvailable: Boolean) : SelectableAdapter<DialAdapter.RecordsViewHolder>() {

    /**
     * A null list leaves the adapter empty. Otherwise the given list is kept by reference, and
     * nothing in this adapter changes it.
     */
    private var dialList : List<DialItem> = emptyList()
    /**
     * Stays null until the first onCreateViewHolder, so setTextNumber has to handle the null case.
     */
    private var userprefs: SharedPreferences? = null
    /**
     * Fixed at construction, not at bind time. An adapter kept alive for an hour still judges
     * one-time calls against the moment it was built.
     */
    private val currentTime: Long

    init {
        currentTime = System.currentTimeMillis()

        if (dialItemList != null) {
            dialList = dialItemList
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Every scheduling field is passed through unchanged to AlarmScheduler.setOn and setOff, so
     * the switch acts on the same values the row was bound with.
     */
    private fun activatedItem(holder: RecordsViewHolder, id: String, number: String,
                              swActive: String, schType: String, year: String, month: String, day: String, hour: String, min: String,
                              sipFlag: String, dur: String, callType: String, exactTime: String,
                              everyTime: String, sipDomain: String, sim: String, alarmId: String) {

        // A recycled switch still holds the listener of the item it showed before; it is dropped
        // first so that setting this item's state does not switch that item on or off.
        holder.swActiveItem.setOnCheckedChangeListener(null)
        // trim { it <= ' ' } strips spaces and control characters, so " ON " also counts as on.
        // The state is set while no listener is attached, so no scheduler call fires here.
        if (swActive.trim { it <= ' ' }.equals("on", ignoreCase = true)) {
            holder.swActiveItem.isChecked= true
            AppUtils.setLayoutEnabledAlpha(true, holder.item_ll)
        } else {
            holder.swActiveItem.isChecked = false
            AppUtils.setLayoutEnabledAlpha(false, holder.item_ll)
        }

        // The listener for this item is set once its state is shown.
        holder.swActiveItem.setOnCheckedChangeListener { _, checked ->
            holder.nextTimeTxt.visibility = View.GONE
            if (checked) {
                // This runs only when the user checks the switch, not during binding.
                AlarmScheduler.setOn(mContext, id, number, schType,
                        year, month, day, hour, min,
                        sipFlag, sipDomain, dur, callType,
                        exactTime, everyTime, sim, alarmId)
                AppUtils.setLayoutEnabledAlpha(true, holder.item_ll)

                // nextTimeTxt was hidden at the start of the listener. It comes back here only for
                // recurring "many" calls, and it keeps whatever text the last bind wrote.
                if (schType.equals("recurring", ignoreCase = true)) {
                    if (callType.equals("many", ignoreCase = true)) {
                        holder.nextTimeTxt.visibility = View.VISIBLE
                    }
                }
            } else {
                // Receives only the fields needed to identify the alarm, not the full schedule
                // that setOn needs.
                AlarmScheduler.setOff(mContext, id, callType, exactTime, schType, alarmId)
                AppUtils.setLayoutEnabledAlpha(false, holder.item_ll)
            }
        }
        // The switch has to be re-enabled here, because disactivatedItem disables it and holders
        // are recycled between rows.
        holder.swActiveItem.isEnabled = true
    }

    /**
     * Used for one-time calls whose time has passed. The row is dimmed and the switch is left
     * unchecked and disabled, so the user cannot re-arm it from the list.
     */
    private fun disactivatedItem(holder: RecordsViewHolder) {
        AppUtils.setLayoutEnabledAlpha(false, holder.item_ll)
        // The previous item's listener is dropped, so unchecking does not switch that item off.
        holder.swActiveItem.setOnCheckedChangeListener(null)
        holder.swActiveItem.isChecked = false
        holder.swActiveItem.isEnabled = false
        holder.nextTimeTxt.visibility = View.GONE
    }

    /**
     * textNumber is the raw stored value, num is its first number with spaces and dashes removed,
     * and name is a display name, which may be empty. The result is the text for the number view.
     */
    fun getText(textNumber: String, num: String, name: String): String {
        var retVal = ""
        // This is a comma-separated list of several numbers. Each comma becomes " <R.string.comma>
        // ", so with two numbers "111,222" turns into "111 X 222", where X is that string. Spaces
        // inside the numbers are kept.
        if(textNumber.contains(",")) {
            Logger.debug("EED_ num=$num  name=$name")
            if (name.isNotEmpty()) {
                // trimIndent drops the blank first and last lines of the raw string along with the
                // shared indent, leaving exactly two lines: the name, then the joined numbers.
                if (!num.equals(name.trim { it <= ' ' }, ignoreCase = true)) {
                    // The display name is not just num number, so full contact info needed
                    retVal = """ 
     $name
     ${
                        textNumber.replace(
                                ",".toRegex(), " " + mContext.getString(R.string.comma) + " "
                        )
                    }
     """.trimIndent()
                } else {
                    retVal = textNumber.replace(",".toRegex(), " " + mContext.getString(R.string.comma) + " ")
                }
            } else {
                retVal = textNumber.replace(",".toRegex(), " " + mContext.getString(R.string.comma) + " ")
            }
        }else{
            Logger.debug("EED_ 2 num=$num  name=$name")
            // This is a single number. When the name differs from it, the result is the name and
            // the untouched number on two lines.
            if (name.isNotEmpty()) {
                if (!num.equals(name.trim { it <= ' ' }, ignoreCase = true)) {
                    // The display name is not just num number, so full contact info needed
                    retVal = """ 
                                ${name}
                                ${textNumber}
                                """.trimIndent()
                } else {
                    // With no distinct name, only the cleaned number is shown. For example, "+7
                    // 900-12" becomes "+790012".
                    retVal = textNumber.replace("[\\s-]".toRegex(), "")
                }
            } else {
                retVal = textNumber.replace("[\\s-]".toRegex(), "")
            }
        }
        return retVal
    }


    /**
     * Formats an epoch-millisecond timestamp in the device's locale as "<next> <date> <plas>
     * <time>".
     */
    private fun handleNextDateAndTime(nextDateAndTime: Long): String {
        // date:
        val formattedDate = DateUtils.formatDateTime(mContext, nextDateAndTime, DateUtils.FORMAT_NUMERIC_DATE)
        // time:
        val formattedTime: String = DateUtils.formatDateTime(mContext, nextDateAndTime, DateUtils.FORMAT_SHOW_TIME)
        return mContext.getString(R.string.next) + " " + formattedDate + " " + mContext.getString(R.string.plas) + " " + formattedTime
    }

    /**
     * findViewById!! throws NullPointerException if record_item lacks any of these ids, so the
     * layout must contain all eight.
     */
    inner class RecordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var number: TextView = itemView.findViewById(R.id.number)!!
        var time: TextView = itemView.findViewById(R.id.time)!!
        var swActiveItem: SwitchCompat = itemView.findViewById(R.id.btnSwActiv)!!
        var date_param: TextView = itemView.findViewById(R.id.alarm_parameter)!!
        var durTxt: TextView = itemView.findViewById(R.id.durTxt)!!
        var startTimeTxt: TextView = itemView.findViewById(R.id.startTimeTxt)!!
        var nextTimeTxt: TextView = itemView.findViewById(R.id.nextTimeTxt)!!
        var item_ll: RelativeLayout = itemView.findViewById(R.id.item_ll)!!

    }

    /**
     * The same record_item layout is inflated for every viewType, including the header type from
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordsViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        // This is the only place userprefs is set. It is read later in setTextNumber.
        userprefs = AppSettings.getPreferences(context)

        val contactView = inflater.inflate(R.layout.record_item, parent, false)
        return RecordsViewHolder(contactView)
    }

    /**
     * Every view property that one branch sets and another skips is reset on each path, because
     * holders are reused for rows of different types.
     */
    override fun onBindViewHolder(holder: RecordsViewHolder, position: Int) {

        val dialItem = dialList[position]


        // get strings from db
        val id = dialItem.id
        val number = dialItem.number
        val swActive = dialItem.swActive
        val schType = dialItem.schType
        val alarmId = dialItem.alarmId
        val year = dialItem.year
        val month = dialItem.month
        val day = dialItem.day
        val hour = dialItem.hour
        val min = dialItem.min
        val callType = dialItem.callType
        val exactTime = dialItem.exactTime
        Logger.debug("BRR_ timeOtexs=$exactTime")

        // The parsed result may be null. daysOfWeek then becomes null, which later selects the
        // "every day" label.
        val parsedSchedule = AppUtils.parseScheduleSpec(exactTime)
        val exactTimeDaysOfWeek= parsedSchedule?.daysOfWeek
        Logger.debug("BRR_ exactTimeDaysOfWeek=$exactTimeDaysOfWeek")

        // The spec is parsed a second time to pull out its time of day. With a null parse result,
        // formatTime gets null.
        val timeExact = AppUtils.formatTime(mContext, AppUtils.parseScheduleSpec(exactTime)?.time)
        Logger.debug("BRR_ timeExact=$timeExact")

        // The stored date parts must be numeric strings, because toInt throws
        // NumberFormatException otherwise. Seconds and milliseconds keep the current clock's
        // values.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
        // Months are stored 1-based and Calendar counts from 0, so a stored "3" becomes
        // Calendar.MONTH 2, which is March.
        calendar.set(Calendar.MONTH, month.toInt() - 1)
        calendar.set(Calendar.YEAR, year.toInt())
        calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
        calendar.set(Calendar.MINUTE, min.toInt())
        val selectedTimeMillis = calendar.timeInMillis
        val formattedDate = DateUtils.formatDateTime(mContext, calendar.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE)
        val formattedTime = DateUtils.formatDateTime(mContext, selectedTimeMillis, DateUtils.FORMAT_SHOW_TIME)
        val everyTime = dialItem.everyTime
        val dur = dialItem.dur
        val sipFlag = dialItem.sipFlag
        val sipDomain = dialItem.sipDomain
        var sim = dialItem.sim
        // A timestamp that is not a number gives null, and the next-call line then stays hidden.
        var nextDateTime : Long? = dialItem.timestamp.toLongOrNull()

        // get strings from db ---


        /////////////// is SIP ?
        if (sipFlag.equals("1", ignoreCase = true)) {
            // A failed drawable load clears all compound drawables, so no icon from a recycled row
            // is left behind.
            try {
                val d = AppCompatResources.getDrawable(mContext, R.drawable.ic_sip_v1)
                holder.number.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
                holder.number.compoundDrawablePadding = 10
            } catch (e: Exception) {
                Logger.error("QWD_ " + e.message)
                holder.number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        } else {
            // With two SIMs, "sim2" in any case gets the second-SIM icon, and any other value,
            // including an empty one, gets the first.
            if (mIsSecondSimAvailable) {
                if (sim.equals("sim2", ignoreCase = true)) {
                    holder.number.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_two_v1, 0, 0, 0)
                    holder.number.compoundDrawablePadding = 10
                } else {
                    holder.number.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_one_v1, 0, 0, 0)
                    holder.number.compoundDrawablePadding = 10
                }
            } else {
                try {
                    val d = AppCompatResources.getDrawable(mContext, R.drawable.ic_call_v1)
                    holder.number.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)
                    holder.number.compoundDrawablePadding = 10
                } catch (e: Exception) {
                    Logger.error("QWD_ " + e.message)
                    holder.number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // On single-SIM devices the sim is blanked, so setOn and the click callback below
                // receive an empty sim. SIP rows keep their stored value.
                sim = ""
            }
        }
        /////////////// is SIP ? ---

        /////////////// phone number ?
        // for a SIP call show "number@sipDomain"
        if (sipFlag.equals("1", ignoreCase = true)) {
            holder.number.text = "$number@$sipDomain"
        } else {

            // phone numbers area ================

            setTextNumber(holder.number, number)

            // phone numbers area ================
        }
        /////////////// phone number ? ---


        /////////////////////////////////////////////// single call
        if (schType.equals("one_time", ignoreCase = true)) {
            // A one-time call stays switchable only if it is more than 59 s after currentTime. For
            // example, 30 s after construction gives selectedTimeMillis < currentTime + 59000, so
            // the row is disabled.
            if (selectedTimeMillis == -1L || selectedTimeMillis > currentTime + 59000) { // 59 sec

                activatedItem(holder, id, number,
                        swActive, schType, year, month, day, hour, min,
                        sipFlag, dur, callType, exactTime, everyTime, sipDomain, sim, alarmId)
            } else {
                // dialList is not updated here, so every later bind of the same expired item with
                // swActive "on" calls setOff again.
                if (swActive.trim { it <= ' ' }.equals("on", ignoreCase = true)) {
                    AlarmScheduler.setOff(mContext, id, callType, exactTime, schType, alarmId)
                }
                disactivatedItem(holder)
            }
            holder.time.text = formattedTime
            holder.time.visibility = View.VISIBLE
            holder.nextTimeTxt.visibility = View.GONE
        } else
        /////////////////////////////////////////////// recurring call
            if (schType.equals("recurring", ignoreCase = true)) {
                // Recurring items always get a live switch, whatever their start date.
                activatedItem(holder, id, number,
                        swActive, schType, year, month, day, hour, min,
                        sipFlag, dur, callType, exactTime, everyTime, sipDomain, sim, alarmId)

                // for calls ONCE every day at EXACT time
                if (callType.equals("once", ignoreCase = true)) {
                    holder.time.text = timeExact
                    holder.time.visibility = View.VISIBLE
                    holder.nextTimeTxt.visibility = View.GONE
                } else
                    if (callType.equals("many", ignoreCase = true)) {  // for calls many times
                        // The next-call line needs a parsed timestamp that is not -1, lies after
                        // the present moment at bind time, and belongs to an item that is switched
                        // on. Any other case hides it.
                        holder.time.visibility = View.GONE

                        ////////////////////////////////////////////////// Next call date and time
                        if (nextDateTime == null || nextDateTime == -1L || nextDateTime <= System.currentTimeMillis()) {
                            holder.nextTimeTxt.visibility = View.GONE
                        } else {
                            holder.nextTimeTxt.visibility = View.VISIBLE
                            holder.nextTimeTxt.text = handleNextDateAndTime(nextDateTime)
                            if(!swActive.trim { it <= ' ' }.equals("on", ignoreCase = true)){
                                holder.nextTimeTxt.visibility = View.GONE
                            }
                        }
                        ////////////////////////////////////////////////// Next call date and time ----
                    }
            }

        ///////////// duration of call
        if (dur.equals("-1:-1", ignoreCase = true) || dur.equals("", ignoreCase = true)) {
            // The format is "minutes:seconds". An empty value or "-1:-1" means no duration, and
            // the line is hidden.
            holder.durTxt.visibility = View.GONE
        } else {
            holder.durTxt.visibility = View.VISIBLE
            val durParts = dur.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var min = 0
            try {
                min = Integer.parseInt(durParts[0])
            } catch (e: Exception) {
                Logger.error("err: " + e.message)
            }

            // A value without a seconds part, such as "2", shows "1" second. If the minutes fail
            // to parse, min stays 0 and only the seconds are shown.
            var sec = "1"
            try {
                sec = durParts[1]
            } catch (e: Exception) {
                Logger.error("err: " + e.message)
            }

            // "2:30" gives "<duration>: 2 <min> 30 <sec>" and "0:45" gives "<duration>: 45 <sec>".
            // The minutes text is the raw string, not the parsed int.
            if (min > 0) {
                holder.durTxt.text = mContext.resources.getString(R.string.duration) + ": " +
                        durParts[0] + " " + mContext.resources.getString(R.string.min) + " " +
                        sec + " " + mContext.resources.getString(R.string.sec)
            } else {
                holder.durTxt.text = mContext.resources.getString(R.string.duration) + ": " +
                        sec + " " + mContext.resources.getString(R.string.sec)
            }
        }
        ///////////// duration of call ---

        /////////// calculate what to display in alarm_parameter text view:
        var str = mContext.resources.getString(R.string.not_repeat)

        // str keeps its not_repeat default for recurring items whose callType is neither "once"
        // nor "many", and startTimeTxt is then left as the recycled holder had it.
        if (schType.equals("recurring", ignoreCase = true)) {

            if (callType.equals("once", ignoreCase = true)) {  // for calls once a day at EXACT time

                // unless daysOfWeek is missing or has every day of the week: "mo_tu_we_th_fr_sa_su"
                if (exactTimeDaysOfWeek!=null && !exactTimeDaysOfWeek.equals("mo_tu_we_th_fr_sa_su", ignoreCase = true)) {
                    // Day codes are joined by "_". For example, "mo_we_fr" is split into three
                    // parts for buildDaysLabel, while the full seven-day string shows every_day
                    // instead.
                    val daysParts = exactTimeDaysOfWeek.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray<String?>()

                    val res = AppUtils.buildDaysLabel(mContext, daysParts)

                    str = mContext.resources.getString(R.string.on_day_of_week) + " " + res
                } else {
                    str = mContext.resources.getString(R.string.every_day)
                }

                holder.startTimeTxt.visibility = View.VISIBLE
                holder.startTimeTxt.text = mContext.resources.getString(R.string.start_from) + ": "
                holder.startTimeTxt.append(formattedDate)
            } else if (callType.equals("many", ignoreCase = true)) {  // for calls many times a day
                // everyTime must be "hours:minutes". A non-numeric hour throws
                // NumberFormatException, and a value with no colon throws on index 1. "1:30" gives
                // "1 <hor> 30 <min>", and "0:15" gives only "15 <min>".
                val everyTimeParts = everyTime.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (Integer.parseInt(everyTimeParts[0]) > 0) {
                    str = (mContext.resources.getString(R.string.call_every) + ": " +
                            everyTimeParts[0] + " " + mContext.resources.getString(R.string.hor) + " " +
                            everyTimeParts[1] + " " + mContext.resources.getString(R.string.min))
                } else {
                    str = mContext.resources.getString(R.string.call_every) + ": " + everyTimeParts[1] + " " + mContext.resources.getString(R.string.min)
                }
                holder.startTimeTxt.visibility = View.VISIBLE
                holder.startTimeTxt.text = mContext.resources.getString(R.string.start_from) + ": "
                holder.startTimeTxt.append(" " + formattedDate + " " + mContext.getString(R.string.plas) + " " + formattedTime)
            }
            holder.date_param.text = str

        } else {
            // One-time rows show the date, two spaces, and the not_repeat text, and they hide the
            // start line.
            holder.date_param.text = "$formattedDate  $str"
            holder.startTimeTxt.visibility = View.GONE
        }
        /////////// calculate what to display in alarm_parameter text view: ---


        // click listeners for items
        holder.item_ll.setOnClickListener {

            // The lambda captures the values from this bind, and the fragment receives the
            // possibly blanked sim.
            if (mFragment is AutoDialFragment) {
                mFragment.onListItemClickCustom(id, number, schType,
                        year, month, day, hour, min,
                        sipFlag, sipDomain, callType, exactTime, everyTime,
                        dur, sim, alarmId)
            }
        }
        // The position is captured when the row is bound and is not re-read from the holder when
        // the press happens.
        holder.item_ll.setOnLongClickListener{
            if (mFragment is AutoDialFragment) {
                mFragment.onLongListItemClickCustom(position, id, callType, exactTime,
                        schType, alarmId, number)
            }
            // Returning true consumes the long press, so the click listener does not also run
            // when the finger lifts.
            true
        }
    }

    /**
     * numberS is the first number, with spaces and dashes removed. For example, "8 800-55,123"
     * gives "880055". That value is used both for the preferences name and for the contact lookup.
     */
    private fun setTextNumber( numberTV : TextView, number: String){
        var numberS : String
        if(number.contains(",")) {
            // dropLastWhile removes empty parts after a trailing comma. A value that is only
            // commas would leave no parts, and sTemp[0] would then throw.
            val sTemp = number.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            numberS = sTemp[0].replace("[\\s-]".toRegex(), "")

        }else {
            numberS = number.replace("[\\s-]".toRegex(), "")
        }
        // This sets an immediate text, so the row is not blank while the contact lookup runs.
        if (userprefs != null) {
            numberTV.text = getText(number, numberS, AppUtils.displayName(userprefs!!, numberS))
        } else {
            Logger.debug("PIS_ userprefs NULL")
            numberTV.text = getText(number,  numberS, "")
        }

        // Each bind creates a new scope on the main thread, handed to the attach listener. The
        // lookup of the item this view showed before is cancelled, so its name cannot land here.
        (numberTV.tag as? CoroutineScope)?.cancel()
        val scope = CoroutineScope(Dispatchers.Main)
        numberTV.tag = scope
        val listener = AttachListener(scope, numberTV)

        numberTV.addOnAttachStateChangeListener(listener)

        scope.launch {
            // The contact lookup runs on a background dispatcher. Any exception is printed and
            // turned into null.
            val deferred = async(Dispatchers.Default) {
                try {
                    return@async AppUtils.retrieveContactName( mContext,numberS)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
            // The view is written only while the scope is still active, and only with a name: a
            // failed lookup keeps the text already shown.
            if (isActive) {
                try {
                    deferred.await()?.let { numberTV.text = getText(number,  numberS, it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The attach listener is removed once the lookup has finished and the text has or has
            // not been written, so each bind leaves at most one listener behind.
            numberTV.removeOnAttachStateChangeListener(listener)
        }

    }


    /**
     * This sends the same data to the fragment as a row tap, but read straight from dialList by
     * index. The stored sim is passed as-is, without the single-SIM blanking done in
     * onBindViewHolder.
     */
    fun editSelectedItem(index: Int){
        Logger.debug("SUR_ PPR_ ZKW_ addIDIntoSelectedIds index int")
        val dialItem = dialList[index]

        // get strings from db
        val id = dialItem.id
        if (mFragment is AutoDialFragment) {
            mFragment.onListItemClickCustom(id,
                    dialList[index].number, dialList[index].schType,
                    dialList[index].year, dialList[index].month, dialList[index].day, dialList[index].hour, dialList[index].min,
                    dialList[index].sipFlag, dialList[index].sipDomain, dialList[index].callType,
                    dialList[index].exactTime, dialList[index].everyTime, dialList[index].dur,
                    dialList[index].sim, dialList[index].alarmId)
        }
    }

    override fun getItemCount(): Int {
        return dialList.size
    }

    /**
     * Position 0 is reported as TYPE_HEADER, but onCreateViewHolder and onBindViewHolder treat it
     * like any other item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ITEM
    }
}
