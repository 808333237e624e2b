/*
 * Room entity holding one cached row per product, keyed by product, with a purchasability flag and
 * nullable offer fields.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import androidx.room.Entity

@Entity(tableName = "AugmentedSkuDetails", primaryKeys = ["product"])
data class AugmentedSkuDetails(
	val canPurchase: Boolean,
	val product: String,
	val type: String?,
	val price: String?,
	val title: String?,
	val description: String?,
	val token: String?,
	val offerDet: String?
)
