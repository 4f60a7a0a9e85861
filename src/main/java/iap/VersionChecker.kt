/*
 * Decides whether paid features are unlocked by reading purchase markers kept in the default
 * shared preferences under widget-styled keys, and refreshes those markers from the billing
 * library in the background. A check in isUnlocked or isFeatureUnlocked may call
 * startBillingSetup, throttled by a process-wide timestamp in the companion. Setup then leads to
 * handleSetupResult, queryInventory and handleInventoryResult, which writes or removes one marker
 * per product through applyInventoryItem and posts the inventory to liveInventory. The checks read
 * preferences synchronously, so each answer reflects the last finished query, not the one it may
 * have just started. showPurchaseDialog offers the purchase screen with texts chosen per product
 * id.
 */
package iap

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.backup.AppConfig
import app.backup.StringIds
import app.billing.IabHelper
import app.billing.Inventory
import logging.Logger
import app.prefs.PreferenceHelper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import app.util.ToastHelper
import app.purchase.PurchaseActivity
import products.Sku

/**
 * Each instance keeps its own billing helper and product lists, but every instance reads and
 * writes the same default preferences, and all instances share one recheck throttle.
 */
class VersionChecker(private val mContext: Context) {
    /** The billing helper of the last setup; PurchaseActivity buys through its client. */
    var billingClient: IabHelper? = null
        /**
         * Only startBillingSetup assigns this, replacing the helper whenever a new setup is
         * needed.
         */
        private set
    /**
     * Holds the inventory most recently passed to handleInventoryResult.
     */
    private var inventory: Inventory? = null
    /**
     * Starts as null in init; handleInventoryResult updates it with postValue, so it may be called
     * from a billing callback thread.
     */
    private val mutableInventory: MutableLiveData<Inventory?>
    /** The last inventory queried, delivered on the main thread. */
    val liveInventory: LiveData<Inventory?>
    /**
     * Details of queried products that have no purchase, rebuilt from empty on every inventory
     * result.
     */
    private val unownedDetails: ArrayList<ProductDetails>
    /**
     * Details of purchased products; while both lists are empty, startBillingSetup treats setup as
     * not yet done.
     */
    private val ownedDetails: ArrayList<ProductDetails>
    private val prefs: SharedPreferences
    /**
     * Assigned only in init, to a callback that ignores its result, so the onResult(true) in
     * handleInventoryResult currently has no effect.
     */
    private var resultCallback: ResultCallback
    /**
     * Sorts one product into the owned or unowned list and syncs its preference marker, so a later
     * query can both grant and withdraw an unlock.
     */
    private fun applyInventoryItem(inventory: Inventory, sku: Sku) {
        if (inventory.hasProductDetails(sku)) {
            val details = inventory.getProductDetails(sku)!!
            // A product with details but no purchase has its marker removed, so isUnlocked and
            // isFeatureUnlocked stop counting it after the next query.
            if (!inventory.hasPurchase(sku)) {
                unownedDetails.add(details)
                // keyForSku returns null for product ids that match none of its branches, and that
                // null is passed here as the key.
                prefs.edit().remove(keyForSku(sku.productId)).apply()
            } else {
                ownedDetails.add(details)
                // An owned product is recorded as a value under its widget preference key
                prefs.edit().putString(keyForSku(sku.productId), "#FF000000").apply()
            }
        } else {
            // Products that were not queried, for example because their ProductFlags switch is
            // off, have no details and end up here; their marker is left as it is.
            Log.w(TAG, "No inventory found for sku: " + sku.productId)
        }
    }

    /**
     * Receives the outcome of an inventory query; handleInventoryResult reports only true.
     */
    interface ResultCallback {
        fun onResult(result: Boolean?)
    }

    class NoOpResultCallback : ResultCallback {
        override fun onResult(result: Boolean?) {
        }
    }

    /**
     * Picks the dialog body by comparing the id against each companion value in turn, so the first
     * match wins. An id matching none of them, such as a donation id, falls back to the generic
     * body.
     */
    private fun bodyResourceFor(key: String): Int {
        return if (key == skuMultipleAccounts) {
            StringIds.iap_body_multiple_accounts
        } else if (key == skuWearApp) {
            StringIds.iap_body_wear_app
        } else if (key == skuSound) {
            StringIds.iap_sound
        } else if (key == skuVibrate) {
            StringIds.iap_vibrate
        } else if (key == skuContacts) {
            StringIds.iap_contacts
        } else if (key == skuBlocker) {
            StringIds.iap_blocker
        } else if (key == skuBlacklist) {
            StringIds.iap_blacklist
        } else if (key == skuUnlimitedMessages) {
            StringIds.iap_unlimited_messages
        } else if (key == skuUnlimitedAliases) {
            StringIds.iap_unlimited_aliases
        } else if (key == skuTts) {
            StringIds.iap_tts
        } else if (key == skuReposition) {
            StringIds.iap_reposition
        } else if (key == skuLanguages) {
            StringIds.iap_languages
        } else if (key == skuWhitelist) {
            StringIds.iap_whitelist
        } else {
            StringIds.iap_body_generic
        }
    }

