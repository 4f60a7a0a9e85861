package app.commands

import android.content.Context
import com.pelvofen.mailapplib.mobilewearcommon.Extras

/**
 * The broadcast actions of the notification command buttons, as named in
 * mobilewearcommon.Extras.CommandReceiver ("<package>.intent.action.status_cmd...").
 */
object CommandActionMapper {
    fun action1(context: Context): String = Extras.CommandReceiver.ACTION_CMD1(context)
    fun action2(context: Context): String = Extras.CommandReceiver.ACTION_CMD2(context)
    fun action3(context: Context): String = Extras.CommandReceiver.ACTION_CMD3(context)
    fun action4(context: Context): String = Extras.CommandReceiver.ACTION_CMD4(context)
    fun action5(context: Context): String = Extras.CommandReceiver.ACTION_CMD5(context)

    /** The action of a tap on the notification itself. */
    fun contentAction(context: Context): String = Extras.CommandReceiver.ACTION_CMD_CONTENT_INTENT(context)

    /** The action of a command sent on its own (the notification's dismiss command). */
    fun commandAction(context: Context): String = Extras.CommandReceiver.ACTION_CMD(context)
}
