package app.billing

/**
 * One owned purchase as Play returned it: product type, the purchase JSON and its signature.
 */
class PurchaseInfo(val type: String, val originalJson: String, val signature: String)
