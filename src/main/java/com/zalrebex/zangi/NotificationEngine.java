/*
 * Builds and posts Android notifications for calls, incoming messages, sync state, call requests
 * and missed calls, on top of the engine base class it extends, and also lazily creates the
 * engine's storage and cache objects. buildNotification is the one builder: it switches on a type
 * code and returns a Notification, or null when a call request is disabled. postNotification and
 * postSimpleNotification call it, pick the notify id (the chat id's hash for messages, the type
 * code otherwise), post, and take a short wake lock. The public show, build and cancel methods
 * wrap these with fixed type codes and cancel by the same ids. The showPreview and senderName
 * fields are rewritten by each message build and read later in that same build.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.NumberUtils;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.data.CacheApi;
import com.zalrebex.zangi.data.StorageApi;
import com.zalrebex.zangi.data.impl.CacheImpl;
import com.zalrebex.zangi.data.impl.StorageImpl;
import com.zalrebex.zangi.screens.CallActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.images.LetterTileProvider;
import com.zalrebex.zangi.utils.AppInitializer;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.getkeepsafe.relinker.ReLinker;
import com.x2one.flow.R;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide singleton held by InstanceHolder, so the constructor runs once, on the first
 * getInstance call.
 */
public class NotificationEngine extends ZangiEngine {

    /**
     * Volatile so the double-checked locking in getDataStore publishes a fully built CacheImpl to
     * other threads.
     */
    private volatile CacheApi dataStore;
    /**
     * Created lazily by getStorage without a lock, so two threads racing there could each create
     * one.
     */
    private StorageApi storage;
    /**
     * Parent of the app's files directory, computed once in the constructor and handed both to
     * ZangiWrapper.init and to installAssets.
     */
    private final String appDataPath;
    /**
     * Preview flag shared across builds. The message case sets it each time before reading it, so
     * its value between builds does not matter to that case.
     */
    private boolean showPreview = true;


    /**
     * Private so only the holder constructs it. The wrapper is initialised with the data path
     * before any other engine call can run.
     */
    private NotificationEngine() {
        appDataPath = ZangiApplication.getContext().getFilesDir().getParent();
        ZangiWrapper.init(appDataPath, null);
    }

    /**
     * Name of the group sender shown in the last group-message notification. It is overwritten on
     * each group build and only read within that build.
     */
    private String senderName = "";

    /**
     * Initialization-on-demand holder: the JVM initialises this class, and so constructs the
     * engine, only when getInstance first touches INSTANCE, and class initialisation runs it once
     * even under concurrent calls.
     */
    private static class InstanceHolder {
        private final static NotificationEngine INSTANCE = new NotificationEngine();
    }

    private static final String TAG = NotificationEngine.class.getCanonicalName();

    static {
        // Runs during class initialisation, which happens before the holder can construct an
        // instance, so the native library is loaded before the constructor calls
        // ZangiWrapper.init.
        ReLinker.loadLibrary(ZangiApplication.getContext(), "zangicore");
    }

    /**
     * Also writes the singleton into the inherited static instance field, so code typed against
     * ZangiEngine reaches this subclass.
     */
    public static ZangiEngine getInstance() {
        instance = InstanceHolder.INSTANCE;
        return instance;
    }

    /**
     * Copies the packaged assets into the app data directory that the wrapper was initialised
     * with.
     */
    public void initAssets(AssetManager assetManager) {
        ZangiEngine.installAssets(appDataPath, assetManager);
    }

    @Override
    public synchronized boolean start() {
        if (started) {
            return true;
        }
        // ConversationManager receives both messaging and call events, so it must be registered
        // before the base engine starts producing them.
        getInstance().getMessagingService().addListener(ConversationManager.INSTANCE);
        getInstance().getCallService().addListener(ConversationManager.INSTANCE);
        getInstance().getSoundService().setDeleteSound(R.raw.delete);
        getInstance().getSoundService().setMessageSound(R.raw.sms);
        getInstance().getSoundService().setRingtone(R.raw.rington);
        getInstance().getSoundService().setInCallSound(R.raw.in_call_ringtone);
        getInstance().getAvService().setInCallRingtone(R.raw.in_call_ringtone);
        // App-level initialisation runs after the sound resources are set and before the base
        // engine starts.
        AppInitializer.init(ZangiApplication.getContext());
        boolean result = super.start();
        // After startup, in-call and ongoing-call notifications left over are removed when the
        // signal connection is down.
        cancelCallNotificationsIfOffline();
        return result;
    }

    @Override
    public boolean stop() {
        // Only logs before delegating; stopping has no notification cleanup of its own.
        Logger.d(TAG, "!!!!!Engine stop");
        return super.stop();
    }

