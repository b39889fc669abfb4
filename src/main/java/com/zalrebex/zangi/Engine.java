package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.services.impl.BlockListService;
import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.MediaService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.NetworkService;
import com.zalrebex.zangi.core.services.impl.PresenceService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.data.CacheApi;

/**
 * The app's engine as most screens name it: the one NotificationEngine. Every service getter
 * returns the one service of its kind; the names in a group are the same service.
 */
public interface Engine extends ZangiServices {

    static Engine getInstance() {
        return NotificationEngine.getInstance();
    }

    // ---- settings: one SharedPreferences store under every name
    ConfigurationService getConfigurationService();

    ConfigurationService getConfigService();

    ConfigurationService getSettings();

    // ---- storage (conversations, messages, contacts on disk)
    StorageService getStorageService();

    // ---- contacts
    ContactService getContactStore();

    ContactService getZangiContactService();

    // ---- profiles and avatars
    ProfileNames getProfileService();

    ProfileNames getZangiProfileService();

    ProfileNames getAvatarService();

    // ---- messaging, chats, conversations, GIFs, groups
    MessagingService getMessagingService();

    MessagingService getChatService();

    MessagingService getContactsService();

    MessagingService getConversationService();

    MessagingService getMessageService();

    MessagingService getGifService();

    PresenceService getPresence();

    // ---- sign-in, connection, network
    NetworkService getNetworkService();

    // ---- mute and block lists
    BlockListService getBlockContactService();

    BlockListService getBlockService();

    // ---- calls and media
    SoundService getSoundService();

    CallAudioService getCallAudioService();

    MediaService getZangiMediaRoutingService();

    // ---- the engine itself
    boolean stop();

    Context getMainContext();

    Context getContext();

    Activity getMainActivity();

    Activity getCurrentActivity();

    void setCurrentActivity(Activity activity);

    CacheApi getDataStore();

    void onRegistered();

    void onRegistrationEvent(ZangiRegistrationEventArgs args);

    void handleNetworkChange();

    void onServiceError(String error, String errorType, String errorReason);

    void showNoCreditScreen();

    // ---- notifications (NotificationEngine)
    void showMessageNotification(int icon, Object notification);

    void showMissedCallNotification(int icon, Object recentCall);

    void cancelAllNotifications();

    void cancelMissedCallNotification();

    void startForegroundService(int id, int icon, String text);

    void stopForegroundService();
}
