package app.notify

import android.content.Context
import android.text.TextUtils
import app.prefs.PreferenceHelper

class NotificationSplitter(context: Context?)
{
    private val chunks = ArrayList<String>()
    private val maxNotifications: Int
    private var chunkSize: Int
    private val reverseOrder: Boolean
    private val annotate: Boolean

    /**
     * Returns the internal list, which the next call clears and refills. With defaults, at most 3
     * chunks of up to 152 characters, last chunk first.
     */
    fun splitMessage(string: String): ArrayList<String>
    {
        splitIntoChunks(string)
        if (reverseOrder) chunks.reverse()

        if (annotate)
        {
            if (reverseOrder)
                addPageNumbersDescending()
            else
                addPageNumbersAscending()
        }

        return chunks
    }


    private fun splitIntoChunks(input: String)
    {
        // Split the message into notification-sized chunks.

        chunks.clear()
        var remaining = input

        // Text beyond maxNotifications chunks is dropped.
        while (chunks.size < maxNotifications)
        {
            if (TextUtils.isEmpty(remaining))
                return

            if (remaining.length <= chunkSize)
            {
                chunks.add(remaining)
                return
            }

            // Input here is longer than chunkSize, so the split index lies within the string.
            var splitIndex = findSplitIndex(remaining)
            chunks.add(remaining.substring(0, splitIndex))

            if (splitIndex < remaining.length)
                // The +1 skips the character at the split only when it is the whitespace the
                // split landed on.
                remaining = remaining.substring(if (Character.isWhitespace(remaining[splitIndex])) splitIndex + 1 else splitIndex)
            else
                remaining = ""
        }
    }


    private fun findSplitIndex(string: String): Int
    {
        // Given a non-empty "string" larger in length than "chunkSize",
        // split the string such that the remainder starts with the first
        // completed word at a length less than "chunkSize" while maximizing
        // the overall chunk length.
        //
        // Note: "chunkSize" leaves allowance for notification page numbers
        // when annotation is on.

        var splitIndex = chunkSize

        // Back up over the word that starts at the chunk end. This way, split at the
        // end of the chunk ends up falling on a whitespace boundary.
        //
        for (i in chunkSize downTo 0 step 1)
        {
            if (Character.isWhitespace(string[i]))
            {
                splitIndex = i
                break
            }
        }

        // If the word at the chunk end is larger than what fits in one notification,
        // "brutally" split it at "chunkSize". Not the best choice, but doable.
        //
        if (splitIndex == 0)
            splitIndex = chunkSize

        return splitIndex
    }


    private fun addPageNumbersAscending()
    {
        val sb = StringBuilder()
        val pageCount = chunks.size

        for (i in 0 until pageCount)
        {
            sb.setLength(0)
            sb.append(chunks[i]).append("\n").append("[").append(i + 1).append("/").append(pageCount).append("]")
            chunks[i] = sb.toString()
        }
    }


    /**
     * Labels follow list position after reversing: chunks A, B, C become "C\n[1/3]", "B\n[2/3]",
     * "A\n[3/3]".
     */
    private fun addPageNumbersDescending()
    {
        val sb = StringBuilder()
        val pageCount = chunks.size

        for (chunkIndex in chunks.size - 1 downTo 0 step 1)
        {
            sb.setLength(0)
            sb.append(chunks[chunkIndex]).append("\n").append("[").append(chunkIndex + 1).append("/").append(pageCount).append("]")
            chunks[chunkIndex] = sb.toString()
        }
    }


    init
    {
        val prefs = PreferenceHelper.getPreferences(context)
        maxNotifications = prefs.getInt("max_notifications", 3)
        chunkSize = prefs.getInt("notification_size", 160)
        reverseOrder = prefs.getBoolean("notification_reverse", true)
        annotate = prefs.getBoolean("notification_annotate", true)
        // The suffix "\n[10/10]" is 8 characters, so 160 becomes 152.
        if (annotate) chunkSize -= 8 // leaves room for the page number suffix
    }
}
