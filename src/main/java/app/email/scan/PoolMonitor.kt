/*
 * Tracks the AccountThreads submitted to a scanner's executor and periodically checks that the
 * pool and each thread look healthy. startMonitor runs this object's run loop on a daemon thread,
 * which calls checkHealth every five minutes. checkHealth either asks the ResetListener to rebuild
 * everything when the pool looks broken, or interrupts threads that have been quiet too long, then
 * broadcasts an account status update. The accountThreads list is shared between the scanner's
 * threads and the monitor thread and is guarded by this object's lock.
 */
package app.email.scan

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.backup.AppConfig
import logging.Logger
import app.prefs.PreferenceHelper
import app.alerts.AlertDatabase
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor

class PoolMonitor(private val context: Context, private val executor: ThreadPoolExecutor, private val listener: ResetListener) : Runnable {
    interface ResetListener {
        fun reset()
    }

    private val accountThreads = ArrayList<AccountThread>()
    @Volatile private var running = true
    @Volatile private var monitorThread: Thread? = null

    /**
     * Counts the tracked threads whose isIdle is true. checkPool subtracts this from the
     * executor's active count.
     */
    @Synchronized
    private fun countActive(): Int {
        var cnt = 0
        for (t in accountThreads) {
            if (t.isIdle) {
                cnt++
            }
        }
        return cnt
    }

    @Synchronized
    private fun findThread(accountId: Int): AccountThread? {
        for (t in accountThreads) {
            if (t.settings.accountId == accountId) {
                return t
            }
        }
        return null
    }

    /**
     * A thread that is finished or idle is never stale. Otherwise it is stale once the time since
     * its last activity exceeds 120000 ms for accounts with a check interval, or the idle_timeout
     * preference (default 300000 ms) for push accounts whose interval is -1. Example: an interval
     * account last active 150 s ago gives 150000 > 120000, so it is refreshed.
     */
    private fun isThreadStale(t: AccountThread): Boolean {
        val renewThread: Boolean

        val desc = t.settings.description
        if (t.isFinished() || t.isIdle) {
            Log.i(TAG, "account thread not alive: $desc")
            renewThread = false
        } else {
            val lastActivity = t.lastActivity
            val interval = t.settings.checkInterval
            val diff = SystemClock.elapsedRealtime() - lastActivity
            val prefs = PreferenceHelper.getPreferences(context)
            val maxTimeout = prefs.getInt("idle_timeout", 5 * 60 * 1000)
            val timeout = if (interval != -1) 120000 else maxTimeout
            if (diff > timeout) {
                renewThread = true
                if (interval == -1) {
                    Logger.debug(TAG, "Refreshing push account: $desc")
                } else {
                    Logger.debug(TAG, "Refreshing account: $desc")
                }
            } else {
                Log.i(TAG, "Account active and fresh: $desc")
                renewThread = false
            }
        }
        return renewThread
    }

    /**
     * Returns false when the executor is shut down or terminated, or when its active count exceeds
     * five times the account count plus one. Example: 2 accounts allow up to 11 active threads,
     * and 12 triggers a reset. The comparison with the tracked list size only logs.
     */
    private fun checkPool(): Boolean {
        val good: Boolean
        if (executor.isShutdown) {
            good = false
            Logger.warn(TAG, "pool shutdown")
        } else if (executor.isTerminated) {
            good = false
            Log.w(TAG, "pool terminated")
        } else {
            val active = executor.activeCount
            var accounts: Long
            try {
                accounts = AlertDatabase.AccountQueries.countAccounts(context).toLong()
            } catch (e: Exception) {
                Logger.error(TAG, "Problem validating thread pool: ${e.message}")
                // If counting fails, active is used as the account count, so the pool is judged
                // good through the equal branch.
                accounts = active.toLong()
            }

            if (active > accounts) {
                Logger.info(TAG, "Active count, account count: ($active, $accounts)")
                val count = active - countActive()
                if (count.toLong() == accounts) {
                    Logger.info(TAG, "Active count correct [A cancelled thread exists]")
                } else {
                    Logger.debug(TAG, "Active count exceeds account count")
                }

                if (active > accounts * 5 + 1) {
                    Logger.error(TAG, "Active thread count is high")
                    good = false
                } else {
                    good = true
                }
            } else if (active < accounts) {
                Logger.debug(TAG, "Account scans active: $active")
                good = true
            } else {
                Logger.debug(TAG, "All accounts running")
                good = true
            }

            val poolCount = accountThreads.size
            if (good) {
                if (active > poolCount) {
                    Logger.debug(TAG, "005: pool active count is greater than the recorded active count: ($active, $poolCount)")
                } else if (active < poolCount) {
                    Log.e(TAG, "Tracked account not completed")
                    Logger.debug(TAG, "004: pool active count is less than the recorded active count: ($active, $poolCount)")
                } else {
                    Logger.debug(TAG, "Pool is consistent: ($active, $poolCount)")
                }
            }
        }
        return good
    }

