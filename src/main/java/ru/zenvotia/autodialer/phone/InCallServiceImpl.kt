package ru.zenvotia.autodialer.phone

import android.os.Build
import android.telecom.InCallService

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
class InCallServiceImpl : InCallService() {

    override fun onCreate() {
        super.onCreate()
        service = this
    }

    override fun onDestroy() {
        service = null
        super.onDestroy()
    }

    companion object {
        private var service: InCallServiceImpl? = null

        /**
         * Returns the service the system has bound (after its onCreate); null while none is
         * bound.
         */
        @JvmStatic
        fun getInstance(): InCallServiceImpl? {
            return service
        }
    }

}
