/*
 * One enum entry per in-app product, each pairing a Play product id read from AppConfig with its
 * billing type. productId is nullable, so an entry's id can be absent if AppConfig gives null.
 * Every entry uses BillingClient.ProductType.INAPP, so each is a one-time purchase and none is a
 * subscription.
 */
package products

import app.backup.AppConfig
import com.android.billingclient.api.BillingClient

/**
 * The in-app products on sale, with their Play product ids. The five donations unlock everything.
 */
enum class Sku(val productId: String?, val type: String) {
    SKU_MULTIPLE_ACCOUNTS(AppConfig.skuMultipleAccounts, BillingClient.ProductType.INAPP),
    SKU_CONTACTS(AppConfig.skuContacts, BillingClient.ProductType.INAPP),
    SKU_VIBRATE(AppConfig.skuVibrate, BillingClient.ProductType.INAPP),
    SKU_WEAR_ONLY(AppConfig.skuWearApp, BillingClient.ProductType.INAPP),
    SKU_SOUND(AppConfig.skuSound, BillingClient.ProductType.INAPP),
    SKU_BLOCKER(AppConfig.skuBlocker, BillingClient.ProductType.INAPP),
    SKU_BLACKLIST(AppConfig.skuBlacklist, BillingClient.ProductType.INAPP),
    SKU_UNLIMITED_MESSAGES(AppConfig.skuUnlimitedMessages, BillingClient.ProductType.INAPP),
    SKU_UNLIMITED_ALIASES(AppConfig.skuUnlimitedAliases, BillingClient.ProductType.INAPP),
    SKU_TTS(AppConfig.skuTts, BillingClient.ProductType.INAPP),
    SKU_REPOSITION(AppConfig.skuReposition, BillingClient.ProductType.INAPP),
    SKU_LANGUAGES(AppConfig.skuLanguages, BillingClient.ProductType.INAPP),
    /**
     * The five donation entries take their product ids from the AppConfig values keyTextColor
     * through keyTextMaterialOutsideBorderColorFooter, not from sku-named fields like the entries
     * above.
     */
    SKU_DONATION(AppConfig.keyTextColor, BillingClient.ProductType.INAPP),
    SKU_DONATION2(AppConfig.keyTextColorHeader, BillingClient.ProductType.INAPP),
    SKU_DONATION3(AppConfig.keyTextColorFooter, BillingClient.ProductType.INAPP),
    SKU_DONATION4(AppConfig.keyTextOutsideBorderColorFooter, BillingClient.ProductType.INAPP),
    SKU_DONATION5(AppConfig.keyTextMaterialOutsideBorderColorFooter, BillingClient.ProductType.INAPP)
}
