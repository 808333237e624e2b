/*
 * Keeps the SDK's shared components as lazily built properties, each created on first read and
 * then reused, and wires them together through those same properties. The session manager and the
 * service registry refer to each other. The registry gets its dependencies wrapped in lazy values,
 * so building either one does not build the other in a loop. Any component that reads
 * contextProvider needs initialize to have stored an Application first.
 */
package app.core

import android.app.Application
import android.content.Context
import app.lifecycle.LifecycleController

internal class SdkFacade : SdkApi {
    override val sessionManager: SessionApi by lazy {
        SessionManager(contextProvider, preferenceStore, eventTracker, serviceRegistry = serviceRegistry)
    }

    /**
     * These wrappers are read only when the registry asks for them, so building the registry does
     * not build the context provider, the session manager or the tracker config.
     */
    override val serviceRegistry: ServiceRegistryApi by lazy {
        ServiceRegistry(
            contextProviderFactory = lazy { contextProvider },
            sessionApiFactory = lazy { sessionManager },
            sdkConfigProvider = lazy { eventTracker.getConfig() },
        )
    }

    val eventTracker: EventTrackerApi by lazy {
        EventTracker(contextProvider, serviceRegistry)
    }

    val contextProvider: ContextProviderApi by lazy {
        AndroidContextProvider(
            applicationContext = applicationInstance.applicationContext,
            application = applicationInstance,
        )
    }

    /**
     * The factory object serves as the initializer, so each facade makes one PreferenceStore on
     * first read.
     */
    val preferenceStore: PreferencesApi by lazy(PreferenceStoreFactory)

    val downloadQueue: DownloadQueueApi by lazy(DownloadQueueFactory)

    val prefetchManager: PrefetchManagerApi by lazy {
        PrefetchManager(contextProvider, sessionManager)
    }

    val networkClient: NetworkClientApi by lazy {
        NetworkClient(
            contextProvider = contextProvider,
            preferenceStore = preferenceStore,
            sessionApi = sessionManager,
            prefetchManager = prefetchManager,
            serviceRegistry = serviceRegistry,
        )
    }

    val eventLogger: EventLoggerApi by lazy {
        EventLogger(contextProvider, serviceRegistry)
    }

    override val storageHelper: StorageApi by lazy {
        StorageHelper(contextProvider)
    }

    private var application: Application? = null
    private var appId: String? = null
    private var appSignature: String? = null

    /**
     * Unset values read as "", so callers use hasCredentials to tell missing credentials from set
     * ones.
     */
    val appIdValue: String get() = appId.orEmpty()
    val appSignatureValue: String get() = appSignature.orEmpty()

    /**
     * Throws until initialize succeeds. A lazy initializer that throws runs again on the next
     * read, so components can still be built later.
     */
    val applicationInstance: Application
        get() {
            val app = application
            if (app == null) {
                SdkLog.warn("Missing application. Cannot start Chartboost SDK.")
                throw MissingApplicationException()
            }
            return app
        }

    fun initialize(context: Context) {
        // If the application context is not an Application, the call returns and leaves
        // isInitialized false.
        val app = context.applicationContext as? Application
        if (app == null) {
            SdkLog.warn("Failed to initialize Chartboost SDK. Application is null.")
            return
        }
        application = app

        // Errors here are only logged, so application stays set and isInitialized still returns
        // true.
        try {
            LifecycleController.initialize(applicationInstance)
            SdkLog.info("InterruptionController initialized.")
        } catch (e: Exception) {
            SdkLog.error("Error initializing InterruptionController.", e)
        }
    }

    fun setAppCredentials(appId: String, appSignature: String) {
        this.appId = appId
        this.appSignature = appSignature
    }

    /**
     * For example, appId "a" with appSignature "" gives false.
     */
    fun hasCredentials(): Boolean = !appId.isNullOrEmpty() && !appSignature.isNullOrEmpty()

    fun isInitialized(): Boolean = application != null

    private object PreferenceStoreFactory : Function0<PreferenceStore> {
        override fun invoke(): PreferenceStore = PreferenceStore()
    }

    private object DownloadQueueFactory : Function0<DownloadQueue> {
        override fun invoke(): DownloadQueue = DownloadQueue()
    }
}
