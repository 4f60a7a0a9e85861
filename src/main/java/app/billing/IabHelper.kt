/*
 * Wraps the Play Billing client so callers connect once, then load product details and owned
 * in-app purchases into one shared Inventory. startSetup builds the client and connects, and only
 * a successful connection marks setup finished and calls the caller back. queryProducts needs a
 * ready client: it adds the returned details to the Inventory, queries owned in-app purchases,
 * starts acknowledgements for unacknowledged ones, stores the purchases and hands the Inventory to
 * the caller. Connection-type errors are retried on the main thread with growing delays. Purchase
 * updates from the client are acknowledged the same way before being passed to purchaseListener.
 */
package app.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import products.Sku

/**
 * In-App Billing helper class.
 * It provides convenience methods for querying products and purchases.
 */
class IabHelper(private val context: Context) {

    companion object {
        private val TAG: String = javaClass.name

        private fun ignoreMessage(error: String) {}

        /**
         * Routes a product-details response. Connection-type failures are retried up to three
         * times, OK results go into the shared Inventory and are followed by a purchase query, and
         * any other code goes to onError. numRetries counts retries already made and starts at 0
         * from queryProducts.
         */
        private fun onInventoryResponse(
            iabHelper: IabHelper,
            numRetries: Int,
            onError: (String) -> Unit,
            callback: (Inventory) -> Unit,
            products: List<Sku>,
            result: BillingResult,
            details: List<ProductDetails>
        ) {
            when (result.getResponseCode()) {
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                    // The delay grows with each attempt: numRetries 0 waits 2000 ms, 1 waits 4000
                    // ms and 2 waits 6000 ms. Once numRetries reaches 3, the caller gets onError
                    // instead.
                    if (numRetries < 3) {
                        // Posting to the main looper runs the retry on the main thread, whatever
                        // thread delivered this response.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            { iabHelper.retryInventoryQuery(products, callback, onError, numRetries) },
                            (numRetries + 1) * 2000L
                        )
                    } else {
                        onError("Unable to connect to billing service after retries")
                    }
                }
                BillingClient.BillingResponseCode.OK -> {
                    // The Inventory instance is updated in place, not replaced, so details from
                    // earlier queries stay and every callback receives the same object.
                    val inventory = iabHelper.inventory.value
                    inventory.addProductDetails(*details.toTypedArray())

                    // The inventory callback fires only after the purchase query answers OK, and
                    // this call requires setup to have finished.
                    iabHelper.queryInAppPurchases { inAppResult, purchases ->
                        iabHelper.storePurchasesAndNotify(
                            callback,
                            inAppResult,
                            purchases
                        )
                    }
                }
                else -> {
                    onError("Billing error: ${result.getDebugMessage()}")
                }
            }
        }

        /**
         * Starts an acknowledgement for each purchased but unacknowledged item before the callback
         * runs. Acknowledgement is asynchronous, so it may still be pending when the callback sees
         * the purchases.
         */
        private fun handlePurchaseQueryResult(
            callback: (BillingResult, List<Purchase>) -> Unit,
            iabHelper: IabHelper,
            result: BillingResult,
            purchases: List<Purchase>
        ) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchases) {
                    if (
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged
                    ) {
                        iabHelper.acknowledgePurchase(purchase)
                    }
                }
                callback.invoke(result, purchases)
            } else {
                // On a non-OK result, only an error is logged and callback is not invoked.
                iabHelper.logError("Unable to query purchases")
            }
        }

        /**
         * The outcome of an acknowledgement is only logged and is not passed to any caller.
         */
        private fun onAcknowledgeResult(
            iabHelper: IabHelper,
            purchase: Purchase,
            result: BillingResult
        ) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                iabHelper.logDebug("Purchase acknowledged successfully: ${purchase.orderId}")
            } else {
                iabHelper.logError("Failed to acknowledge purchase: ${result.debugMessage}")
            }
        }
    }

    /**
     * Becomes true only once the connection succeeds. After that, startSetup refuses to run again,
     * and queryInAppPurchases requires it.
     */
    private var setupFinished = false
    private var disposed = false
    private var setupListener: BillingClientStateListener? = null
    /** Told of every purchase update, after any acknowledgements have been started. */
    var purchaseListener: PurchasesUpdatedListener? = null
    /** The connected client; PurchaseActivity launches the billing flow through it. */
    var billingClient: BillingClient? = null
        private set

    private val defaultText = ""

    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds the single Inventory that product and purchase queries fill. It is read through
     * inventory.value and mutated rather than replaced.
     */
    private val _inventory = MutableStateFlow(Inventory())
    private val inventory = _inventory.asStateFlow()

    private var subscriptionUpdateSupported = false
    private var subscriptionsSupported = false
    /**
     * Registered with the client in startSetup, so it receives the results of purchase flows. It
     * acknowledges new purchases first, then forwards every update to purchaseListener, including
     * failures and a null list.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { result, purchaseList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                for (purchase in purchaseList) {
                    if (
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        !purchase.isAcknowledged
                    ) {
                        acknowledgePurchase(purchase)
                    }
                }
            }

            purchaseListener?.onPurchasesUpdated(result, purchaseList)
        }

    private var logName: String = "IabHelper"

    init {
        logDebug("IAB helper created.")
    }

    private fun logDebug(message: String) = Log.d(TAG, message)
    private fun logError(message: String) = Log.e(TAG, message)

    /**
     * Starts the asynchronous setup procedure.
     */
    fun startSetup(onIabSetupFinished: (BillingResult) -> Unit) {
        // Throws IllegalStateException after a successful setup. After a failed connection
        // setupFinished is still false, so a new call builds a fresh client.
        check(!setupFinished) { "IAB helper is already set up." }
        logDebug("Starting in-app billing setup.")

        setupListener =
            object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    logDebug("Billing service disconnected.")
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Check if the helper has been disposed
                    if (disposed) return

                    val packageName = context.packageName
                    logDebug("Billing service connected")
                    val responseCode = billingResult.responseCode
                    // A failed connection returns here without calling onIabSetupFinished or
                    // marking setup finished, so the caller receives no callback.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        logDebug(billingResult.debugMessage)
                        return
                    }

                    logDebug("In-app billing supported for $packageName")

                    // billingClient is already assigned when this runs, because the client is
                    // built before startConnection is called.
                    val subscriptionSupportedResult =
                        billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                    subscriptionsSupported =
                        subscriptionSupportedResult?.responseCode ==
                                BillingClient.BillingResponseCode.OK
                    if (subscriptionsSupported) {
                        logDebug("Subscriptions AVAILABLE.")
                    } else {
                        logDebug(
                            "Subscriptions NOT AVAILABLE. " +
                                    "Response: ${subscriptionSupportedResult?.debugMessage}"
                        )
                    }

                    val subscriptionUpdateSupportedResult =
                        billingClient?.isFeatureSupported(
                            BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE
                        )
                    subscriptionUpdateSupported =
                        subscriptionUpdateSupportedResult?.responseCode ==
                                BillingClient.BillingResponseCode.OK
                    if (subscriptionUpdateSupported) {
                        logDebug("Subscription re-signup AVAILABLE.")
                    } else {
                        logDebug("Subscription re-signup not available.")
                        subscriptionUpdateSupported = false
                    }

                    // Set only on a fully successful connection, just before the caller's
                    // callback, so the callback itself can already run purchase queries.
                    setupFinished = true
                    onIabSetupFinished(billingResult)
                }
            }

        // Pending one-time purchases are enabled, and purchasesUpdatedListener is attached so
        // purchase updates reach it.
        billingClient =
            BillingClient.newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(purchasesUpdatedListener)
                .build()

        // The listener is non-null here because it was assigned just above.
        billingClient?.startConnection(setupListener!!)
    }

    /**
     * Asynchronous query to the library to find the available in-app products.
     * Must be called after startSetup().
     */
    private fun queryProductDetails(skus: Array<Sku>, listener: ProductDetailsResponseListener) {
        // Throws IllegalArgumentException when the client is missing or not connected.
        require(billingClient?.isReady == true)

        val params =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    buildList {
                        for (sku in skus) {
                            // A Sku without a productId throws here, before any request is sent.
                            val productId = requireNotNull(sku.productId)
                            add(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(sku.type)
                                    .build()
                            )
                        }
                    }
                )
                .build()
        billingClient?.queryProductDetailsAsync(params, listener)
    }

    /**
     * Asynchronous query for the user's in-app purchases. Unacknowledged purchases
     * are acknowledged before the callback is invoked.
     *
     * @param callback called with the billing result and the purchases
     */
    private fun queryInAppPurchases(callback: (BillingResult, List<Purchase>) -> Unit) {
        // Both checks throw IllegalArgumentException.
        require(!disposed)
        require(setupFinished)

        // Only in-app products are queried, not subscriptions.
        val params =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        // The companion helper starts acknowledgements for unacknowledged items before invoking
        // callback.
        billingClient?.queryPurchasesAsync(params) { result, purchases ->
            handlePurchaseQueryResult(callback, this, result, purchases)
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // An already acknowledged purchase returns without sending a request.
        if (purchase.isAcknowledged) {
            logDebug("Purchase already acknowledged: ${purchase.orderId}")
            return
        }

        val params =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // If billingClient is null, no request is made and nothing is logged.
        billingClient?.acknowledgePurchase(params) { billingResult ->
            onAcknowledgeResult(this@IabHelper, purchase, billingResult)
        }
    }

    /**
     * Loads details for products, then owned purchases, and passes the filled Inventory to
     * callback. onError discards messages by default. Retries pass higher numRetries values
     * through retryInventoryQuery.
     */
    fun queryProducts(
        products: List<Sku>,
        callback: (Inventory) -> Unit,
        onError: (String) -> Unit = { ignoreMessage(it) },
        numRetries: Int = 0
    ) {
        // Checked here, before queryProductDetails, so an unready client reaches onError instead
        // of throwing.
        if (billingClient?.isReady == true) {

            queryProductDetails(products.toTypedArray()) { result, details ->
                onInventoryResponse(
                    this@IabHelper,
                    numRetries,
                    onError,
                    callback,
                    products,
                    result,
                    details.productDetailsList
                )
            }
        } else {
            onError("Billing client not ready")
        }
    }

    /**
     * Adds the purchases to the shared Inventory, so a later purchase for the same Sku replaces an
     * earlier one, then gives the caller that same instance.
     */
    private fun storePurchasesAndNotify(
        callback: (Inventory) -> Unit,
        inAppResult: BillingResult,
        inAppPurchases: List<Purchase>
    ) {
        val inventory = inventory.value
        inventory.addPurchases(*inAppPurchases.toTypedArray())
        callback(inventory)
    }

    /**
     * Each retry re-enters queryProducts, which checks readiness again. A client that is not ready
     * at that point ends in onError rather than another retry.
     */
    private fun retryInventoryQuery(
        products: List<Sku>,
        callback: (Inventory) -> Unit,
        onError: (String) -> Unit,
        currentRetries: Int
    ) {
        // Repeat the product query with the next attempt count
        queryProducts(products, callback, onError, currentRetries + 1)
    }
}
