/*
 * Holds one chat message and maps it to and from the message table: the cursor constructor reads
 * each column through getString and getLong, which give defaults for absent or NULL columns, and
 * toContentValues writes the columns back. The extra column is shared: on read it goes to
 * fileRemotePath for a GIF or filePath for a media type, and on write a non-GIF media message's
 * filePath takes its place. A row with a reply_message_id triggers a second query on the same
 * database that builds the replied-to message the same way. File info and the parsed contact list
 * are built on first request and kept in fields; setMsgInfo drops the contact list so it is parsed
 * again.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.common.GalleryItem;
import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.model.sms.info.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.StoragePaths;

import java.io.Serializable;
import java.util.List;

/**
 * One chat message (a row of the message table); its sender and delivery status are kept by
 * InstantMessage. The type is kept as its int code, the value the callers switch on (0 text,
 * 1 image, 2 video, 3 location, 4 voice, 5 sticker, 6 file, 25 contact, 29 balance ...). A GIF is
 * an image message whose ext is "gif"; its extra and fileRemotePath hold the Giphy id. For the
 * other media messages the local file path is stored in the extra column.
 */
public class ZangiMessage extends InstantMessage implements GalleryItem, Serializable {

    /**
     * Codes are not contiguous (16 jumps to 22, 25, 29), so a code differs from its ordinal;
     * reading and writing use the code.
     */
    public enum MessageType {
        TEXT(0),
        IMAGE(1),
        VIDEO(2),
        LOCATION(3),
        VOICE(4),
        STICKER(5),
        FILE(6),
        THUMB_IMAGE(7),
        THUMB_VIDEO(8),
        GROUP_CREATE(9),
        JOIN_ROOM(10),
        KICK_ROOM(11),
        LEAVE_ROOM(12),
        CHANGE_ROOM(13),
        CHANGE_ROOM_AVATAR(14),
        DELETED_MSG(15),
        MESSAGE_TYPE_CONTACT_JOIN(16),
        EDIT_MESSAGE(22),
        CONTACT(25),
        MSG_TYPE_BALANCE(29);

        private final int code;

        MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Unknown codes give TEXT. */
        public static MessageType fromCode(int code) {
            for (MessageType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            // Any code not listed, such as 17 or 30, reads as TEXT; writing that message back
            // stores 0, so the original code is lost.
            return TEXT;
        }
    }

    /** One-to-one or group chat message. */
    public enum MessageBaseType {
        CHAT,
        GROUP_CHAT
    }

    private long id;
    private String msgId;
    private String msg;
    private String msgInfo;
    private String to;
    private String chat;
    private String email;
    private long time;
    private MessageType msgType = MessageType.TEXT;
    /**
     * Not a column: the cursor constructor derives it from isGroup, and only group is written
     * back.
     */
    private MessageBaseType baseType = MessageBaseType.CHAT;
    private boolean incoming;
    private boolean group;
    /**
     * Has no column, so it survives only in memory or in Java serialization, not in a database
     * round trip.
     */
    private boolean personal;
    private boolean delivered;
    private boolean edited;
    private boolean unread;
    private boolean seen;
    private boolean seenDelivered;
    private long convId;
    private byte[] byteData;
    private String ext;
    private String extra;
    private String rel;
    private Long repId;
    private ZangiMessage replyMessage;
    private String fileDescription;
    private String filePath;
    private String fileRemotePath;
    private long fileSize;
    private long fileDuration;
    /**
     * -1 means no transfer; the cursor constructor uses the same default when the column is
     * missing or NULL.
     */
    private long transferId = -1;
    private String imageUrl;
    private int aspectRatio;
    private long galleryVideoId;
    private ZangiMessageInfo zangiMessageInfo;
    private ZangiFileInfo zangiFileInfo;
    /**
     * Kept out of both Java serialization and Jackson; after deserialization it is null and
     * getContactMessageInfo rebuilds it from msgInfo.
     */
    @JsonIgnore
    private transient List<ContactMessageInfo> contactMessageInfo;
    /**
     * Transient because a Bitmap is not serializable; a deserialized message starts without a
     * thumbnail.
     */
    @JsonIgnore
    private transient Bitmap cachedThumb;

