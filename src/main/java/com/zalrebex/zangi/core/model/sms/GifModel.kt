/*
 * Describes a GIF attached to a message. It is built either from a database cursor row or from
 * explicit values. The companion object works out where the GIF and its thumbnail are stored
 * locally, under StoragePaths.GIF_DIR and StoragePaths.THUMB_DIR, and checks whether those files
 * exist. It also forms the remote URLs from the server base link that ZangiWrapper returns.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import com.zalrebex.zangi.core.api.ServerMethod
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.io.File
import java.io.IOException
import java.io.Serializable

class GifModel : Serializable {
    var gifId: String? = null
        private set
    /**
     * gifTime is the only property with a public setter; every other property is set only through
     * a constructor.
     */
    var gifTime: Long = 0
    var gifWidth: Int = 0
        private set
    var gifHeight: Int = 0
        private set
    var gifPath: String? = null
        private set
    var gifThumbPath: String? = null
        private set

    /**
     * Reads the cursor's current row, so the caller must position the cursor on a row first; each
     * of the six columns is looked up by its name.
     */
    constructor(cursor: Cursor) {
        val gifIdIndex = cursor.getColumnIndex("gif_id")
        val gifTimeIndex = cursor.getColumnIndex("gif_time")
        val gifWidthIndex = cursor.getColumnIndex("gif_width")
        val gifHeightIndex = cursor.getColumnIndex("gif_height")
        val gifPathIndex = cursor.getColumnIndex("gif_path")
        val gifThumbPathIndex = cursor.getColumnIndex("gif_thumb_path")

        this.gifId = cursor.getString(gifIdIndex)
        this.gifTime = cursor.getLong(gifTimeIndex)
        this.gifWidth = cursor.getInt(gifWidthIndex)
        this.gifHeight = cursor.getInt(gifHeightIndex)
        this.gifPath = cursor.getString(gifPathIndex)
        this.gifThumbPath = cursor.getString(gifThumbPathIndex)
    }

    constructor(gifId: String?, gifTime: Long, gifWidth: Int, gifHeight: Int, gifPath: String? , gifThumbPath: String?) {
        this.gifId=gifId
        this.gifTime=gifTime
        this.gifWidth=gifWidth
        this.gifHeight=gifHeight
        this.gifPath=gifPath
        this.gifThumbPath=gifThumbPath
    }

    override fun toString(): String {
        return "GifModel{" +
                "id='" + gifId + '\'' +
                ", time=" + gifTime +
                ", path=" + gifPath +
                ", thumbPath=" + gifThumbPath +
                ", width=" + gifWidth +
                ", height=" + gifHeight +
                '}'
    }

    companion object {

        fun hasGif(gifId: String): Boolean {
            val file = File(getGifFilePath(gifId))
            return file.exists()
        }

        /**
         * Appends "/<id>.gif" to the GIF directory; the call also creates that directory when it
         * is missing, so hasGif has the same side effect.
         */
        fun getGifFilePath(gifId: String): String {
            return getGifDirectory() + "/" + gifId +".gif"
        }

        /**
         * When StoragePaths.GIF_DIR does not exist it is created along with its parents; an
         * IOException is only printed, and the absolute path is returned either way.
         */
        private fun getGifDirectory(): String {
            val gifDirectory = File(StoragePaths.GIF_DIR)
            if (!gifDirectory.exists()) {
                try {
                    gifDirectory.mkdirs()
                    gifDirectory.createNewFile()

                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return gifDirectory.absolutePath
        }

        fun hasThumb(gifId: String): Boolean {
            val file = File(getThumbFilePath(gifId))
            return file.exists()
        }

        /**
         * Where the GIF with this Giphy id is fetched: the API base link + "giphy/media/<id>.gif".
         */
        fun getGifUrl(gifId: String?): String {
            // A null id becomes the literal text "null" in the URL, because string concatenation
            // converts it.
            return ZangiWrapper.getUrlByType(ServerMethod.BASE_LINK.ordinal) + "giphy/media/" + gifId + ".gif"
        }

        /** Where the still preview of the GIF is fetched: base link + "giphy/thumb/<id>.jpg". */
        fun getPreviewUrl(gifId: String?): String {
            return ZangiWrapper.getUrlByType(ServerMethod.BASE_LINK.ordinal) + "giphy/thumb/" + gifId + ".jpg"
        }

        /**
         * Joins StoragePaths.THUMB_DIR, the id and ".jpg" with no separator added, and unlike
         * getGifFilePath it never creates the directory.
         */
        fun getThumbFilePath(id: String): String {
            return StoragePaths.THUMB_DIR +id+".jpg"
        }

    }
}
