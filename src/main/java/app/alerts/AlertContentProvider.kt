package app.alerts

/**
 * The provider registered in the manifest under AppConfig.AUTHORITY; AlertProvider does the work.
 */
class AlertContentProvider : AlertProvider()
