package app.account

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.backup.ResourceIds
import com.pelvofen.mailapplib.activity.AccountEditActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * AccountEditActivity started with the extras AccountTypeFragment or AccountFragment passes, and
 * used as a person does: rows tapped, text typed into their dialogs, Back to save.
 */
class AccountEditor(extras: Bundle) {
    val activity: AccountEditActivity = Robolectric.buildActivity(
        AccountEditActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AccountEditActivity::class.java).putExtras(extras)
    ).setup().get()

    init {
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(rowId: Int) {
        val list: ListView =
            (activity.supportFragmentManager.findFragmentByTag("accountFragment") as AccountSettingsFragment).listView
        val adapter = list.adapter
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, list)
            if (row.id == rowId) {
                list.performItemClick(row, i, adapter.getItemId(i))
                idle()
                return
            }
        }
        throw AssertionError("no row $rowId")
    }

    fun type(rowId: Int, text: String) {
        click(rowId)
        val dialog = activity.supportFragmentManager.findFragmentByTag("account_text_$rowId") as DialogFragment
        val root = dialog.requireView()
        root.findViewById<EditText>(ResourceIds.edt).setText(text)
        root.findViewById<Button>(ResourceIds.btn_ok).performClick()
        idle()
    }

    /** Picks the check interval at [position] of the interval dialog (0 is push for IMAP). */
    fun pickInterval(position: Int) {
        click(ResourceIds.check_interval)
        val intervals = activity.supportFragmentManager.findFragmentByTag("check_interval_dialog") as DialogFragment
        val lst = intervals.requireView().findViewById<ListView>(ResourceIds.lst)
        lst.performItemClick(lst.adapter.getView(position, null, lst), position, 0)
        idle()
    }

    fun back() {
        activity.onBackPressed()
        idle()
    }

    companion object {
        /** A new account of [type] on server type [serverType], as AccountTypeFragment opens it. */
        fun newAccount(type: Int, serverType: Int): AccountEditor =
            AccountEditor(Bundle().apply { putInt("type", type); putInt("server_type", serverType) })
    }
}
