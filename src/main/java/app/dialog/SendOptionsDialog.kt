/*
 * Shows a menu of send options, each button reporting a fixed index to a Listener, with cancel
 * calling onCancelled. onCreateView inflates rootView and, for most buttons, either binds a
 * handler or hides the button according to SendOptionsButtonFlags. The mode argument read in
 * onCreate decides whether the custom button is touched at all. After the view exists,
 * onActivityCreated starts a CursorLoader over the account table, and onLoadFinished hides the
 * account button when that table has no rows. So the order is onCreate, then onCreateView, then
 * the loader callbacks that rely on rootView.
 */
package app.dialog

import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.SendOptionsButtonFlags
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class SendOptionsDialog : BaseDialogFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set only by newInstance or setListener and not saved in a Bundle. While it is null, every
     * handler logs, dismisses the dialog and returns.
     */
    private var listener: Listener? = null
    /**
     * Stays 0 when no arguments Bundle exists. With arguments but no "mode" key it becomes 1. Only
     * mode 1 configures the custom button.
     */
    private var mode = 0
    /**
     * Kept so that onLoadFinished, which runs later, can reach the account button.
     */
    private var rootView: View? = null

    /**
     * Index map for all handlers: domain 0, account 1, sender 2, subject 3, recipient 4, custom 5,
     * priority 6, sender contact 9, email body 10, favorite contact 11. No button here sends 7 or
     * 8.
     */
    private fun onDomainClicked(dialog: SendOptionsDialog, view: View) {
        // Each handler guards the same way. It logs, dismisses inside a try so a failing dismiss
        // cannot crash the click, then returns before the listener!! call.
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 0)
    }

    private fun onAccountClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 1)
    }

    /**
     * Same guard as the choice handlers, but it logs a warning rather than an error.
     */
    private fun onCancelClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.w(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onCancelled(dialog)
    }

    private fun onSenderClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 2)
    }

    private fun onSenderContactClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 9)
    }

    private fun onSenderFavoriteClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 11)
    }

    private fun onSubjectClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 3)
    }

    private fun onRecipientClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 4)
    }

    private fun onEmailBodyClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 10)
    }

    private fun onPriorityClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 6)
    }

    private fun onCustomClicked(dialog: SendOptionsDialog, view: View) {
        if (dialog.listener == null) {
            Log.e(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onOptionSelected(dialog, 5)
    }

    interface Listener {
        fun onCancelled(dialog: DialogFragment?)
        fun onOptionSelected(dialog: DialogFragment?, index: Int)
    }

    /**
     * Nothing from the cursor is kept in a field, so there is nothing to release here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        return
    }

    /**
     * Queries the account table for the _id column only, because onLoadFinished uses just the row
     * count.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        val uri = AlertDatabase.getAccountTableUri()
        return CursorLoader(requireActivity(), uri, PROJECTION, null, null, null)
    }

    /**
     * A cursor with rows changes nothing, so the account button keeps what onCreateView gave it.
     * The loader can only add hiding on top of the flag, never make the button visible again.
     * rootView!! relies on onCreateView having run first.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // no accounts available: hide the account option
        if (cursor == null || cursor.count == 0) {
            rootView!!.findViewById<Button>(ResourceIds.btn_account)
                .setVisibility(View.GONE)
            return
        }
    }

    private fun onInitLoader() {
        // This is the fragment's loader manager, so the loader ends with this dialog; while the
        // dialog lives, a loader with the same id is reused and its last cursor delivered again.
        val mgr = LoaderManager.getInstance(this)
        mgr.initLoader(LOADER_ID, null, this)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Starting the loader here rather than in onCreate ensures rootView exists by the time results
     * arrive.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onInitLoader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        val args = arguments
        if (args != null) {
            // The default 1 applies only when arguments exist but lack the key. For example,
            // arguments with "mode" set to 2 give 2, and the custom button is then left as the
            // layout defines it.
            mode = args.getInt("mode", 1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutIds.dialog_trigger, container, false)
        dialog!!.setTitle(StringIds.dialog_trigger_title)
        var button: Button? = rootView?.findViewById(ResourceIds.btn_domain)
        // When a flag is off, the button is hidden and gets no click handler. When it is on,
        // visibility is left to the layout.
        if (SendOptionsButtonFlags.showDomainButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onDomainClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        button = rootView?.findViewById(ResourceIds.btn_account)
        if (SendOptionsButtonFlags.showAccountButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onAccountClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        // Sender and subject have no flag, so they are always bound and keep their layout
        // visibility.
        button = rootView?.findViewById(ResourceIds.btn_sender)
        button?.setOnClickListener(View.OnClickListener { view ->
            onSenderClicked(
                this,
                view
            )
        })
        button = rootView?.findViewById(ResourceIds.btn_sender_contact)
        if (SendOptionsButtonFlags.showSenderContactButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onSenderContactClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        button = rootView?.findViewById(ResourceIds.btn_sender_favorite_contact)
        if (SendOptionsButtonFlags.showSenderFavoriteButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onSenderFavoriteClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        button = rootView?.findViewById(ResourceIds.btn_subject)
        button?.setOnClickListener(View.OnClickListener { view ->
            onSubjectClicked(
                this,
                view
            )
        })
        button = rootView?.findViewById(ResourceIds.btn_recipient)
        if (SendOptionsButtonFlags.showRecipientButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onRecipientClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        button = rootView?.findViewById(ResourceIds.btn_email_body)
        // Email body is forced visible whatever the layout says, and no flag can hide it.
        button?.setVisibility(View.VISIBLE)
        button?.setOnClickListener(View.OnClickListener { view ->
            onEmailBodyClicked(
                this,
                view
            )
        })
        button = rootView?.findViewById(ResourceIds.btn_priority)
        if (SendOptionsButtonFlags.showPriorityButton) {
            button?.setOnClickListener(View.OnClickListener { view ->
                onPriorityClicked(
                    this,
                    view
                )
            })
        } else {
            button?.setVisibility(View.GONE)
        }
        // Outside mode 1 the custom button is neither bound nor hidden, so it keeps the layout's
        // visibility and does nothing when clicked.
        if (mode == 1) {
            button = rootView?.findViewById(ResourceIds.btn_custom)
            if (SendOptionsButtonFlags.showCustomButton) {
                button?.setVisibility(View.VISIBLE)
                button?.setOnClickListener(View.OnClickListener { view ->
                    onCustomClicked(
                        this,
                        view
                    )
                })
            } else {
                button?.setVisibility(View.GONE)
            }
        }
        // Cancel is always bound and reports through onCancelled rather than an index.
        button = rootView?.findViewById(ResourceIds.btn_cancel)
        button?.setOnClickListener(View.OnClickListener { view ->
            onCancelClicked(
                this,
                view
            )
        })
        return rootView
    }

    companion object {
        /**
         * Attaches the listener before showing. Arguments such as "mode" must be set by the caller
         * before onCreate runs.
         */
        fun newInstance(listener: Listener): SendOptionsDialog {
            val dialog = SendOptionsDialog()
            dialog.listener = listener
            return dialog
        }

        private val TAG = SendOptionsDialog::class.java.name

        /**
         * A single column is enough, since only the count of returned rows is read.
         */
        private val PROJECTION = arrayOf(
            "_id"
        )

        /**
         * Derived from the class hash; each instance of this dialog uses it in its own loader
         * manager.
         */
        private val LOADER_ID =
            SendOptionsDialog::class.java.hashCode()
    }
}
