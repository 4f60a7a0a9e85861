/*
 * Holds settings values as public mutable fields and has no logic of its own.
 */
package app.backup

class SettingsSnapshot {
    companion object {
        /**
         * Lives in the companion, so all instances share one value per process.
         */
        var activeProfileId: Int = 0
    }
    public var accessoryId = 0

    public var command1 = 0

    public var showAccessory = false

    public var notificationCount = 0

    public var dndEnabled = false

    public var statusCommand1 = 0

    public var statusCommand2 = 0

    public var accessoryName1: String? = null

    public var popupCommand1 = 0

    public var accessoryData1: String? = null

    public var installDate: Long = 0

    public var overflowCommands: String? = null

    public var dndStartHour = 0

    public var popupText: String? = null

    public var dndEndHour = 0

    public var notificationPriority = 0

    public var command3 = 0

    public var popupCommand2 = 0

    public var popupCommand3 = 0

    /**
     * Starts at -1, unlike the other int fields, which start at 0.
     */
    public var currentAccessory = -1
}
