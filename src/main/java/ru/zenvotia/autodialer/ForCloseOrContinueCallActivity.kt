/*
 * Decides on creation whether the call flow ends or goes on, then finishes without showing
 * anything. If CallService reports a call started, it broadcasts requests to close the call screen
 * and the over-app panel. Otherwise it broadcasts a continue request and, unless dialing is
 * paused, marks a call as started and starts it.
 */
package ru.zenvotia.autodialer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ads.appodeal.Logger
import settings.AppSettings
import ru.zenvotia.autodialer.phone.CallService

class ForCloseOrContinueCallActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // close активити назначения, если зданый звонок проходит или
        // если его нет ,то продложали и закрыли это активити
        Logger.debug("LLD_ ForCloseOrContinueCallActivity CallService.callStarted = " + CallService.callStarted)
        if( CallService.callStarted) {
            val intent = Intent("finish_callactivity_broadcast")
            // setPackage keeps the broadcast within this app's own receivers.
            intent.setPackage(getApplicationContext().getPackageName())
            sendBroadcast(intent)
            // The over-app panel closes the same way.
            val closeIntent = Intent("ACTION_CLOSE_OVERAPP_DIALOG")
            closeIntent.putExtra("who", "ForCloseOrContinueCallActivity")
            closeIntent.setPackage(getApplicationContext().getPackageName())
            sendBroadcast(closeIntent)
        } else {
            val intent = Intent("ACTION_CONTINUE_CALACTIVITY_BROADCAST")
            intent.setPackage(getApplicationContext().getPackageName())
            sendBroadcast(intent)
            // When dialing is paused the continue broadcast still goes out, but no call starts.
            if(!AppSettings.getInstance( this).isDialingPaused()) {
                CallService.setCallStarted(getApplicationContext(), true)
                CallService.startCall( getApplicationContext())
            }
        }
        finish()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }
}