    /**
     * Only the multiple-accounts and wear ids get their own title; for example, skuSound gets the
     * generic title with the iap_sound body.
     */
    private fun titleResourceFor(key: String): Int {
        return if (key == skuMultipleAccounts) {
            StringIds.iap_title_multiple_accounts
        } else if (key == skuWearApp) {
            StringIds.iap_title_wear_app
        } else {
            StringIds.iap_title_generic
        }
    }

    /**
     * Returns true once more than 300000 ms (1000 * 60 * 5, five minutes) have passed since
     * lastCheckTime. Because that field starts at 0, the first check in a process always rechecks.
     */
    private fun shouldRecheck(): Boolean {
        val cur = System.currentTimeMillis()
        return cur - lastCheckTime > 1000 * 60 * 5
    }

    private fun handleSetupResult(billingResult: BillingResult) {
        // Response code 0 is the billing library's OK code; any other code is only logged, and no
        // retry happens until the next throttled check.
        if (billingResult.responseCode != 0) {
            Log.d(TAG, "Problem setting up In-App Billing: " + billingResult.debugMessage)
        } else {
            Log.d(TAG, "IAP SETUP: " + billingResult.debugMessage)
            // The inventory query needs the helper that setup just completed, so it is started
            // only from this success branch.
            queryInventory()
        }
    }

    /**
     * Handles a finished query: stores the inventory, rebuilds both product lists, syncs each
     * marker, publishes the inventory and reports success.
     */
    private fun handleInventoryResult(inv: Inventory) {
        inventory = inv
        Logger.log(TAG, "Query Inventory Finished")

        // Clearing first keeps products from piling up as duplicates across repeated queries.
        unownedDetails.clear()
        ownedDetails.clear()

        // Every product is applied here, whatever its ProductFlags switch. Products that
        // queryInventory left out have no details and only produce a warning.
        applyInventoryItem(inv, Sku.SKU_MULTIPLE_ACCOUNTS)
        applyInventoryItem(inv, Sku.SKU_CONTACTS)
        applyInventoryItem(inv, Sku.SKU_VIBRATE)
        applyInventoryItem(inv, Sku.SKU_WEAR_ONLY)
        applyInventoryItem(inv, Sku.SKU_SOUND)
        applyInventoryItem(inv, Sku.SKU_BLOCKER)
        applyInventoryItem(inv, Sku.SKU_BLACKLIST)
        applyInventoryItem(inv, Sku.SKU_UNLIMITED_MESSAGES)
        applyInventoryItem(inv, Sku.SKU_UNLIMITED_ALIASES)
        applyInventoryItem(inv, Sku.SKU_TTS)
        applyInventoryItem(inv, Sku.SKU_REPOSITION)
        applyInventoryItem(inv, Sku.SKU_LANGUAGES)
        applyInventoryItem(inv, Sku.SKU_DONATION)
        applyInventoryItem(inv, Sku.SKU_DONATION2)
        applyInventoryItem(inv, Sku.SKU_DONATION3)
        applyInventoryItem(inv, Sku.SKU_DONATION4)
        applyInventoryItem(inv, Sku.SKU_DONATION5)
        // postValue delivers the inventory to observers on the main thread, so they may see it
        // after the markers above are already written.
        mutableInventory.postValue(inv)
        resultCallback.onResult(true)
    }

