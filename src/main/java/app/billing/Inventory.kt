/*
 * Keeps the latest product details and purchase seen for each Sku, matching each one by product id
 * against the Sku entries. IabHelper fills it, and callers then ask whether details or a purchase
 * exist.
 */
package app.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import products.Sku

class Inventory {
    private val productDetailsMap = HashMap<Sku, ProductDetails>()
    private val purchaseMap = HashMap<Sku, PurchaseInfo>()

    private fun createPurchaseInfo(p: Purchase): PurchaseInfo =
        PurchaseInfo("inapp", p.originalJson, p.signature)

    /**
     * Each detail is matched to the Sku with the same productId. An unmatched one throws
     * RuntimeException, and details stored earlier in the same call stay stored.
     */
    fun addProductDetails(vararg productDetail: ProductDetails) {
        for (pd in productDetail) {
            val iap =
                Sku.values().firstOrNull { it.productId == pd.productId }
                    ?: throw RuntimeException(
                        "ProductDetail not registered in InAppPurchase enum class"
                    )

            productDetailsMap[iap] = pd
        }
    }

    fun addPurchases(vararg purchase: Purchase) {
        for (p in purchase) {
            // Matched by the productId field of the purchase's original JSON. A second purchase
            // for the same Sku replaces the first.
            val productId = JSONObject(p.originalJson).optString("productId")
            val iap =
                Sku.values().firstOrNull { sku -> sku.productId == productId }
                    ?: throw RuntimeException("Purchase not registered in InAppPurchase enum class")

            purchaseMap[iap] = createPurchaseInfo(p)
        }
    }

    fun getProductDetails(product: Sku): ProductDetails? = productDetailsMap[product]

    fun hasProductDetails(product: Sku): Boolean = productDetailsMap.containsKey(product)

    fun hasPurchase(product: Sku): Boolean = purchaseMap.containsKey(product)
}
