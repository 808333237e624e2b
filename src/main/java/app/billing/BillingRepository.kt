/*
 * Connects the app to the Play Billing library for one-time in-app products, keeps their details
 * in memory and in a local database, and turns purchases into acknowledgements and ad-free
 * settings. startDataSourceConnections must run first, because it builds the lateinit billing
 * client that most methods use. The client then calls onBillingSetupFinished, which requests
 * product details and existing purchases. Fresh purchases from onPurchasesUpdated and restored
 * ones from queryPurchases both go through handlePurchase, but only fresh ones get the thank-you
 * and hide-ads broadcasts. Lost connections are retried through ConnectionRetryPolicy, and
 * getOrCreate hands out one shared instance.
 */
package app.billing

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ads.appodeal.Logger
import ru.zenvotia.autodialer.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.autodialer.billingrepo.localdb.CachedPurchase
import ru.zenvotia.autodialer.billingrepo.localdb.LocalBillingDb
import settings.AppSettings
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow

/**
 * Acts as its own purchase, connection and product-details listener, so every callback from the
 * billing client lands in this one object. The private constructor leaves getOrCreate as the only
 * way to build it.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener,
    BillingClientStateListener,
    ProductDetailsResponseListener {

    /**
     * Built in initBillingClient. Any use before startDataSourceConnections throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    /**
     * Opened in startDataSourceConnections. The product-details callback and the lazy LiveData
     * properties also open it themselves if that has not happened yet.
     */
    private lateinit var localCacheBillingClient: LocalBillingDb
    /**
     * Null until the first non-empty product-details response arrives. launchBillingFlow does
     * nothing while it is null, so no purchase can start before that response.
     */
    private var productDetailsList: List<ProductDetails>? = null

    private lateinit var billingPreferences: HelperFactory

    private fun initBillingClient() {
        // Pending purchases are enabled for one-time products. A purchase in the PENDING state
        // still reaches handlePurchase, but it fails the PURCHASED check there.
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()
        this.playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build()
        // The connection is asynchronous, and its result arrives in onBillingSetupFinished.
        connectToPlayBillingService()
    }

    private object ProductIds {
        /**
         * The only product id queried on setup. handlePurchase compares against the same literal
         * when it decides whether to broadcast the hide-ads intent.
         */
        val adFreeSkus: List<String> = listOf("auto_redial_no_ads_2")
        private val subscriptionSkus: List<String> = listOf("gold_monthly", "gold_yearly")
    }

    /**
     * Because this is a nested object, its state is shared by the whole process. Its counter
     * therefore carries over between disconnections until resetRetryCounter is called.
     */
    private object ConnectionRetryPolicy {
        /**
         * Starts at 1, so even the first retry waits twice the base delay.
         */
        private val retryCounter = AtomicInteger(1)
        private val maxRetries = 5
        private val baseDelayMs = 500
        private val reconnectDelayMs = 2000L

        /**
         * Each call launches its own main-thread coroutine on a fresh Job. Concurrent calls are
         * therefore independent, and each one takes its own attempt number.
         */
        fun runWithRetry(block: () -> Unit) {
            Logger.debug("SDC_ connectionRetryPolicy")
            CoroutineScope(Job() + Dispatchers.Main).launch {
                val currentAttempt = retryCounter.getAndIncrement()
                if (currentAttempt < maxRetries) {
                    // Exponential backoff: attempts 1, 2, 3 and 4 wait 1000, 2000, 4000 and 8000
                    // ms. Attempt 5 reaches maxRetries, so its block does not run, and later calls
                    // also skip it until the counter is reset.
                    val delayMs = baseDelayMs * (2.0.pow(currentAttempt.toDouble())).toFloat()
                    delay(delayMs.toLong())
                    block()
                }
            }
        }

        /**
         * Called after a successful setup, so the next disconnection starts its backoff again from
         * 1000 ms.
         */
        fun resetRetryCounter() {
            Logger.debug("SDC_ resetConnectionRetryPolicyCounter")
            retryCounter.set(1)
        }

        /**
         * Runs task on the main thread, first starting a connection if the client is not ready.
         */
        fun runWhenReady(
            billingClient: BillingClient,
            listener: BillingRepository,
            task: () -> Unit
        ) {
            CoroutineScope(Job() + Dispatchers.Main).launch {
                if (!billingClient.isReady) {
                    Logger.debug("SDC_ taskExecutionRetryPolicy billing not ready")
                    billingClient.startConnection(listener)
                    // Waits a fixed 2000 ms rather than waiting for onBillingSetupFinished, then
                    // runs task whether or not the connection came up. The startConnection call
                    // also leads to another onBillingSetupFinished, which repeats the product and
                    // purchase queries.
                    delay(reconnectDelayMs)
                }
                task()
            }
        }
    }

    /**
     * Reads the one-time purchases the store already knows about and hands each to handlePurchase
     * without the thank-you step.
     */
    private fun queryPurchases() {
        Logger.debug("BIL_ BillingRepository:  SDC_ queryPurchasesAsync called")
        val purchasesResult = playStoreBillingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult: BillingResult, purchaseList: List<Purchase?> ->
            Logger.debug("FRW_ BBL_ SDC_ purchaseList=$purchaseList")
            // A failed query and an empty list both end here, with nothing changed.
            if (billingResult.responseCode != BillingResponseCode.OK || purchaseList.isEmpty()) {
                Logger.debug("SDC_ FRW_ Timber no good response billing")
                return@queryPurchasesAsync
            }
            for (purchase in purchaseList) {
                Logger.debug("SDC_ was purchase=$purchase")
                // canThanks is false here: restored purchases are acknowledged if needed, but they
                // raise no toast, ad-free flag or hide-ads broadcast.
                handlePurchase(purchase!!, false)
            }
        }
        Logger.debug("queryPurchasesAsync result=$purchasesResult")
    }

    /**
     * Entry point for callers and for the ITEM_ALREADY_OWNED case. It defers the query until
     * runWhenReady has checked the connection.
     */
    fun queryPurchasesWhenReady() {
        ConnectionRetryPolicy.runWhenReady(playStoreBillingClient, this) {
            queryPurchases()
        }
    }

    @Suppress("SameParameterValue")
    private fun querySkuDetails(skuType: String, skuList: List<String>) {
        try {
            val products =
                skuList.map { skuId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            val productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.copyOf(products))
                .build()

            // The parameters are built at once, but the request waits for runWhenReady. The
            // response arrives in onProductDetailsResponse because this object is passed as the
            // listener.
            ConnectionRetryPolicy.runWhenReady(playStoreBillingClient, this) {
                Logger.debug("BIL_ BillingRepository:  SDC_ querySkuDetailsAsync for $skuType")
                playStoreBillingClient.queryProductDetailsAsync(productDetailsParams, this)
            }
        } catch (e: Exception) {
            Logger.error("SDC_ e:" + e.localizedMessage)
        }
    }

    /**
     * Returns true when a connection attempt was started and false when the client was already
     * ready. Callers in this class ignore the result.
     */
    private fun connectToPlayBillingService(): Boolean {
        Logger.debug("BIL_ BillingRepository:  SDC_6 connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * canThanks is true only for purchases delivered by onPurchasesUpdated, that is, ones just
     * made through launchBillingFlow.
     */
    private fun handlePurchase(purchase: Purchase, canThanks: Boolean) {
        Logger.debug("SDC_3 handlePurchase")
        // BillingHelper is called for every purchase state, before the PURCHASED check. If build()
        // returns null, the !! throws here and the rest of the method is skipped.
        BillingHelper.build()!!.handlePurchases(
            application.applicationContext,
            purchase
        )

        BillingHelper.build()!!.checkPurchaseAcknowledgement(
            application.applicationContext,
            purchase
        )

        // PENDING and other states stop here. Such a purchase is neither acknowledged nor granted
        // until a later update or query reports it as PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Logger.debug("BIL_ BBL_ SDC_3 handlePurchase purchase.purchaseState == Purchase.PurchaseState.PURCHASED")
            if (!purchase.isAcknowledged) {// Acknowledge the purchase if it hasn't already been acknowledged.
                Logger.debug("purchase.purchaseToken=" + purchase.purchaseToken)
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                Logger.debug("SDC_3 handlePurchase acknowledgePurchase")
                // The acknowledger is the callback for acknowledgePurchase and receives the same
                // purchase token.
                val purchaseAcknowledger = PurchaseAcknowledger.create(
                    application = application,
                    billingClient = playStoreBillingClient,
                    billingToken = purchase.purchaseToken
                )
                // Acknowledgement is asynchronous, so the perks below are granted without waiting
                // for its result.
                playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseAcknowledger)

                // Enable perks and display the successful acknowledgement.
                if (canThanks) {
                    // Runs only while the purchase is still unacknowledged. An already
                    // acknowledged purchase takes the else branch and gets no thanks, even when
                    // canThanks is true.
                    try {
                        val toastIntent = Intent("ACTION_SHOW_THANKS_TOAST")
                        // Setting the package limits delivery of the broadcast to this app.
                        toastIntent.setPackage(application.applicationContext.packageName)
                        application.applicationContext.sendBroadcast(toastIntent)
                        AppSettings.getPreferences(application.applicationContext).isShowThanksToast = true
                        // The ad-free flag is set for any product bought in this flow. The
                        // hide-ads broadcast below fires only for the ad-free product id.
                        AppSettings.from(application.applicationContext).setAdFree(true)
                        try {
                            // One broadcast is sent for each matching product id in the purchase.
                            for (item in purchase.products) {
                                Logger.debug("SIL_ SDC_ item=$item")
                                if (item == "auto_redial_no_ads_2") {
                                    // AdFree purchase success
                                    val hideAdsBroadcastIntent =
                                        Intent("ACTION_BROADCAST_SHOW_ADS").putExtra(
                                            "EXTRA_BROADCAST_SHOW_ADS",
                                            false
                                        )
                                    hideAdsBroadcastIntent.setPackage(application.applicationContext.packageName)
                                    application.applicationContext.sendBroadcast(
                                        hideAdsBroadcastIntent
                                    )
                                }
                            }
                        } catch (err: Exception) {
                            Logger.error("Err:" + err.localizedMessage)
                        }
                    } catch (err: Exception) {
                        Logger.error("Err:" + err.localizedMessage)
                    }
                }
            } else {
                Logger.debug("handlePurchase isAcknowledged but not had been calling function playStoreBillingClient.acknowledgePurchase")
            }
        } else {
            Logger.debug("BIL_ SDC_3 handlePurchase state NOT PURCHASED")
        }
    }

    /**
     * Finds the ProductDetails matching augmentedSkuDetails.product in the in-memory list and
     * opens the purchase screen for it. The outcome arrives in onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        Logger.debug("SDC_ BBL_ launchBillingFlow")
        try {
            // If no product-details response has arrived yet, nothing happens and the caller gets
            // no signal.
            if (productDetailsList != null) {
                Logger.debug("SDC_ BBL_ prodDetailsList not null")
                // The search runs in an IO coroutine, but runWhenReady moves the actual launch
                // onto the main thread.
                val activityScope = CoroutineScope(Job() + Dispatchers.IO)
                activityScope.launch {
                    for (item in productDetailsList!!) {
                        try {
                            Logger.debug("SDC_ BBL_ item.productId =" + item.productId)
                            Logger.debug("SDC_ BBL_ augmentedSkuDetails.product =" + augmentedSkuDetails.product)
                            if (item.productId == augmentedSkuDetails.product) {
                                // One-time products have no subscription offers, so the library
                                // leaves this null and the else branch builds the params without a
                                // token. For a subscription, the first offer would be used.
                                val offerToken = item.subscriptionOfferDetails?.get(0)?.offerToken
                                val productDetailsParamsList = if (offerToken != null) {
                                    listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(item)
                                            .setOfferToken(offerToken)
                                            .build())
                                } else {
                                    listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(item)
                                            .build())
                                }
                                val billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()
                                // this@BillingRepository is needed because a plain this inside
                                // launch refers to the coroutine scope.
                                ConnectionRetryPolicy.runWhenReady(playStoreBillingClient, this@BillingRepository) {
                                    Logger.debug("SDC_ BBL_ taskExecutionRetryPolicy")
                                    playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
                                }
                            }
                        } catch (err: Exception) {
                            Logger.error("Err:" + err.localizedMessage)
                        }
                    }
                }
            } else {
                Logger.debug("SDC_ prodDetailsList null")
            }
        } catch (err: Exception) {
            Logger.error("SDC_ err:" + err.localizedMessage)
        }
    }

    /**
     * Must be called before any other method that touches the billing client. Calling it again
     * builds a new client and starts another connection.
     */
    fun startDataSourceConnections() {
        Logger.debug("BIL_ BillingRepository:  SDC_ startDataSourceConnections")
        initBillingClient()
        billingPreferences = HelperFactory.create()
        localCacheBillingClient = LocalBillingDb.getDatabase(application)
    }

    /**
     * Each disconnection schedules one reconnect with a growing delay. After the attempt limit, no
     * more are scheduled until a setup succeeds.
     */
    override fun onBillingServiceDisconnected() {
        Logger.debug("BIL_ BillingRepository:  SDC_ onBillingServiceDisconnected")
        ConnectionRetryPolicy.runWithRetry {
            connectToPlayBillingService()
        }
    }

    /**
     * Called after every startConnection, including the ones made from runWhenReady.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // Google Play client set up successfully. Query SkuDetails and current purchases here.
                Logger.debug("BIL_ BillingRepository:  SDC_ onBillingSetupFinished successfully")
                // Reset first, so a later disconnection begins its backoff from the shortest
                // delay.
                ConnectionRetryPolicy.resetRetryCounter()
                querySkuDetails(
                    BillingClient.ProductType.INAPP,
                    ProductIds.adFreeSkus
                )
                // Product details and purchases are requested side by side; neither waits for the
                // other.
                queryPurchasesWhenReady()
                try {
                    // Stores billing state 3 only after a successful setup; other outcomes leave
                    // the stored state untouched.
                    AppSettings.from(application.applicationContext).setBillingState(3)
                } catch (err: Exception) {
                    Logger.error("Err SDC_:" + err.localizedMessage)
                }
            }
            // Unlike other failures, this sends no broadcast, so no connection-error message is
            // shown.
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.debug("BIL_ BillingRepository:  SDC_ onBillingSetupFinished but billing is not available on this device")
            }
            else -> {
                // Other failure codes broadcast a connection error inside the app, but no retry is
                // scheduled here.
                val toastIntent = Intent("ACTION_BILLING_CONNECTION_ERROR")
                toastIntent.setPackage(application.applicationContext.packageName)
                application.applicationContext.sendBroadcast(toastIntent)
                Logger.debug("BIL_ BillingRepository:  SDC_ onBillingSetupFinished with failure response code: $billingResult")
            }
        }
    }

    /**
     * Any non-empty list is cached, whatever the response code. An empty list leaves the previous
     * productDetailsList and database rows in place.
     */
    override fun onProductDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<ProductDetails>) {
        when (val responseCode = billingResult.responseCode) {
            BillingResponseCode.OK -> {
                Logger.debug(" DFG_ SDC_ SkuDetails query responded with success. List: $skuDetailsList")
            }
            else -> {
                Logger.debug("DFG_ SDC_ SkuDetails query failed with response:" + responseCode)
            }
        }

        Logger.debug(" DFG_ SDC_ SkuDetails List size: " + skuDetailsList.size)
        if (skuDetailsList.isNotEmpty()) {
            val activityScope = CoroutineScope(Job() + Dispatchers.IO)
            // toList gives a read-only list, which is both stored for launchBillingFlow and
            // iterated by the coroutine.
            val detailsList = skuDetailsList.toList()
            this.productDetailsList = detailsList
            activityScope.launch {
                for (skuDetail in detailsList) {
                    try {
                        Logger.debug("DFG_ SDC_ SkuDetails skuDetail: $skuDetail")
                        // This callback can arrive before startDataSourceConnections has opened
                        // the database, so the database is opened here if needed.
                        if (!::localCacheBillingClient.isInitialized) {
                            localCacheBillingClient = LocalBillingDb.getDatabase(application)
                        }
                        // Rows are written one at a time. A failing row is logged and the
                        // remaining rows are still written.
                        localCacheBillingClient.skuDetailsDao().insertOrUpdate(skuDetail)
                    } catch (err: Exception) {
                        Logger.error("err:" + err.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of launchBillingFlow. Only OK delivers purchases, and each is passed on
     * with canThanks true.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        when (val responseCode = billingResult.responseCode) {
            BillingResponseCode.OK -> {
                list?.forEach { purchase ->
                    Logger.debug("SDC_3 onPurchasesUpdated")
                    handlePurchase(purchase, true)
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.debug(" SDC_ salready owned items")
                // Owned items are not in the list for this code, so the store is queried again and
                // they are restored through handlePurchase.
                queryPurchasesWhenReady()
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.debug("SDC_ Billing UNAVAILABLE")
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.debug(
                    "SDC_ Your app's configuration is incorrect. Review in the Google Play \n" +
                            "Console. Possible causes of this error include: APK is not signed with \n" +
                            "release key; SKU productId mismatch."
                )
            }
            BillingResponseCode.USER_CANCELED -> {
                Logger.debug("SDC_ User cancelled")
            }
            else -> {
                Logger.debug("BIL_ BillingRepository:  SDC_ BillingClient.BillingResponse error code: " + responseCode)
            }
        }
    }

    fun endDataSourceConnections() {
        // Throws if startDataSourceConnections has never run, because the client is lateinit.
        playStoreBillingClient.endConnection()
        Logger.debug("BIL_ BillingRepository:  SDC_ endDataSourceConnections")
    }

    /**
     * Reads all cached purchases synchronously on the calling thread. Returns null if the read
     * fails, including when the database has not been opened yet.
     */
    fun getPurchases(): List<CachedPurchase>? {
        var result: List<CachedPurchase>? = null
        try {
            result = localCacheBillingClient.purchaseDao().getAllPurchases()
        } catch (err: Exception) {
            Logger.error("e:$err")
        }
        return result
    }

    // For local cache
    val skuDetailsCache: LiveData<List<AugmentedSkuDetails>> by lazy {
        // Each lazy property opens the database on first access if needed, then keeps the same
        // LiveData for the repository's lifetime.
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getDatabase(application)
        }
        localCacheBillingClient.skuDetailsDao().observeInApp()
    }

    val activeSkuDetails: LiveData<List<AugmentedSkuDetails>> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getDatabase(application)
        }
        localCacheBillingClient.skuDetailsDao().observeSubscriptions()
    }

    // For local cache
    val entitlementsCache: LiveData<out EntitlementRule?> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getDatabase(application)
        }
        // The element type is nullable, so observers must handle a null value.
        localCacheBillingClient.entitlementsDao().observeAutoRedial()
    }

    val activeEntitlements: LiveData<out EntitlementRule?> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getDatabase(application)
        }
        localCacheBillingClient.entitlementsDao().observeGoldStatus()
    }

    /**
     * Singleton instance creation pattern for this class is a singleton so that every time a new instance of this class isn't created.
     */
    companion object InstanceProvider {

        @Volatile
        private var instance: BillingRepository? = null
        /**
         * Returns the shared instance, creating it on first use.
         * @param application The application the instance is created with.
         * @return BillingRepository instance.
         */
        fun getOrCreate(application: Application): BillingRepository {
            // Fast path without locking once the instance exists; the application argument is
            // ignored from then on.
            instance?.let {
                return it
            }
            // Checking again inside the lock means two threads that both pass the fast path still
            // create only one instance.
            synchronized(this) {
                var mIInstance = instance
                if (mIInstance == null) {
                    mIInstance = BillingRepository(application)
                    instance = mIInstance
                }
                return mIInstance
            }
        }
    }
}
