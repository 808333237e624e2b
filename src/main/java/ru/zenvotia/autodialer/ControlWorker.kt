package ru.zenvotia.autodialer

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import ads.appodeal.Logger
import java.util.concurrent.TimeUnit

/**
 * Control work that MainActivity starts and stops at once while the scheduled list is not empty.
 * Reaching WorkManager this way brings it up at app start, so the scheduled calls' pending
 * AlarmWorker requests are in place again (WorkManager re-arms them after the app was stopped).
 */
class ControlWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Logger.debug("CWR_ ControlWorker doWork")
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "ControlWorker"

        /**
         * Enqueues the periodic control work once; a pending one is kept.
         */
        fun start(context: Context) {
            val request = PeriodicWorkRequestBuilder<ControlWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun stop(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
