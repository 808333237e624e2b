/*
 * Runs the quick-dial screen: it reads a phone number or a SIP user@domain, a call count, an
 * interval and optional durations, stores them in AppSettings, and on start hands them to
 * CallHelper.startOverAppDialog, AppUtils.startRegularCall or AppUtils.startSipCall. Below the
 * form it lists the scheduled items from AlarmScheduler. That list is reloaded in onCreateView,
 * onStart, onResume or on a REFRESH_LIST_RECEIVER broadcast, and two flags keep one lifecycle pass
 * from loading it twice. The companion's callType (0 SIM, 1 SIP) is set by the call type spinner
 * or a picked contact, and setUseCompactPanel and handleStartButton read it. Views and receivers
 * are bound in onCreateView, so every other method assumes it has run. typedNumbers is first
 * filled in onResume, which must come before handleStartButton and onPause.
 */
package ru.zenvotia.autodialer.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.appodeal.AppUtils
import ads.appodeal.CallHelper
import ads.appodeal.CallOverlayDialog
import ads.appodeal.Logger
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import ru.zenvotia.autodialer.AlarmScheduler
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.activities.AddItemActivity
import ru.zenvotia.autodialer.activities.CallActivity
import ru.zenvotia.autodialer.adapters.DialAdapter
import ru.zenvotia.autodialer.adapters.HighlightSearchAdapter
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.ScrollableNumberPicker.ScrollableNumberPicker
import settings.AppSettings
import model.DialItem

/**
 * Every view field is null or unset until onCreateView binds it. Nullable ones are reached with
 * ?., while the lateinit ones throw if read earlier, so onResume and the listeners depend on
 * onCreateView having run for the current view.
 */
class AutoDialFragment : Fragment() {

    /**
     * The seconds and minutes rows are shown only while durationSw is on. onCreateView, the
     * switch's listener and handleCanOverlay all keep the two rows and the switch in step with the
     * stored overlay flag.
     */
    private var durationSecLl: LinearLayout? = null
    private var durationMinLl: LinearLayout? = null
    private var durationSw: SwitchCompat? = null

    /**
     * setUseCompactPanel sets up chkUseCompactPanel and minimCA on each resume and each call type
     * change. minimCA is shown only while chkUseCompactPanel is unchecked, and hiding it also
     * clears the stored minimize flag (see setVisibleMinimCA).
     */
    private var chkUseCompactPanel: AppCompatCheckBox? = null
    private var minimCA: AppCompatCheckBox? = null

    private lateinit var list: RecyclerView
    /**
     * Replaced by a new DialAdapter on every non-empty reload in displayList; showContextMenu uses
     * it to edit an item by position.
     */
    private var listadapter: DialAdapter? = null
    private lateinit var llm: LinearLayoutManager
    private lateinit var scrollLlFr: NestedScrollView
    private var clear: Button? = null
    private var startBtn: AppCompatButton? = null
    private var titleListTV: AppCompatTextView? = null

    /**
     * Internal and nullable: it is null until onCreateView, and several methods still guard it
     * with ?. after that.
     */
    internal var phone: AutoCompleteTextView? = null

    private lateinit var extension: EditText
    private lateinit var swExt: SwitchCompat
    private lateinit var spinTypeCall: Spinner
    private lateinit var phoneSIP: TextView
    private lateinit var domainSIP: TextView

    /**
     * countCalls holds the call count and timer the interval in ms. Both are internal, and the
     * seek listeners built in onCreateView are given this fragment. handleStartButton writes both
     * back to AppSettings before any call starts.
     */
    internal var countCalls = 0
    internal var timer = 0L

    /**
     * Created as a field initializer, during construction, which is early enough for
     * registerForActivityResult. It receives the contact picked through requestContact, reads that
     * entry's phone number and fills either the SIM number field or the SIP user and domain
     * fields.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data

            var selectedNumber = ""
            var cursor: Cursor? = null
            try {
                // A result without an intent throws here. The exception is logged and
                // selectedNumber stays empty, so the second block below still runs, selects SIM
                // mode and clears the phone field.
                val uri: Uri? = data!!.data
                val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
                // With no URI in the result the cursor stays null and nothing is read.
                cursor = uri?.let {
                    requireActivity().contentResolver?.query(
                        it,
                        projection,
                        null,
                        null,
                        null
                    )
                }

                // Only the first row is read, so an entry with several matching rows yields the
                // first number.
                if (cursor?.moveToFirst() == true) {
                    val columnIndex =
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    selectedNumber = cursor.getString(columnIndex)
                }
            } catch (ee: Exception) {
                Logger.error("Err:" + ee.localizedMessage)
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                cursor?.close()
            }

            try {
                Logger.debug("GFE_ selectedNumber=$selectedNumber")
                // Spaces and dashes are removed, so "12 34-56" becomes "123456"; other characters
                // such as brackets are kept.
                selectedNumber = selectedNumber.replace(" ".toRegex(), "")
                selectedNumber = selectedNumber.replace("-".toRegex(), "")
                // A value with '@' is treated as SIP: "100@host" sets callType 1, phoneSIP "100"
                // and domainSIP "host". With "a@b@c" the part after the second '@' is dropped.
                // With "100@" the trailing empty part is removed, splitList has one element and
                // reading index 1 throws. The catch then logs it, after callType and the spinner
                // have already switched to SIP.
                if (selectedNumber.contains("@")) {
                    callType = 1
                    spinTypeCall.setSelection(callType)
                    val splitList =
                        selectedNumber.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    domainSIP.text = splitList[1]
                    phoneSIP.text = splitList[0]
                } else {
                    callType = 0
                    spinTypeCall.setSelection(callType)

                    phone?.setText(selectedNumber)
                    // Moves the cursor to the end of the inserted number.
                    phone?.setSelection(phone?.length()!!)
                }
            } catch (ee: Exception) {
                Logger.error("err:" + ee.localizedMessage)
            }
        }
    }

    /**
     * These values are static, so every instance shares them and they survive the view and the
     * fragment being recreated. The two setters let other classes raise the one-shot flags that
     * handleCanOverlay reads and then resets.
     */
    companion object {

        // 0 - call through SIM, 1 - SIP call
        private var callType = 0
        /**
         * When set, the next handleCanOverlay that finds overlay permission checks
         * chkUseCompactPanel.
         */
        private var isClickedOverAppCheckbox: Boolean = false
        /**
         * When set, the next handleCanOverlay that finds overlay permission turns durationSw on.
         */
        private var isLaunchedDialogAndNotOverlay: Boolean = false

        fun setClickedOverAppCheckbox(value: Boolean) {
            isClickedOverAppCheckbox = value
        }

        fun setLaunchedDialogAndNotOverlay(value: Boolean) {
            isLaunchedDialogAndNotOverlay = value
        }

    }


    /**
     * Both hold milliseconds, and durationSecVal is internal; the seconds bar's listener receives
     * this fragment. Their sum is the duration passed to the calls when the overlay flag is on.
     */
    internal var durationSecVal = 0L
    private var durationMinVal = 0L

