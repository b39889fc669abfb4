package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.services.MuteService;
import com.zalrebex.zangi.core.services.RegistrationService;
import com.zalrebex.zangi.core.services.impl.BlockListService;
import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.services.impl.CallService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.GroupManager;
import com.zalrebex.zangi.core.services.impl.MediaService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.NetworkService;
import com.zalrebex.zangi.core.services.impl.NotificationService;
import com.zalrebex.zangi.core.services.impl.PresenceService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.services.impl.RecentService;
import com.zalrebex.zangi.core.services.impl.ServiceContainer;
import com.zalrebex.zangi.core.services.impl.SignallingService;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.core.util.GiphyService;
import com.zalrebex.zangi.data.CacheApi;
import com.zalrebex.zangi.record.impl.RecordServiceImpl;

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

    ConfigurationService getPreferences();

    ConfigurationService getPreferenceService();

    /** The read-only store of default values. */
    ConfigurationService getDefaultConfigurationService();

    // ---- storage (conversations, messages, contacts on disk)
    StorageService getStorageService();

    StorageService getContactStorage();

    StorageService getMessagesService();

    // ---- contacts
    ContactService getContactStore();

    ContactService getZangiContactService();

    ServiceContainer getServiceContainer();

    // ---- profiles and avatars
    ProfileNames getProfileService();

    ProfileNames getZangiProfileService();

    ProfileNames getAvatarService();

    // ---- messaging, chats, conversations, GIFs, groups
    MessagingService getMessagingService();

    MessagingService getChatService();

    MessagingService getContactsService();

    MessagingService getContactsService2();

    MessagingService getConversationService();

    MessagingService getMessageService();

    MessagingService getGifService();

    GiphyService getGiphyService();

    MessagingService getGroupChatService();

    GroupManager getGroupManager();

    PresenceService getPresence();

    // ---- sign-in, connection, network
    RegistrationService getRegistrationService();

    SignallingService getSignallingService();

    ConnectionService getConnectionService();

    NetworkService getNetworkService();

    NotificationService getNotificationService();

    // ---- mute and block lists
    MuteService getMuteService();

    MuteService getConversationSettingsService();

    BlockListService getBlockContactService();

    BlockListService getBlockService();

    BlockListService getFavoriteService();

    // ---- calls and media
    SoundService getSoundService();

    CallService getCallService();

    CallService getAvService();

    CallAudioService getCallAudioService();

    MediaService getMediaService();

    MediaService getZangiMediaRoutingService();

    RecordServiceImpl getRecordService();

    RecentService getRecentService();

    // ---- the engine itself
    boolean start();

    boolean stop();

    boolean isStarted();

    void setMuted(boolean muted);

    Context getMainContext();

    Context getContext();

    Context getAppContext();

    boolean isInBackground();

    boolean wasStartedFromBackground();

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

    void updateMissedCallNotification();

    void cancelAllNotifications();

    void cancelMissedCallNotification();

    void cancelIncomingCallNotification();

    void cancelNotification(String id);

    void cancelCallNotifications();

    void startForegroundService(int id, int icon, String text);

    void stopForegroundService();
}
