package ru.zenvotia.autodialer.billingrepo.viewmodels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.billing.BillingRepository
import ru.zenvotia.autodialer.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.autodialer.billingrepo.localdb.CachedPurchase

/**
 * The billing screen state of one activity, over the shared BillingRepository.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: BillingRepository = BillingRepository.getOrCreate(application)

    /**
     * The in-app products of the local cache; updated whenever the store's product list is stored.
     */
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> = repository.skuDetailsCache

    fun startConnection() {
        repository.startDataSourceConnections()
    }

    fun queryPurchases() {
        repository.queryPurchasesWhenReady()
    }

    /**
     * Reads the cached purchases from the database; call it off the main thread.
     */
    fun queryPurchasesFromDB(): List<CachedPurchase>? {
        return repository.getPurchases()
    }

    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        repository.launchBillingFlow(activity, augmentedSkuDetails)
    }
}
