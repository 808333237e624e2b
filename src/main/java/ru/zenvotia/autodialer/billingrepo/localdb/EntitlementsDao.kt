/*
 * Watches the gold_status and auto_redial_no_ads_2 rows as LiveData, which holds null while its
 * table is empty.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

/**
 * Each entitlement table holds at most one row.
 */
@Dao
interface EntitlementsDao {
    @Query("SELECT * FROM gold_status LIMIT 1")
    fun observeGoldStatus(): LiveData<GoldStatusEntitlement?>

    @Query("SELECT * FROM auto_redial_no_ads_2 LIMIT 1")
    fun observeAutoRedial(): LiveData<AutoRedialEntitlement?>
}
