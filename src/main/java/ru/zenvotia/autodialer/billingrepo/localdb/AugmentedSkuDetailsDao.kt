/*
 * Room data access for the cached product list. It stores a row, watches subscriptions and in-app
 * products apart by their type column, and looks up one product. insertOrUpdate runs the cache
 * merge as one transaction.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.ProductDetails

@Dao
interface AugmentedSkuDetailsDao {
    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDetails(augmentedSkuDetails: AugmentedSkuDetails)

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'")
    fun observeSubscriptions(): LiveData<List<AugmentedSkuDetails>>

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'")
    fun observeInApp(): LiveData<List<AugmentedSkuDetails>>

    /**
     * Stores the product's row, keeping the canPurchase of an earlier row (see SkuDetailsCache).
     */
    @Transaction
    fun insertOrUpdate(productDetails: ProductDetails): ProductDetails =
        SkuDetailsCache.cacheAndReturn(this, productDetails)

    /**
     * null when the product has no row yet.
     */
    @Query("SELECT * FROM AugmentedSkuDetails WHERE product = :product")
    fun findByProduct(product: String): AugmentedSkuDetails?
}
