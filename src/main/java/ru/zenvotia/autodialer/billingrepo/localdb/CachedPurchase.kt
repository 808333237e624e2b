package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.android.billingclient.api.Purchase

@Entity(tableName = "purchase_table")
class CachedPurchase(val data: Purchase) {
    /**
     * Stays 0 until the row is read back; the insert binds 0 through nullif so SQLite assigns the
     * key.
     */
    @PrimaryKey(autoGenerate = true) var id: Int = 0
    @Ignore val purchaseToken: String = data.purchaseToken
    @Ignore val products: List<String> = data.products

    override fun equals(other: Any?): Boolean {
        return when(other) {
            is CachedPurchase -> data == other.data
            is Purchase -> data.equals(other)
            else -> false
        }
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }
}
