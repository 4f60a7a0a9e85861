package app.main

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs (app.dialog) and of PopupBlockerFragment. The subclasses use only
 * DialogFragment's own members: setStyle, dialog, theme, dismiss, arguments and show.
 */
abstract class BaseDialogFragment : DialogFragment()
