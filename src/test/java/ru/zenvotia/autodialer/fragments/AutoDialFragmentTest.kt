/*
 * Exercises the main dialing screen under Robolectric by tapping its views and reading the intents
 * it starts, the permission requests it files and what it saves for the next launch. setUp
 * registers TestContacts as the contacts provider, so a picked contact URI resolves to a fixed
 * phone number or, for row 2, to an address with an @. launch() builds MainActivity through its
 * whole lifecycle, and idle() drains every live looper so background filtering and posted work
 * finish before a check. setUp and tearDown clear state kept outside the activity (the Snackbar
 * queue and the fragment's static call type), so each test starts from the same screen.
 */
package ru.zenvotia.autodialer.fragments

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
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
import org.robolectric.shadows.ShadowSettings
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.activities.CallActivitySimple
import ru.zenvotia.autodialer.ui.ScrollableNumberPicker.ScrollableNumberPicker
import settings.AppSettings
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The phone data rows the contact picker hands back: content://com.android.contacts/data/phones/<n>. */
class TestContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row with only the NUMBER column, whatever projection or selection is
     * passed. The last path segment picks the value: "2" gives the address with an @, and anything
     * else gives the phone number.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
            addRow(arrayOf(if (uri.lastPathSegment == "2") "alice@sip.example.org" else "+7 900 111-22-33"))
        }
    /**
     * Type, insert, delete and update play no part in the picker path; they return null or zero.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** The main screen, opened the way the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class AutoDialFragmentTest {
    /**
     * Prefix of the action and extras that Activity.requestPermissions puts on the intent it
     * starts. answerPermissions uses these names to spot and answer those requests.
     */
    private val PM = "android.content.pm"
    private val REQUEST_PERMISSIONS = "$PM.action.REQUEST_PERMISSIONS"
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The component is set on whatever intent is passed, so a dial intent still reaches
     * MainActivity.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name)).setup()
        idle()
        return c
    }

    /** Answers the pending runtime-permission requests the way the system's dialog does; returns their codes. */
    private fun answerPermissions(a: Activity, grant: Boolean): List<Int> {
        val codes = ArrayList<Int>()
        // Loops while the next pending for-result start is a permission request, so chained
        // requests are all answered. It stops at the first other start, such as the contact
        // picker, and leaves that one queued.
        while (shadowOf(a).peekNextStartedActivityForResult()?.intent?.action == REQUEST_PERMISSIONS) {
            val r = shadowOf(a).nextStartedActivityForResult
            val names = r.intent.getStringArrayExtra("$PM.extra.REQUEST_PERMISSIONS_NAMES")!!
            // Granting on the shadow first makes later permission checks agree with the result
            // delivered below.
            if (grant) shadowOf(app).grantPermissions(*names)
            // One result for each requested name, all granted or all denied.
            val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            // The reply carries the names and results extras, so the activity's
            // onRequestPermissionsResult runs with them.
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent()
                .putExtra("$PM.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("$PM.extra.REQUEST_PERMISSIONS_RESULTS", results))
            // Idling after each answer lets a follow-up request be queued before the loop peeks
            // again.
            idle()
            codes.add(r.requestCode)
        }
        return codes
    }

    /** Runs what is queued on every looper (the suggestion filter has its own thread), then the main one. */
    private fun idle() {
        // Loopers of dead threads are skipped. The main looper runs last, so results posted back
        // from the filter thread are handled in the same call.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        ShadowLooper.idleMainLooper()
    }

    /**
     * The call-related permissions that tests expecting Start to dial grant up front. The refusal
     * test leaves them out.
     */
    private fun grantCalls() = shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS)

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun Activity.phone() = v<AutoCompleteTextView>(R.id.phone)

    /** Taps Start; returns the last activity it started. */
    private fun Activity.start(): Intent? {
        // Drains activities started earlier, by launch or by previous taps, so the value returned
        // below comes from this tap only.
        while (shadowOf(app).nextStartedActivity != null) Unit
        v<View>(R.id.start).performClick(); idle()
        // Takes every start recorded by this tap and keeps the last one. It is null when the tap
        // started nothing, as with an empty field.
        return generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
    }

    /** Texts shown anywhere in the window (a Snackbar lands in the content view). */
    private fun Activity.shownTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Hidden branches are skipped, so only text a user could see is collected.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Walking from the decor view also reaches the Snackbar, which sits in the window's
        // content and not inside the fragment.
        walk(window.decorView)
        return out
    }

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(false)
        // Registered under the contacts authority, so the picker URIs in the tests resolve to
        // TestContacts.
        Robolectric.setupContentProvider(TestContacts::class.java, ContactsContract.AUTHORITY)
        // the Snackbar manager is process-wide: a Snackbar of an earlier test would hold the next one back
        val manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        // getInstance is static, so invoke gets null as its receiver. Both queue fields are then
        // cleared by reflection.
        val instance = manager.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (f in listOf("currentSnackbar", "nextSnackbar")) manager.getDeclaredField(f).apply { isAccessible = true }.set(instance, null)
    }

    @After
    fun tearDown() {
        // Resetting the overlay permission to denied keeps a grant in one test out of the next.
        ShadowSettings.setCanDrawOverlays(false)
        // the call type (SIM/SIP) lives in the fragment's companion and outlives the screen
        AutoDialFragment::class.java.getDeclaredField("callType").apply { isAccessible = true }.setInt(null, 0)
    }

    // ---- one test a job ----

    @Test
    fun typedNumbersComeBackAsSuggestionsWithTheTypedPartBold() {
        // The first screen dials two numbers so they are kept as history. It is destroyed so the
        // second launch builds its suggestion list from storage.
        grantCalls()
        val first = launch()
        first.get().phone().setText("5551234"); first.get().start()
        first.get().phone().setText("7770000"); first.get().start()
        first.pause().stop().destroy()

        val a = launch().get()
        val phone = a.phone()
        fun text(v: View) = v.findViewById<TextView>(R.id.text1).text
        // Rows drawn before any filtering show the numbers plain (on a side thread, so a hang fails).
        val row0 = View.inflate(a, R.layout.dropdown_item, null)
        val parent = FrameLayout(a)
        // getView runs on another thread with a 20-second limit, so a blocking getView fails the
        // test instead of hanging it. Row 0 shows the first number dialled.
        val plain = CompletableFuture.supplyAsync { text(phone.adapter.getView(0, row0, parent)).toString() }
        assertEquals("5551234", plain.get(20, TimeUnit.SECONDS))
        // Focus is taken first, as typing would. idle() then runs the filter thread and publishes
        // its result on the main looper.
        phone.requestFocus()
        phone.setText("123"); idle()
        // Robolectric reports the window gone, so the dropdown is opened as a filter result opens it.
        phone.showDropDown()
        val ad = phone.adapter
        // Only "5551234" contains "123", so one row matches.
        assertEquals(1, ad.count)
        val view = ad.getView(0, null, FrameLayout(a))
        val row = text(view) as Spanned
        assertEquals("5551234", row.toString())
        val bold = row.getSpans(0, row.length, StyleSpan::class.java).single()
        // The bold span covers the typed part. In "5551234", "123" starts at index 3 and ends
        // before index 6, so the span runs from 3 to 6.
        assertEquals(3 to 6, row.getSpanStart(bold) to row.getSpanEnd(bold))
        // Another match reaches the open dropdown, which stays open, and a reused row shows it.
        phone.setText("777"); idle()
        // The dropdown stays open when the new filter result arrives.
        assertTrue(phone.isPopupShowing)
        // The popup is read by reflection from the private mPopup field. Its list must hold one
        // row, for "7770000".
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(phone)
        assertEquals(1, (popup as android.widget.ListPopupWindow).listView!!.count)
        // Passing the old row as convertView checks that a reused row is rewritten with the new
        // match.
        assertEquals("7770000", text(ad.getView(0, view, FrameLayout(a))).toString())

        val clear = a.v<View>(R.id.clear)
        // The clear button shows while the field has text, and a tap empties the field.
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", phone.text.toString())
    }

    @Test
    fun contactPickedAfterGrantingReadContactsFillsTheNumber() {
        grantCalls()
        val a = launch().get()
        // Without READ_CONTACTS, the tap asks for that one permission first.
        a.v<View>(R.id.add_from_contacts).performClick(); idle()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Exactly one request is answered, with code 83. The picker starts only after the grant.
        assertEquals(listOf(83), answerPermissions(a, grant = true))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picker asks for phone data rows, so the returned URI is a data/phones one that
        // TestContacts answers.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)

        // Row 1 returns "+7 900 111-22-33". The field shows it with spaces and dashes removed, as
        // "+79001112233".
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1"))); idle()
        assertEquals("+79001112233", a.phone().text.toString())
    }

    @Test
    fun telIntentPrefillsTheNumber() {
        // The tel: URI is percent-encoded: %2B decodes to + and %20 to a space. The field ends up
        // as "+15550100", with the space and dash stripped.
        val a = launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B1%20555-0100"))).get()
        assertEquals("+15550100", a.phone().text.toString())
    }

    @Test
    fun extensionSwitchDialsTheExtensionAfterAPause() {
        grantCalls()
        val a = launch().get()
        val line = a.v<View>(R.id.extension_line)
        // The extension row stays hidden until the switch is turned on.
        assertEquals(View.GONE, line.visibility)
        a.v<SwitchCompat>(R.id.swExt).isChecked = true
        assertEquals(View.VISIBLE, line.visibility)
        a.phone().setText("5550100")
        a.v<EditText>(R.id.extension).setText("12")
        // The extension is joined with a comma, which in a dial string is a pause before the
        // digits that follow.
        assertEquals("5550100,12", a.start()?.getStringExtra("number"))
    }

    @Test
    fun callCountIntervalAndDurationAgreeBetweenPickerAndBarAndPersist() {
        val c = launch()
        val a = c.get()
        val count = a.v<ScrollableNumberPicker>(R.id.countCalls_sb)
        val countBar = a.v<SeekBar>(R.id.fragment_ufl_frag_sb_count)
        // The bar counts from zero and the picker from one, so progress is always value minus one.
        // Bar 19 gives 20 calls, and picker 25 gives bar 24.
        assertEquals(count.value - 1, countBar.progress)
        countBar.progress = 19
        assertEquals(20, count.value)
        count.setValue(25)
        assertEquals(24, countBar.progress)
        // Child 2 of the picker is its plus button. One tap raises 25 to 26 and moves the bar to
        // 25.
        count.getChildAt(2).performClick()   // "+"
        assertEquals(26, count.value); assertEquals(25, countBar.progress)

        val interval = a.v<ScrollableNumberPicker>(R.id.intervalNumber_sb)
        val intervalBar = a.v<SeekBar>(R.id.fragment_ufl_frag_timer_sb)
        // The interval pair uses the same offset: bar 29 gives 30, and picker 12 gives bar 11.
        intervalBar.progress = 29
        assertEquals(30, interval.value)
        interval.setValue(12)
        assertEquals(11, intervalBar.progress)

        // The seconds label shows progress plus one, so 29 gives "30". The minutes label shows
        // progress as it is, so 2 gives "2".
        a.v<SeekBar>(R.id.durationSec).progress = 29
        assertEquals("30", a.v<TextView>(R.id.duration_sec_txt_val).text.toString())
        a.v<SeekBar>(R.id.durationMin).progress = 2
        assertEquals("2", a.v<TextView>(R.id.duration_min_txt_val).text.toString())
        // The first screen is destroyed before the relaunch, so the checks below read only what
        // was stored.
        c.pause().stop().destroy()

        val b = launch().get()
        assertEquals(26, b.v<ScrollableNumberPicker>(R.id.countCalls_sb).value)
        assertEquals(25, b.v<SeekBar>(R.id.fragment_ufl_frag_sb_count).progress)
        assertEquals(12, b.v<ScrollableNumberPicker>(R.id.intervalNumber_sb).value)
        assertEquals(11, b.v<SeekBar>(R.id.fragment_ufl_frag_timer_sb).progress)
        assertEquals(29, b.v<SeekBar>(R.id.durationSec).progress)
        assertEquals("30", b.v<TextView>(R.id.duration_sec_txt_val).text.toString())
        assertEquals(2, b.v<SeekBar>(R.id.durationMin).progress)
        // the bar still drives the picker after the restart
        b.v<SeekBar>(R.id.fragment_ufl_frag_sb_count).progress = 7
        // Bar 7 gives picker 8, the same offset as before the restart.
        assertEquals(8, b.v<ScrollableNumberPicker>(R.id.countCalls_sb).value)
    }

    @Test
    fun chosenSimIsDialledAndKept() {
        grantCalls()
        val c = launch()
        val a = c.get()
        val sim = a.v<Spinner>(R.id.sim_options_spinner)
        assertEquals(View.VISIBLE, sim.visibility)
        // Two SIM entries are listed. Selecting index 1 makes the call intent carry "sim2".
        assertEquals(2, sim.adapter.count)
        sim.setSelection(1); idle()
        a.phone().setText("5550100")
        assertEquals("sim2", a.start()?.getStringExtra("sim"))
        c.pause().stop().destroy()
        // The SIM selection survives a destroy and relaunch.
        assertEquals(1, launch().get().v<Spinner>(R.id.sim_options_spinner).selectedItemPosition)
    }

    @Test
    fun startWithAnEmptyFieldShowsItsErrorAndDialsNothing() {
        grantCalls()
        val a = launch().get()
        // With no number typed, Start starts nothing and returns null.
        assertNull(a.start())
        // The error appears both as the hint colour and as a message in the window, which
        // shownTexts finds in the Snackbar.
        assertEquals(a.getColor(R.color.colorTextErrors), a.phone().currentHintTextColor)
        assertTrue(a.shownTexts().contains(a.getString(R.string.error_fill_field)))
    }

    // ---- the branches these rest on ----

    @Test
    fun startWithoutCallPermissionsAsksForThemAndDialsNothing() {
        val a = launch().get()
        // Without the grants the screen asks at launch. That first request has code 71 and is
        // denied.
        assertEquals(71, answerPermissions(a, grant = false).first())   // asked at start, denied
        a.phone().setText("5550100")
        val asked = a.start()
        // Start then files a new permission request that includes CALL_PHONE instead of placing a
        // call. The for-result record below shows it also uses code 71.
        assertEquals(REQUEST_PERMISSIONS, asked?.action)
        assertTrue(asked!!.getStringArrayExtra("$PM.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.CALL_PHONE))
        assertEquals(71, shadowOf(a).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun extensionUsesWaitWhenTheSpeakerIconIsOnAndIsDroppedWhenSwitchedOff() {
        grantCalls()
        val a = launch().get()
        val sw = a.v<SwitchCompat>(R.id.swExt)
        val ext = a.v<EditText>(R.id.extension)
        sw.isChecked = true
        a.phone().setText("5550100")
        ext.setText("12")
        // The speaker icon switches the separator from a comma to a semicolon, which is a wait in
        // a dial string.
        a.v<View>(R.id.speaker).performClick()
        assertEquals("5550100;12", a.start()?.getStringExtra("number"))

        // Turning the switch off empties the extension field, so turning it back on dials the bare
        // number.
        sw.isChecked = false
        assertEquals("", ext.text.toString())
        sw.isChecked = true
        assertEquals("5550100", a.start()?.getStringExtra("number"))
    }

    @Test
    fun overlayOptionsStayOffWithoutOverlayPermission() {
        val a = launch().get()
        val sw = a.v<SwitchCompat>(R.id.sw_timeout_duration)
        // Kept so the check below can tell a newly shown dialog from one left over by an earlier
        // step.
        val before = ShadowDialog.getLatestDialog()
        sw.isChecked = true; idle()
        // Without overlay permission the timeout switch flips back off, the overlay setting stays
        // false, the seconds row stays hidden and a dialog asks for the permission.
        assertFalse(sw.isChecked)
        assertFalse(AppSettings.settings(a).isOverlayEnabled())
        assertEquals(View.GONE, a.v<View>(R.id.fragment_ufl_frag_ll_timeout_duration_sec).visibility)
        val asked = ShadowDialog.getLatestDialog()
        assertTrue(asked !== before && asked.isShowing)

        val panel = a.v<AppCompatCheckBox>(R.id.chkUseCompactPanel)
        panel.isChecked = true; idle()
        // The compact-panel box is refused the same way.
        assertFalse(panel.isChecked)
        assertFalse(AppSettings.preferences(a).isUseCompactPanel())
    }

    @Test
    fun durationLimitReachesTheCallWhenTheSwitchIsOn() {
        grantCalls()
        ShadowSettings.setCanDrawOverlays(true)
        val c = launch()
        val a = c.get()
        // With the timeout switch off, the call carries -1 as its duration.
        assertEquals(-1L, a.apply { phone().setText("5550100") }.start()?.getLongExtra("duration", 0))

        a.v<SwitchCompat>(R.id.sw_timeout_duration).isChecked = true
        assertEquals(View.VISIBLE, a.v<View>(R.id.fragment_ufl_frag_ll_timeout_duration_sec).visibility)
        assertEquals(View.VISIBLE, a.v<View>(R.id.fragment_ufl_frag_ll_timeout_duration_min).visibility)
        a.v<SeekBar>(R.id.durationSec).progress = 29
        a.v<SeekBar>(R.id.durationMin).progress = 2
        // With the switch on, 29 on the seconds bar means 30 s and 2 on the minutes bar means 2
        // min: (2·60 + 30)·1000 = 150000 ms.
        assertEquals(150000L, a.start()?.getLongExtra("duration", 0))
        c.pause().stop().destroy()
        // The switch state comes back on the next launch.
        assertTrue(launch().get().v<SwitchCompat>(R.id.sw_timeout_duration).isChecked)
    }

    @Test
    fun sipCallNeedsNumberAndDomainAndAContactsSipAddressFillsThem() {
        grantCalls()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The SIP call type is offered only when this flag is set.
        AppSettings.getPreferences(app).isEnableSipTypeCall = true
        val a = launch().get()
        val type = a.v<Spinner>(R.id.call_options_spinner)
        assertEquals(View.VISIBLE, type.visibility)
        // Index 1 selects SIP, which swaps the phone fields for the SIP number and domain fields.
        type.setSelection(1); idle()
        assertEquals(View.VISIBLE, a.v<View>(R.id.call_parameters_sip).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.call_parameters).visibility)
        // With both SIP fields empty, Start starts nothing and shows the both-fields message.
        assertNull(a.start())
        assertTrue(a.shownTexts().contains(a.getString(R.string.both_fields_empty)))

        // with the permission already there the picker opens at once
        type.setSelection(0); idle()
        // The type was set back to phone first, so the change to SIP checked below comes from the
        // picked contact itself.
        a.v<View>(R.id.add_from_contacts).performClick(); idle()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/2"))); idle()
        // Row 2 returns an address with an @. The screen splits it at the @ into number and domain
        // and moves the type spinner to SIP.
        assertEquals(1, type.selectedItemPosition)
        assertEquals("alice", a.v<TextView>(R.id.sip_phone).text.toString())
        assertEquals("sip.example.org", a.v<TextView>(R.id.sip_domain).text.toString())
        val call = a.start()
        // A SIP call goes to CallActivitySimple, carrying the type "sip" and the number and domain
        // as separate extras.
        assertEquals(CallActivitySimple::class.java.name, call?.component?.className)
        assertEquals("sip", call?.getStringExtra("calltype"))
        assertEquals("alice" to "sip.example.org", call?.getStringExtra("number") to call?.getStringExtra("domain"))
    }
}
