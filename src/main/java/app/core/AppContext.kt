/*
 * Top-level accessors that read the application context and the core component from
 * PlatformServices.
 */
package app.core

import android.content.Context

fun getAppContext(): Context {
    return PlatformServices.androidComponent.context.applicationContext
}

fun getCoreComponent(): CoreComponent {
    return PlatformServices.sdkComponent.coreComponent
}
