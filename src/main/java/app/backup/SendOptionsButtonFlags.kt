package app.backup

/**
 * Optional buttons of the trigger (send options) dialog.
 */
object SendOptionsButtonFlags {
    const val showDomainButton = true
    const val showAccountButton = true
    const val showSenderContactButton = true
    const val showSenderFavoriteButton = true
    const val showRecipientButton = true
    const val showPriorityButton = true
    const val showCustomButton = true
}
