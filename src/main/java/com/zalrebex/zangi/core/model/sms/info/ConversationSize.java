/*
 * Keeps byte counts of each conversation's cached media in table t_c_size, split into images,
 * videos, files and voice. measure walks the chat's media messages of four message types, adds up
 * the lengths of their files on disk and stores the result through updateConversationSize. That
 * method updates the row of the size's jid, or inserts one when no row matched. getList reads
 * every row back, and getTotal adds the four kinds together.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StorageService;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Bytes of cached media of one conversation by kind (a t_c_size row); a size without a jid is a
 * sum over conversations.
 */
public class ConversationSize {

    private String jid;
    private long imagesSize;
    private long videosSize;
    private long filesSize;
    private long voiceSize;

    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    /**
     * Reads columns by name from the cursor's current row, so the caller must have moved the
     * cursor onto a row first; only getList calls it.
     */
    private ConversationSize(Cursor cursor) {
        jid = cursor.getString(cursor.getColumnIndex("t_c_size_jid"));
        imagesSize = cursor.getLong(cursor.getColumnIndex("t_c_images_size"));
        videosSize = cursor.getLong(cursor.getColumnIndex("t_c_videos_size"));
        filesSize = cursor.getLong(cursor.getColumnIndex("t_c_files_size"));
        voiceSize = cursor.getLong(cursor.getColumnIndex("t_c_voice_size"));
    }

    /** Every stored conversation size. */
    public static List<ConversationSize> getList() {
        List<ConversationSize> list = new ArrayList<ConversationSize>();
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase(ZangiApplication.getContext());
        // With no database the caller gets an empty list rather than null, so it can always
        // iterate the result.
        if (db == null) {
            return list;
        }
        // No selection and no order, so every row comes back in whatever order SQLite returns.
        Cursor cursor = db.query("t_c_size", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(new ConversationSize(cursor));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }

    /** Measures the chat's files on disk by kind (message types 1 photo, 2 video, 6 file, 4 voice) and stores them as its row. */
    public static ConversationSize measure(String jid) {
        StorageService storage = ZangiEngine.getInstance().getStorageService();
        // Each slot of bytes lines up with a constructor argument: slot 0 is images, 1 videos, 2
        // files and 3 voice. For example, two photos of 100 and 250 bytes give bytes[0] = 350.
        int[] types = {1, 2, 6, 4};
        long[] bytes = new long[types.length];
        for (int i = 0; i < types.length; i++) {
            for (String id : storage.getMediaIds(jid, types[i])) {
                ZangiMessage message = storage.getMessageById(id);
                // Messages that are gone or have no path are skipped. File.length returns 0 for a
                // missing file, so deleted files add nothing.
                if (message != null && message.getFilePath() != null) {
                    bytes[i] += new File(message.getFilePath()).length();
                }
            }
        }
        ConversationSize size = new ConversationSize(bytes[0], bytes[1], bytes[2], bytes[3]);
        // The public constructor takes no jid, so it is set here; without it
        // updateConversationSize would return without writing.
        size.jid = jid;
        updateConversationSize(size);
        return size;
    }

    /** Writes the sizes to the row of the size's jid, adding the row when there is none. */
    public static void updateConversationSize(ConversationSize size) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        // A size without a jid cannot name a row, so nothing is written for it.
        if (db == null || size == null || size.jid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("t_c_size_jid", size.jid);
        values.put("t_c_images_size", size.imagesSize);
        values.put("t_c_videos_size", size.videosSize);
        values.put("t_c_files_size", size.filesSize);
        values.put("t_c_voice_size", size.voiceSize);
        // update returns the number of rows changed, so 0 means the jid has no row yet and one is
        // inserted.
        if (db.update("t_c_size", values, "t_c_size_jid = ?", new String[]{size.jid}) == 0) {
            db.insert("t_c_size", null, values);
        }
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    /**
     * Sums the four kinds, e.g. 350 + 0 + 1000 + 20 gives 1370.
     */
    public long getTotal() {
        return imagesSize + videosSize + filesSize + voiceSize;
    }
}
