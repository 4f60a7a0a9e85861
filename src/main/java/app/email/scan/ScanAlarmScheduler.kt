package app.email.scan

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteFullException
import android.os.Build
import android.os.SystemClock
import android.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.AppConfig
import logging.Logger
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter

class ScanAlarmScheduler(private val context: Context)
{
	// - - - - - - - - - -
	// -               -
	// - S T A T I C   -
	// -               -
	// - - - - - - - - - -
	companion object
	{
		private val TAG = ScanAlarmScheduler::class.java.name
		
		@JvmStatic
		fun  getTag(): String { return TAG }
		
		fun resetAllScanTimes(context: Context)
		{
			Logger.info(TAG, "Reset all scan times")
			val cr: ContentResolver = context.contentResolver
			var cursor: Cursor? = null
			
			// Reset the last scan time of every visible account
			try
			{
				val columns = arrayOf("_id")
				// Hidden accounts keep their scan time.
				val whereClause = "hidden=0"
				cursor = cr.query(AlertDatabase.getAccountTableUri(), columns, whereClause, null, null)
				while (cursor != null && cursor.moveToNext())
				{
					val accountId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
					// Zero makes diff huge in shouldScanNow, so each visible account scans at the
					// next check.
					setLastScanTime(context, accountId, 0L)
				}
			}
			finally
			{
				cursor?.close()
			}
		}
		
		fun setLastScanTime(context: Context, accountId: Int, lastScanTime: Long)
		{
			val cr = context.contentResolver
			val cv = ContentValues()
			cv.put("lastScanTime", lastScanTime)
			
			// A full database is logged and swallowed, so the caller sees no error.
			try
			{
				val updateResult = cr.update(AlertDatabase.getAccountTableUri(), cv, "_id=?", arrayOf(accountId.toString()))
				if (updateResult != 1)
				{
					// No row was updated: the account no longer exists
					Logger.info(TAG, "Update of last scan time failed -> Account was deleted")
				}
			}
			catch (e: SQLiteFullException)
			{
				// This IS fatal - the app CANNOT work
				Logger.error(TAG, "Database is full, app cannot function ${e.message}")
			}
		}
	}
	
	// - - - - - - - - - - - - - - -
	// -                           -
	// - M E M B E R   F U N C S   -
	// -                           -
	// - - - - - - - - - - - - - - -

	private fun gcd(a: Int, b: Int): Int
	{
		// Euclid's algorithm. gcd(a,0)=a, so a zero interval leaves the running result unchanged.
		return if (b != 0) gcd(b, a % b) else a
	}
	
	private fun createStarterIntent() : Intent
	{
		val intent = Intent(AppConfig.SCAN_ALARM_ACTION)
		intent.component = ComponentName(context, MailAppServiceStarter::class.java)
		return intent
	}
	
	private fun createPendingIntent(noCreate: Boolean) : PendingIntent?
	{
		return if (noCreate)
		{
			// S and later require an explicit mutability flag on every PendingIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				PendingIntent.getBroadcast(context, 0, createStarterIntent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
			else
				PendingIntent.getBroadcast(context, 0, createStarterIntent(), PendingIntent.FLAG_NO_CREATE)
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				PendingIntent.getBroadcast(context, 0, createStarterIntent(), PendingIntent.FLAG_IMMUTABLE)
			else
				PendingIntent.getBroadcast(context, 0, createStarterIntent(), PendingIntent.FLAG_UPDATE_CURRENT)
		}
	}
	
	// We need to be awoken from idle every N minutes to perform a scan...  These values dictate this
	private fun computeWakeInterval(cursor: Cursor?) : Int
	{
		// Starting at 30 minutes caps the wake interval, because a GCD can only shrink it, never
		// grow it. An empty or null cursor leaves 30 minutes.
		var retryGcd = 30 * 60 * 1000		// Wake up at least every 30 minutes
		if (cursor == null)
			return 30 * 60 * 1000
		
		// Rewinds first, so all rows are read even if the cursor was already moved.
		cursor.moveToPosition(-1)
		while (cursor.moveToNext())
		{
			// Example with accounts at 20 and 45 minutes: gcd(30,20)=10, then gcd(10,45)=5, so the
			// app wakes every 5 minutes.
			var scanInterval = cursor.getInt(cursor.getColumnIndexOrThrow("checkInterval"))
			val prefs = PreferenceManager.getDefaultSharedPreferences(context)
			// -1 signals using the default
			if (scanInterval == -1)
				scanInterval = prefs.getInt("idle_retry", 5 * 60 * 1000)
			// Pick the shortest common interval
			retryGcd = gcd(retryGcd, scanInterval)
		}
		
		Logger.info(TAG, "Requesting app wake-up: ${retryGcd / 60000} minutes")
		return retryGcd
	}

