/*
 * Keeps one shared BillingHelper that ties a BillingViewModel, obtained through ViewModelProvider
 * for an activity, to the ads-disabled flag and other values kept in AppSettings.
 * initPremiumStatus creates the view model first, then may query purchases again on a time
 * schedule, observes the in-app product list so that an owned premium or legacy product turns ads
 * off and tells the app by broadcast, and in the background turns ads back on for cached purchases
 * whose order id is on the stored bad list. purchaseProduct waits for the product list to hold the
 * wanted product, marks a purchase as in progress and starts it, and handleOnResume clears that
 * mark and queries purchases again. handlePurchases and checkPurchaseAcknowledgement take single
 * Purchase objects from callers and disable ads for acknowledged premium or legacy products.
 * initPremiumStatus, fetchPurchasedProducts, handleOnResume, handlePurchases and
 * checkPurchaseAcknowledgement catch any exception and only log it.
 */
package app.billing

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ads.appodeal.Logger
import settings.AppSettings
import ru.zenvotia.autodialer.AlarmScheduler
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.autodialer.billingrepo.viewmodels.BillingViewModel
import java.util.concurrent.TimeUnit

/**
 * A helper reached through getInstance shares its view model and purchase observer with every
 * caller; one made with the constructor keeps its own, starting with both fields null.
 */
class BillingHelper {

    /**
     * Stays null until initBilling or initPremiumStatus runs. The periodic query, the bad-purchase
     * check and the purchase start dereference it with !!, so one of those two must run first.
     */
    private var billingViewModel: BillingViewModel? = null
    /**
     * Holds the single observer registered by purchaseProduct, so the next call can unregister it
     * before adding a new one.
     */
    private var purchaseObserver: Observer<List<AugmentedSkuDetails>>? = null