    /**
     * Inflates the form, binds every view and its listeners, copies stored settings into the
     * controls, registers the broadcast receivers and loads the list. Each run resets the stored
     * accessibility, hangup and answer flags to false, and every later resume depends on the
     * fields bound here.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialcalls, container, false)

        list = view.findViewById(R.id.list_ufl)
        // The adapter stays empty until displayList sets one, so no rows show before the first
        // load.
        list.adapter = null
        list.setNestedScrollingEnabled(false)

        phone = view.findViewById(R.id.phone)
        clear = view.findViewById(R.id.clear)
        // The clear button starts hidden even if a number is set from the intent below, because
        // the text watcher that shows it is attached only later in this method.
        clear?.visibility = View.INVISIBLE

        clear?.setOnClickListener { clearPhone() }

        scrollLlFr = view.findViewById(R.id.scroll_ll_fr)
        phoneSIP = view.findViewById(R.id.sip_phone)
        domainSIP = view.findViewById(R.id.sip_domain)


        var number: String? = null
        val intent = requireActivity().intent

        // The number comes from the launching intent's data URI. For "tel:%2B1%20555", %2B becomes
        // '+', the remaining %20 escape is removed and every char other than digits and '+' is
        // dropped, giving "+1555".
        if (intent.dataString != null && intent.data != null) {
            number = intent.data?.toString()?.replace("%2B", "+")
            number = number?.replace("%..".toRegex(), "")
            number = number?.replace("[^\\d+]".toRegex(), "")
        }

        // A blank or missing result leaves the field as the layout set it.
        if (!number.isNullOrBlank()) {
            phone?.setText(number)
        }

        val durationTxt = view.findViewById<AppCompatTextView>(R.id.duration_sec_txt)
        val durationTxtVal = view.findViewById<AppCompatTextView>(R.id.duration_sec_txt_val)
        val durationTxtMin = view.findViewById<AppCompatTextView>(R.id.duration_min_txt)
        val durationTxtValMin = view.findViewById<TextView>(R.id.duration_min_txt_val)
        val durationSec = view.findViewById<SeekBar>(R.id.durationSec)
        val durationMin = view.findViewById<SeekBar>(R.id.durationMin)
        val durationLL = view.findViewById<LinearLayout>(R.id.fragment_ufl_frag_ll_sw)
        durationSecLl = view.findViewById(R.id.fragment_ufl_frag_ll_timeout_duration_sec)
        durationMinLl = view.findViewById(R.id.fragment_ufl_frag_ll_timeout_duration_min)
        durationSw = view.findViewById(R.id.sw_timeout_duration)

        val dialCounterCheckBoxes = view.findViewById<LinearLayout>(R.id.chkboxAndLabelTimer)
        val llSwLineUfls = view.findViewById<View>(R.id.llSwLineUfls)

        titleListTV = view.findViewById(R.id.TitleListView)

        chkUseCompactPanel = view.findViewById(R.id.chkUseCompactPanel)
        minimCA = view.findViewById(R.id.minimCA)
        // This runs before setUseCompactPanel attaches checkbox listeners in onResume, so its
        // checkbox changes reach none of them; it writes the stored flags itself.
        handleSimpleDial(minimCA, chkUseCompactPanel)

        val llPermissions = view.findViewById<View>(R.id.llPermissions)

        // Each new view resets these three stored flags to false.
        AppSettings.settings(requireContext()).setAccessibilityEnabled(false)
        AppSettings.settings(requireContext()).setHangupEnabled(false)
        AppSettings.settings(requireContext()).setAnswerCallEnabled(false)

        val checkboxCaution = view.findViewById<AppCompatCheckBox>(R.id.permissionHangup)


        run {
            // The counter checkbox row and the permissions row are hidden in every case.
            dialCounterCheckBoxes.visibility = View.GONE
            llPermissions.visibility = View.GONE

            // Only API 26 exactly takes this branch. The duration switch, its line and the caution
            // checkbox are hidden and the stored overlay flag is forced off, so handleStartButton
            // sends no duration there.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                checkboxCaution.visibility = View.GONE
                durationLL?.visibility = View.GONE
                llSwLineUfls.visibility = View.GONE

                AppSettings.settings(requireContext()).setOverlayEnabled(false)
            } else {
                durationLL?.visibility = View.VISIBLE
                llSwLineUfls.visibility = View.VISIBLE
                // The switch mirrors the stored overlay flag, and the two duration rows follow it.
                durationSw?.isChecked = AppSettings.settings(requireContext()).isOverlayEnabled()
                if (!durationSw?.isChecked!!) {
                    durationSecLl?.visibility = View.GONE
                    durationMinLl?.visibility = View.GONE
                } else {
                    durationSecLl?.visibility = View.VISIBLE
                    durationMinLl?.visibility = View.VISIBLE
                }

                durationSw?.text = resources.getString(R.string.answercallthruoverapp)
                // The new state is stored first. If the switch turns on without overlay
                // permission, it is turned back off. That calls this listener again with false,
                // which stores false and hides the rows. MainActivity.checkAdvancedRequirements is
                // then called with argument 1, where the compact panel paths pass 2.
                durationSw?.setOnCheckedChangeListener { _, isChecked ->

                    AppSettings.settings(requireContext()).setOverlayEnabled(isChecked)

                    if (!isChecked) {
                        durationSecLl?.visibility = View.GONE
                        durationMinLl?.visibility = View.GONE
                    } else if (!Settings.canDrawOverlays(requireContext())) {
                        durationSw?.isChecked = false

                        AppSettings.settings(requireContext()).setOverlayEnabled(false)

                        if (isAdded) {
                            MainActivity.checkAdvancedRequirements(
                                requireActivity(),
                                requireContext(),
                                1
                            )
                        }

                        durationSecLl?.visibility = View.GONE
                        durationMinLl?.visibility = View.GONE
                    } else {
                        durationSecLl?.visibility = View.VISIBLE
                        durationMinLl?.visibility = View.VISIBLE
                    }
                }

                // Both durations are stored in ms. The seconds bar shows ms / 1000 (at progress one
                // less, as its listener adds 1) and the minutes bar ms / 60000, so 150000 ms stored
                // as minutes shows 2, because integer division drops the rest.
                val durationVal = AppSettings.settings(requireContext()).getDurationSec()
                durationTxt.text = getString(R.string.seconds)
                val durationValueSec = durationVal / 1000
                durationTxtVal.text = durationValueSec.toString()
                // durationSecVal keeps the stored ms rather than the rounded seconds, so a stored
                // 1500 ms shows as 1 but stays 1500 until the bar is moved.
                durationSecVal = durationVal

                val durationValMin = AppSettings.settings(requireContext()).getDurationMin()
                durationTxtMin.text = getString(R.string.min)
                val durationValueMin = durationValMin / 60 / 1000
                durationTxtValMin.text = durationValueMin.toString()
                durationMinVal = durationValMin

                // Both progresses are set before the listeners are attached, so these initial
                // values do not call them. The minutes bar needs no offset: progress 2 means 2
                // minutes.
                durationSec.progress = durationValueSec.toInt() - 1
                durationMin.progress = durationValueMin.toInt()
                durationSec.setOnSeekBarChangeListener(DurationSeekListener(1, this, durationTxtVal))
                durationMin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Dragging moves focus off the phone field.
                        phone?.clearFocus()
                        durationTxtValMin.text = progress.toString()

                        // minutes to ms
                        durationMinVal = progress * 60000L
                        // Each move stores the value at once; progress 2 stores 120000 ms.
                        AppSettings.settings(requireContext()).setDurationMin(durationMinVal)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
            }
        }

        // Touching the phone field makes it focusable again, and returning false lets the normal
        // touch handling place the cursor.
        phone?.setOnTouchListener { v, _ ->
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            false
        }

        countCalls = AppSettings.settings(requireContext()).getCountCalls()

        val countTxt = view.findViewById<TextView>(R.id.fragment_ufl_frag_sb_tv_count)
        val countSb = view.findViewById<SeekBar>(R.id.fragment_ufl_frag_sb_count)

        val countCallsNumber = view.findViewById<ScrollableNumberPicker>(R.id.countCalls_sb)
        countCallsNumber.setValue(countCalls)
        // The picker's callbacks alternate. One that finds wasChangedCount false applies the value
        // and sets the flag; the next one only clears it. For a value of 5, the applied path sets
        // countCalls to 5, puts the bar at progress 4 and stores 5. wasChangedCount is internal,
        // and the count seek listener is given this fragment and the picker.
        countCallsNumber.setListener {
            if (!wasChangedCount) {
                wasChangedCount = true

                countCalls = it
                countSb.progress = countCalls - 1
                AppSettings.settings(requireContext()).setCountCalls(countCalls)
            } else {
                wasChangedCount = false
            }
            Logger.debug("EFX_ 1 countcalls=$countCalls")
        }

        countTxt.text = "${getResources().getString(R.string.countCallsXml)}: "

        // The bar's progress is the count minus 1, so progress 0 means one call; it is set before
        // its listener is attached.
        countSb.progress = countCalls - 1
        countSb.setOnSeekBarChangeListener(CountSeekListener(1, this, countCallsNumber))


        val timerSb = view.findViewById<SeekBar>(R.id.fragment_ufl_frag_timer_sb)
        val timerTxt = view.findViewById<TextView>(R.id.fragment_ufl_frag_tv_timer)
        val intervalNumber = view.findViewById<ScrollableNumberPicker>(R.id.intervalNumber_sb)

        val intervalVal = AppSettings.settings(requireContext()).getInterval()
        timerTxt.text = "${getResources().getString(R.string.intervalXml)}: "
        // The interval is stored in ms and shown in whole seconds. 30000 ms shows 30 and puts the
        // bar at progress 29, while timer keeps the full 30000.
        val intervalValSec = (intervalVal / 1000).toInt()

        intervalNumber.setValue(intervalValSec)
        timer = intervalVal
        // This picker alternates the same way through wasChangedInterval. An applied value of 15
        // moves the bar to 14 and stores 15000 ms in timer and AppSettings.
        intervalNumber.setListener {

            if (!wasChangedInterval) {
                wasChangedInterval = true

                timerSb.progress = it - 1
                timer = it.toLong() * 1000
                AppSettings.settings(requireContext()).setInterval(timer)
            } else {
                wasChangedInterval = false
            }
            Logger.debug("DDP_2 1 intervalTxtVal value=$it")
            Logger.debug("DDP_22 1 wasChangedInterval=${wasChangedInterval}")
        }

        timerSb.progress = intervalValSec - 1
        timerSb.setOnSeekBarChangeListener(IntervalSeekListener(1, this, intervalNumber))



        // Any non-empty text shows the clear button; emptying the field hides it with GONE rather
        // than the INVISIBLE it started with.
        phone?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    clear?.visibility = View.VISIBLE
                } else {
                    clear?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Picking a suggestion shows the clear button.
        phone?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                clear?.visibility = View.VISIBLE
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                clear?.visibility = View.GONE
            }
        }

        startBtn = view.findViewById(R.id.start)
        startBtn?.setOnClickListener { _: View? ->

            val permissionsMissing = AppUtils.hasCallPermissions(requireContext())
            // A true result from AppUtils.hasCallPermissions sends the user to
            // MainActivity.checkPermissions and nothing is dialed; only false reaches
            // handleStartButton. onResume repeats this check for a requested dial.
            if (permissionsMissing) {
                Logger.debug("EBA_ NOT granted")
                if (isAdded) {
                    MainActivity.checkPermissions(
                        requireContext(),
                        requireActivity()
                    )
                }
            } else {
                Logger.debug("EBA_ granted")
                handleStartButton(view)
            }
        }

        extension = view.findViewById(R.id.extension)
        // Touching the extension field moves focus off the phone field; returning false keeps
        // normal touch handling.
        extension.setOnTouchListener { _, _ ->
            phone?.clearFocus()
            false
        }

        val extensionLine = view.findViewById<LinearLayout>(R.id.extension_line)
        swExt = view.findViewById(R.id.swExt)

        // The extension line starts in the switch's state from the layout.
        if (swExt.isChecked) {
            extensionLine.visibility = View.VISIBLE
        } else {
            extensionLine.visibility = View.GONE
        }

        swExt.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                extensionLine.visibility = View.VISIBLE
            } else {
                extensionLine.visibility = View.GONE
                // Switching off empties the extension, so turning it back on starts blank.
                // handleStartButton reads the extension only while the switch is on.
                extension.setText("")
            }
        }

        val btnAddFromContacts = view.findViewById<ImageView>(R.id.add_from_contacts)
        // Both contact buttons open the same picker; the picked value decides SIM or SIP mode in
        // resultLauncher.
        btnAddFromContacts.setOnClickListener {
            pickContact()
        }

        val btnAddFromContactsSIP = view.findViewById<ImageView>(R.id.add_from_contacts_sip)
        btnAddFromContactsSIP.setOnClickListener {
            pickContact()
        }

        val spinnerSimSelection = view.findViewById<Spinner>(R.id.sim_options_spinner)
        val callParams = view.findViewById<LinearLayout>(R.id.call_parameters)

        spinTypeCall = view.findViewById(R.id.call_options_spinner)

        // With SIP enabled, the call type spinner decides which parameter block shows. Without it,
        // the spinner is hidden and only the SIM block and SIM spinner are set up.
        if (AppSettings.preferences(requireContext()).isSipEnabled()) {
            spinTypeCall.visibility = View.VISIBLE

            handleCallTypeSelection(requireContext(), view, spinnerSimSelection, callParams)
        } else {
            spinTypeCall.visibility = View.GONE

            callParams.visibility = View.VISIBLE
            if (isAdded) {
                setUpSimSelection(spinnerSimSelection)
            }
        }


        val speakerImg = view.findViewById<ImageView>(R.id.speaker)
        // The speaker icon shows the stored extension-wait flag, which handleStartButton uses to
        // choose ';' or ',' before the extension.
        if (AppSettings.settings(requireContext()).isExtensionWait()) {
            speakerImg.setImageResource(R.drawable.ic_volume_up)
        } else {
            speakerImg.setImageResource(R.drawable.ic_volume_off)
        }
        speakerImg.setOnClickListener {

            if (AppSettings.settings(requireContext()).isExtensionWait()) {
                AppSettings.settings(requireContext()).setExtensionWait(false)
                speakerImg.setImageResource(R.drawable.ic_volume_off)
            } else {
                AppSettings.settings(requireContext()).setExtensionWait(true)
                speakerImg.setImageResource(R.drawable.ic_volume_up)
            }

            // A failure to show the toast is only logged.
            try {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.speakerphone),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (ex: Exception) {
                Logger.error("err:" + ex.localizedMessage)
            }
        }

        // Receivers are registered on each view creation and removed in onDestroyView.
        registerReceivers()

        // displayList(true) always reloads and returns true when it completes, so the next onStart
        // sees this flag and skips a second load.
        listRefreshedFromOnCreateView = displayList(true)

        return view
    }

    /**
     * Registers two receivers on the fragment's context: one reloads the list on
     * REFRESH_LIST_RECEIVER, the other shows a toast on ACTION_CALL_ALREADY_RUNNING.
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to them. Failures are
     * logged and do not stop the view from being built.
     */
    private fun registerReceivers() {

        try {
            receiverRefreshList = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Logger.debug("LLD_1 receiverRefreshList onReceive")

                    try {
                        // The reload is forced, so it runs even while CallService reports running.
                        displayList(true)
                    } catch (e: Exception) {
                        Logger.error("Err:" + e.localizedMessage)
                    }

                }
            }