	private fun scheduleAlarm(nextAlarmTime: Long)
	{
		// Same request code and intent as below, so at most one scan alarm is ever pending.
		cancelAlarm()
		
		// This scheduler's intent will 'send' the scan Intent
		val intent = createStarterIntent()
		val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		
		val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
		else
			PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
		
		// Ensure that we do fire during Doze
		try
		{
			// On S and later, exact alarms need permission. Without it the inexact call is used,
			// which may be deferred under Doze.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !alarmMgr.canScheduleExactAlarms())
			{
				alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, pendingIntent)
			}
			else
			{
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, pendingIntent)
			}
		}
		catch (e: SecurityException)
		{
			e.printStackTrace()
			
			// If for whatever reason we can not schedule something, fall back to something inexact
			Logger.warn(TAG, "Cannot schedule exact alarm: falling back to inexact")
			try
			{
				alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmTime, pendingIntent)
			}
			catch (x: Exception)
			{
				x.printStackTrace()
			}
		}
	}
	
	private fun scheduleNextWake(cursor: Cursor?)
	{
		val scanInterval = computeWakeInterval(cursor)
		// The elapsedRealtime base matches ELAPSED_REALTIME_WAKEUP, so time spent in deep sleep
		// still counts.
		val nextAlarmTime = SystemClock.elapsedRealtime() + scanInterval
		scheduleAlarm(nextAlarmTime)
	}

	fun cancelAlarm()
	{
		Logger.debug(TAG, "Clearing alarm state")
		val pendingIntent = createPendingIntent(false)
		// Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup return null, so
		// hasPendingAlarm reports false.
		pendingIntent?.cancel()
		val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		if (pendingIntent != null)
		{
			alarmMgr.cancel(pendingIntent)
		}
	}
	
	fun resetLastScanTime()
	{
		val cr = context.contentResolver
		val cv = ContentValues()
		cv.put("lastScanTime", 0)
		// A null where clause touches every row, hidden ones included. The count is 0 only when
		// the table is empty.
		val count = cr.update(AlertDatabase.getAccountTableUri(), cv, null, null)
		if (count <= 0) Logger.warn(TAG, "Update failed: clearLast")
	}
	
	fun hasPendingAlarm() : Boolean
	{
		// FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
		// exists.
		return createPendingIntent(true) != null
	}
	
	// Determine if we should scan an account now - the scan window has arrived.
	// This is the case when either:
	//	1)	The last scan time is at least the interval (less 10 seconds) back
	//	2)	The last scan time lies in the future
	//
	fun shouldScanNow(description: String, scanInterval: Int, lastScanTime: Long) : Boolean
	{
		val now = SystemClock.elapsedRealtime()
		val diff = now - lastScanTime
		Logger.info(TAG, "$description, now: ${now / 60000}, last: ${lastScanTime / 60000}, diff: ${diff / 60000} mins, interval: $scanInterval")
		// The 10 s slack lets an alarm that fires slightly early still count. With a 15-minute
		// interval (900000 ms), a diff of 895000 ms passes the 890000 ms bar.
		if ((diff > (scanInterval - 10000L)))
		{
			Logger.info(TAG, "Scan window open: $description")
			return true
		}
		else
		{
			// Last scan time is in the future...  Ok, just scan it now
			if (diff < 0)
			{
				Logger.info(TAG, "Last scan in the future: $description")
				return true
			}
		}
		return false
	}

	fun scheduleFromDatabase()
	{
		val cr = context.contentResolver
		var c: Cursor? = null
		try
		{
			val whereClause = ("hidden=0")
			c = cr.query(AlertDatabase.getAccountTableUri(), arrayOf("checkInterval"), whereClause, null, null)
			// Set the alarm state
			scheduleNextWake(c)
		}
		finally
		{
			c?.close()
		}
	}
}