    @Synchronized
    fun addThread(account: AccountThread) {
        accountThreads.add(account)
    }

    @Synchronized
    fun stopAllThreads() {
        for (t in accountThreads) {
            val aid = t.settings.accountId
            // Each account's recorded last scan time is set to 0 before its thread is interrupted.
            // The list is then emptied, so none of these threads stay tracked.
            ScanAlarmScheduler.setLastScanTime(context, aid, 0L)
            t.interruptIdle()
        }
        accountThreads.clear()
    }

    @Synchronized
    fun cancelAlarm() {
        ScanAlarmScheduler(context).cancelAlarm()
    }

    @Synchronized
    fun hasActiveThreads(): Boolean {
        for (t in accountThreads) {
            if (!t.isIdle) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false for an untracked account. Only findThread takes the lock, so the idle state is
     * read outside it.
     */
    fun isThreadScanning(accountId: Int): Boolean {
        var scanning = false
        val t = findThread(accountId)
        if (t != null) {
            scanning = !t.isIdle
            if (scanning) {
                Log.i(TAG, "isScanning(): true")
            } else {
                Log.i(TAG, "isScanning(): thread stopped; false")
            }
        }
        return scanning
    }

    @Synchronized
    fun removeThread(account: AccountThread) {
        accountThreads.remove(account)
    }

    /**
     * running is set back to true, so a monitor that was stopped but whose thread has not yet
     * exited keeps looping instead of being started twice.
     */
    fun startMonitor() {
        running = true
        if (monitorThread != null) {
            Log.w(TAG, "monitor thread already running")
        } else {
            monitorThread = Thread(this)
            monitorThread!!.isDaemon = true
            monitorThread!!.start()
        }
    }

    /**
     * Only clears the flag; the loop exits after its current sleep, up to five minutes later.
     */
    fun stopMonitor() {
        running = false
    }

    /**
     * Holds the lock for the whole check, so addThread and removeThread wait until it ends.
     * changed starts true, so a reset always broadcasts ACTION_ACCOUNT_STATUS; on a good pool it
     * becomes true only if a stale thread was interrupted. An exception from one thread's check is
     * printed and the loop moves on.
     */
    fun checkHealth() {
        synchronized(this) {
            val good = checkPool()
            var changed = true
            if (!good) {
                Logger.warn(TAG, "Reset account service")
                Log.w(TAG, "Service not within normal parameters -- restarting it to clear any problems")
                listener.reset()
            } else {
                changed = false
                for (t: AccountThread in accountThreads) {
                    try {
                        val renewThread = isThreadStale(t)
                        if (renewThread) {
                            Logger.info(TAG, "Reset account thread: ${t.settings.description}")
                            t.interruptIdle()
                            changed = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            if (changed) {
                val update = Intent()
                update.action = AppConfig.ACTION_ACCOUNT_STATUS
                context.sendBroadcast(update)
            }
        }
    }

    override fun run() {
        try {
            while (running) {
                val message = String.format(Locale.getDefault(),
                        "[monitor] [pool: %d, core pool: %d, max pool: %d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
                        executor.poolSize,
                        executor.corePoolSize,
                        executor.maximumPoolSize,
                        executor.activeCount,
                        executor.completedTaskCount,
                        executor.taskCount,
                        executor.isShutdown,
                        executor.isTerminated)

                Log.i(TAG, message)
                checkHealth() // monitor health of the pool

                try {
                    // Ends the loop if the monitor thread turns out to be the main thread.
                    if (Looper.getMainLooper().thread == monitorThread) {
                        Logger.error(TAG, "Error: Monitor thread is corrupt")
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Five-minute pause between checks. An interrupt here throws, and the outer catch
                // ends the loop.
                Thread.sleep(300000L)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared so startMonitor can create a new thread once this loop has ended.
            monitorThread = null
        }
        Log.i(TAG, "run complete")
    }

    companion object {
        private val TAG = PoolMonitor::class.java.name
    }
}
