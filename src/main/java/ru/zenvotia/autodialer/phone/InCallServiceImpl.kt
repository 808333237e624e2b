package ru.zenvotia.autodialer.phone

import android.os.Build
import android.telecom.InCallService

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
class InCallServiceImpl : InCallService() {
    private var service: InCallServiceImpl? = null

    /**
     * Returns this service only after onCreate has run on this same object; before that it returns
     * null.
     */
    fun instance(): InCallServiceImpl? {
        return service
    }

    override fun onCreate() {
        super.onCreate()
        service = this
    }

}
