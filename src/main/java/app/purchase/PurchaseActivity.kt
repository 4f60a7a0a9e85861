/*
 * A VersionChecker runs the billing setup and posts each Inventory through liveInventory.
 * showProducts rebuilds three lists from that inventory, and a tap hands the matching
 * ProductDetails to buy, which opens the Play billing flow. When a purchase reports OK, the
 * listener queries the inventory again, and the new inventory refreshes the list through the same
 * observer. The three lists are products, owned and the adapter's rows, and one index means the
 * same product in all of them.
 */
package app.purchase

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.backup.LayoutIds
import app.billing.Inventory
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.pelvofen.mailapplib.R
import iap.VersionChecker
import products.Sku

/**
 * Lists the products on sale (owned ones marked) and starts the Play purchase flow for the one
 * tapped. A finished purchase is recorded by querying the inventory again. With no Play Store the
 * billing setup never finishes and the list stays empty.
 */
class PurchaseActivity : AppCompatActivity() {
    private lateinit var checker: VersionChecker
    private lateinit var adapter: ArrayAdapter<String>
    private val products = ArrayList<ProductDetails>()
    /**
     * Index i here, in products and among the adapter's rows is always the same product, as
     * showProducts fills them together.
     */
    private val owned = ArrayList<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_purchase)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val list = ActivityCompat.requireViewById<ListView>(this, android.R.id.list)
        list.emptyView = ActivityCompat.requireViewById(this, android.R.id.empty)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        // A tap on a product already owned does nothing. The click listener relies on position
        // indexing owned and products exactly as it indexes the rows.
        list.setOnItemClickListener { _, _, position, _ ->
            if (!owned[position]) buy(products[position])
        }

        checker = VersionChecker(applicationContext)
        // Every inventory the checker posts rebuilds the whole list.
        checker.liveInventory.observe(this) { inv -> showProducts(inv) }
        checker.startBillingSetup()
        // This listener is attached only if billingClient already exists here. If it is null,
        // nothing listens for purchases.
        checker.billingClient?.purchaseListener = PurchasesUpdatedListener { result, _ ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) checker.queryInventory()
        }
    }

    override fun onDestroy() {
        checker.billingClient?.billingClient?.endConnection()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showProducts(inv: Inventory?) {
        products.clear()
        owned.clear()
        adapter.clear()
        // A null inventory leaves all three lists empty, so the empty view shows.
        if (inv == null) return
        // Rows follow Sku.values() order, but SKUs without details are skipped, so a row position
        // need not equal an SKU's ordinal.
        for (sku in Sku.values()) {
            val details = inv.getProductDetails(sku) ?: continue
            val bought = inv.hasPurchase(sku)
            products.add(details)
            owned.add(bought)
            // The price is empty when the product has no one-time offer.
            val price = details.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            adapter.add(
                if (bought) getString(R.string.purchase_owned, details.name)
                else getString(R.string.purchase_item, details.name, price)
            )
        }
    }

    private fun buy(details: ProductDetails) {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .build()
        // If there is no billing client, the tap has no effect.
        checker.billingClient?.billingClient?.launchBillingFlow(this, params)
    }
}
