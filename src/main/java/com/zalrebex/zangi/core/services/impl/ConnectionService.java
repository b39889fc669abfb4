/*
 * Keeps one shared instance that signs the engine in and out through ZangiWrapper using the
 * username and password saved in the configuration service under the two identity keys. connect()
 * registers only when the wrapper is started, a username is saved and no registration is active.
 * disconnect() unregisters only while registered. The create* factories all build an outgoing
 * message through fileMessage, whose sender is the saved username, and sending is handed to
 * MessagingService.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The engine's connection to the server: signs in with the saved identity, signs out; builds and
 * sends file messages.
 */
public class ConnectionService {

    /**
     * Configuration keys for the saved sign-in identity; connect() and fileMessage read them with
     * an empty-string default, so an unsaved username reads as empty.
     */
    static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    /** What happened to a message's file transfer (upload, download, video compression). */
    public enum ConnectionEventType {
        /**
         * Passed to MessageService.messageStateChanged together with a code and the message id.
         */
        UPLOAD_STARTED,
        UPLOAD_PROGRESS,
        UPLOAD_FINISHED,
        UPLOAD_FAILED,
        DOWNLOAD_STARTED,
        DOWNLOAD_PROGRESS,
        DOWNLOAD_FINISHED,
        DOWNLOAD_FAILED,
        COMPRESSION_STARTED,
        COMPRESSION_FINISHED,
        COMPRESSION_FAILED
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same object.
     */
    private static final ConnectionService instance = new ConnectionService();

    private ConnectionService() {
    }

    public static ConnectionService getInstance() {
        return instance;
    }

    /** Signs the started engine in with the saved identity; without one nothing happens. */
    public void connect() {
        ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();
        String username = config.getString(IDENTITY_USERNAME, "");
        String password = config.getString(IDENTITY_PASSWORD, "");
        // All three checks must hold, and only the username must be non-empty, not the password;
        // the isRegistered check keeps repeated calls from registering twice.
        if (ZangiWrapper.isStarted() && !username.isEmpty() && !ZangiWrapper.isRegistered()) {
            ZangiWrapper.register(username, password);
        }
    }

    public void disconnect() {
        // Checking first makes a second call, or a call while signed out, do nothing.
        if (ZangiWrapper.isRegistered()) {
            ZangiWrapper.unregister();
        }
    }

    public boolean isConnected() {
        return ZangiWrapper.isRegistered();
    }

    /** Sends a built message (replying to reply, if given). */
    public void sendMessage(ZangiMessage message, ZangiMessage reply) {
        MessagingService.getInstance().sendMessage(message, reply);
    }

    private static ZangiMessage fileMessage(String to, String msgId, String path, String text, boolean isGroup, ZangiMessage.MessageType type) {
        ZangiMessage message = new ZangiMessage();
        // Without a given id, one is made as "msgId" followed by the current millisecond count.
        message.setMsgId(msgId != null ? msgId : "msgId" + System.currentTimeMillis());
        message.setTo(to);
        // The recipient doubles as the chat id, so the message belongs to the conversation keyed
        // by to.
        message.setChat(to);
        // The sender is the saved username, or empty when none is saved.
        message.setFrom(ZangiEngine.getInstance().getConfigurationService().getString(IDENTITY_USERNAME, ""));
        message.setFilePath(path);
        // A null caption becomes an empty text.
        message.setMsg(text == null ? "" : text);
        message.setGroup(isGroup);
        message.setIncoming(false);
        message.setTime(System.currentTimeMillis());
        // The type is stored through its integer code rather than the enum.
        message.setMsgTypeByInt(type.getCode());
        return message;
    }

    public static ZangiMessage createPhotoMessage(String to, String msgId, String path, String text, boolean isGroup) {
        return fileMessage(to, msgId, path, text, isGroup, ZangiMessage.MessageType.IMAGE);
    }

    public static ZangiMessage createVideoMessage(String to, String msgId, String path, String text, boolean isGroup) {
        return fileMessage(to, msgId, path, text, isGroup, ZangiMessage.MessageType.VIDEO);
    }

    /** A file message; the file's name is its description. */
    public static ZangiMessage createFileMessage(String path, String fileName, String to, boolean isGroup, String text) {
        // File messages always get a clock-made id, since null is passed as msgId.
        ZangiMessage message = fileMessage(to, null, path, text, isGroup, ZangiMessage.MessageType.FILE);
        message.setFileDescription(fileName);
        return message;
    }
}
