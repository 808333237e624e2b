package app.billing

import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import ads.appodeal.Logger

/**
 * Hears the store's answer to acknowledging one purchase. Once the store has acknowledged it, the
 * purchases are queried again, so the now acknowledged purchase is applied like any owned one.
 */
class PurchaseAcknowledger private constructor(
    private val application: Application,
    private val billingClient: BillingClient,
    private val billingToken: String
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            Logger.debug("SDC_3 acknowledged token=$billingToken")
            BillingRepository.getOrCreate(application).queryPurchasesWhenReady()
        } else {
            Logger.debug("SDC_3 acknowledge failed token=$billingToken result=" + billingResult.responseCode
                    + " ready=" + billingClient.isReady)
        }
    }

    companion object {
        fun create(application: Application, billingClient: BillingClient, billingToken: String): PurchaseAcknowledger {
            return PurchaseAcknowledger(application, billingClient, billingToken)
        }
    }
}
