/*
 * Writes a ProductDetails into the AugmentedSkuDetails table and returns the same object, so a
 * caller can cache it and pass it along in one step. A stored row's canPurchase flag is carried
 * over, and a product seen for the first time is marked purchasable.
 */
package ru.zenvotia.autodialer.billingrepo.localdb

import ads.appodeal.Logger

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.gson.Gson

object SkuDetailsCache {
    fun cacheAndReturn(dao: AugmentedSkuDetailsDao, productDetails: ProductDetails): ProductDetails {
        val prodID = productDetails.productId
        val result = dao.findByProduct(prodID)
        Logger.debug("SDC_ result=${result}")


        Logger.debug("SDC_ productId=${productDetails.productId}")
        // Example: with no stored row this gives true; with a stored row whose canPurchase is
        // false, it stays false after re-caching.
        val canPurchase = if (result == null) true else result.canPurchase
        Logger.debug("SDC_ canPurchase=${canPurchase}")
        val str: String = productDetails.toString().substring(12)
        // Only the first subscription offer's token is kept; a product without subscription offers
        // stores an empty token.
        var token: String? = productDetails.subscriptionOfferDetails?.get(0)?.offerToken
        var price: String  = ""
        if(token == null){
            token = ""
        }

        // Price is filled only for one-time products; other product types store an empty price.
        if(productDetails.productType == BillingClient.ProductType.INAPP){
            price = productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
        }
        // Serializes the one-time offer details to JSON; when there are none, Gson writes the text
        // null.
        val offerDet: String = Gson().toJson(productDetails.oneTimePurchaseOfferDetails)
        Logger.debug("SDC_ offerdet=${offerDet}")
        Logger.debug("SDC_ token=${token}   price=${price}")

        dao.insertDetails(
            AugmentedSkuDetails(
                canPurchase,
                productDetails.productId,
                productDetails.productType,
                price,
                productDetails.title,
                productDetails.description,
                token,
                offerDet
            )
        )
        return productDetails
    }
}
