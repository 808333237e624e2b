/*
 * Shows a full-version text view and, when it is tapped, either starts a payment flow or returns
 * to the main screen. bind makes the view visible and attaches a listener that passes the state,
 * activity and context it was given to the private click handler in the companion. A state of 0
 * sends a broadcast; any other value calls AppUtils.openMainAndFinish.
 */
package ads.appodeal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class FullVersionButton {
    private var active = true
    private var currentState: Int = -1

    companion object {
        var fullVersionState = 1
        /**
         * Created when the class loads; getInstance hands out this one shared object.
         */
        private var instance:FullVersionButton = FullVersionButton()
        private var pendingState :Int = 1

        @Synchronized
        fun getInstance(): FullVersionButton {
            return instance
        }

        private fun onFullVersionClicked(pendingOriginState: Int, context: Context, activity: Activity, view: View) {
            Logger.debug("DTO_ clicked full version ma")
            if (pendingOriginState == 0) {
                Logger.debug("DTO_ here 1")

                val intent = Intent("ACTION_INIT_PAY_PROCEDURE")
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(context.packageName)
                activity.sendBroadcast(intent)
            }
        else {
            Logger.debug("DTO_ here 2")

            AppUtils.openMainAndFinish(activity)
        }
        }
    }

    fun bind(pendingOriginState: Int, activity: Activity, context: Context, fullVersionMA: AppCompatTextView) {
        fullVersionMA.visibility = View.VISIBLE
        // The listener keeps the bind-time pendingOriginState, so binding again is the only way to
        // change which branch a tap takes.
        fullVersionMA.setOnClickListener { view ->
            onFullVersionClicked(
                pendingOriginState,
                context,
                activity,
                view
            )
        }
    }

}
