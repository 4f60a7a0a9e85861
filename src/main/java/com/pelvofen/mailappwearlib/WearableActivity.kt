/*
 * Shows the watch's control screen, with buttons to check for mail, toggle notifications, snooze,
 * and redeliver the last one or five notifications. Each tap shows a toast and starts
 * WearAppSendService with a numeric cmd_id and an action string; the work itself happens in that
 * service. The Enable and Snooze labels come from the "enabled" and "snooze" keys in the default
 * shared preferences. A listener refreshes them whenever those keys change, so they follow
 * whatever writes the stored values. onCreate also asks the service to resync preferences.
 */
package com.pelvofen.mailappwearlib

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelvofen.mailapplib.mobilewearcommon.Extras

class WearableActivity : AppCompatActivity() {
    private lateinit var mPrefs: SharedPreferences

    /**
     * Only the "enabled" and "snooze" keys refresh a label. Changes to any other key are ignored.
     */
    private inner class PrefsListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            if ("enabled" == key) {
                updateEnabled()
            } else if ("snooze" == key) {
                updateSnooze()
            }
        }
    }
    private var mEnabled: Button? = null
    private var mSnooze: Button? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener created inline could be collected and stop firing. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val mPrefsListener: PrefsListener

    /**
     * A key that was never written reads as enabled, so the first label is "Disable". This needs
     * mEnabled to be assigned.
     */
    private fun updateEnabled() {
        val notificationsEnabled = mPrefs.getBoolean("enabled", true)
        mEnabled!!.text = if (notificationsEnabled) "Disable" else "Enable"
    }

    /**
     * A missing key reads as 0, which isSnoozed treats as not snoozing.
     */
    private fun updateSnooze() {
        val lastSnooze = mPrefs.getLong("snooze", 0)
        val snoozing = isSnoozed(this, lastSnooze)
        mSnooze!!.text = if (snoozing) "Stop Snooze" else "Snooze"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wearable)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener)
        var btnTemp = findViewById<View>(R.id.btn_sync)
        if (btnTemp != null) {
            btnTemp.setOnClickListener { handleSync() }
        }
        mEnabled = findViewById<View>(R.id.btn_enable) as Button?
        if (mEnabled != null) {
            mEnabled!!.setOnClickListener { handleEnable() }
        }
        updateEnabled()
        mSnooze = findViewById<View>(R.id.btn_snooze) as Button?
        if (mSnooze != null) {
            mSnooze!!.setOnClickListener { handleSnooze() }
        }
        updateSnooze()
        btnTemp = findViewById(R.id.btn_redeliver)
        if (btnTemp != null) {
            btnTemp.setOnClickListener { handleRedeliver() }
        }
        btnTemp = findViewById(R.id.btn_redeliver_5)
        if (btnTemp != null) {
            btnTemp.setOnClickListener { handleRedeliver5() }
        }
        // Runs on every onCreate, including a re-creation after a configuration change, and sends
        // cmd_id 15.
        resyncPrefs()
    }

    public override fun onDestroy() {
        super.onDestroy()
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener)
    }

    private fun resyncPrefs() {
        val action = Extras.CommandReceiver.ACTION_RESYNC_PREFS(applicationContext)
        val intent = Intent(action)
        intent.component = ComponentName(applicationContext, WearAppSendService::class.java)
        intent.putExtra("cmd_id", 15)
        applicationContext.startService(intent)
    }

    private fun handleSync() {
        val toast = Toast.makeText(this, "Checking for mail...", Toast.LENGTH_SHORT)
        toast.show()
        doCommand(16, Extras.CommandReceiver.ACTION_CMD_SNOOZE(applicationContext))
    }

    /**
     * The toast is chosen from the value before the command runs. The button label changes only
     * when the "enabled" key is later written and the listener fires.
     */
    private fun handleEnable() {
        val notificationsEnabled = mPrefs.getBoolean("enabled", true)
        val toast = if (notificationsEnabled) {
            Toast.makeText(this, "Disabling Notifications", Toast.LENGTH_SHORT)
        } else {
            Toast.makeText(this, "Enabling Notifications", Toast.LENGTH_SHORT)
        }
        toast.show()
        doCommand(17, Extras.CommandReceiver.ACTION_CMD_ENABLED(applicationContext))
    }

    /**
     * As with enable, the toast comes from the current stored time and the label follows the
     * listener. Command id 12 is sent whether or not a snooze is active.
     */
    private fun handleSnooze() {
        val currentSnooze = mPrefs.getLong("snooze", 0)
        val snoozing = isSnoozed(this, currentSnooze)
        val toast = if (snoozing) {
            Toast.makeText(this, "Disabling Snooze", Toast.LENGTH_SHORT)
        } else {
            Toast.makeText(this, "Snoozing for 15 minutes", Toast.LENGTH_SHORT)
        }
        toast.show()
        doCommand(12, Extras.CommandReceiver.ACTION_CMD_SNOOZE(applicationContext))
    }

    private fun handleRedeliver() {
        val toast = Toast.makeText(this, "Resent last notification", Toast.LENGTH_SHORT)
        toast.show()
        doCommand(13, Extras.CommandReceiver.ACTION_CMD_REDELIVER(applicationContext))
    }

    private fun handleRedeliver5() {
        val toast = Toast.makeText(this, "Resent last 5 notifications", Toast.LENGTH_SHORT)
        toast.show()
        doCommand(14, Extras.CommandReceiver.ACTION_CMD_SNOOZE(applicationContext))
    }

    /**
     * Every button goes through here. The action string and cmd_id are the only data sent to
     * WearAppSendService.
     */
    private fun doCommand(cmdId: Int, action: String) {
        Log.i(TAG, "onReceive: Command received on watch")
        val intent = Intent(action)
        intent.component = ComponentName(applicationContext, WearAppSendService::class.java)
        intent.putExtra("cmd_id", cmdId)
        applicationContext.startService(intent)
    }

    companion object {
        private val TAG = WearableActivity::class.java.name
        /**
         * Example: a snooze stored at time T reads as active at T+600000 ms because 600000 <
         * 900000, and as inactive from T+900000 on. The default 0 gives the whole epoch time, far
         * above the limit, so it never counts as snoozing. A stored time in the future also counts
         * as snoozing, because the difference is negative.
         */
        private fun isSnoozed(context: Context, snooze: Long): Boolean {
            PreferenceManager.getDefaultSharedPreferences(context)
            // Snooze lasts 15 minutes
            return System.currentTimeMillis() - snooze < 900000L
        }
    }

    /**
     * Runs at construction, before onCreate, so the listener exists when onCreate registers it.
     */
    init {
        mPrefsListener = PrefsListener()
    }
}