    public ZangiMessage() {
    }

    /**
     * Reads the message columns of the cursor's current row (a LEFT JOIN row without a message
     * leaves the defaults).
     */
    public ZangiMessage(Cursor cursor) {
        // Every column goes through the helpers, so a query that projects only some columns, or a
        // LEFT JOIN row full of NULLs, leaves defaults instead of failing on index -1.
        id = getLong(cursor, "message_id", 0L);
        msgId = getString(cursor, "msgId");
        time = getLong(cursor, "date", 0L);
        chat = getString(cursor, "chatWith");
        setFrom(getString(cursor, "msgFrom"));
        to = getString(cursor, "msgTo");
        msg = getString(cursor, "message_msg");
        extra = getString(cursor, "extra");
        msgInfo = getString(cursor, "info");
        // The type is read as a long and narrowed to int before the code lookup, so an unknown
        // value becomes TEXT.
        msgType = MessageType.fromCode((int) getLong(cursor, "type", 0L));
        edited = getLong(cursor, "message_edit", 0L) != 0;
        fileSize = getLong(cursor, "file_size", 0L);
        fileDuration = getLong(cursor, "file_duration", 0L);
        unread = getLong(cursor, "isUnread", 0L) != 0;
        // Status lives in InstantMessage, so it is set through the inherited setter.
        setStatus((int) getLong(cursor, "status", 0L));
        incoming = getLong(cursor, "isIncoming", 0L) != 0;
        group = getLong(cursor, "isGroup", 0L) != 0;
        baseType = group ? MessageBaseType.GROUP_CHAT : MessageBaseType.CHAT;
        delivered = getLong(cursor, "isDelivered", 0L) != 0;
        seen = getLong(cursor, "seen", 0L) != 0;
        seenDelivered = getLong(cursor, "seenDelivered", 0L) != 0;
        convId = getLong(cursor, "conv_id", 0L);
        transferId = getLong(cursor, "msg_file_transfer_id", -1L);
        int byteDataIdx = cursor.getColumnIndex("msg_byte_data");
        // byteData stays null when the column is absent or NULL.
        if (byteDataIdx >= 0 && !cursor.isNull(byteDataIdx)) {
            byteData = cursor.getBlob(byteDataIdx);
        }
        int repIdx = cursor.getColumnIndex("reply_message_id");
        if (repIdx >= 0 && !cursor.isNull(repIdx)) {
            // repId stays null for a message that is not a reply; only a non-NULL column sets it.
            repId = cursor.getLong(repIdx);
            // The message it replies to, read from the same database.
            if (cursor instanceof SQLiteCursor) {
                // All columns of the replied-to row are fetched, and the recursive constructor
                // call repeats this lookup, so a chain of replies loads one query per level;
                // try-with-resources closes each reply cursor.
                try (Cursor reply = ((SQLiteCursor) cursor).getDatabase().query("message", null, "message_id = ?", new String[]{String.valueOf(repId)}, null, null, null)) {
                    // No row is found when the replied-to message has been deleted; replyMessage
                    // is then null while repId keeps its value.
                    replyMessage = reply.moveToFirst() ? new ZangiMessage(reply) : null;
                }
            }
        }
        ext = getString(cursor, "ext");
        aspectRatio = (int) getLong(cursor, "table_message_aspect_ratio", 0L);
        imageUrl = getString(cursor, "table_message_image_url");
        email = getString(cursor, "table_message_email");
        rel = getString(cursor, "relID");
        // Must run after ext and msgType are read, because isGif and isMediaType depend on them.
        // Example: type 1 with ext "GIF" puts extra in fileRemotePath, while type 1 with ext "jpg"
        // puts it in filePath.
        if (isGif()) {
            fileRemotePath = extra;
        } else if (isMediaType()) {
            filePath = extra;
        }
    }

