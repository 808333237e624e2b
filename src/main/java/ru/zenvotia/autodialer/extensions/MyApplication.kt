/*
 * Application subclass that, at process start, applies the stored night mode, registers itself for
 * activity lifecycle callbacks and starts ad initialization. Through those callbacks it pins each
 * newly created activity to a sensor-independent orientation, and the other callbacks do nothing.
 * It also gives WorkManager a default configuration.
 */
package ru.zenvotia.autodialer.extensions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import settings.AppSettings
import ads.appodeal.AdManager
import ads.appodeal.Logger

class MyApplication : Application(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    init {
        // Runs in the constructor, so the reference is set before attachBaseContext or onCreate.
        instance = this
    }

    companion object {
        private var instance: MyApplication? = null
    }

    override fun onCreate() {
        super.onCreate()
        val settings = AppSettings.themeStore(this)
        // Set before any activity exists, so the first screen already inflates in the stored mode.
        AppCompatDelegate.setDefaultNightMode(settings.readNightMode())

        registerActivityLifecycleCallbacks(this) // needed to fix the orientation of every activity
        AdManager.getInstance().handleInitAds(applicationContext)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } catch (e: Exception) {
            // A failure is only logged, and the activity is still created.
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    // WorkManager starts on demand from this configuration (ControlWorker, scheduled calls).
    override fun getWorkManagerConfiguration(): Configuration {
        // Builder defaults only, with no custom executor or worker factory.
        return Configuration.Builder().build()
    }
}