            try {
                val filter = IntentFilter("REFRESH_LIST_RECEIVER")
                if (receiverRefreshList != null) {
                    ContextCompat.registerReceiver(
                        requireContext(), receiverRefreshList!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
            } catch (ignored: Exception) {
                Logger.error("LLD_ ex:$ignored")
            }
        } catch (ex: Exception) {
            Logger.error("LLD_ e:$ex")
        }

        try {
            receiverCallAlreadyRunning = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Logger.debug("LLD_1 receiverCallAlreadyRunning onReceive")

                    try {
                        Toast.makeText(requireContext(), getString(R.string.callorwait), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Logger.error("Err:" + e.localizedMessage)
                    }

                }
            }

            try {
                val filter = IntentFilter("ACTION_CALL_ALREADY_RUNNING")
                if (receiverCallAlreadyRunning != null) {
                    ContextCompat.registerReceiver(
                        requireContext(), receiverCallAlreadyRunning!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
            } catch (ignored: Exception) {
                Logger.error("LLD_ ex:$ignored")
            }
        } catch (ex: Exception) {
            Logger.error("LLD_ e:$ex")
        }
    }

    /**
     * Without READ_CONTACTS, the permission is requested on the activity with request code 83. The
     * answer therefore goes to the activity, not to this fragment, and the picker is not opened
     * here. requestContact is public and can be called once the permission is granted.
     */
    private fun pickContact() {
        try {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requireActivity().requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    83
                )
            } else {
                requestContact()
            }
        } catch (ex: Exception) {
            Logger.error("err:" + ex.message)
        }
    }

    fun requestContact() {

        try {
            // ACTION_PICK with the phone content type lets the user choose a single phone entry;
            // its URI comes back to resultLauncher.
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            resultLauncher.launch(intent)
        } catch (ex: Exception) {
            Logger.error("err:" + ex.localizedMessage)
        }
    }

    /**
     * Holds a drawable resource and a string resource for one SIM row.
     */
    private data class Sim(val simIcon: Int, val simText: Int)

    /**
     * Fills the SIM spinner with two fixed rows, index 0 for the first SIM and 1 for the second,
     * and selects the stored index. A choice is stored as the SIM index, which handleStartButton
     * maps to "sim2" for 1 and "sim1" otherwise. It runs again whenever SIM mode is picked,
     * replacing the adapter and listener.
     */
    private fun setUpSimSelection(spinnerSimSelection: Spinner?) {

        try {
            if (spinnerSimSelection != null) {

                spinnerSimSelection.visibility = View.VISIBLE

                val listSim = listOf(
                    Sim(R.drawable.ic_sim1, R.string.simm1),
                    Sim(R.drawable.ic_sim2, R.string.simm2))

                Logger.debug("DCF_ listSim size=${listSim.size}")
                val adapter = SimAdapter(requireContext(), listSim)

                spinnerSimSelection.adapter = adapter
                spinnerSimSelection.setSelection(AppSettings.settings(requireContext()).getSimIndex())
                spinnerSimSelection.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        try {
                            // The info dialog appears only when switching to the second SIM from
                            // another stored index and the preference allows it. Re-selecting the
                            // second SIM while it is already stored shows nothing.
                            if (position == 1) {
                                val simType = AppSettings.settings(requireContext()).getSimIndex()
                                if (simType != position) {
                                    if (AppSettings.preferences(requireContext()).isShowSecondSimInfo() && isAdded) {
                                        AppUtils.showInfoDialog(requireActivity(), requireContext())
                                    }
                                }
                            }


                            AppSettings.settings(requireContext()).setSimIndex(position)
                        } catch (ex: Exception) {
                            Logger.error("err:" + ex.localizedMessage)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            } else Logger.debug("DCF_ spinnerSimSelection null")
        } catch (ex: Exception) {
            Logger.error("DCF_ err:" + ex.localizedMessage)
        }
    }

    /**
     * Fills the call type spinner with the SIM and SIP entries and starts at SIM. A selection
     * becomes the companion's callType. setUseCompactPanel then runs with that new value, and the
     * matching parameter block is shown while the other is hidden.
     */
    private fun handleCallTypeSelection(
        context: Context,
        view: View,
        spinnerSimSelection: Spinner,
        callParams: LinearLayout
    ) {

        val callTypeWireline = getString(R.string.sim_element)
        val callTypeSip = getString(R.string.sip_element)

        val sipParams = view.findViewById<LinearLayout>(R.id.call_parameters_sip)
        val items = arrayOf(callTypeWireline, callTypeSip)
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, items)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinTypeCall.adapter = adapter
        spinTypeCall.setSelection(0)

        callParams.visibility = View.VISIBLE
        sipParams.visibility = View.GONE

        spinTypeCall.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                try {
                    callType = position

                    // callType is updated first, so setUseCompactPanel takes its SIP branch, which
                    // hides both checkboxes, when position is 1.
                    setUseCompactPanel(context, chkUseCompactPanel, minimCA
                    )

                    when (position) {
                        0 -> {

                            callParams.visibility = View.VISIBLE
                            sipParams.visibility = View.GONE

                            // Choosing SIM rebuilds the SIM spinner each time.
                            setUpSimSelection(spinnerSimSelection = spinnerSimSelection)
                        }
                        1 -> {

                            sipParams.visibility = View.VISIBLE
                            callParams.visibility = View.GONE
                            // SIP mode hides both checkboxes and the SIM spinner;
                            // setUseCompactPanel has already cleared the stored minimize flag
                            // through setVisibleMinimCA(false).
                            minimCA?.visibility = View.GONE
                            chkUseCompactPanel?.visibility = View.GONE

                            spinnerSimSelection.visibility = View.GONE
                        }
                    }
                } catch (ex: Exception) {
                    Logger.error("err:" + ex.localizedMessage)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
    }

    /**
     * Inner, so getView can resolve the SIM label through the fragment's getString.
     */
    private inner class SimAdapter(context: Context, items: List<Sim>) :
        BaseAdapter() {
        private val context: Context
        private val items: List<Sim>
        private val inflater: LayoutInflater

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * A recycled row is reused and inflated only when none is given, so the returned view is
         * never null.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var view = convertView
            if (view == null) {
                view = inflater.inflate(R.layout.sim_item, parent, false)
            }
            // A reused row gets this position's SIM, not the one it was built with.
            val item = getItem(position) as Sim

            val iconView = view.findViewById<ImageView>(R.id.sim_icon)
            iconView.setImageResource(item.simIcon)

            val textView = view.findViewById<AppCompatTextView>(R.id.sim_text)
            textView.text = getString(item.simText)

            return view
        }

        init {
            this.context = context
            this.items = items
            inflater = LayoutInflater.from(this.context)
        }
    }

    /**
     * Ties the accessibility switch to the answer and hangup checkboxes. The switch can stay on
     * only while AppUtils reports the accessibility service enabled, and both checkboxes are
     * enabled only while it is on. Whenever it ends up off, both are unchecked and their stored
     * flags set to false.
     */
    private fun handleActionsWhenAnswerCall(view: View, chkHangup: AppCompatCheckBox) {
        val swAccessibility = view.findViewById<SwitchCompat>(R.id.accessibility_sw)
        val isAccessibilityEnabled = AppUtils.isAccessibilityServiceEnabled(requireContext())
        Logger.debug("RDS_ isAccessibilityEnabled=$isAccessibilityEnabled")
        if (!isAccessibilityEnabled) {
            swAccessibility.isChecked = false
            AppSettings.settings(requireContext()).setAccessibilityEnabled(false)
        } else {
            swAccessibility.isChecked = AppSettings.settings(requireContext()).isAccessibilityEnabled()
        }

        val chkAnswerCall = view.findViewById<AppCompatCheckBox>(R.id.chkAnswerCall)
        chkAnswerCall.isChecked = AppSettings.settings(requireContext()).isAnswerCallEnabled()
        // Each checkbox stores its state as soon as it changes.
        chkAnswerCall.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.settings(requireContext()).setAnswerCallEnabled(isChecked)
        }

        chkHangup.isChecked = AppSettings.settings(requireContext()).isHangupEnabled()
        chkHangup.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.settings(requireContext()).setHangupEnabled(isChecked)
        }

        if (swAccessibility.isChecked) {
            chkAnswerCall.isEnabled = true
            AppUtils.setCheckBoxEnabledAlpha(true, chkAnswerCall)
            chkHangup.isEnabled = true
            AppUtils.setCheckBoxEnabledAlpha(true, chkHangup)
        } else {
            chkAnswerCall.isEnabled = false
            chkAnswerCall.isChecked = false
            AppUtils.setCheckBoxEnabledAlpha(false, chkAnswerCall)
            AppSettings.settings(requireContext()).setAnswerCallEnabled(false)
            chkHangup.isEnabled = false
            chkHangup.isChecked = false
            AppUtils.setCheckBoxEnabledAlpha(false, chkHangup)
            AppSettings.settings(requireContext()).setHangupEnabled(false)
        }

        // If the service is off, the switch is forced back off, which calls this listener again
        // with false, and MainActivity.checkAccessibilitySetings is then opened. With the service
        // on, the switch keeps the new state, and turning it off calls
        // MainActivity.disableAccessibilitySetings.
        swAccessibility.setOnCheckedChangeListener { _, isChecked ->
            if (!AppUtils.isAccessibilityServiceEnabled(requireContext())) {
                swAccessibility.isChecked = false
                AppSettings.settings(requireContext()).setAccessibilityEnabled(false)
                if (isAdded) {
                    MainActivity.checkAccessibilitySetings(requireActivity(), requireContext())
                }
                AppSettings.settings(requireContext()).setHangupEnabled(false)
                AppSettings.settings(requireContext()).setAnswerCallEnabled(false)
            } else {
                // Setting the same value again does not call the listener, since CompoundButton
                // only notifies on a change.
                swAccessibility.isChecked = isChecked
                AppSettings.settings(requireContext()).setAccessibilityEnabled(isChecked)
                if (!isChecked && isAdded) {
                    MainActivity.disableAccessibilitySetings(requireActivity(), requireContext())
                }
            }

            if (swAccessibility.isChecked) {
                AppUtils.setSwitchState(true, swAccessibility)
                chkAnswerCall.isEnabled = true
                AppUtils.setCheckBoxEnabledAlpha(true, chkAnswerCall)
                chkHangup.isEnabled = true
                AppUtils.setCheckBoxEnabledAlpha(true, chkHangup)
            } else {
                AppUtils.setSwitchState(false, swAccessibility)
                chkAnswerCall.isEnabled = false
                chkAnswerCall.isChecked = false
                AppUtils.setCheckBoxEnabledAlpha(false, chkAnswerCall)
                AppSettings.settings(requireContext()).setAnswerCallEnabled(false)
                chkHangup.isEnabled = false
                chkHangup.isChecked = false
                AppUtils.setCheckBoxEnabledAlpha(true, chkHangup)
                AppSettings.settings(requireContext()).setHangupEnabled(false)
            }
        }
    }

    /**
     * Reports whether the picture-in-picture app op is MODE_ALLOWED for this app. Below API 26 it
     * returns false; API 29 and later use unsafeCheckOpNoThrow, older ones checkOpNoThrow. A
     * missing AppOpsManager compares unequal and gives false, as does any exception.
     */
    private fun hasPIPPermission(context: Context): Boolean {
        try {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            val isSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

            if (isSupported) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //noinspection ConstantConditions
                    return appOpsManager?.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
                } else if (appOpsManager?.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED) {
                    return true
                }
            }

            return false
        } catch (e: Exception) {
            Logger.error("EFC_ Err:${e.localizedMessage}")
            return false
        }
    }

    /**
     * Sets up the compact panel checkbox and minimCA for the current callType and API level,
     * attaching new listeners each time; onResume and the call type spinner both call it. SIP
     * hides both. API 34 and above show the compact panel checkbox, plus minimCA when that box is
     * unchecked and the device has the picture-in-picture feature. Lower levels show only the
     * compact panel checkbox. The listeners capture appHasPIPAbility and hasSystemFeature as they
     * were at this call.
     */
    private fun setUseCompactPanel(
        context: Context,
        chkUseCompactPanel: AppCompatCheckBox?,
        minimCA: AppCompatCheckBox?
    ) {

        var appHasPIPAbility = true

        // Without the app op, minimCA is unchecked, and later attempts to check it only bring up
        // MainActivity.showPipDialog.
        if (!hasPIPPermission(context)) {
            minimCA?.isChecked = false
            appHasPIPAbility = false
        }

        // SIP calls do not use the compact panel
        if (callType == 1) {
            setVisibleMinimCA(false)
            chkUseCompactPanel?.visibility = View.GONE

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {


            var hasSystemFeature = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hasSystemFeature =
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            }

            // A device without the picture-in-picture feature never keeps the minimize preference
            // on.
            if (!hasSystemFeature) {
                AppSettings.preferences(context).setMinimizeCallActivity(false)
            }

            chkUseCompactPanel?.visibility = View.VISIBLE
            // The checkbox shows the stored preference only while overlays are allowed; otherwise
            // it shows unchecked without changing the stored value.
            if (!Settings.canDrawOverlays(requireContext())) {
                chkUseCompactPanel?.isChecked = false
            } else {
                chkUseCompactPanel?.isChecked = AppSettings.preferences(context).isUseCompactPanel()
            }

            // A checked compact panel hides minimCA and clears its preference; otherwise minimCA
            // shows only if the feature exists.
            if (chkUseCompactPanel?.isChecked!!) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setVisibleMinimCA(false)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasSystemFeature) {
                    setVisibleMinimCA(true)
                } else {
                    minimCA?.visibility = View.GONE
                }
            }


            // Checking without overlay permission calls MainActivity.checkAdvancedRequirements
            // with 2, unchecks the box and stores false. The uncheck runs this listener again with
            // false, which also shows minimCA when the feature exists and the call is not SIP.
            // With permission, the preference is stored true and minimCA is hidden.
            chkUseCompactPanel?.setOnCheckedChangeListener { _, isChecked ->

                if (isChecked) {
                    if (!Settings.canDrawOverlays(requireContext())) {
                        if (isAdded) {
                            MainActivity.checkAdvancedRequirements(
                                requireActivity(),
                                requireContext(),
                                2
                            )
                        }
                        chkUseCompactPanel?.isChecked = false
                        AppSettings.preferences(context).setUseCompactPanel(false)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasSystemFeature) {
                            if (callType != 1) {
                                setVisibleMinimCA(true)
                            }
                        } else {
                            setVisibleMinimCA(false)
                        }
                    } else {
                        AppSettings.preferences(context).setUseCompactPanel(true)
                        setVisibleMinimCA(false)
                    }
                } else {
                    AppSettings.preferences(context).setUseCompactPanel(false)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasSystemFeature) {
                        if (callType != 1) {
                            setVisibleMinimCA(true)
                        }
                    } else {
                        setVisibleMinimCA(false)
                    }
                }

            }


            // minimCA is checked only when both the app op and the stored preference allow it. Its
            // listener stores the new state only if the app op was allowed at setup. Otherwise it
            // unchecks the box, stores false and shows MainActivity.showPipDialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasSystemFeature) {
                if (minimCA != null) {
                    minimCA.isChecked = if (appHasPIPAbility && AppSettings.preferences(context).isMinimizeCallActivity()) {
                        true
                    } else {
                        false
                    }

                    minimCA.setOnCheckedChangeListener { _, isChecked ->

                        if (!appHasPIPAbility) {
                            minimCA.isChecked = false
                            AppSettings.preferences(context).setMinimizeCallActivity(false)

                            MainActivity.showPipDialog(requireActivity(), requireContext())
                        } else {
                            AppSettings.preferences(context).setMinimizeCallActivity(isChecked)
                        }
                    }
                }
            } else {
                minimCA?.visibility = View.GONE
            }


        } else {
            // Below API 34, minimCA is always hidden and its preference cleared; only the compact
            // panel choice remains.
            setVisibleMinimCA(false)
            chkUseCompactPanel?.visibility = View.VISIBLE
            if (!Settings.canDrawOverlays(requireContext())) {
                chkUseCompactPanel?.isChecked = false
            } else {
                chkUseCompactPanel?.isChecked = AppSettings.preferences(requireContext()).isUseCompactPanel()
            }


            // Same overlay rule as the branch above, without any minimCA handling.
            chkUseCompactPanel?.setOnCheckedChangeListener { _, isChecked ->

                if (isChecked) {
                    if (!Settings.canDrawOverlays(requireContext())) {
                        if (isAdded) {
                            MainActivity.checkAdvancedRequirements(
                                requireActivity(), requireContext(), 2
                            )
                        }
                        chkUseCompactPanel?.isChecked = false
                        AppSettings.preferences(context).setUseCompactPanel(false)
                    } else {
                        AppSettings.preferences(context).setUseCompactPanel(true)
                    }
                } else {
                    AppSettings.preferences(context).setUseCompactPanel(false)
                }
            }
        }
    }

    /**
     * Showing depends on the compact panel box: minimCA becomes visible only while that box exists
     * and is unchecked, and nothing changes when the box is null. Hiding always also clears the
     * stored minimize preference.
     */
    private fun setVisibleMinimCA(isVisible: Boolean) {

        if (isVisible) {
            if (chkUseCompactPanel != null) {
                if (chkUseCompactPanel?.isChecked == true) {
                    minimCA?.visibility = View.GONE
                } else {
                    minimCA?.visibility = View.VISIBLE
                }
            }
        } else {
            minimCA?.visibility = View.GONE
            AppSettings.preferences(requireContext()).setMinimizeCallActivity(false)
        }
    }

    /**
     * The button labelled OK is the negative one: it deletes the item and refreshes the list. The
     * button labelled cancel only dismisses.
     */
    private fun sipNotAvailableDialog(
        id: String?,
        occurFreqSaveVal: String?,
        timeExactSaveVal: String?,
        schType: String?,
        alarmId: String?,
        number: String?
    ) {

        Logger.debug("FFT_ sipNotAvailableDialog")

        val alert = AlertDialog.Builder(requireActivity())

        val layout = RelativeLayout(requireActivity())
        val tv = TextView(requireContext())

        tv.text = requireContext().getString(R.string.sip_is_not_supported)

        // The outer layout's params and the text margins below are given in pixels.
        val rp = RelativeLayout.LayoutParams(50, 50)


        val rpf = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        tv.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            requireContext().resources.getDimension(R.dimen.font_size)
        )


        // The text color comes from AppUtils.resolveTextColor only while attached and only when it
        // finds one; otherwise the TextView keeps its default.
        if (isAdded) {
            val currentTextColor = AppUtils.resolveTextColor(requireActivity(), requireContext())
            if (currentTextColor != null) {
                tv.setTextColor(currentTextColor)
            }
        }

        rpf.addRule(RelativeLayout.CENTER_HORIZONTAL)
        rpf.setMargins(25, 50, 25, 25)

        layout.layoutParams = rp
        layout.addView(tv, rpf)

        alert.setView(layout)
        alert.setPositiveButton(android.R.string.cancel) { dialog, whichButton ->
            dialog.dismiss()
        }

        // OK deletes through AlarmScheduler.removeAlarm only when the item has an id.
        // displayList(false) then reloads unless CallService reports running.
        alert.setNegativeButton(android.R.string.ok) { dialog, _ ->
            if (id != null) {
                AlarmScheduler.removeAlarm(requireContext(), id, occurFreqSaveVal, timeExactSaveVal, schType, alarmId!!, number)
                displayList(false)
            }
            dialog.dismiss()
        }

        alert.create().show()
    }
    /**
     * Replaced with the result of AlarmScheduler.getAllAlarms on each reload.
     */
    private var dialItemList: ArrayList<DialItem> = ArrayList()
    /**
     * Set when onCreateView has just loaded the list, so the next onStart skips its own load;
     * onStart clears it.
     */
    private var listRefreshedFromOnCreateView = false
    /**
     * Set when onStart actually reloaded the list, so a refresh requested in the same onResume
     * skips a second load; onResume clears it.
     */
    private var listRefreshedFromOnStart = false

    /**
     * Counts calls in the preferences and asks about battery optimization every 45th one, unless
     * the user chose not to be asked. The check runs when the stored counter is non-zero and
     * divisible by 45, before it is incremented, and reaching 135 wraps the counter to 45. From 0,
     * the first check is on the 46th call (counter 45), the next at counter 90. Then 134 becomes
     * 135 and wraps to 45, so the next call checks again, keeping a gap of 45 calls.
     */
    private fun checkEnergyException() {
        try {
            if (!AppSettings.preferences(requireContext()).isDoNotShowEnergySaveCheck()) {
                if (AppSettings.preferences(requireContext()).getEnergyCheckCounter() != 0) {
                    if ((AppSettings.preferences(requireContext()).getEnergyCheckCounter()) % 45 == 0) {
                        val packageName = context?.packageName
                        val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager

                        // The dialog opens only when the app is not already exempt from battery
                        // optimizations.
                        if (!pm.isIgnoringBatteryOptimizations(packageName!!)) {
                            AppUtils.showBatteryOptimizationDialog(requireActivity(), requireContext())
                        }
                    }
                }

                AppSettings.preferences(requireContext()).setEnergyCheckCounter(AppSettings.preferences(requireContext()).getEnergyCheckCounter() + 1)
                if (AppSettings.preferences(requireContext()).getEnergyCheckCounter() == 135) {
                    AppSettings.preferences(requireContext()).setEnergyCheckCounter(45)
                }
            } else {
                Logger.debug("FER_ doNOTShowAgainCheckEnergySaveException TRUE")
            }
        } catch (ef: Exception) {
            Logger.error("ECF_ Err:" + ef.localizedMessage)
        }
    }

    /**
     * Empties the phone field and hides the clear button; the text watcher would hide it too.
     */
    private fun clearPhone() {
        phone?.setText("")
        clear?.visibility = View.GONE
    }

    /**
     * Reloads the scheduled items from AlarmScheduler and rebuilds the adapter and layout manager.
     * Without isForceUpdate it returns false and changes nothing while CallService reports
     * running; otherwise it returns true once done. An empty result hides the list and its title,
     * and the stored list-not-empty flag follows the outcome in both cases.
     */
    private fun displayList(isForceUpdate: Boolean): Boolean {
        var isServiceRunning = false
        Logger.debug("FFT HOR_ displayList")

        try {
            Logger.debug("HOR_ FER_ callservice isrunning=${CallService.getServiceRunning()}")
            // If the running check throws, the service is treated as not running.
            isServiceRunning = CallService.getServiceRunning()
        } catch (e: Exception) {
            Logger.error("FER_ Err: " + e.localizedMessage)
        }

        if (!isForceUpdate && isServiceRunning) {
            return false
        }

        try {
            dialItemList.clear()
            list.invalidate()
        } catch (ex: Exception) {
            Logger.error("Err:" + ex.localizedMessage)
        }

        dialItemList = AlarmScheduler.getAllAlarms(requireContext())

        if (dialItemList.isNotEmpty()) {
            // The battery check runs only on a reload that finds items while no call service is
            // running.
            if (!isServiceRunning) {
                checkEnergyException()
            }

            list.visibility = View.VISIBLE

            try {
                titleListTV?.visibility = View.VISIBLE
            } catch (exc2: Exception) {
                Logger.error("err:" + exc2.localizedMessage)
            }

            // The adapter gets this fragment; onListItemClickCustom and onLongListItemClickCustom
            // are public and take an item's fields.
            listadapter = DialAdapter(requireContext(), dialItemList, this, true)
            listadapter?.notifyDataSetChanged()

            // With reverse layout, item 0 is placed at the bottom with later items above it, and
            // stackFromEnd keeps the rows aligned to the end of the view.
            llm = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)

            llm.setStackFromEnd(true)
            llm.setReverseLayout(true) // для того, чтобы инвертировать список //
            list.setHasFixedSize(true)
            list.setLayoutManager(llm)
            // The list view outlives the reloads, so its one divider is added only once.
            if (list.itemDecorationCount == 0) list.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            list.adapter = (listadapter)
            AppSettings.preferences(requireContext()).setListNotEmpty(true)
        } else {
            AppSettings.preferences(requireContext()).setListNotEmpty(false)
            list.visibility = View.GONE

            try {
                titleListTV?.visibility = View.GONE
            } catch (exc: Exception) {
                Logger.error("err:" + exc.localizedMessage)
            }
        }

        return true
    }


    /**
     * Runs on each resume to bring the overlay switch and compact panel box in line with the
     * overlay permission. Without permission, the switch goes off, the stored flag becomes false
     * and the rows are hidden. The method then returns before the companion flags are reset, so
     * they stay set until a resume with permission. With permission, each raised flag is applied
     * once and then cleared.
     */
    private fun handleCanOverlay() {
        if (!Settings.canDrawOverlays(requireContext())) {
            durationSw?.isChecked = false

            AppSettings.settings(requireContext()).setOverlayEnabled(false)

            durationSecLl?.visibility = View.GONE
            durationMinLl?.visibility = View.GONE
            return
        }
        if (isLaunchedDialogAndNotOverlay) {
            // Turning the switch on runs its listener, which stores true again and shows the rows,
            // since permission is now present.
            durationSw?.isChecked = true
            AppSettings.settings(requireContext()).setOverlayEnabled(true)

            durationSecLl?.visibility = View.VISIBLE
            durationMinLl?.visibility = View.VISIBLE
        }


        try {
            if (isClickedOverAppCheckbox) {
                if (Settings.canDrawOverlays(requireContext())) {
                    // Checking the box runs the listener from an earlier setUseCompactPanel, if
                    // one is attached, which stores the preference.
                    chkUseCompactPanel?.isChecked = true
                }
            }
        } catch (ex: Exception) {
            Logger.error("Err: " + ex.localizedMessage)
        }
        isClickedOverAppCheckbox = false
        isLaunchedDialogAndNotOverlay = false
    }



    /**
     * Toggled by the count and interval pickers' listeners, so only every other callback is
     * applied; internal, like the values they guard.
     */
    internal var wasChangedCount = false
    internal var wasChangedInterval = false
    /**
     * Consumes the stored simple-dial flag once: when set, it is cleared, both checkboxes are
     * unchecked and the minimize and compact panel preferences are stored false.
     */
    private fun handleSimpleDial(minimCA: AppCompatCheckBox?, chkUseCompactPanel: AppCompatCheckBox?) {
        if (AppSettings.settings(requireContext()).isSimpleDial()) {
            AppSettings.settings(requireContext()).setSimpleDial(false)
            minimCA?.isChecked = false
            AppSettings.preferences(requireContext()).setMinimizeCallActivity(false)
            AppSettings.preferences(requireContext()).setUseCompactPanel(false)

            chkUseCompactPanel?.isChecked = false
        }
    }

    /**
     * Starts dialing from the form; while CallOverlayDialog is showing, only a toast appears.
     * callType 0 needs CallActivity to be inactive and a non-empty number, and callType 1 needs
     * both SIP fields. Before any call it stores durations, count and interval in AppSettings.
     * With the overlay flag on, the duration is durationSecVal plus durationMinVal, so 5000 and
     * 120000 give 125000. Otherwise it is -1 for SIM calls and 0 for SIP calls.
     */
    private fun handleStartButton(view: View?) {

        Logger.debug("SER_1 IS_SHOWED_OVER_APP_DIALOG=${CallOverlayDialog.isShowing()}")

        if (CallOverlayDialog.isShowing()) {
            Logger.debug("SER_ EFF_3 running")
            context?.let { AppUtils.showToast(it, (getString(R.string.call_or_n_call_intent_already_running))) }
        }

        if (!CallOverlayDialog.isShowing()) {
            Logger.debug("SER_1 EFF_3 NOT running")

            if (callType == 0) {

                if (!CallActivity.isActive()) {
                    if (phone != null) {
                        // trim drops leading and trailing chars up to space, control chars
                        // included.
                        val number = phone?.text.toString().trim { it <= ' ' }
                        val isNumberEmpty = number.isEmpty()

                        // Only non-empty numbers not already present are added. Once the history
                        // holds 202 entries, each new number drops the oldest, so it stays at 202.
                        if (!isNumberEmpty && !typedNumbers.contains(number)) {
                            if (typedNumbers.size > 201) {
                                typedNumbers.removeAt(0)
                            }
                            typedNumbers.add(number)
                        }

                        // Suggestions are rebuilt at once, so a newly added number is offered on
                        // the next entry.
                        setTypedListForPhone()

                        var numberVal = number

                        if (swExt.isChecked) {
                            val ext = extension.text.toString().trim { it <= ' ' }

                            // With the switch on and an extension of "25", number "100" becomes
                            // "100;25" when extension-wait is on and "100,25" when it is off. An
                            // empty extension leaves the number alone.
                            if (!ext.isEmpty()) {
                                // ';' waits before the extension, ',' pauses
                                numberVal = if (AppSettings.settings(requireContext()).isExtensionWait()) {
                                    "$number;$ext"
                                } else {
                                    "$number,$ext"
                                }
                            }
                        }

                        Logger.debug("FDV_ number =$numberVal")
                        if (!isNumberEmpty) {

                            phone?.clearFocus()
                            extension.clearFocus()

                            phone?.setHintTextColor(
                                ContextCompat.getColor(requireContext(), R.color.colorTextSecond)
                            )

                            // The current values are stored before dialing, so the stored settings
                            // match the call being started.
                            AppSettings.settings(requireContext()).setDurationSec(durationSecVal)
                            AppSettings.settings(requireContext()).setDurationMin(durationMinVal)

                            AppSettings.settings(requireContext()).setCountCalls(countCalls)
                            AppSettings.settings(requireContext()).setInterval(timer)

                            var duration = -1L
                            if (AppSettings.settings(requireContext()).isOverlayEnabled()) {
                                duration = durationSecVal + durationMinVal
                            }

                            Logger.debug("FFT_ duration= $duration")
                            Logger.debug("FFT_ durationMinVal= $durationMinVal")

                            // Any stored SIM index other than 1 dials with "sim1".
                            val simType = if (AppSettings.settings(requireContext()).getSimIndex() == 1) {
                                "sim2"
                            } else {
                                "sim1"
                            }

                            Logger.debug("TPK_2 duration=$duration")

                            // With the compact panel preference on, missing overlay permission
                            // sends the user to MainActivity.checkAdvancedRequirements and no call
                            // starts. With permission, CallHelper.startOverAppDialog dials; with
                            // the preference off, AppUtils.startRegularCall is used.
                            if (AppSettings.preferences(requireContext()).isUseCompactPanel()) {
                                val canDrawOverlays = Settings.canDrawOverlays(requireContext())

                                if (!canDrawOverlays) {
                                    MainActivity.checkAdvancedRequirements(
                                        requireActivity(),
                                        requireContext(),
                                        2
                                    )
                                }
                                if (canDrawOverlays) {
                                    CallHelper.startOverAppDialog(
                                        requireContext(),
                                        numberVal,
                                        duration,
                                        timer,
                                        countCalls,
                                        simType
                                    )
                                }
                            } else {

                                AppUtils.startRegularCall(
                                    requireContext(),
                                    numberVal,
                                    duration,
                                    timer,
                                    countCalls,
                                    simType
                                )
                            }

                        } else {
                            // An empty number only shows a snackbar and turns the hint red;
                            // onResume and the next non-empty attempt reset the hint color.
                            view?.let { Snackbar.make(it, getString(R.string.error_fill_field), Snackbar.LENGTH_SHORT).show() }
                            phone?.setHintTextColor(
                                ContextCompat.getColor(requireContext(), R.color.colorTextErrors)
                            )
                        }
                    }
                } else {
                    // While CallActivity is active, no new SIM call starts.
                    AppUtils.showToast(requireContext(), (getString(R.string.call_or_n_call_intent_already_running)))
                }
            }

            if (callType == 1) {

                // This local phone shadows the field; it holds the SIP user part.
                val phone = phoneSIP.text.toString()
                val domain = domainSIP.text.toString()

                phoneSIP.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextSecond))
                domainSIP.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextSecond))
                // Blank is judged after trimming. When both are blank, one snackbar appears and
                // only the user field's hint turns red. When one is blank, that field gets its own
                // snackbar and red hint. Every blank case returns before dialing.
                if (phone.trim { it <= ' ' }.isEmpty() || domain.trim { it <= ' ' }.isEmpty()) {
                    if (phone.trim { it <= ' ' }.isEmpty() && domain.trim { it <= ' ' }.isEmpty()) {
                        view?.let { it1 ->
                            Snackbar.make(
                                it1, getString(R.string.both_fields_empty),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        phoneSIP.setHintTextColor(
                            ContextCompat.getColor(requireContext(), R.color.colorTextErrors)
                        )
                        return
                    }

                    if (phone.trim { it <= ' ' }.isEmpty()) {
                        view?.let { it1 ->
                            Snackbar.make(
                                it1, getString(R.string.sip_phones_empty),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        phoneSIP.setHintTextColor(
                            ContextCompat.getColor(requireContext(), R.color.colorTextErrors)
                        )
                    }
                    if (domain.trim { it <= ' ' }.isEmpty()) {
                        view?.let { it1 ->
                            Snackbar.make(
                                it1, getString(R.string.sip_domains_empty),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        domainSIP.setHintTextColor(
                            ContextCompat.getColor(requireContext(), R.color.colorTextErrors)
                        )
                    }
                    return
                }

                if (phone.isNotEmpty() && domain.isNotEmpty()) {

                    AppSettings.settings(requireContext()).setDurationSec(durationSecVal)
                    AppSettings.settings(requireContext()).setDurationMin(durationMinVal)

                    AppSettings.settings(requireContext()).setCountCalls(countCalls)
                    AppSettings.settings(requireContext()).setInterval(timer)

                    var duration = 0L
                    if (AppSettings.settings(requireContext()).isOverlayEnabled()) {
                        duration = durationSecVal + durationMinVal
                    }

                    // The caller name and the empty last argument are passed to
                    // AppUtils.startSipCall as they are.
                    AppUtils.startSipCall(requireContext(), phone, domain, duration, timer, countCalls, "AutoDialFragment", "")
                }
            }
        }
    }

    /**
     * Re-syncs the form each time the screen returns: overlay state through handleCanOverlay, hint
     * colors, typed-number suggestions and the compact panel box. It then acts on two one-shot
     * preferences, a list refresh request and a dial request, clearing each as it handles it.
     */
    override fun onResume() {
        super.onResume()
        Logger.debug("FFT_ FFD_ autodialfragment onResume")

        handleCanOverlay()

        if (phone != null) {
            phone?.setHintTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorTextSecond)
            )
        }

        phoneSIP.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextSecond))
        domainSIP.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextSecond))

        val storedNumbers = AppSettings.settings(requireContext()).getTypedNumbers()
        // typedNumbers is first assigned here; handleStartButton and onPause rely on it and run
        // only after a resume.
        typedNumbers = arrayListOf()

        // The stored numbers form one string, split by AppUtils.splitIgnoringTrailingEmpty. Nulls
        // are dropped, and a missing or blank string leaves the list empty.
        if (storedNumbers != null && storedNumbers.trim { it <= ' ' }.isNotEmpty()) {
            typedNumbers = ArrayList(AppUtils.splitIgnoringTrailingEmpty(storedNumbers).filterNotNull())
        }

        setTypedListForPhone()



        // setUseCompactPanel runs on every resume, so permission changes made in system settings
        // show up in the checkboxes.
        if (minimCA != null && chkUseCompactPanel != null) {
            setUseCompactPanel(requireContext(), chkUseCompactPanel, minimCA)
        }

        try {
            if (AppSettings.preferences(requireContext()).isRefreshListRequested()) {
                // Within a refresh request, a stored pending number is passed to
                // AppUtils.launchContactLookup and then cleared, even when blank.
                lifecycleScope.launch {

                    val pendingNumber = AppSettings.preferences(requireContext()).getPendingNumber()
                    if(!pendingNumber.isNullOrBlank()) {
                        AppUtils.launchContactLookup(requireContext(), pendingNumber)
                    }

                    AppSettings.preferences(requireContext()).setPendingNumber("")
                }


                // If onStart already reloaded in this pass, the list is not loaded again.
                if (!listRefreshedFromOnStart) {
                    displayList(true)
                }
                AppSettings.preferences(requireContext()).setRefreshListRequested(false)
                // Posted so the scroll runs after the next layout, when list.top reflects the
                // reloaded list.
                scrollLlFr.post { scrollLlFr.scrollTo(0, list.top) }
            }
            // onStart's reload counts for this resume only.
            listRefreshedFromOnStart = false
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }

        // The dial request is cleared before acting, so it is handled once; startBtn is passed as
        // the view for snackbars.
        if (AppSettings.preferences(requireContext()).isStartDialRequested()) {
            AppSettings.preferences(requireContext()).setStartDialRequested(false)

            val permissionsMissing = AppUtils.hasCallPermissions(requireContext())
            if (permissionsMissing) {
                Logger.debug("EBA_ NOT granted")
                if (isAdded) {
                    MainActivity.checkPermissions(
                        requireContext(),
                        requireActivity()
                    )
                }
            } else {
                Logger.debug("EBA_ granted")
                handleStartButton(startBtn)
            }
        }
    }

    /**
     * Saves the typed numbers joined by AppUtils.concatStrings. An empty list writes nothing, so
     * the previously stored string stays.
     */
    override fun onPause() {
        super.onPause()

        phone?.clearFocus()
        if (typedNumbers.isNotEmpty()) {
            AppSettings.settings(requireContext()).setTypedNumbers(AppUtils.concatStrings(ArrayList<String?>(typedNumbers)))
        }
    }

    /**
     * Opens an item for editing in AddItemActivity, with its fields as extras plus swActive from
     * AlarmScheduler.getSwitchMode. A SIP item while SIP is disabled opens sipNotAvailableDialog
     * instead, which only offers to delete it. Here callType is the item's string parameter, not
     * the companion field.
     */
    fun onListItemClickCustom(
        id: String?,
        number: String?,
        schType: String?,
        year: String?,
        month: String?,
        day: String?,
        hour: String?,
        min: String?,
        callType: String?,
        addInfo: String?,
        occurFreqSave: String?,
        timeExactSave: String?,
        timeEverySave: String?,
        durSave: String?,
        sim: String?,
        alarmIdSave: String
    ) {


        try {
            // "1" marks a SIP call
            if (callType.equals("1")) {
                // A null callType compares unequal to "1" and goes straight to the editor.
                if (!AppSettings.preferences(requireContext()).isSipEnabled()) {
                    sipNotAvailableDialog(
                        id,
                        occurFreqSave,
                        timeExactSave,
                        schType,
                        alarmIdSave,
                        number
                    )
                    return
                }
            }


            // The switch mode is looked up by id each time the editor opens.
            val switchMode = AlarmScheduler.getSwitchMode(requireContext(), id)
            val intent = Intent(activity, AddItemActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("number", number)
            intent.putExtra("swActive", switchMode)
            intent.putExtra("schType", schType)
            intent.putExtra("year", year)
            intent.putExtra("month", month)
            intent.putExtra("day", day)
            intent.putExtra("hour", hour)
            intent.putExtra("min", min)
            intent.putExtra("occurFreqSave", occurFreqSave)
            intent.putExtra("timeExactSave", timeExactSave)

            intent.putExtra("timeEverySave", timeEverySave)
            intent.putExtra("alarmIdSave", alarmIdSave)
            intent.putExtra("durSave", durSave)

            intent.putExtra("callType", callType)

            intent.putExtra("addInfo", addInfo)

            intent.putExtra("sim", sim)

            // NO_ANIMATION starts the editor without a transition.
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(intent)


        } catch (e: Exception) {
            Logger.error("err: " + e.message)
        }

    }

    /**
     * Passes the long-pressed item's fields on to showContextMenu.
     */
    fun onLongListItemClickCustom(
        position: Int,
        id: String,
        freqType: String,
        timeExact: String,
        schType: String,
        alarmId: String,
        number: String?
    ) {
        showContextMenu(position, id, freqType, timeExact, schType, alarmId, number)
    }

    /**
     * Typed-number history, oldest first and capped at 202 in handleStartButton; loaded in
     * onResume and saved in onPause.
     */
    private lateinit var typedNumbers: ArrayList<String>
    /**
     * Feeds the phone field's suggestions from a sorted copy of typedNumbers, so the history order
     * is untouched. Sorting is by string, so "10" comes before "9", and only the first 21 are
     * offered; with 30 stored, 9 are never suggested. An empty history leaves the previous adapter
     * in place. A threshold of 1 shows suggestions after the first typed char.
     */
    private fun setTypedListForPhone() {
        try {
            Logger.debug("FDE_ typedNumbers=$typedNumbers")
            val list = typedNumbers.toMutableList()
            val size = list.size

            if (size > 0) {
                list.sort()

                if (size > 21) {
                    list.subList(21, size).clear()
                }

                val adapter = HighlightSearchAdapter(requireContext(), ArrayList<String?>(list))

                // Устанавливаем адаптер и порог
                phone?.threshold = 1
                phone?.setAdapter(adapter)
            }
        } catch (ex: Exception) {
            Logger.error("err: " + ex.localizedMessage)
        }
    }

    /**
     * Offers delete and edit for a long-pressed item. Delete goes to AlarmScheduler.removeAlarm
     * and then displayList(false), which skips the reload while CallService reports running. Edit
     * is passed to the adapter by position.
     */
    private fun showContextMenu(
        position: Int,
        id: String?,
        occurFreqSave: String?,
        timeExactSave: String?,
        schType: String?,
        alarmId: String?,
        number: String?
    ) {

        val items = arrayOf(
            requireActivity().resources.getString(R.string.add_lisf),
            requireActivity().resources.getString(R.string.edit),
        )

        val itemList = ArrayList(listOf(*items))
        val builder = AlertDialog.Builder(requireActivity())
        builder.setItems(items) { dialog, which ->

            if (which == itemList.indexOf(items[0])) {
                AlarmScheduler.removeAlarm(requireContext(), id!!, occurFreqSave, timeExactSave, schType, alarmId!!, number)
                displayList(false)
            } else if (which == itemList.indexOf(items[1])) {
                listadapter?.editSelectedItem(position)
            }
        }

        builder.setNegativeButton(android.R.string.cancel) { dialog, whichButton -> dialog.dismiss() }


        builder.create().show()
    }


    /**
     * When onCreateView has just loaded, onStart only clears that flag. Otherwise, as when
     * returning from AddItemActivity with the view kept, it reloads unless CallService is running,
     * and records the result in listRefreshedFromOnStart for onResume.
     */
    override fun onStart() {
        super.onStart()

        if (!listRefreshedFromOnCreateView) {
            listRefreshedFromOnStart = displayList(false)
        }
        listRefreshedFromOnCreateView = false
    }



    /**
     * Unregisters the receivers that registerReceivers added in onCreateView, using the same
     * context, so a recreated view does not leave the earlier ones registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after a failed registration. Each receiver is caught and logged
        // separately, so one failure does not skip the other.
        try {
            if (receiverRefreshList != null)
                requireContext().unregisterReceiver(receiverRefreshList!!)
        } catch (ex: Exception) {
            Logger.error("BBB_15 e:$ex")
        }

        try {
            if (receiverCallAlreadyRunning != null)
                requireContext().unregisterReceiver(receiverCallAlreadyRunning!!)
        } catch (ex: Exception) {
            Logger.error("BBB_15 e:$ex")
        }
    }

    /**
     * Set by registerReceivers and never cleared, so onDestroyView sees the last ones created.
     */
    private var receiverRefreshList: BroadcastReceiver? = null
    private var receiverCallAlreadyRunning: BroadcastReceiver? = null
}