    /**
     * getColumnIndex returns -1 for a column the query did not select; that case and SQL NULL both
     * give null.
     */
    private static String getString(Cursor cursor, String column) {
        int idx = cursor.getColumnIndex(column);
        return (idx < 0 || cursor.isNull(idx)) ? null : cursor.getString(idx);
    }

    /**
     * Same rule as getString, with the caller's default for an absent or NULL column.
     */
    private static long getLong(Cursor cursor, String column, long def) {
        int idx = cursor.getColumnIndex(column);
        return (idx < 0 || cursor.isNull(idx)) ? def : cursor.getLong(idx);
    }

    /**
     * Location, sticker, contact and the room-event types are not included, so their extra is
     * never copied into filePath.
     */
    private boolean isMediaType() {
        switch (msgType) {
            case IMAGE:
            case VIDEO:
            case VOICE:
            case FILE:
            case THUMB_IMAGE:
            case THUMB_VIDEO:
                return true;
            default:
                return false;
        }
    }

    /**
     * The message table columns, without the row id; the counterpart of the cursor constructor.
     */
    public ContentValues toContentValues() {
        // The row id is left out so the insert assigns it; personal, fileDescription,
        // galleryVideoId, zangiMessageInfo and zangiFileInfo have no column here and are lost in a
        // database round trip.
        ContentValues values = new ContentValues();
        values.put("msgId", msgId);
        values.put("date", time);
        values.put("chatWith", chat);
        values.put("msgFrom", getFrom());
        values.put("msgTo", to);
        values.put("message_msg", msg);
        // Reverse of the read mapping: a video with filePath "/a.mp4" stores "/a.mp4" even if
        // extra is set, while a GIF always stores extra, which is how its Giphy id is kept since
        // fileRemotePath is not written.
        values.put("extra", !isGif() && isMediaType() && filePath != null ? filePath : extra);
        values.put("info", msgInfo);
        // The code is written, not the ordinal, so CONTACT stores 25.
        values.put("type", msgType.getCode());
        values.put("message_edit", edited ? 1 : 0);
        values.put("file_size", fileSize);
        values.put("file_duration", fileDuration);
        values.put("isUnread", unread ? 1 : 0);
        values.put("status", getStatus());
        values.put("isIncoming", incoming ? 1 : 0);
        values.put("isGroup", group ? 1 : 0);
        values.put("isDelivered", delivered ? 1 : 0);
        values.put("seen", seen ? 1 : 0);
        values.put("seenDelivered", seenDelivered ? 1 : 0);
        values.put("conv_id", convId);
        values.put("msg_file_transfer_id", transferId);
        values.put("msg_byte_data", byteData);
        // Only the id of the replied-to message is stored; a null repId writes SQL NULL.
        values.put("reply_message_id", repId);
        values.put("ext", ext);
        values.put("table_message_aspect_ratio", aspectRatio);
        values.put("table_message_image_url", imageUrl);
        values.put("table_message_email", email);
        values.put("relID", rel);
        return values;
    }

