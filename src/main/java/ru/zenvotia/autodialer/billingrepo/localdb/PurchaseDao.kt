/*
 * Reads every cached purchase row as a blocking call, not LiveData.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Dao
import androidx.room.Query

@Dao
interface PurchaseDao {
    @Query("SELECT * FROM purchase_table")
    fun getAllPurchases(): List<CachedPurchase>
}
