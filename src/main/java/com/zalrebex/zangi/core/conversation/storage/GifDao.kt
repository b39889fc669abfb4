/*
 * Keeps GIF records in the gif_Table SQLite table keyed by gif_id, taking database handles from
 * DatabaseProvider. save looks the id up first and then inserts or overwrites, update only
 * overwrites an existing row, and the readers turn cursor rows into GifModel objects. getAll also
 * prunes rows whose gif file is gone from disk, so reading the list can delete records. Deletes
 * and updates catch exceptions and log them through Logger instead of throwing, while the read
 * paths let exceptions propagate.
 */
package com.zalrebex.zangi.core.conversation.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.sms.GifModel
import java.io.File

class GifDao(_context: Context) : BaseDao<GifModel>() {
    private var context: Context = _context
    private val tag = javaClass.canonicalName


    override fun delete(gif: GifModel?) {
        if (gif == null || gif.gifId == "")
            return
        try {
            val db = DatabaseProvider.getWritableDatabase(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf(gif.gifId.toString()))
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }

    }

    /**
     * Matches the row by gif_id and leaves the id itself unchanged; when no row has that id,
     * nothing is written and no row is created, unlike save.
     */
    override fun update(gif: GifModel?, saveFile: Boolean) {
        if (gif == null) {
            return
        }
        try {
            val db = DatabaseProvider.getWritableDatabase(context)
            val cv = ContentValues()
            cv.put("gif_time", gif.gifTime)
            cv.put("gif_width", gif.gifWidth)
            cv.put("gif_height", gif.gifHeight)
            cv.put("gif_path", gif.gifPath)
            cv.put("gif_thumb_path", gif.gifThumbPath)

            db.update("gif_Table", cv, "gif_id=?", arrayOf(gif.gifId.toString()))
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }

    }

    /**
     * Projection used only by getById; save and getAll select every column instead.
     */
    fun getColumns(): Array<String> {
        return arrayOf("gif_id", "gif_path", "gif_thumb_path", "gif_time", "gif_height", "gif_width")
    }

    override fun save(gif: GifModel?) {


        val db = DatabaseProvider.getReadableDatabase(context)
        if (db != null) {
            // Only the count of this cursor is used, to choose between insert and update; its rows
            // are never read.
            val cursor: Cursor? = db.rawQuery("Select * from gif_Table WHERE " + "gif_id" + "=?;", arrayOf(gif?.gifId.toString()))
            if (cursor != null) {
                try {
                    // The write uses a separate writable handle while the lookup cursor is still
                    // open; the finally block closes the cursor whether the write succeeds or
                    // throws.
                    val writableDb = DatabaseProvider.getWritableDatabase(context)

                    val initialValues = ContentValues()
                    initialValues.put("gif_id", gif?.gifId)
                    initialValues.put("gif_path", gif?.gifPath)
                    initialValues.put("gif_thumb_path", gif?.gifThumbPath)
                    initialValues.put("gif_time", gif?.gifTime)
                    initialValues.put("gif_width", gif?.gifWidth)
                    initialValues.put("gif_height", gif?.gifHeight)

                    // Insert when no row has this id yet, otherwise overwrite it
                    if (cursor.count == 0) {
                        writableDb.insert("gif_Table", null, initialValues)
                    } else {
                        writableDb.update("gif_Table", initialValues, "gif_id= ?", arrayOf(gif?.gifId.toString()))
                    }
                } catch (ex: Exception) {
                    Logger.error(tag, "!!!!!Can't from DB Gifs")
                    Logger.error(tag, ex.message)
                } finally {
                    cursor.close()
                }
            }
        }


    }

    fun fromCursor(cursor: Cursor): GifModel {
        return GifModel(cursor)
    }

    /**
     * Returns null for a null id or when no row matches; if several rows share the id, the loop
     * keeps the last one read.
     */
    fun getById(gifId: String?): GifModel? {
        if (gifId == null) {
            return null
        }
        var gif: GifModel? = null
        var cursor: Cursor? = null
        val db = DatabaseProvider.getReadableDatabase(context)
        if (db != null) {
            val selection = "gif_id=?"
            // The id is bound as a selection argument rather than joined into the SQL text.
            cursor = db.query("gif_Table", getColumns(), selection, arrayOf(gifId), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    gif = fromCursor(cursor)
                } while (cursor.moveToNext())
            }
        }
        // The cursor stays null when no database handle was returned, hence the safe call.
        cursor?.close()
        return gif
    }

    fun deleteById(gifId: String?) {
        if (gifId == null || gifId == "")
            return
        try {
            val db = DatabaseProvider.getWritableDatabase(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf(gifId))
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }

    }

    /**
     * Returns GIFs newest first by gif_time, or an empty list when there is no database or no
     * rows.
     */
    fun getAll(): ArrayList<GifModel> {
        val gifs = ArrayList<GifModel>()
        val db = DatabaseProvider.getReadableDatabase(context)
        if (db != null) {
            val cursor: Cursor? = db.rawQuery("Select * from gif_Table ORDER BY gif_time DESC",

                    null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Rows whose gif file no longer exists are removed instead of returned
                        val gifModel = GifModel(cursor)
                        val file = File(gifModel.gifPath)
                        if (file.exists()) {
                            gifs.add(GifModel(cursor))
                        } else {
                            // delete ignores models with an empty id and only logs on failure, so
                            // a row that fails to be removed is found and tried again on the next
                            // getAll.
                            delete(GifModel(cursor))
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
        return gifs
    }
}
