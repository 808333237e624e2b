/*
 * Tracks whether an ad is shown or visible and provides the show, dismiss and telemetry entry
 * points of the AdShow interface. The supplied external listener is wrapped in
 * ForwardingAdListener, which passes close callbacks straight through to it. As written, showAd
 * always yields a failed Result, both ad getters return null, and the two report methods send
 * events with blank identifiers and no notify URLs.
 */
package app.core

import android.content.Context

class AdShowController(
    private val adConfig: AdConfig,
    externalAdContainerListener: ExternalAdContainerListener,
    private val viewabilityComponent: StorageApi,
    private val trackerComponent: ServiceRegistryApi,
    private val telemetryManager: TelemetryManager,
    private val renderableFactory: RenderableFactory,
    private val base64Wrapper: Base64Wrapper = Base64Wrapper()
) : AdShow {

    companion object {
        /**
         * Lives in the companion object, so every instance in the process shares this one map.
         */
        val adCache: MutableMap<String, Any> = mutableMapOf()
    }

    // External ad listener.
    private val listenerWrapper: ExternalAdContainerListener =
        ForwardingAdListener(externalAdContainerListener, this)

    private var shown = false
    private var visible = false

    override val isShown: Boolean
        get() = shown

    /**
     * Dismisses the current showing ad.
     */
    override fun dismiss() {
        // Clears shown through reset before hiding, so isShown reads false afterwards.
        reset()
        setVisible(false)
    }

    override fun reset() {
        setShown(false)
    }

    fun setShown(value: Boolean) { shown = value }

    fun setVisible(value: Boolean) { visible = value }

    override suspend fun showAd(context: Context): Result<Renderable> {
        // The failure is returned inside the Result rather than thrown, so callers must inspect
        // the Result.
        return Result.failure(Exception("Cannot show ad with no loaded ad."))
    }

    fun trackShowFailure(ad: app.core.AdInstance?, throwable: Throwable) {
        SdkLog.d("Loaded ad is null so unable to track show failure.")
    }

    class ForwardingAdListener(
        private val listener: ExternalAdContainerListener,
        private val owner: AdShowController
    ) : ExternalAdContainerListener {

        override fun onAdClosed() {
            listener.onAdClosed()
        }
    }

    fun reportEmptyState() {
        telemetryManager.track(
            ingressEvent = EmptyStateEvent(
                context = "",
                ids = emptyList()
            ),
            notifyUrls = emptyList()
        )
    }

    fun reportShowEvents() {
        // Sends the impression event first, then the show payload; its null errorString becomes an
        // empty CB_ERROR entry.
        telemetryManager.track(
            ingressEvent = ImpressionEvent(
                context = "",
                impressionId = "",
            ),
            notifyUrls = emptyList()
        )

        telemetryManager.track(
            ingressEvent = ShowEventPayload(
                auctionId = "",
                impressionIds = emptyList(),
                errorString = null
            ),
            notifyUrls = emptyList()
        )

    }

    fun getLoadedAd(): app.core.AdInstance? {
        return null
    }

    fun getCurrentAd(): app.core.AdInstance? {
        return null
    }
}
