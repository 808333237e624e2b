package helpers

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Cancels the contact lookup started for a row when its text view leaves the window, so a late
 * result does not write into a view that has gone away.
 */
class AttachListener(private val scope: CoroutineScope, private val textView: TextView) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        scope.cancel()
        textView.removeOnAttachStateChangeListener(this)
    }
}