    @Override
    @JsonIgnore
    public ConversationType getType() {
        // Every message reports ZANGI_MESSAGE as its gallery item type; JsonIgnore keeps it out of
        // the JSON form.
        return ConversationType.ZANGI_MESSAGE;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
        // Drops the parsed contact list so the next getContactMessageInfo call parses the new
        // msgInfo.
        this.contactMessageInfo = null;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Boxed from the primitive field, so it is never null.
     */
    public Long getTime() {
        return time;
    }

    /** A null time is stored as 0. */
    public void setTime(Long time) {
        this.time = time == null ? 0L : time;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public int getMsgTypeOrdinal() {
        // Returns the code, not the ordinal: CONTACT gives 25 while its ordinal is 18.
        return msgType.getCode();
    }

    public void setMsgTypeByInt(int code) {
        // A code not in MessageType becomes TEXT.
        this.msgType = MessageType.fromCode(code);
    }

    public MessageBaseType getBaseType() {
        return baseType;
    }

    public void setBaseType(MessageBaseType baseType) {
        // Does not change group; only group is persisted, so a value set here is replaced by one
        // derived from isGroup after a database round trip.
        this.baseType = baseType;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        // Does not update baseType; the two stay consistent only for messages read from storage.
        this.group = group;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /** Unread when it was read from storage. */
    public boolean isUnread() {
        // There is no setter; the value comes only from the cursor constructor.
        return unread;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        // For a non-GIF media message with a filePath, toContentValues writes filePath instead of
        // this value.
        this.extra = extra;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public Long getRepId() {
        return repId;
    }

    public void setRepId(Long repId) {
        // Changing repId does not reload replyMessage; the two are independent until the row is
        // read again.
        this.repId = repId;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        // Only repId is written to storage, so setting this alone does not persist the reply link.
        this.replyMessage = replyMessage;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        // Not a column of its own: it is stored only as extra for a GIF, and for other types it is
        // lost on a database round trip.
        this.fileRemotePath = fileRemotePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public long getGalleryVideoId() {
        return galleryVideoId;
    }

    public void setGalleryVideoId(long galleryVideoId) {
        this.galleryVideoId = galleryVideoId;
    }

    public ZangiMessageInfo getZangiMessageInfo() {
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    /** For a file message without one set, built from the message text, which holds the file name. */
    public ZangiFileInfo getZangiFileInfo() {
        // Built once and then cached, so a later setMsg does not refresh it;
        // setZangiFileInfo(null) forces a rebuild. A message that is not a FILE returns null
        // unless a value was set.
        if (zangiFileInfo == null && msgType == MessageType.FILE) {
            zangiFileInfo = ZangiFileInfo.fromFullName(msg);
        }
        return zangiFileInfo;
    }

    public void setZangiFileInfo(ZangiFileInfo zangiFileInfo) {
        this.zangiFileInfo = zangiFileInfo;
    }

    /** Contacts shared by a contact message (type 25): its msgInfo holds them as JSON. */
    @JsonIgnore
    public List<ContactMessageInfo> getContactMessageInfo() {
        // Parsed once; the anonymous TypeReference carries the List<ContactMessageInfo> element
        // type to Jackson. An empty parsed list is cached, but a failed parse leaves null, so each
        // later call tries again.
        if (contactMessageInfo == null && msgType == MessageType.CONTACT && !TextUtils.isEmpty(msgInfo)) {
            try {
                contactMessageInfo = new ObjectMapper().readValue(msgInfo, new TypeReference<List<ContactMessageInfo>>() {});
            } catch (Exception e) {
                // A parse error is swallowed and null is returned, the same result as a message
                // without contacts.
                contactMessageInfo = null;
            }
        }
        return contactMessageInfo;
    }

    @JsonIgnore
    public Bitmap getCachedThumb() {
        return cachedThumb;
    }

    public void setCachedThumb(Bitmap cachedThumb) {
        this.cachedThumb = cachedThumb;
    }

    public boolean isGif() {
        // Case-insensitive, and calling on the constant makes a null ext give false.
        return "gif".equalsIgnoreCase(ext);
    }

    /** A GIF that names its Giphy id. */
    public boolean isValidGif() {
        // An empty fileRemotePath means the GIF has no Giphy id to load.
        return isGif() && !TextUtils.isEmpty(fileRemotePath);
    }

    /** An outgoing message still waiting for the server (status 0). */
    public boolean isInSendingProcess() {
        // An incoming message never counts, whatever its status.
        return !incoming && getStatus() == 0;
    }

    /** Thumbnail of a photo or video message: imageDir + msgId + ".jpg". */
    public String getThumbPath() {
        // No separator is inserted between imageDir and msgId.
        return StoragePaths.imageDir + msgId + ".jpg";
    }

    public Bitmap getThumbnail(Context context) {
        Bitmap bitmap = cachedThumb;
        if (bitmap == null) {
            // Decodes the file on every call without storing the result in cachedThumb; decodeFile
            // returns null when the file is missing or cannot be decoded.
            bitmap = BitmapFactory.decodeFile(getThumbPath());
        }
        return bitmap;
    }
}
