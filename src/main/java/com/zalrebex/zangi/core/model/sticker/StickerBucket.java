package com.zalrebex.zangi.core.model.sticker;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A sticker pack (a bucket row): its id, title and the folder holding its images.
 */
public class StickerBucket implements Serializable {

    private final long id;
    private final String title;
    private final String path;

    public StickerBucket(long id, String title, String path) {
        this.id = id;
        this.title = title;
        this.path = path;
    }

    /** Reads the bucket columns of the cursor's current row. */
    public StickerBucket(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("path")));
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
