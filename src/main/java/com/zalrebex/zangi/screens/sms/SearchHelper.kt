/*
 * Each search bumps generation and calls onSearchKeyChanged. An empty key or missing conversation
 * clears state at once; otherwise the message table is queried on the main executor and the rows
 * are posted back through the main handler. A result whose generation is no longer current is
 * dropped, so only the latest search's results reach the callback. position indexes results;
 * moveUp, moveDown and findNext step it within bounds and report the current message through
 * goToMessage.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.db.DatabaseHelper
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.util.Calendar

/**
 * Searches the messages of one conversation: by text (MESSAGE), by sender number (CONTACTS) or by
 * day (DATE, key in millis). Text and sender results run newest first, a day's results oldest
 * first; moveUp goes to the next result in that order, moveDown back. Queries run off the main
 * thread; the callback hears the results on the main thread.
 */
class SearchHelper(context: Context?, private val conversationId: Long?, private val callback: SearchCallback) : ArrowNavigator {

    private val appContext: Context? = context?.applicationContext
    private var results: List<ZangiMessage> = emptyList()
    private var position = 0
    /**
     * Counts searches; each run keeps its own number to recognise stale results.
     */
    private var generation = 0

    override fun search(key: String?, reset: Boolean, mode: InputState?) {
        val searchKey = key ?: ""
        val run = ++generation
        callback.onSearchKeyChanged(searchKey)
        // An empty key drops the old results at once, without a query; queries still running are
        // later discarded through generation.
        if (searchKey.isEmpty() || conversationId == null) {
            results = emptyList()
            position = 0
            return
        }
        val context = appContext ?: return
        ZangiApplication.getMainExecutor().execute {
            val found = query(context, searchKey, mode ?: InputState.MESSAGE)
            ZangiApplication.getMainHandler().post {
                // A newer search started meanwhile: this result is stale.
                if (run != generation) return@post
                results = found
                // A kept position survives only if still in range: position 3 stays with 5
                // results, but becomes 0 with 2.
                if (reset || position >= found.size) position = 0
                if (found.isEmpty()) {
                    callback.onNotFound()
                } else {
                    callback.onResultsLoaded(found)
                    // Passes the result count.
                    callback.onFound(found.size)
                    showCurrent()
                }
            }
        }
    }

    private fun query(context: Context, key: String, mode: InputState): List<ZangiMessage> {
        val db = DatabaseHelper.getInstance(context)?.readableDatabase ?: return emptyList()
        val convId = conversationId.toString()
        val cursor = when (mode) {
            InputState.CONTACTS -> db.rawQuery(
                    "SELECT * FROM message WHERE conv_id = ? AND msgFrom LIKE ? ORDER BY date DESC",
                    arrayOf(convId, "%$key%"))
            InputState.DATE -> {
                val day = Calendar.getInstance()
                // A key that isn't a number gives no results. Otherwise the key's time is cut to
                // local midnight, so any moment of a day finds that whole day: the window runs
                // from midnight up to, but not including, midnight plus 86 400 000 ms.
                day.timeInMillis = key.toLongOrNull() ?: return emptyList()
                day.set(Calendar.HOUR_OF_DAY, 0)
                day.set(Calendar.MINUTE, 0)
                day.set(Calendar.SECOND, 0)
                day.set(Calendar.MILLISECOND, 0)
                val start = day.timeInMillis
                db.rawQuery(
                        "SELECT * FROM message WHERE conv_id = ? AND date >= ? AND date < ? ORDER BY date ASC",
                        arrayOf(convId, start.toString(), (start + DAY_MS).toString()))
            }
            else -> db.rawQuery(
                    "SELECT * FROM message WHERE conv_id = ? AND message_msg LIKE ? ORDER BY date DESC",
                    arrayOf(convId, "%$key%"))
        }
        val list = ArrayList<ZangiMessage>()
        // use closes the cursor even if building a message throws.
        cursor.use { c ->
            while (c.moveToNext()) {
                list.add(ZangiMessage(c))
            }
        }
        return list
    }

    private fun showCurrent() {
        if (results.isEmpty()) return
        callback.goToMessage(results[position].id, position, results.size)
    }

    override fun moveUp() {
        // Stops at the last result; with no results, size - 1 is -1 and nothing moves.
        if (position < results.size - 1) {
            position++
            showCurrent()
        }
    }

    override fun moveDown() {
        if (position > 0) {
            position--
            showCurrent()
        }
    }

    override fun findNext() {
        moveUp()
    }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
