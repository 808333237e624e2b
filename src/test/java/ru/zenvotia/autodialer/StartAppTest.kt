/*
 * Launches the main screen with the intent the package manager gives for the app, checks that the
 * main fragment and the phone and start controls are shown, prints the visible view tree and saves
 * a PNG of the window. Native graphics mode and a fixed 360 by 740 dp xhdpi screen give the decor
 * view a real size, so drawing it fills the bitmap. dump walks the hierarchy depth first, printing
 * one indented line per visible view with its id name and its text or state.
 */
package ru.zenvotia.autodialer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.zenvotia.autodialer.fragments.AutoDialFragment
import java.io.File

/**
 * Starts the app as the launcher does, prints the main screen's visible views with their texts and
 * writes a screenshot of the window to <build dir>/screenshots/main-screen.png:
 *   mvn -B test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartAppTest {

    @Test
    fun startsOnTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails when the manifest declares no launcher activity for the package.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component?.className)
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Runs what the launch posted, so the fragment and its views are in place before the dump.
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        println("---- main screen: visible views ----")
        dump(root, 0)

        // The main fragment is looked up by the tag it was added with.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("content_fragment") is AutoDialFragment)
        val phone = activity.findViewById<TextView>(R.id.phone)
        val start = activity.findViewById<TextView>(R.id.start)
        assertTrue(phone.isShown && phone.isEnabled)
        assertTrue(start.isShown && start.text.isNotBlank())

        // The size comes from layout on the configured screen: 360 dp at xhdpi is 720 pixels wide.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // the build directory: test-classes/robolectric.properties lies under it
        val buildDir = File(javaClass.getResource("/robolectric.properties")!!.toURI()).parentFile.parentFile
        val png = File(buildDir, "screenshots/main-screen.png")
        // Creates the screenshots folder, without which opening the file would fail.
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height}) ----")
    }

    private fun dump(v: View, depth: Int) {
        // An invisible or gone view is skipped together with all its children.
        if (v.visibility != View.VISIBLE) return
        // Views with no id print none; an id that is not a resource makes getResourceEntryName
        // throw, and that prints none too.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        // CompoundButton is a TextView, so it must be tested first to print its checked state.
        val what = when (v) {
            is CompoundButton -> " '${v.text}' checked=${v.isChecked}"
            is TextView -> if (v.text.isNotEmpty()) " '${v.text}'" else if (v.hint != null) " hint='${v.hint}'" else ""
            is SeekBar -> " ${v.progress}/${v.max}"
            is Spinner -> " selected=${v.selectedItemPosition}"
            else -> ""
        }
        println("  ".repeat(depth) + v.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + what)
        // Children are one level deeper, which adds two spaces of indent.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