    /**
     * Positive-button handler: opens the purchase screen, then dismisses the dialog. The button
     * index is not used.
     */
    private fun openPurchase(activity: Activity, dialog: DialogInterface, which: Int) {
        ToastHelper.launch(activity, PurchaseActivity::class.java)
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Maps a product id, or one of the five text-color key values, to the preference key that
     * holds its marker. The same key names are read back literally in isUnlocked and
     * isFeatureUnlocked, so changing a name here breaks those checks unless it is changed there
     * too.
     */
    private fun keyForSku(key: String?): String? {
        if (key == skuMultipleAccounts) {
            return "widget_fg_color"
        } else if (key == skuWearApp) {
            return "widget_bg_color"
        } else if (key == skuSound) {
            return "widget_material_button_color"
        } else if (key == skuVibrate) {
            return "widget_button_color"
        } else if (key == skuContacts) {
            return "widget_button_text_color"
        } else if (key == skuBlocker) {
            return "widget_button_selected_text_color"
        } else if (key == keyTextColor) {
            return "widget_text_color"
        } else if (key == keyTextColorHeader) {
            return "widget_text_color_header"
        } else if (key == keyTextColorFooter) {
            return "widget_text_color_footer"
        } else if (key == keyTextOutsideBorderColorFooter) {
            return "widget_text_outside_border_color_footer"
        } else if (key == keyTextMaterialOutsideBorderColorFooter) {
            return "widget_text_material_outside_border_color_footer"
        } else if (key == skuBlacklist) {
            return "widget_button_selected_text_color_inverted"
        } else if (key == skuUnlimitedMessages) {
            return "widget_button_checked_text_color_inverted"
        } else if (key == skuUnlimitedAliases) {
            return "widget_text_checked"
        } else if (key == skuTts) {
            return "widget_back_carrot_color"
        } else if (key == skuReposition) {
            return "widget_back_carrot_color_light"
        } else if (key == skuLanguages) {
            return "widget_back_carrot_material_color_light"
        } else if (key == skuWhitelist) {
            return "widget_tablet_bg_color"
        }
        // Ids matching no branch, including any donation id not equal to a listed value, get no
        // key.
        return null
    }

    /**
     * Answers whether any purchase unlocks the app. It returns true early for the unlock-all
     * switch, for billing being disabled, or for a device id on the test list. Otherwise it may
     * start a throttled refresh and then checks all 18 marker keys.
     */
    fun isUnlocked(): Boolean {
        if (AppConfig.unlockAll) {
            return true
        }
        // With in-app billing disabled, the app counts as unlocked, and no billing setup is
        // started from this method.
        if (!ProductFlags.iapEnabled) {
            return true
        }
        // Any failure while reading the device id or the test list is printed and ignored, so the
        // check goes on to the billing path.
        try {
            val deviceId = Settings.Secure.getString(
                mContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val deviceIds: Array<String> = AppConfig.testDeviceIds
            if (listOf(*deviceIds).contains(deviceId)) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The timestamp is set right after the call, whether or not setup later succeeds, so a
        // failed setup is not retried for another five minutes.
        if (shouldRecheck()) {
            startBillingSetup()
            lastCheckTime = System.currentTimeMillis()
        }

        // Any recorded purchase unlocks the app
        if (TextUtils.isEmpty(prefs.getString("widget_text_color", null)) && TextUtils.isEmpty(
                prefs.getString("widget_text_color_header", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_color_footer", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_outside_border_color_footer", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_material_outside_border_color_footer", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_fg_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_bg_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_material_button_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_button_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_button_text_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_button_selected_text_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_button_selected_text_color_inverted", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_button_checked_text_color_inverted", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_checked", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_back_carrot_color", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_back_carrot_color_light", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_back_carrot_material_color_light", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_tablet_bg_color", null)
            )
        ) {
            // Reached only when every marker is null or empty; one non-empty value anywhere, for
            // example "#FF000000" under widget_button_color, leads to true.
            return false
        }
        return true
    }

    /**
     * Unlocks one feature by number. The order differs from isUnlocked: the throttled refresh runs
     * before the billing-disabled check, and a stored version number below the configured minimum
     * also unlocks.
     */
    fun isFeatureUnlocked(featureId: Int): Boolean {
        if (AppConfig.unlockAll) {
            return true
        }

        // This switch unlocks every feature here, yet isUnlocked does not check it.
        if (AppConfig.unlockFeatures) {
            return true
        }
        try {
            val deviceId = Settings.Secure.getString(
                mContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val deviceIds: Array<String> = AppConfig.testDeviceIds
            if (listOf(*deviceIds).contains(deviceId)) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (shouldRecheck()) {
            startBillingSetup()
            lastCheckTime = System.currentTimeMillis()
        }

        if (!ProductFlags.iapEnabled) {
            return true
        }
        // A missing preference reads as 0, so when minSherlockVersion is above 0 and nothing has
        // been stored, every feature is unlocked.
        val sherlockVersion = prefs.getInt("sherlock_version", 0)
        if (sherlockVersion < AppConfig.minSherlockVersion) {
            return true
        }
        // If any of the five text-color markers is set, every feature is unlocked and the
        // per-feature lookup below is skipped.
        if (TextUtils.isEmpty(prefs.getString("widget_text_color", null)) && TextUtils.isEmpty(
                prefs.getString(
                    "widget_text_color_header",
                    null
                )
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_color_footer", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_outside_border_color_footer", null)
            ) && TextUtils.isEmpty(
                prefs.getString("widget_text_material_outside_border_color_footer", null)
            )
        ) {
            var retVal = false
            // When the configured legacy package equals this fixed name, every feature id returns
            // true in this branch.
            val legacy = AppConfig.legacyPackage == "com.example.alerts"
            if (legacy) {
                retVal = true
            }
            // A feature is unlocked once a value is recorded under its preference key
            when (featureId) {
                // Each number reads the marker that keyForSku assigns to one product: 1 multiple
                // accounts, 2 wear, 3 vibrate, 4 contacts, 5 blocker, 6 blacklist, 7 unlimited
                // messages, 8 unlimited aliases, 9 TTS, 10 reposition, 11 sound, 12 languages, 14
                // whitelist.
                1 -> if (!TextUtils.isEmpty(prefs.getString("widget_fg_color", null))) {
                    retVal = true
                }
                2 -> if (!TextUtils.isEmpty(prefs.getString("widget_bg_color", null))) {
                    retVal = true
                }
                3 -> if (!TextUtils.isEmpty(prefs.getString("widget_button_color", null))) {
                    retVal = true
                }
                4 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_button_text_color",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                5 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_button_selected_text_color",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                6 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_button_selected_text_color_inverted",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                7 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_button_checked_text_color_inverted",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                8 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_text_checked",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                9 -> if (!TextUtils.isEmpty(
                        prefs.getString("widget_back_carrot_color", null)
                    )
                ) {
                    retVal = true
                }
                10 -> if (!TextUtils.isEmpty(
                        prefs.getString("widget_back_carrot_color_light", null)
                    )
                ) {
                    retVal = true
                }
                11 -> if (!TextUtils.isEmpty(prefs.getString("widget_material_button_color", null))) {
                    retVal = true
                }
                12 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_back_carrot_material_color_light",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
                // No branch exists for 13 or for numbers outside this set, so such ids can only be
                // unlocked by the earlier checks or the legacy package.
                14 -> if (!TextUtils.isEmpty(
                        prefs.getString(
                            "widget_tablet_bg_color",
                            null
                        )
                    )
                ) {
                    retVal = true
                }
            }
            // Equivalent to returning whether the package is the legacy one or the feature's
            // marker is set.
            if (retVal) {
                return true
            }
            return false
        }
        return true
    }

    /**
     * Starts billing setup unless everything is unlocked. It does nothing when a helper exists and
     * an earlier query has already filled at least one product list.
     */
    fun startBillingSetup() {
        if (AppConfig.unlockAll) {
            return
        }
        // Both lists stay empty after a failed setup, a failed query, or a query that returned no
        // details, so later calls build a new helper and try again.
        if (billingClient == null || unownedDetails.size == 0 && ownedDetails.size == 0) {
            billingClient = IabHelper(mContext)
            // Setup completes asynchronously; the chain continues in handleSetupResult.
            billingClient!!.startSetup { result -> handleSetupResult(result) }
        }
    }

    /**
     * Queries the products whose ProductFlags switch is on, in a fixed order. It is also public,
     * so it may be called directly.
     */
    fun queryInventory() {
        if (AppConfig.unlockAll) {
            return
        }
        val moreSkusList = ArrayList<Sku>()
        if (ProductFlags.multipleAccounts) {
            moreSkusList.add(Sku.SKU_MULTIPLE_ACCOUNTS)
        }
        if (ProductFlags.contacts) {
            moreSkusList.add(Sku.SKU_CONTACTS)
        }
        if (ProductFlags.wearApp) {
            moreSkusList.add(Sku.SKU_WEAR_ONLY)
        }
        if (ProductFlags.sound) {
            moreSkusList.add(Sku.SKU_SOUND)
        }
        if (ProductFlags.vibrate) {
            moreSkusList.add(Sku.SKU_VIBRATE)
        }
        if (ProductFlags.blocker) {
            moreSkusList.add(Sku.SKU_BLOCKER)
        }
        if (ProductFlags.blacklist) {
            moreSkusList.add(Sku.SKU_BLACKLIST)
        }
        if (ProductFlags.unlimitedMessages) {
            moreSkusList.add(Sku.SKU_UNLIMITED_MESSAGES)
        }
        if (ProductFlags.unlimitedAliases) {
            moreSkusList.add(Sku.SKU_UNLIMITED_ALIASES)
        }
        if (ProductFlags.tts) {
            moreSkusList.add(Sku.SKU_TTS)
        }
        if (ProductFlags.reposition) {
            moreSkusList.add(Sku.SKU_REPOSITION)
        }
        if (ProductFlags.languages) {
            moreSkusList.add(Sku.SKU_LANGUAGES)
        }
        if (ProductFlags.donation) {
            moreSkusList.add(Sku.SKU_DONATION)
        }
        if (ProductFlags.donation2) {
            moreSkusList.add(Sku.SKU_DONATION2)
        }
        if (ProductFlags.donation3) {
            moreSkusList.add(Sku.SKU_DONATION3)
        }
        if (ProductFlags.donation4) {
            moreSkusList.add(Sku.SKU_DONATION4)
        }
        if (ProductFlags.donation5) {
            moreSkusList.add(Sku.SKU_DONATION5)
        }
        // If no helper has been created yet, the !! throws; the catch only prints the trace and no
        // query runs.
        try {
            billingClient!!.queryProducts(moreSkusList, { inv -> handleInventoryResult(inv) })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds and shows a two-button dialog whose title and body are chosen from the product id,
     * with generic texts for ids that have no texts of their own.
     */
    fun showPurchaseDialog(activity: Activity, sku: String) {
        val builder = AlertDialog.Builder(activity)
        val alertDialog = builder.create()
        alertDialog.setTitle(titleResourceFor(sku))
        alertDialog.setMessage(activity.getString(bodyResourceFor(sku)))
        // The positive button opens PurchaseActivity; the negative button only closes the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
            activity.getString(StringIds.products),
            DialogInterface.OnClickListener { dialog, which -> openPurchase(activity, dialog, which) })

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            activity.getString(StringIds.cancel),
            DialogInterface.OnClickListener { dialog, which -> dismissDialog(dialog, which) })
        alertDialog.show()
    }

    companion object {
        private val TAG = VersionChecker::class.java.name
        /**
         * Stored in the companion, so the five-minute throttle is shared by every instance in the
         * process.
         */
        private var lastCheckTime: Long = 0
        @JvmField
        val skuMultipleAccounts = AppConfig.skuMultipleAccounts
        @JvmField
        val skuWearApp = AppConfig.skuWearApp
        private val keyTextColor = AppConfig.keyTextColor
        private val keyTextColorHeader = AppConfig.keyTextColorHeader
        private val keyTextColorFooter = AppConfig.keyTextColorFooter
        private val keyTextOutsideBorderColorFooter = AppConfig.keyTextOutsideBorderColorFooter
        private val keyTextMaterialOutsideBorderColorFooter =
            AppConfig.keyTextMaterialOutsideBorderColorFooter
        @JvmField
        val skuSound = AppConfig.skuSound
        @JvmField
        val skuVibrate = AppConfig.skuVibrate
        @JvmField
        val skuContacts = AppConfig.skuContacts
        @JvmField
        val skuBlocker = AppConfig.skuBlocker
        @JvmField
        val skuBlacklist = AppConfig.skuBlacklist
        /**
         * Unlike the surrounding ids, these two are private, so only this class can compare
         * against them.
         */
        private val skuUnlimitedMessages = AppConfig.skuUnlimitedMessages
        private val skuUnlimitedAliases = AppConfig.skuUnlimitedAliases
        @JvmField
        val skuTts = AppConfig.skuTts
        @JvmField
        val skuReposition = AppConfig.skuReposition
        @JvmField
        val skuLanguages = AppConfig.skuLanguages
        @JvmField
        val skuWhitelist = AppConfig.skuWhitelist
    }

    init {
        mutableInventory = MutableLiveData<Inventory?>(null)
        // Both properties refer to the same object; callers get the read-only type and cannot post
        // values.
        liveInventory = mutableInventory
        unownedDetails = ArrayList<ProductDetails>()
        ownedDetails = ArrayList<ProductDetails>()

        resultCallback = NoOpResultCallback()
        // All instances read and write these same default preferences, so a marker written by one
        // instance changes what every other instance reports.
        prefs = PreferenceHelper.getDefault(mContext)
    }
}
