/*
 * View-tag holder that AlertRowAdapter fills with account id, cursor position and flags.
 */
package app.ui.adapters

class RowTag {
    var accountId: Int = 0
    var position: Int = 0
    var flags: Int = 0

    // class statics
    companion object {
    }
}
