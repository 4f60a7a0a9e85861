package logging

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's log. Each line goes to logcat and to the recent lines that the log screen shows
 * (newest first); while pref "log_file" is on it is also appended to a file of at most
 * "log_file_max_size" MB, which starts over when full. Debug lines are kept only while the
 * verbose level is 0.
 */
object Logger {
    /** Gets each new line while the log screen is live. */
    interface Listener {
        fun onLine(logLine: String)
    }

    private const val TAG = "Logger"
    private const val MAX_LINES = 500
    private const val VERBOSE_OFF = 100
    private const val PREF_VERBOSE_LEVEL = "log_verbose_level"
    private const val PREF_MESSAGE_DETAILS = "log_message_details"

    // Newest first; also the lock for listener and the date format.
    private val lines = ArrayDeque<String>()
    private var listener: Listener? = null
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    private val fileLock = Any()
    private var prefs: SharedPreferences? = null
    private var logFile: File? = null
    private var fileWriter: ExecutorService? = null

    @Volatile
    private var verboseLevel = VERBOSE_OFF

    @Volatile
    private var messageDetails = false

    /** Reads the stored levels and opens the log file; lines before this go to logcat and memory only. */
    fun initialize(context: Context) {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        verboseLevel = p.getInt(PREF_VERBOSE_LEVEL, VERBOSE_OFF)
        messageDetails = p.getBoolean(PREF_MESSAGE_DETAILS, false)
        logFile = File(context.getExternalFilesDir(null) ?: context.filesDir, "log.txt")
        prefs = p
        if (fileWriter == null) {
            fileWriter = Executors.newSingleThreadExecutor()
        }
    }

    /** Stops writing to the log file; lines already queued are still written. */
    fun shutdown() {
        val writer = fileWriter
        fileWriter = null
        writer?.shutdown()
    }

    fun getInstance(): Logger = this

    fun debug(tag: String?, msg: String?) {
        if (isDebugEnabled()) {
            write(Log.DEBUG, tag, msg)
        }
    }

    fun info(tag: String?, msg: String?) = write(Log.INFO, tag, msg)

    fun warn(tag: String?, msg: String?) = write(Log.WARN, tag, msg)

    fun error(tag: String?, msg: String?) = write(Log.ERROR, tag, msg)

    fun d(tag: String?, msg: String?) = debug(tag, msg)
    fun logDebug(tag: String?, msg: String?) = debug(tag, msg)
    fun i(tag: String?, msg: String?) = info(tag, msg)
    fun log(tag: String?, msg: String?) = info(tag, msg)
    fun logInfo(tag: String?, msg: String?) = info(tag, msg)
    fun notice(tag: String?, msg: String?) = info(tag, msg)
    fun w(tag: String?, msg: String?) = warn(tag, msg)
    fun warning(tag: String?, msg: String?) = warn(tag, msg)
    fun logWarn(tag: String?, msg: String?) = warn(tag, msg)
    fun logWarning(tag: String?, msg: String?) = warn(tag, msg)
    fun e(tag: String?, msg: String?) = error(tag, msg)
    fun logError(tag: String?, msg: String?) = error(tag, msg)

    /** True while the verbose level is 0 (debug lines kept). */
    fun isDebugEnabled(): Boolean = verboseLevel == 0

    /** True while message details (sender, subject) are to be logged. */
    fun isTraceEnabled(): Boolean = messageDetails

    fun isLogMessageDetails(): Boolean = messageDetails

    /** 0 = verbose, 100 = debug lines off. */
    fun getVerboseLevel(context: Context?): Int = verboseLevel

    fun setVerboseLevel(context: Context?, level: Int) {
        verboseLevel = level
        PreferenceManager.getDefaultSharedPreferences(context!!).edit().putInt(PREF_VERBOSE_LEVEL, level).apply()
    }

    fun setMessageDetails(context: Context?, enabled: Boolean) {
        messageDetails = enabled
        PreferenceManager.getDefaultSharedPreferences(context!!).edit().putBoolean(PREF_MESSAGE_DETAILS, enabled)
            .apply()
    }

    /**
     * The recent lines, newest first. [listener] (null for none) then gets every new line until
     * it is detached by [updateListener] or replaced by the next call.
     */
    fun getLogLines(listener: Listener?): List<String> {
        synchronized(lines) {
            this.listener = listener
            return ArrayList(lines)
        }
    }

    /** Detaches [listener] if it is the one getting new lines. */
    fun updateListener(listener: Listener) {
        synchronized(lines) {
            if (this.listener === listener) {
                this.listener = null
            }
        }
    }

    /** Forgets the recent lines (the log file stays). */
    fun clearLogs() {
        synchronized(lines) {
            lines.clear()
        }
    }

    /** Deletes the log file; true if it was deleted. */
    fun deleteLogFile(): Boolean {
        synchronized(fileLock) {
            return logFile?.delete() ?: false
        }
    }

    /** Path of the log file, null before [initialize]. */
    fun logFilePath(): String? = logFile?.absolutePath

    private fun write(priority: Int, tag: String?, msg: String?) {
        Log.println(priority, tag, msg.toString())
        val line: String
        val current: Listener?
        synchronized(lines) {
            line = dateFormat.format(Date()) + " " + "VDIWEA"[priority - Log.VERBOSE] + "/" + tag + ": " + msg
            lines.addFirst(line)
            if (lines.size > MAX_LINES) {
                lines.removeLast()
            }
            current = listener
        }
        current?.onLine(line)
        appendToFile(line)
    }

    private fun appendToFile(line: String) {
        val p = prefs ?: return
        val file = logFile ?: return
        val writer = fileWriter ?: return
        if (!p.getBoolean("log_file", false)) {
            return
        }
        writer.execute {
            synchronized(fileLock) {
                try {
                    if (file.length() >= p.getInt("log_file_max_size", 10) * 1024L * 1024L) {
                        file.delete()
                    }
                    file.appendText(line + "\n")
                } catch (e: IOException) {
                    Log.w(TAG, "cannot write log file: " + e.message)
                }
            }
        }
    }
}
