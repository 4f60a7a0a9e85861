package wear

import android.content.Context
import com.pelvofen.mailapplib.mobilewearcommon.Extras

/**
 * The command actions that receiver.CommandReceiver accepts: the fourteen actions of
 * mobilewearcommon.Extras.CommandReceiver ("<package>.intent.action..."), the same strings that
 * app.commands.CommandActionMapper gives the notification buttons and that the watch app sends.
 * 1 to 5 are the five command slots, 6 the command sent on its own, 7 the dismiss command, 8 a
 * tap on the notification, 9 to 14 the watch screen's snooze, resend, resend several, resync
 * prefs, sync and enable.
 */
object WearActionNames {
    fun commandAction1(context: Context): String = Extras.CommandReceiver.ACTION_CMD1(context)
    fun commandAction2(context: Context): String = Extras.CommandReceiver.ACTION_CMD2(context)
    fun commandAction3(context: Context): String = Extras.CommandReceiver.ACTION_CMD3(context)
    fun commandAction4(context: Context): String = Extras.CommandReceiver.ACTION_CMD4(context)
    fun commandAction5(context: Context): String = Extras.CommandReceiver.ACTION_CMD5(context)
    fun commandAction6(context: Context): String = Extras.CommandReceiver.ACTION_CMD(context)
    fun commandAction7(context: Context): String = Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(context)
    fun commandAction8(context: Context): String = Extras.CommandReceiver.ACTION_CMD_CONTENT_INTENT(context)
    fun commandAction9(context: Context): String = Extras.CommandReceiver.ACTION_CMD_SNOOZE(context)
    fun commandAction10(context: Context): String = Extras.CommandReceiver.ACTION_CMD_REDELIVER(context)
    fun commandAction11(context: Context): String = Extras.CommandReceiver.ACTION_CMD_REDELIVER_N(context)
    fun commandAction12(context: Context): String = Extras.CommandReceiver.ACTION_RESYNC_PREFS(context)
    fun commandAction13(context: Context): String = Extras.CommandReceiver.ACTION_CMD_SYNC(context)
    fun commandAction14(context: Context): String = Extras.CommandReceiver.ACTION_CMD_ENABLED(context)
}