    companion object {
        /**
         * Process-wide helper. It is null until getInstance or build runs, or after
         * setInstance(null).
         */
        private var instance: BillingHelper? = null

        /**
         * The declared type is nullable, but build stores a new helper before returning, so in
         * single-threaded use the result is never null.
         */
        fun getInstance(): BillingHelper? {
            // The first use creates the shared instance.
            return instance ?: build()
        }

        /**
         * Passing null makes the next getInstance create a fresh helper whose view model and
         * observer are null again.
         */
        fun setInstance(value: BillingHelper?) {
            instance = value
        }

        /**
         * Allows to get global instance of BillingHelper.
         */
        fun build(): BillingHelper? {
            // A helper is created only when none is stored, so repeated calls return the same
            // object.
            if (instance == null) {
                val helper = BillingHelper()
                setInstance(helper)
            }
            return instance
        }

        /**
         * Disables ads when the premium product or a legacy product can no longer be purchased,
         * i.e. it is already owned.
         */
        private fun handlePurchasedProducts(activity: AppCompatActivity, list: List<AugmentedSkuDetails>) {

            // Every entry in the list is checked. A canPurchase value of false is taken to mean
            // the product is already owned.
            val len = list.size
            for (i in 0 until len) {
                Logger.debug("SDC_ BBL_ fetchPurchasedProducts list[i].product=" + list[i].product)
                // The premium id is compared directly, and every other id is matched against the
                // legacy ids below.
                if (list[i].product == "auto_redial_no_ads_2") {
                    Logger.debug("SIC_ SDC_ BBL_ auto_redial_no_ads_2 canPurchase=" + list[i].canPurchase)
                    // Note: fullPurchased - means not canPurchase - we can not buy additionally item
                    if (!AppSettings.get(activity.applicationContext).isAdsDisabled()) {
                        // Only an explicit false counts as owned. Because the ads-disabled flag is
                        // checked first, the broadcast goes out only on the change from ads shown
                        // to ads hidden.
                        if (list[i].canPurchase == false) {
                            // Premium purchased
                            AppSettings.get(activity.applicationContext).setAdsDisabled(true)
                            try {
                                // setPackage limits delivery to receivers in this app's own
                                // package. The extra carries false so that receivers stop showing
                                // ads.
                                val intent: Intent = Intent("ACTION_BROADCAST_SHOW_ADS")
                                    .putExtra("EXTRA_BROADCAST_SHOW_ADS", false)
                                intent.setPackage(activity.applicationContext.packageName)
                                activity.applicationContext.sendBroadcast(intent)
                            } catch (e: Exception) {
                                Logger.error("Err:" + e.localizedMessage)
                            }
                        }
                    }
                } else {
                    // Check here deprecated IAPs
                    val oldPurchases = LegacySkus.all()
                    // An id that matches no legacy id is ignored. For example, if the list holds
                    // an owned premium and an owned legacy product, the first one sets the flag
                    // and broadcasts, and the second finds the flag already set and does nothing.
                    for (oldP in oldPurchases) {
                        if (list[i].product == oldP) {
                            Logger.debug("SDC_ BBL_ oldP=" + oldP)
                            if (!AppSettings.get(activity.applicationContext).isAdsDisabled()) {
                                if (list[i].canPurchase == false) {
                                    // Premium purchased
                                    AppSettings.get(activity.applicationContext).setAdsDisabled(true)
                                    try {
                                        val intent: Intent = Intent("ACTION_BROADCAST_SHOW_ADS")
                                            .putExtra("EXTRA_BROADCAST_SHOW_ADS", false)
                                        intent.setPackage(activity.applicationContext.packageName)
                                        activity.applicationContext.sendBroadcast(intent)
                                    } catch (e: Exception) {
                                        Logger.error("Err:" + e.localizedMessage)
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        /**
         * Starts the purchase flow for the product with the given id once it is found in the list.
         */
        private fun purchaseSpecificItem(
            certainItem: String,
            activity: AppCompatActivity,
            billingHelper: BillingHelper,
            list: List<AugmentedSkuDetails>) {

            // Searches the list in order for the first entry whose product equals certainItem. At
            // most one purchase starts per call, and nothing happens if no entry matches.
            Logger.debug("BBL_ SDC_ startPurchaseCertainItem list size=" + list.size)
            val len = list.size
            var purchasingItem: AugmentedSkuDetails? = null
            for (i in 0 until len) {
                Logger.debug("BBL_ SDC_ startPurchaseCertainItem list[i].product=" + list[i].product)
                if (list[i].product == certainItem) {
                    // Once this is set, the check below runs on the same pass and ends the loop,
                    // so the first match wins.
                    purchasingItem = list[i]
                }
                if (purchasingItem != null) {
                    Logger.debug("BBL_ SDC_ startPurchaseCertainItem not null item=" + purchasingItem)

                    try {
                        // The in-progress mark is what lets handleOnResume query purchases again
                        // after the purchase screen returns. A failure to store it is only logged,
                        // and the purchase still starts.
                        AppSettings.get(activity.applicationContext).setPurchaseInProgress(true)
                    } catch (e: Exception) {
                        Logger.error("SDC_ Err:" + e.localizedMessage)
                    }

                    // This uses the view model of the helper that was passed in. Nothing in this
                    // method catches an exception thrown here.
                    billingHelper.billingViewModel!!.makePurchase(activity, purchasingItem)
                    break

                }
            }
        }

        /**
         * The signature matches DialogInterface.OnClickListener, so it can be passed as a method
         * reference for the dialog's OK button. The which argument is not used.
         */
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Returns null until initBilling or initPremiumStatus has run.
     */
    fun getBillingViewModel(): BillingViewModel? {
        return billingViewModel
    }

    /**
     * While ads are disabled, looks for cached purchases whose order id is in the stored list of
     * bad order ids and enables ads again for them.
     */
    private fun checkBadPurchases(activity: AppCompatActivity, context: Context) {

        // The outer try only covers reading the flag and launching the coroutine. Errors inside
        // the coroutine are handled by its own catch.
        try {
            // The check runs only while ads are disabled, because its only effect is to enable
            // them again.
            if (AppSettings.get(context).isAdsDisabled()) {
                // The coroutine runs on the IO dispatcher in a scope not tied to the activity, so
                // this method returns before any matching is done.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val badListStr = AppSettings.get(context).getBadPurchases()
                        // Bad order ids are stored as one semicolon-separated string, for example
                        // "A;B" becomes the two ids A and B. A null value throws here and is
                        // caught below.
                        val badList = badListStr!!.split(";")
                        Logger.withTag("BillingHelper")
                        Logger.debug("SSC_ badList=" + badList)
                        // get purchases from CachedPurchases:
                        val purchasesFromDB = getBillingViewModel()!!.queryPurchasesFromDB()
                        if (purchasesFromDB != null) {
                            for (i in 0 until purchasesFromDB.size) {
                                for (item in purchasesFromDB[i].products) {
                                    Logger.withTag("BillingHelper")
                                    Logger.debug("SSC_ purchs" +
                                            " index = " + i +
                                            " id=" + purchasesFromDB[i].id +
                                            " sku= " + item +
                                            "  data= " + purchasesFromDB[i].data +
                                            "  token= " + purchasesFromDB[i].purchaseToken +
                                            " isAcknowledged=" + purchasesFromDB[i].data.isAcknowledged)

                                    for (items in badList) {
                                        Logger.withTag("BillingHelper")
                                        Logger.debug("SSC_ items2=" + items)
                                        Logger.withTag("BillingHelper")
                                        Logger.debug("SSC_ items.data.orderId=" + purchasesFromDB[i].data.orderId)
                                        Logger.withTag("BillingHelper")
                                        Logger.debug("SSC_ items.sku=" + item)
                                        // The match is on the purchase's order id, not its product
                                        // id. The product id then decides whether this purchase is
                                        // one that removed ads.
                                        if (purchasesFromDB[i].data.orderId == items) {
                                            Logger.withTag("BillingHelper")
                                            Logger.debug("SSC_ here 1")

                                            // check legacy IAPs:
                                            val oldPurchases = LegacySkus.all()
                                            for (oldP in oldPurchases) {
                                                if (item == oldP) {
                                                    // Turns ads on again and runs the one-time first-run
                                                    // step. That step does nothing if it has already
                                                    // run.
                                                    AppSettings.get(context).setAdsDisabled(false)
                                                    initFirstRun(activity)
                                                }
                                            }

                                            // check modern IAPs:
                                            if (item == "auto_redial_no_ads_2") {
                                                Logger.withTag("BillingHelper")
                                                Logger.debug("SSC_ here 2 SKU_FULL_PREMIUM_VERSION")
                                                AppSettings.get(context).setAdsDisabled(false)
                                                initFirstRun(activity)
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } catch (e: Exception) {
                        // This catches every failure inside the coroutine, including a missing
                        // bad-purchase setting or a null view model.
                        Logger.withTag("BillingHelper")
                        Logger.error("checkBadPurchases corountine SSC_ e:" + e)
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.withTag("BillingHelper")
            Logger.error("checkBadPurchases SSC_ ex:" + e)
        }
    }

    private fun queryPurchasesPeriodically(context: Context) {
        try {
            // All three conditions must hold for a query. For example, if the last query was 10
            // hours ago and the last check 6 hours ago, the check time is set to now and
            // queryPurchases runs, because 10 hours is more than 1 hour and converts to 0 whole
            // days.
            if (AppSettings.get(context).isQueryEnabled()) {
                val cTm = System.currentTimeMillis()
                // more than an hour since the last query
                val lastCheckStatus = (cTm - AppSettings.get(context).getLastQueryTime()) > TimeUnit.HOURS.toMillis(1)
                if (lastCheckStatus) {
                    // each 5 hours
                    if (cTm - AppSettings.get(context).getLastCheckTime() > TimeUnit.HOURS.toMillis(5)) {
                        // The check time is updated before the 3-day test, so when the last query
                        // is 4 days old, the next attempt is again blocked for 5 hours, even
                        // though no query ran.
                        AppSettings.get(context).setLastCheckTime(cTm)
                        // within 3 days
                        if (TimeUnit.MILLISECONDS.toDays(cTm - AppSettings.get(context).getLastQueryTime()) < 3) {
                            // query all purchases for disable ads:
                            billingViewModel!!.queryPurchases()
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.withTag("BillingHelper")
            Logger.error("err:" + e.localizedMessage)
        }
    }

    /**
     * The order matters: the view model is created first because the periodic query and the
     * bad-purchase check use it with !!. fetchPurchasedProducts then finds it set and does not
     * create it again.
     */
    fun initPremiumStatus(activity: AppCompatActivity) {
        Logger.withTag("BillingHelper")
        Logger.debug("SIC_ SSC_ initPremiumStatus")
        // ViewModelProvider scoped to the activity returns the same BillingViewModel for that
        // activity while it lives, so calling this again reuses the existing view model.
        try {
            // 1. Initialize billing
            billingViewModel = ViewModelProvider(activity).get(BillingViewModel::class.java)
            // 2. Read premium status
            queryPurchasesPeriodically(activity.applicationContext)
            fetchPurchasedProducts(activity)
            checkBadPurchases(activity, activity.applicationContext)
        }
        catch (e: Exception) {
            Logger.withTag("BillingHelper")
            Logger.error("ex:" + e)
        }
    }

    private fun initBilling(activity: AppCompatActivity) {
        Logger.debug("SDC_ BBL_ initBilling")
        // Makes the same call as the first step of initPremiumStatus. Public methods that may run
        // before initPremiumStatus use it when the field is still null.
        billingViewModel = ViewModelProvider(activity).get(BillingViewModel::class.java)
    }

    private fun initFirstRun(activity: AppCompatActivity) {

        // Any failure here, including one from cancelling alarms, is only logged.
        try {
            // Run only one time app
            val firstRun = AppSettings.get(activity.applicationContext).isFirstRunDone()
            // When the flag is false, it is set and all alarms are cancelled. Once the flag is
            // true, later calls do nothing.
            if (!firstRun) {
                AppSettings.get(activity.applicationContext).setFirstRunDone(true)
                AlarmScheduler.cancelAll(activity.applicationContext)
            }
        }
        catch (e: Exception) {
            Logger.withTag("BillingHelper")
            Logger.error("err:" + e.localizedMessage)
        }
    }

    private fun showPurchaseDialog(context: Context, productId: String) {
        try {
            val builder = AlertDialog.Builder(context)
            val textView = TextView(context)
            // The name stays empty for any id other than the premium or legacy ones. All current
            // callers pass one of those.
            var productName: String = ""

            // legacy IAPs
            val oldPurchases = LegacySkus.all()
            var legacy = false
            // The loop keeps running after a match, but the result is the same: legacy ends up
            // true if any legacy id equals the given id.
            for (oldP in oldPurchases) {
                if (productId == oldP) {
                    legacy = true
                }
            }

            if (productId == "auto_redial_no_ads_2" || legacy) {
                productName = context.getString(R.string.all_option)
            }

            // The name is inserted into the premium_removing_ads template with String.format, so
            // the template needs a matching format placeholder.
            val message = String.format(context.getString(R.string.premium_removing_ads), productName)
            textView.text = message
            // getDimension already returns pixels, so the pixel unit keeps the size from being
            // scaled twice. The padding values are raw pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.abc_text_size_menu_header_material))
            textView.setPadding(12, 20, 12, 20)
            textView.gravity = Gravity.CENTER
            builder.setView(textView)
            // The OK button only dismisses the dialog, and no other state changes.
            builder.setPositiveButton(android.R.string.ok, ::dismissDialog)
            // The context must be able to host a dialog. Any failure while building or showing it
            // is caught and logged.
            val dialog = builder.create()
            dialog.show()
        }
        catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    /**
     * Disables ads and shows a dialog for acknowledged premium or legacy purchases
     * made more than 73 hours ago.
     */
    fun checkPurchaseAcknowledgement(context: Context, purchase: Purchase) {
        try {

            // Nothing happens unless the purchase check setting is on. This method can set ads to
            // disabled but never enables them.
            if (AppSettings.get(context).isPurchaseCheckEnabled()) {
                val timeStamp = purchase.purchaseTime
                val difference = System.currentTimeMillis() - timeStamp
                // toHours truncates. For example, a purchase made 73 hours 30 minutes ago gives
                // 73, which is not above 73, so the check needs at least 74 whole hours.
                val hours = TimeUnit.MILLISECONDS.toHours(difference)
                if (hours > 73) {
                    val pur = purchase
                    // Each product id in the purchase is checked separately. A purchase that lists
                    // both the premium and a legacy id sets the flag and shows a dialog for each
                    // of them.
                    for (i in 0 until pur.products.size) {
                        // An unacknowledged premium purchase falls through to the legacy check,
                        // where it matches no id.
                        if (pur.products[i] == "auto_redial_no_ads_2" && pur.isAcknowledged) {
                            AppSettings.get(context).setAdsDisabled(true)
                            showPurchaseDialog(context, "auto_redial_no_ads_2")
                        } else {
                            // Check here deprecated  purchases
                            val oldPurchases = LegacySkus.all()
                            for (oldP in oldPurchases) {
                                if (pur.products[i] == oldP) {
                                    if (pur.isAcknowledged) {
                                        AppSettings.get(context).setAdsDisabled(true)
                                        showPurchaseDialog(context, oldP)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    /**
     * fetchPurchasedProducts - starts the billing connection and checks the in-app product list
     * for owned products.
     */
    fun fetchPurchasedProducts(activity: AppCompatActivity) {
        Logger.debug("SDC_ BBL_ fetchPurchasedProducts")
        try {
            // Creates the view model only if it is missing, so a call after initPremiumStatus
            // reuses the one already set.
            if (billingViewModel == null) {
                initBilling(activity)
            }
            else {
                Logger.debug("SDC_ billingViewModel not null")
            }

            // Starts the billing connection before the list is observed. The list updates that
            // follow reach the observer registered below.
            billingViewModel!!.startConnection()

            // The observer is bound to the activity's lifecycle, so it gets updates only while the
            // activity is active and is removed when the activity is destroyed. Each call adds
            // another observer.
            billingViewModel!!.inappSkuDetailsListLiveData.observe(activity, Observer { list ->
                handlePurchasedProducts(activity, list)
            })

        }
        catch (e: Exception) {
            Logger.error("SDC_ Err:" + e.localizedMessage)
        }
    }

    /**
     * handleOnResume - queries the purchases again after a purchase flow was started
     */
    fun handleOnResume(activity: AppCompatActivity) {
        Logger.debug("FRW_ SDC_ handleOnResumeForGoogleBillingAcknowledge")
        try {
            // Acts only after purchaseSpecificItem set the mark. The mark is cleared before
            // querying, so later resumes do not query again.
            if (AppSettings.get(activity.applicationContext).isPurchaseInProgress()) {
                AppSettings.get(activity.applicationContext).setPurchaseInProgress(false)
                if (billingViewModel == null) {
                    initBilling(activity)
                }
                // A null view model is created first, so this query does not depend on
                // initPremiumStatus having run.
                billingViewModel!!.queryPurchases()
            }
        }
        catch (e: Exception) {
            Logger.error("FRW_ e:" + e.localizedMessage)
        }
    }

    fun handlePurchases(context: Context, purchase: Purchase) {
        Logger.debug("BBL_ SDC_5 handleWasPurchases")
        try {
            // Only acknowledged purchases disable ads, and the flag is never set back to false
            // here. An acknowledged premium product sets the flag without a broadcast, while an
            // acknowledged legacy product sets it and also broadcasts.
            for (i in 0 until purchase.products.size) {
                Logger.debug("BBL_ SDC_ product=" + purchase.products[i].toString())
                if (purchase.products[i] == "auto_redial_no_ads_2" && purchase.isAcknowledged) {
                    Logger.debug("BBL_ SDC_5 handleWasPurchases isPurchased")
                    AppSettings.get(context).setAdsDisabled(true)
                } else {
                    // Check here deprecated  purchases
                    val oldPurchases = LegacySkus.all()
                    for (oldP in oldPurchases) {
                        Logger.debug("BBL_ SDC_ oldPurch=" + oldP + "  purchase.isAcknowledged=" + purchase.isAcknowledged)
                        // The inner loop compares the current product id with every legacy id. Its
                        // log line runs for each legacy id, whether or not it matches.
                        if (purchase.products[i] == oldP) {
                            if (purchase.isAcknowledged) {
                                Logger.debug("BBL_ SDC_5 handleWasPurchases isPurchased old purch oldPurch=" + oldP)
                                AppSettings.get(context).setAdsDisabled(true)
                                try {
                                    // update the UI for all purchases
                                    val intent = Intent("ACTION_BROADCAST_SHOW_ADS")
                                    intent.putExtra("EXTRA_BROADCAST_SHOW_ADS", false)
                                    // Limits the broadcast to receivers in this app's package. A
                                    // failure to send it is logged, and the flag stays set.
                                    intent.setPackage(context.packageName)
                                    context.sendBroadcast(intent)
                                }
                                catch (e: Exception) {
                                    Logger.error("Err:" + e.localizedMessage)
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.error("BBL_ SDC_ err:" + e.localizedMessage)
        }
    }

    /**
     * Starts purchasing the given product once the in-app product list is available.
     */
    fun purchaseProduct(
        activity: AppCompatActivity,
        product: String
    ) {
        // Unlike the other public methods, this one has no catch, so an exception from the view
        // model reaches the caller.
        if (billingViewModel == null) {
            initBilling(activity)
        } else {
            Logger.debug("SDC_ billingViewModel not null")
        }
        // LiveData delivers the current list at once if one exists, and then on every update while
        // the activity is active, until the list holds the product and the purchase is started.
        // One purchase observer at a time: the one of an earlier call is removed first.
        purchaseObserver?.let { billingViewModel!!.inappSkuDetailsListLiveData.removeObserver(it) }
        // When the list holds the product, the observer removes itself before starting the
        // purchase, so a later list update cannot start it again. When the product is missing, it
        // stays registered and purchaseSpecificItem finds nothing.
        purchaseObserver = Observer { listDetails ->
            if (listDetails.any { it.product == product }) billingViewModel!!.inappSkuDetailsListLiveData.removeObserver(purchaseObserver!!)
            purchaseSpecificItem(product, activity, this, listDetails)
        }
        // Binding to the activity's lifecycle means a pending observer is dropped when the
        // activity is destroyed, without starting a purchase.
        billingViewModel!!.inappSkuDetailsListLiveData.observe(activity, purchaseObserver!!)
    }

}
