package ru.zenvotia.autodialer.billingrepo.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Local cache of the billing state: purchases, entitlements and the product list. Room builds
 * LocalBillingDb_Impl (version 7) from it.
 */
@Database(
    entities = [CachedPurchase::class, GasTankEntry::class, AutoRedialEntitlement::class,
        GoldStatusEntitlement::class, AugmentedSkuDetails::class],
    version = 7,
    exportSchema = false
)
@TypeConverters(PurchaseConverter::class)
abstract class LocalBillingDb : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao
    abstract fun entitlementsDao(): EntitlementsDao
    abstract fun skuDetailsDao(): AugmentedSkuDetailsDao

    companion object {
        private const val DATABASE_NAME = "purchase_db"

        @Volatile
        private var instance: LocalBillingDb? = null

        /**
         * Returns the one database of the app, building it on first use.
         */
        fun getDatabase(context: Context): LocalBillingDb =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext,
                    LocalBillingDb::class.java, DATABASE_NAME).build().also { instance = it }
            }
    }
}
