/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package cards

/**
 * A notification shown once on the watch, outside the deck: title, text lines and menu options.
 */
class NotificationCard(
    private var timeMillis: Long,
    private var titleText: String?,
    private var notificationText: Array<String>
) {
    private var removable = false
    private var menuOptions: Array<String?>? = null
    private var subjectInBody = false
    private var titleInFooter = false

    fun setRemovable(removable: Boolean) {
        this.removable = removable
    }

    fun setMenuOptions(menuOptions: Array<String?>) {
        this.menuOptions = menuOptions
    }

    fun setSubjectInBody(subjectInBody: Boolean) {
        this.subjectInBody = subjectInBody
    }

    fun setTitleInFooter(titleInFooter: Boolean) {
        this.titleInFooter = titleInFooter
    }

    fun setTitleText(titleText: String) {
        this.titleText = titleText
    }

    fun setNotificationText(notificationText: Array<String>) {
        this.notificationText = notificationText
    }
}
