/*
 * Room type converter that turns a Purchase into a single text column and back. It joins the
 * purchase JSON and the signature with a pipe when writing and splits on the pipe when reading.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

class PurchaseConverter {
    @TypeConverter
    fun serializePurchase(purchase: Purchase): String {
        return "${purchase.originalJson}|${purchase.signature}" // stored as "<originalJson>|<signature>"
    }
    @TypeConverter
    fun parsePurchase(data: String): Purchase {
        val splits = data.split('|')
        return Purchase(splits[0], splits[1])
    }
}