    /**
     * Single builder for every notification type. The bare Notification made first is returned for
     * unknown types and for a missed call with no RecentCall. Every other case replaces it with a
     * NotificationCompat build, and the call-request case may return null. Callers pass obj as a
     * MsgNotification, ZangiContact or RecentCall depending on call_type.
     */
    private Notification buildNotification(int call_type, int icon, String tickerText, Object obj, String event) {
        Notification notif = new Notification(icon, "", System.currentTimeMillis());
        Intent notificationIntent;
        Context mainContext = ZangiApplication.getContext();
        notificationIntent = new Intent(mainContext, MainZangiActivity.class);
        // This shared main-activity intent is only used by the sync-state case. The other cases
        // build their own intents.
        notificationIntent.setFlags(268435456);
        switch (call_type) {

            // call notifications
            case 19833892:
            // The in-call and ongoing-call types share one layout. Using call_type as the
            // PendingIntent request code keeps their two PendingIntents separate.
            case 19833898: {
                Context context = getAppContext();
                Intent calingIntent = new Intent(context, CallingFragmentActivity.class);
                // Appends one trailing space to the caller's text, so a tickerText of "Alice"
                // shows as "Alice ".
                String callingMsg = String.format("%s ", tickerText);
                calingIntent.putExtra("action", 2);
                calingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Published through a static field of CallingFragmentActivity, so the most
                // recently built call notification's intent replaces any earlier one.
                CallingFragmentActivity.intent = calingIntent;
                PendingIntent pintent = PendingIntent.getActivity(context, call_type, calingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Posted on its own in-call channel and not auto-cancelled, so tapping it leaves
                // it in place while the call runs.
                notif = new NotificationCompat.Builder(context, "APP_IN_CALL_NOTIFICATION")
                        .setContentIntent(pintent)
                        .setSmallIcon(icon)
                        .setAutoCancel(false)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Flow")
                        .setTicker(callingMsg)
                        .setContentText(callingMsg)
                        .build();
                break;
            }
            // incoming message
            case 19833893: {
                // For this type obj must be a MsgNotification. A different type fails this cast.
                MsgNotification msg = (MsgNotification) obj;
                Intent intent = new Intent(mainContext, NavigationManagerActivity.class);
                Intent callIntent = new Intent(mainContext, CallActivity.class);
                Intent sendReplyIntent = new Intent(mainContext, ReplyMessageBroadcastReceiver.class);
                Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);
                // The chat id's hash is also the notify id postNotification and
                // postSimpleNotification use for messages. Each chat therefore has one
                // notification, and with FLAG_UPDATE_CURRENT a newer message replaces the extras
                // of that chat's PendingIntents.
                int intentRequestCode = (int) (msg.getChatId().hashCode());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(AppConstants.callNumberAction, msg.getNumber());
                callIntent.putExtra(AppConstants.displayNameAction, msg.getDisplayName());
                callIntent.putExtra(AppConstants.aliasAction, msg.getAlias());
                callIntent.putExtra(AppConstants.fromMessageNotificationAction, true);
                // Action code 4 together with the MsgNotification extra makes the navigation
                // activity open this conversation.
                intent.putExtra(AppConstants.zangiAction, 4);
                intent.putExtra(AppConstants.unreadMsgAction, msg);
                // The reply intent carries the same action and message extras as the tap intent,
                // so the receiver knows which chat the typed reply belongs to.
                sendReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendReplyIntent.putExtra(AppConstants.fromMessageNotificationAction, true);
                sendReplyIntent.putExtra(AppConstants.zangiAction, 4);
                sendReplyIntent.putExtra(AppConstants.unreadMsgAction, msg);
                String messageText = null;
                int messagesCount = 0;
                List<String> lastMessagesList = null;
                // The four fixed placeholder texts map to localized strings. Any other text leaves
                // messageText null until the preview check below fills it in.
                if (msg.getText().equals("location message")) {
                    messageText = mainContext.getString(R.string.send_location_message);
                } else if (msg.getText().equals("photo message")) {
                    messageText = mainContext.getString(R.string.send_image_message);
                } else if (msg.getText().equals("video message")) {
                    messageText = mainContext.getString(R.string.send_video_message);
                } else if (msg.getText().equals("voice message")) {
                    messageText = mainContext.getString(R.string.send_audio_message);
                }


                // Stickers always show the sticker label, even with preview off. The preview
                // setting is still read so the inbox-lines decision later in the build uses it.
                if (msg.getText().equals("sticker")) {
                    messageText = mainContext.getString(R.string.send_sticker);
                    showPreview = AppSettings.getBoolean("com.x2one.flow.SHOW_PREVIEW", true);
                } else {
                    Context context1 = ZangiApplication.getContext();
                    boolean show = AppSettings.getBoolean("com.x2one.flow.SHOW_PREVIEW", true);
                    if (!show) {
                        messageText = context1.getString(R.string.send_you_message_text);
                        // showPreview is a field that each message build overwrites. Later in this
                        // build it decides whether chats get inbox lines, so it must be
                        // set before the builder branches below.
                        showPreview = false;
                    } else {
                        showPreview = true;
                        if (messageText == null) {
                            // Replaces the literal token "#[freeminutes]*" (the regex escapes each
                            // special character). For example, "Try #[freeminutes]* now" becomes
                            // "Try get free minutes now".
                            messageText = msg.getText().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                        }
                    }
                }

                // Without a storage service the count stays 0 and the list stays null. Each
                // builder branch below checks the list for null before adding lines.
                if (storageService != null) {
                    messagesCount = storageService.getUnreadMessagesCount(msg.getChatId());
                    lastMessagesList = storageService.getLastMessages(msg.getChatId());
                    // Reverses the stored list in place, so the inbox lines appear in the opposite
                    // order from the one getLastMessages returns.
                    Collections.reverse(lastMessagesList);
                }

                // Both PendingIntents use the chat's request code but target different activities,
                // so the system keeps them as separate PendingIntents.
                PendingIntent pi = PendingIntent.getActivity(mainContext, intentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent callPi = PendingIntent.getActivity(mainContext, intentRequestCode, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                String replyLabel = mainContext.getResources().getString(R.string.reply);
                // The RemoteInput key. The reply receiver has to read the typed text under this
                // same key.
                String key = "com.x2one.flow.REPLY_MESSAGE_TEXT";

                RemoteInput remoteInput = new RemoteInput.Builder(key)
                        .setLabel(replyLabel)
                        .build();

                PendingIntent replyPendingIntent;
                // Above Android 6, the reply goes to the broadcast receiver so it can be sent
                // inline. On older versions the action just opens the conversation, like tapping
                // the notification.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    replyPendingIntent = PendingIntent.getBroadcast(mainContext, intentRequestCode,
                            sendReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    replyPendingIntent = PendingIntent.getActivity(mainContext, intentRequestCode,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Title fallback: display name, then alias, then raw number. For example, an empty
                // display name and alias "Ann" give "Ann".
                String from;
                if (!NumberUtils.isEmpty(msg.getDisplayName())) {
                    from = msg.getDisplayName();
                } else if (!NumberUtils.isEmpty(msg.getAlias())) {
                    from = msg.getAlias();
                } else {
                    from = msg.getNumber();
                }
                ZangiContact c = null;
                // The contact service is only asked when the contact store exists. Otherwise, or
                // on a miss, AvatarManager is searched by the number formatted with the default
                // country code.
                if (contactStore != null) {
                    c = getInstance().getContactService().getContact(msg.getNumber());
                }
                if (c == null) {
                    c = AvatarManager.instance.findContactByNumber(PhoneNumberUtils.formatNumber(msg.getNumber(), PhoneNumberUtils.getDefaultCountryCode(), true));
                }
                Bitmap largeIcon = null;
                // For a known contact: the device photo, then the stored profile avatar file, made
                // circular. If neither decodes, a letter tile scaled to 40dp is used.
                if (c != null && c.getExtId() != null) {
                    largeIcon = loadContactPhoto(mainContext, c.getExtId());
                    if (largeIcon == null && c.getPpUriSuffix() != null) {
                        largeIcon = BitmapFactory.decodeFile(StoragePaths.profileImagesDir + c.getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
                    }
                    if (largeIcon != null) {
                        largeIcon = makeCircularBitmap(largeIcon);
                    } else {
                        largeIcon = getContactAvatar(c.getFirstName(), c.getLastName(), c.getExtId());
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
                    }
                } else if (msg.getNumber().equalsIgnoreCase("flow")) {
                    Bitmap icon1 = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.zangi_icon);
                    largeIcon = Bitmap.createScaledBitmap(icon1, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
                } else {
                    // For an unknown sender the profile, found by formatted number, may supply
                    // both a better display name and an avatar file stored under that number.
                    String toNumber = PhoneNumberUtils.formatNumber(msg.getNumber(), PhoneNumberUtils.getDefaultCountryCode(), true);

                    if (toNumber != null) {
                        Profile p = getInstance().getProfileService().getProfile(toNumber);
                        if (p != null) {
                            from = ProfileNames.getDisplayName(p, from);

                            if (p.getImg() != null && !p.getImg().isEmpty()) {
                                largeIcon = BitmapFactory.decodeFile(StoragePaths.profileImagesDir + toNumber + "/avatar.png", new BitmapFactory.Options());
                                // makeCircularBitmap passes null through, so an avatar file that
                                // fails to decode falls to the default avatar just below.
                                largeIcon = makeCircularBitmap(largeIcon);
                            }

                        }
                    }
                    if (largeIcon == null) {
                        largeIcon = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.default_contact_avatar);
                    }
                    // Every non-contact avatar is resized to 40dp here, including ones already
                    // circularized to that size.
                    largeIcon = Bitmap.createScaledBitmap(largeIcon, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
                }
                // Inline reply action with generated replies allowed. It is attached in the group
                // and one-to-one branches and not for the special sender.
                NotificationCompat.Action action =
                        new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                                replyLabel, replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();
                NotificationCompat.Action actionCall = new NotificationCompat.Action.Builder(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), callPi).build();

                NotificationCompat.Builder notifBuilder;
                // There are three layouts. The special sender gets no actions, and inbox lines
                // whenever the list exists, whatever the preview setting. Groups get a reply
                // action, sender-prefixed text, and inbox lines only with preview on. One-to-one
                // chats get reply and call actions and are marked group summary.
                if (msg.getNumber().equalsIgnoreCase("flow")) {
                    notifBuilder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION")
                            .setSmallIcon(icon)
                            .setDefaults(6)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setTicker("Flow: " + messageText)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .setContentTitle("Flow")
                            .setContentText(messageText)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setLights(Color.BLUE, 100, 3000)
                            .setNumber(messagesCount)
                            .setLargeIcon(largeIcon);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    if (lastMessagesList != null) {
                        for (int i = 0; i < lastMessagesList.size(); i++) {
                            inboxStyle.addLine(lastMessagesList.get(i));
                        }
                        notifBuilder.setStyle(inboxStyle);
                    }

                } else if (msg.isGroup()) {
                    // The sender shown is the author of the conversation's last stored message,
                    // not a field of msg. The fallback label is that message's email, or "+" plus
                    // its sender number.
                    ZangiMessage message = getMessageService().getConversation(msg.getChatId()).getLastMessage();
                    String fromGroup;
                    if (TextUtils.isEmpty(message.getEmail())) {
                        fromGroup = "+" + message.getFrom();
                    } else {
                        fromGroup = message.getEmail();
                    }

                    // Name order: contact name, then profile first and last name, then the
                    // fallback label. For example, a null first name and last name "Lee" give "
                    // Lee", which has a leading space and is kept because its trimmed form is not
                    // empty. If both names are empty, the fallback label is used.
                    ZangiContact vc = ContactService.getInstance().getContact(message.getFrom());
                    if (vc == null) {
                        Profile p = getProfileService().getProfile(message.getFrom());
                        if (p == null) {
                            senderName = fromGroup;
                        } else {
                            String fName = p.getFirstName() == null ? "" : p.getFirstName();
                            String lName = p.getLastName() == null ? "" : " " + p.getLastName();
                            if (TextUtils.isEmpty(fName.trim())) {
                                senderName = lName;
                            } else {
                                senderName = fName + lName;
                            }
                            if (TextUtils.isEmpty(senderName.trim())) {
                                senderName = fromGroup;
                            }
                        }
                    } else {
                        senderName = vc.getName();
                    }
                    notifBuilder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION")
                            .setSmallIcon(icon)
                            .setDefaults(6)
                            .setTicker(from + ": " + messageText)
                            .setAutoCancel(true)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(pi)
                            .setContentTitle(from)
                            .setContentText(senderName.concat(": ").concat(messageText))
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(action).setNumber(messagesCount)
                            .setPriority(NotificationCompat.PRIORITY_HIGH).setLargeIcon(largeIcon);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    // For chat ids containing this literal, the builder's public action list is
                    // cleared, so the notification shows no buttons.
                    if (msg.getChatId().contains("flow")) {
                        notifBuilder.mActions.clear();
                    }
                    // With preview off, the group notification keeps plain single-line text and no
                    // message lines.
                    if (showPreview && lastMessagesList != null) {
                        for (int i = 0; i < lastMessagesList.size(); i++) {
                            inboxStyle.addLine(lastMessagesList.get(i));
                        }
                        notifBuilder.setStyle(inboxStyle);
                    }
                } else {
                    notifBuilder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION")
                            .setSmallIcon(icon)
                            .setDefaults(6)
                            .setTicker(from + ": " + messageText)
                            .setAutoCancel(true)
                            .setColor(mainContext.getResources()
                                    .getColor(R.color.app_main_color))
                            .setContentIntent(pi)
                            .setContentTitle(from)
                            .setContentText(messageText)
                            .setLights(Color.BLUE, 100, 3000)
                            .setNumber(messagesCount)
                            .addAction(action)
                            .setGroupSummary(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .addAction(actionCall)
                            .setLargeIcon(largeIcon);

                    // Unlike the group branch, an InboxStyle is set whenever preview is on, even
                    // when there are no lines to add.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    if (msg.getChatId().contains("flow")) {
                        notifBuilder.mActions.clear();
                    }
                    if (showPreview) {
                        if (lastMessagesList != null) {
                            for (int i = 0; i < lastMessagesList.size(); i++) {
                                inboxStyle.addLine(lastMessagesList.get(i));
                            }
                        }
                        notifBuilder.setStyle(inboxStyle);
                    }
                }
                // No sound is set on the builder while a call is active or ringing, so a message
                // does not play over the call.
                if (!(getAvService().isCallActive() || getAvService().isRinging())) {
                    notifBuilder.setSound(getSoundUri(msg));
                }
                // Vibration off replaces the earlier defaults with lights only. The group and
                // message settings are separate keys.
                if (msg.isGroup()) {
                    boolean vibrate = AppSettings.getBoolean("com.x2one.flow.GROUP_VIBRATE", true);
                    if (!vibrate) {
                        notifBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    boolean vibrate = AppSettings.getBoolean("com.x2one.flow.MESSAGE_VIBRATE", true);
                    if (!vibrate) {
                        notifBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }
                notif = notifBuilder.build();
                // Sound off is applied after the build by setting the sound to the empty Uri. The
                // chosenSound check below compares against that same Uri to learn that sound was
                // turned off.
                if (msg.isGroup()) {
                    boolean s = AppSettings.getBoolean("com.x2one.flow.GROUP_SOUND", true);
                    if (!s) {
                        notif.sound = Uri.parse("");
                    }
                } else {
                    boolean s = AppSettings.getBoolean("com.x2one.flow.MESSAGE_SOUND", true);
                    if (!s) {
                        notif.sound = Uri.parse("");
                    }
                }
                // The built notification's priority is overridden by the default-priority setting:
                // true gives PRIORITY_DEFAULT, and false (the default) gives PRIORITY_HIGH.
                try {
                    if (Build.VERSION.SDK_INT > 15) {
                        boolean isTrue = AppSettings.getBoolean(AppConstants.notificationPriorityDefaultKey, false);
                        if (isTrue) {
                            notif.priority = Notification.PRIORITY_DEFAULT ;
                        } else {
                            notif.priority = Notification.PRIORITY_HIGH ;
                        }
                    }
                } catch (Exception e) {
                    Log.d("ENGINE","error message = " + e.getMessage());
                }
                // The sound and vibration given to the builder above (none while a call rings or runs, or with sound off).
                Uri chosenSound = Uri.parse("").equals(notif.sound) || getAvService().isCallActive() || getAvService().isRinging() ? null : getSoundUri(msg);
                // The vibration flag comes straight from the setting, matching the lights-only
                // choice made on the builder above.
                notif = toSettingsChannel(notif, chosenSound, AppSettings.getBoolean(msg.isGroup() ? "com.x2one.flow.GROUP_VIBRATE" : "com.x2one.flow.MESSAGE_VIBRATE", true));
                break;
            }
            // sync state
            case 19833895: {
                // Action code 3 on the main activity intent marks a tap on the sync-state
                // notification.
                notificationIntent.putExtra("action", 3);
                notif.defaults |= Notification.DEFAULT_SOUND;
                PendingIntent contentIntent = PendingIntent.getActivity(mainContext, call_type, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION").setContentIntent(contentIntent).setSmallIcon(icon)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(true).setContentTitle("Flow").setTicker(tickerText).build();
                break;
            }
            // call request from a contact
            case 19833897:
                // When the join-push setting is off, the call-request case returns null, and
                // postNotification then posts nothing.
                final boolean isEnabled = storageService.isEnabled(AppConstants.joinPushKey, AppConstants.joinPushDefault);
                if (!isEnabled) {
                    return null;
                }

                Intent navIntent = new Intent(mainContext, NavigationManagerActivity.class);

                // A null contact still gives a notification, just without the selected-contact
                // extra.
                ZangiContact mContact = (ZangiContact) obj;
                navIntent.putExtra(AppConstants.zangiAction, 3);
                if (mContact != null) {
                    navIntent.putExtra("com.x2one.flow.selectedcontactextid", mContact.getExtId());
                }
                PendingIntent navPi = PendingIntent.getActivity(mainContext, call_type, navIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION")
                        .setTicker(tickerText)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Flow")
                        .setAutoCancel(true)
                        .setSmallIcon(icon)
                        .setContentIntent(navPi)
                        .setContentText(tickerText)
                        .setDefaults(6)
                        .setLights(Color.BLUE, 100, 3000);

                if (!(getAvService().isCallActive() || getAvService().isRinging())) {
                    builder.setSound(getDefaultSoundUri());
                }
                // AvatarManager's selection is overwritten even with a null contact. The
                // removed-from-map flag is always reset to false.
                AvatarManager.instance.setSelectedContact(mContact);
                if (mContact != null) {
                    AvatarManager.instance.setSelectedExtId(mContact.getExtId());
                }
                AvatarManager.instance.setRemovedFromMap(false);
                // Building this notification also updates AvatarManager's selection and, when there
                // is a contact, notifies messaging listeners with the event and the contact's name.
                if (mContact != null) {
                    getMessagingService().notifyEvent(event, mContact.getName());
                }
                notif = builder.build();
                break;

            // missed calls
            case 19833899:

                Context context = ZangiApplication.getContext();

                Intent intent1 = new Intent(context, NavigationManagerActivity.class);
                RecentCall recentCall;

                String numStr = "";
                String ticketText = "";
                recentCall = (RecentCall) obj;
                // With no RecentCall the case breaks out, and the bare Notification made at the
                // top of the method is returned.
                if (recentCall == null) {
                    break;
                }
                boolean isSound = getConfigService().getBoolean(AppConstants.chatNotificationSoundKey, true);
                if (isSound) {
                    notif.defaults |= NotificationCompat.DEFAULT_SOUND;
                }
                // Number choice: an empty, non-null Zangi number uses the name. Otherwise an
                // empty, non-null name uses the number. Otherwise the Zangi number is used. For
                // example, Zangi number "" and name "Bob" give "Bob".
                String toNumber = "";
                if (recentCall.getZangiNumber() != null && recentCall.getZangiNumber().isEmpty()) {
                    toNumber = recentCall.getName();
                } else if (recentCall.getName() != null && recentCall.getName().isEmpty()) {
                    toNumber = recentCall.getNumber();
                } else {
                    toNumber = recentCall.getZangiNumber();
                }

                // The contact is looked up by the chosen number first, then by the recent call's
                // name.
                ZangiContact cont = getContactService().getContact(toNumber);
                if (cont == null) {
                    cont = getContactService().findContact(recentCall.getName());
                }

                // Titles are either exactly "Missed call" or "Missed calls (n)". For "Missed calls
                // (3)", the text before "(" is "Missed calls " and the ticker becomes "3 "
                // followed by the localized missed-calls title.
                if (recentCall.getTitle().equals("Missed call")) {
                    if (cont != null) {
                        numStr = cont.getName();
                    } else if (recentCall.getZangiNumber() != null) {

                        // For a single missed call, a Zangi number known to storage shows as "+"
                        // plus that number only when the name is empty. Otherwise the name is
                        // shown.
                        if ((storageService.findZangiNumber(recentCall.getZangiNumber()) != null) || (storageService.findContactNumbers(recentCall.getZangiNumber(), 1, 0).size() > 0)) {
                            if (TextUtils.isEmpty(recentCall.getName())) {
                                numStr = "+" + recentCall.getZangiNumber();
                            } else {
                                numStr = recentCall.getName();
                            }
                        } else {
                            numStr = recentCall.getName();
                        }
                    } else {
                        numStr = recentCall.getName();
                    }
                    ticketText = context.getString(R.string.missed_call_title);
                } else if (recentCall.getTitle().substring(0, recentCall.getTitle().indexOf("(")).equals("Missed calls ")) {
                    if (cont != null) {
                        numStr = cont.getName();
                    } else if (recentCall.getZangiNumber() != null) {
                        // For several missed calls, a known Zangi number wins over the name even
                        // when a name exists.
                        if (storageService.findZangiNumber(recentCall.getZangiNumber()) != null) {
                            numStr = "+" + recentCall.getZangiNumber();
                        } else if (storageService.findContactNumbers(recentCall.getZangiNumber(), 1, 0).size() > 0) {
                            numStr = "+" + recentCall.getZangiNumber();
                        } else {
                            numStr = recentCall.getName();
                        }
                    } else {
                        numStr = recentCall.getName();
                    }


                    if (numStr != null) {
                        ticketText = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    } else {
                        ticketText = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    }

                } else {
                    ticketText = recentCall.getTitle().substring(recentCall.getTitle().indexOf("(") + 1, recentCall.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    numStr = "";
                }
                RecentCall rc = recentCall;

                intent1.putExtra(AppConstants.zangiAction, 7);
                intent1.putExtra(AppConstants.missedCallDisplayNumberAction, recentCall.getNumber());
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi1 = PendingIntent.getActivity(mainContext, call_type, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                // A name longer than one character picks the layout with call and message buttons.
                // An empty name, a one-character name or null picks the plain layout.
                if (numStr != null && numStr.length() > 1) {
                    // A MsgNotification is built so that the message button opens the conversation
                    // the same way a message notification would.
                    MsgNotification msg = new MsgNotification();
                    if (rc.getName().length() == 0) {
                        msg.setDisplayName(rc.getNumber());
                    } else {
                        msg.setDisplayName(rc.getName());
                    }
                    msg.setNumber(rc.getNumber());
                    // With a known contact the number is given exactly one leading "+". For
                    // example, "123" and "+123" both become "+123".
                    if (cont != null) {
                        toNumber = rc.getZangiNumber();
                        msg.setDisplayName(cont.getName());
                        msg.setNumber("+" + rc.getNumber().replace("+", ""));
                        msg.setAlias(rc.getName());
                    } else if (rc.getZangiNumber() != null) {
                        // For a Zangi number storage does not know, the chat id is the number
                        // without its leading "+": "+4912" becomes "4912". The name check does not
                        // change this.
                        if ((storageService.findZangiNumber(rc.getZangiNumber()) == null) && (storageService.findContactNumbers(rc.getZangiNumber(), 1, 0).size() <= 0)) {
                            if (rc.getName().length() == 0) {
                                if (rc.getNumber().substring(0, 1).equals("+")) {
                                    toNumber = rc.getNumber().substring(1, rc.getNumber().length());
                                } else {
                                    toNumber = rc.getNumber();
                                }
                            } else {
                                if (rc.getNumber().substring(0, 1).equals("+")) {
                                    toNumber = rc.getNumber().substring(1, rc.getNumber().length());
                                } else {
                                    toNumber = rc.getNumber();
                                }

                            }
                        } else {
                            // A known Zangi number becomes both the chat id and, with "+", the
                            // message number. It is also the display name when the name is empty.
                            msg.setNumber("+" + rc.getZangiNumber());
                            if (TextUtils.isEmpty(rc.getName())) {
                                msg.setDisplayName("+" + rc.getZangiNumber());
                            } else {
                                msg.setDisplayName(rc.getName());
                            }
                            toNumber = rc.getZangiNumber();
                        }

                    } else {
                        if (rc.getName().length() == 0) {
                            if (rc.getNumber().substring(0, 1).equals("+")) {
                                toNumber = rc.getNumber().substring(1, rc.getNumber().length());
                            } else {
                                toNumber = rc.getNumber();
                            }
                        } else {
                            if (rc.getNumber().substring(0, 1).equals("+")) {
                                toNumber = rc.getNumber().substring(1, rc.getNumber().length());
                            } else {
                                toNumber = rc.getNumber();
                            }
                        }
                    }
                    // The chat id's hash is the message button's request code, so it shares
                    // PendingIntent identity with that chat's message notification intents.
                    msg.setChatId(toNumber);
                    Intent intent = new Intent(context, NavigationManagerActivity.class);

                    Intent callIntent = new Intent(context, CallActivity.class);
                    int intentRequestCode = (int) (toNumber.hashCode());

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.putExtra(AppConstants.callNumberAction, msg.getNumber());
                    callIntent.putExtra(AppConstants.displayNameAction, msg.getDisplayName());
                    callIntent.putExtra(AppConstants.aliasAction, rc.getName());
                    intent.putExtra(AppConstants.displayNameAction, msg.getDisplayName());
                    intent.putExtra(AppConstants.aliasAction, rc.getName());
                    intent.putExtra(AppConstants.zangiAction, 4);
                    intent.putExtra(AppConstants.unreadMsgAction, msg);
                    // Each intent carries a flag asking the target screen to hide the other kind
                    // of notification.
                    intent.putExtra(AppConstants.hideCallNotificationAction, true);
                    callIntent.putExtra(AppConstants.hideMsgNotificationFromMissedAction, true);
                    PendingIntent pi = PendingIntent.getActivity(mainContext, intentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The call button uses the type code as its request code. Its extras are
                    // therefore replaced by the next missed-call notification, whichever number
                    // that is for.
                    PendingIntent callPi = PendingIntent.getActivity(mainContext, call_type, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    // Tapping the body opens the missed-calls view (action 7) through pi1. The
                    // buttons call back or open the synthesized conversation.
                    builder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION").setDefaults(6)
                            .setTicker(ticketText).setSmallIcon(icon).setAutoCancel(true)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentTitle(ticketText).setContentIntent(pi1).setContentText(numStr)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), callPi)
                            .addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), pi);
                } else {
                    builder = new NotificationCompat.Builder(mainContext, "APP_NOTIFICATION").setDefaults(6)
                            .setTicker(ticketText).setSmallIcon(icon).setAutoCancel(true)
                            .setContentTitle(ticketText).setColor(mainContext.getResources().getColor(R.color.app_main_color)).setContentIntent(pi1).setContentText("")
                            .setLights(Color.BLUE, 100, 3000);
                }
                if (!(getAvService().isCallActive() || getAvService().isRinging())) {
                    builder.setSound(getDefaultSoundUri());
                }

                notif = builder.build();
                break;


            default:
                break;
        }
        return notif;
    }

    /**
     * Returns the bundled sound resource unless the custom message sound setting is on and the
     * system has a default notification sound.
     */
    private Uri getDefaultSoundUri() {
        Uri soundUri =Uri.parse("android.resource://com.x2one.flow/2131558415");
        boolean isCustomSound = AppSettings.getBoolean("com.x2one.flow.MESSAGE_SOUND_TYPE", false);
        Uri custamMsgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (isCustomSound && custamMsgSound != null) {
            soundUri = custamMsgSound;
        }
        return soundUri;
    }

    /**
     * From Android 8 the channel's sound and vibration are what the user gets (the builder's are dropped): the message
     * goes to the channel made for the sound and vibration the notification settings chose, created on first use.
     */
    private Notification toSettingsChannel(Notification notif, Uri sound, boolean vibrate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return notif;
        }
        // One channel per sound and vibration pair. String concatenation turns a null sound into
        // "null", so silent and sounding channels get different ids.
        String id = "APP_NOTIFICATION " + sound + (vibrate ? " vibrate" : "");
        Context context = ZangiApplication.getContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only missing channels are created, so an existing channel keeps whatever settings it
        // already has.
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
        // recoverBuilder turns the built notification back into a platform builder, so only the
        // channel id changes before rebuilding.
        return Notification.Builder.recoverBuilder(context, notif).setChannelId(id).build();
    }

    /**
     * Same choice as getDefaultSoundUri, but it reads the group or the message custom-sound
     * setting according to msg.
     */
    private Uri getSoundUri(MsgNotification msg) {
        Uri soundUri =Uri.parse("android.resource://com.x2one.flow/2131558415");
        Uri custamMsgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        boolean customGroupSound = AppSettings.getBoolean("com.x2one.flow.GROUP_SOUND_TYPE", false);
        boolean customMsgSound = AppSettings.getBoolean("com.x2one.flow.MESSAGE_SOUND_TYPE", false);
        if (msg.isGroup()) {
            if (customGroupSound && custamMsgSound != null) {
                soundUri = custamMsgSound;
            }
        } else {
            if (customMsgSound && custamMsgSound != null) {
                soundUri = custamMsgSound;
            }
        }
        return soundUri;
    }

    /**
     * Scales the input to a 40dp square, paints an opaque circle on a transparent ARGB_8888
     * canvas, then draws the bitmap with SRC_IN so only its pixels inside the circle remain. A
     * null input returns null. For example, a 120px square gives a circle centred at (60, 60) with
     * radius 60.
     */
    private Bitmap makeCircularBitmap(Bitmap input) {
        if (input == null) {
            return null;
        }

        Bitmap resourceBitmap = Bitmap.createScaledBitmap(input, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
        Bitmap output = Bitmap.createBitmap(resourceBitmap.getWidth(), resourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, resourceBitmap.getWidth(), resourceBitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(resourceBitmap.getWidth() / 2, resourceBitmap.getHeight() / 2, resourceBitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(resourceBitmap, rect, rect, paint);
        return output;
    }

    /**
     * Posting path for events that carry an event string, used by call requests. Messages get
     * their chat id's hash as the id. Other types use the type code, so a new one replaces the
     * previous one of that type.
     */
    private void postNotification(int call_type, int icon, String tickerText, Object obj, String event) {
        Notification notif = buildNotification(call_type, icon, tickerText, obj, event);
        if (notif == null)
            return;
        int notif_id = call_type;
        if (call_type == 19833893) {
            notif_id = ((MsgNotification) obj).getChatId().hashCode();
        }
        // Posting under the same id replaces the earlier notification instead of adding another.
        notificationManager.notify(notif_id, notif);

        ZangiApplication.acquirePartialWakeLock(100);
    }

    /**
     * Same as postNotification but with an empty event string. The missed-call, message and
     * generic show methods use it.
     */
    private void postSimpleNotification(int call_type, int icon, String tickerText, Object obj) {
        Notification notif = buildNotification(call_type, icon, tickerText, obj, "");
        if (notif == null)
            return;
        int notif_id = call_type;
        if (call_type == 19833893) {
            notif_id = ((MsgNotification) obj).getChatId().hashCode();
        }
        notificationManager.notify(notif_id, notif);
        ZangiApplication.acquirePartialWakeLock(100);
    }

    /**
     * Posts on its own channel under the message type code. cancelMessageNotification therefore
     * removes it, while per-chat message notifications, which use hashed ids, are left alone.
     */
    public void showPostmanNotification(String tickerText, String body) {
        Intent intent = new Intent(getAppContext(), NavigationManagerActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getAppContext(), 19833893, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notifi = new NotificationCompat.Builder(getAppContext(), "APP_NOTIFICATION_POSTMAN")
                .setTicker(tickerText)
                .setColor(getAppContext().getResources().getColor(R.color.app_main_color))
                .setContentTitle(tickerText)
                .setSmallIcon(R.drawable.join_icon_notification)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(6)
                .setLights(Color.BLUE, 100, 3000)
                .build();
        final int notif_id = 19833893;
        notificationManager.notify(notif_id, notifi);
        ZangiApplication.acquirePartialWakeLock(100);
    }

    /**
     * Clears the image cache. No notifications are cancelled.
     */
    public void releaseResources() {
        ImageCache.clear();
    }

    /**
     * Builds a letter-tile avatar from the names and id, then passes it through
     * DimensionUtils.prepareAvatar.
     */
    public Bitmap getContactAvatar(String firstName, String lastName, long zuid) {
        LetterTileProvider bImageLoader = new LetterTileProvider(getAppContext(), true);
        Bitmap bitmap = bImageLoader.getAvatar(firstName, lastName, zuid);
        return DimensionUtils.prepareAvatar(bitmap);
    }

    /**
     * cancelAll already removes every notification this app posted. The explicit cancels before
     * and after it cover the fixed type codes by id.
     */
    public void cancelAllNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
        notificationManager.cancel(19833899);
        notificationManager.cancelAll();
        cancelMessageNotification();
    }

    /**
     * Cancels only the fixed message type id, not the per-chat notifications posted under a chat
     * id's hash.
     */
    public void cancelMessageNotification() {
        notificationManager.cancel(19833893);
    }

    /**
     * Reads the contact's photo blob from the Contacts provider's photo subdirectory. A null
     * cursor, no row or a null blob returns null. The cursor is closed in finally on every path
     * that opens it.
     */
    public Bitmap loadContactPhoto(Context context, long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri displayPhotoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(displayPhotoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Cancels by the id's hash. Passing a chat id matches the id a message notification for that
     * chat was posted under. Null or empty ids are ignored.
     */
    public void cancelNotification(String callId) {
        if (callId != null && !"".equals(callId)) {
            notificationManager.cancel(callId.hashCode());
        }
    }

    public void cancelMissedCallNotification() {
        notificationManager.cancel(19833899);
    }


    /**
     * Posts with no payload object, so it suits types whose build does not read obj, such as sync
     * state.
     */
    public void showNotification(int id, int icon, String tickerText) {
        postSimpleNotification(id, icon, tickerText, null);
    }

    /**
     * Returns the in-call notification without posting it. The caller decides how to show it.
     */
    public Notification buildInCallNotification(int icon, String inCallingValue) {
        return buildNotification(19833892, icon, inCallingValue, null, "");
    }

    /**
     * Returns the ongoing-call notification, built from the same layout as the in-call one,
     * without posting it.
     */
    public Notification buildOngoingCallNotification(int icon, String oId) {
        return buildNotification(19833898, icon, oId, null, "");
    }

    /**
     * Both call notifications are removed only while the signal connection reports disconnected.
     */
    public void cancelCallNotificationsIfOffline() {
        if (!SignalState.isConnected()) {
            notificationManager.cancel(19833892);
            notificationManager.cancel(19833898);
        }
    }

    /**
     * Routed through postNotification so the event string reaches the messaging listeners for a
     * non-null contact.
     */
    public void showCallRequestNotification(int icon, String tickerText, ZangiContact contact, String event) {
        postNotification(19833897, icon, tickerText, contact, event);
    }

    public void showMissedCallNotification(int icon, Object obj) {
        // Clears the notification with tag "1" and id 0 before posting the missed call.
        notificationManager.cancel("1", 0);
        postSimpleNotification(19833899, icon, null, obj);
    }


    /**
     * Time of the last message notification request, -1 until the first one. It is static, so it
     * is shared process-wide.
     */
    private static long messageNotiftime = -1;

    public void showMessageNotification(int icon, Object obj) {
        // Clears the notification with tag "0" and id 0, then records the time, before posting the
        // new message.
        notificationManager.cancel("0", 0);
        messageNotiftime = System.currentTimeMillis();

        postSimpleNotification(19833893, icon, null, obj);
    }

    /**
     * Lazily creates the StorageImpl on first call and returns the same object afterwards.
     */
    public StorageApi getStorage() {
        if (storage == null)
            storage = new StorageImpl();
        return storage;
    }

    /**
     * Double-checked locking: the unsynchronised first check skips the lock once the cache exists,
     * and the second check inside the lock stops two threads from each creating one.
     */
    public CacheApi getDataStore() {
        if (dataStore == null) {
            synchronized (NotificationEngine.class) {
                if (dataStore == null) {
                    dataStore = new CacheImpl(ZangiApplication.getContext());
                }
            }
        }
        return dataStore;
    }

    @Override
    public synchronized void setMuted(boolean muted) {
        // The microphone and call-service mute are only touched when the state actually changes.
        // The base class is updated on every call.
        if (this.muted != muted) {
            getCallService().muteMicrophone(muted);
            getCallService().applyMute(muted);
        }
        super.setMuted(muted);
    }

    /**
     * Removes the in-call and ongoing-call notifications whatever the connection state.
     */
    public void cancelCallNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
    }

    /**
     * Removes the call-request notification posted under its type code.
     */
    public void cancelIncomingCallNotification() {
        notificationManager.cancel(19833897);
    }
}
