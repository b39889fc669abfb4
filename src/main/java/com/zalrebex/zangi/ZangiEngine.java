package com.zalrebex.zangi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Logger;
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
import com.zalrebex.zangi.core.services.impl.NativeEngineBridge;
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
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.data.StorageApi;
import com.zalrebex.zangi.data.impl.StorageImpl;
import com.zalrebex.zangi.record.impl.RecordServiceImpl;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.RegistrationEventAction;
import com.zalrebex.zangi.screens.settings.CreditWebViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * The engine: holds the app's services and the native engine's life cycle. NotificationEngine is
 * its only concrete class; Engine, ZangiServices and AppEngine are the same object under other names.
 *
 * The public field {@code storage} is the storage service (Kotlin's {@code ZangiEngine...storage});
 * NotificationEngine.getStorage() is the screen service (StorageApi).
 */
public abstract class ZangiEngine implements Engine {

    private static final String TAG = ZangiEngine.class.getSimpleName();
    /** The asset folder whose files the native engine needs in its data directory. */
    static final String ENGINE_ASSETS = "engine";

    protected static ZangiEngine instance;

    public boolean started;
    public boolean muted;
    public final StorageService storageService;
    public final StorageService storage;
    public final ContactService contactStore;
    public final NotificationManager notificationManager;

    private SoundService soundService;
    private CallService callService;
    private CallAudioService callAudioService;
    private MediaService mediaService;
    private RecordServiceImpl recordService;
    private RecentService recentService;
    private StorageApi screenService;
    private GiphyService giphyService;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean foregroundServiceRunning;
    private int foregroundNotificationId;

    protected ZangiEngine() {
        Context context = ZangiApplication.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        storageService = StorageService.getInstance();
        storage = storageService;
        contactStore = ContactService.getInstance();
        ZangiWrapper.setCallback(NativeEngineBridge.getInstance());
    }

    public static ZangiEngine getInstance() {
        return NotificationEngine.getInstance();
    }

    /** Copies the native engine's files (assets under "engine/") into its data directory once. */
    public static void installAssets(String appDataPath, AssetManager assetManager) {
        try {
            String[] names = assetManager.list(ENGINE_ASSETS);
            if (names == null) {
                return;
            }
            File dir = new File(appDataPath, ENGINE_ASSETS);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            for (String name : names) {
                File target = new File(dir, name);
                if (target.exists()) {
                    continue;
                }
                try (InputStream in = assetManager.open(ENGINE_ASSETS + "/" + name);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    target.delete();
                    throw e;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "installAssets " + e.getMessage());
        }
    }

    // ---- life cycle

    /** Starts the native engine and signs in with the saved identity, if any. */
    public synchronized boolean start() {
        boolean result = ZangiWrapper.start();
        started = result;
        if (result) {
            NetworkService.getInstance().start();
            getConnectionService().connect();
        }
        return result;
    }

    public synchronized boolean stop() {
        getConnectionService().disconnect();
        started = false;
        return ZangiWrapper.stop();
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public Context getAppContext() {
        return ZangiApplication.getContext();
    }

    public Context getMainContext() {
        return ZangiApplication.getContext();
    }

    public Context getContext() {
        return ZangiApplication.getContext();
    }

    public boolean isInBackground() {
        return ZangiApplication.isAppInBackground();
    }

    /** Whether what the engine is starting now (e.g. a call screen) started with no screen of the app in front. */
    public boolean wasStartedFromBackground() {
        return ZangiApplication.isAppInBackground();
    }

    public Activity getMainActivity() {
        return HomeActivity.getInstance();
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** After REGISTRATION_OK: messages queued while offline go out. */
    public void onRegistered() {
        getMessagingService().onRegistered();
    }

    public void onRegistrationEvent(ZangiRegistrationEventArgs args) {
        new RegistrationEventAction(args).invoke(getAppContext());
    }

    /** A network change: a started engine signs in again when the network is back. */
    public void handleNetworkChange() {
        if (started && getNetworkService().isConnected()) {
            getConnectionService().connect();
        }
    }

    public void onServiceError(String error, String errorType, String errorReason) {
        Logger.e(TAG, "service error " + error + " " + errorType + " " + errorReason);
        final String text = error != null ? error : errorReason;
        if (text != null) {
            ZangiApplication.getMainHandler().post(() -> Toast.makeText(getAppContext(), text, Toast.LENGTH_LONG).show());
        }
    }

    /** The call could not go out for lack of credit: the credit page opens. */
    public void showNoCreditScreen() {
        getScreenService().showFragment(CreditWebViewFragment.class, null);
    }

    /** Cancels the missed-call notification once no missed call is left unseen. */
    public void updateMissedCallNotification() {
        if (getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0) == 0) {
            cancelMissedCallNotification();
        }
    }

    /** Shows the call notification (outgoing 19833892 / in call 19833898), as the foreground of NativeService. */
    public synchronized void startForegroundService(int id, int icon, String text) {
        if (foregroundServiceRunning) {
            return;
        }
        android.app.Notification notification = id == 19833898 ? buildOngoingCallNotification(icon, text) : buildInCallNotification(icon, text);
        foregroundServiceRunning = true;
        foregroundNotificationId = id;
        if (!ZangiNativeService.showForeground(id, notification)) {
            notificationManager.notify(id, notification);
        }
    }

    public synchronized void stopForegroundService() {
        if (!foregroundServiceRunning) {
            return;
        }
        foregroundServiceRunning = false;
        ZangiNativeService.hideForeground();
        notificationManager.cancel(foregroundNotificationId);
    }

    public abstract android.app.Notification buildInCallNotification(int icon, String text);

    public abstract android.app.Notification buildOngoingCallNotification(int icon, String text);

    // ---- services

    public ConfigurationService getConfigurationService() {
        return ConfigurationService.getInstance();
    }

    public ConfigurationService getConfigService() {
        return getConfigurationService();
    }

    public ConfigurationService getSettingsService() {
        return getConfigurationService();
    }

    public ConfigurationService getSettings() {
        return getConfigurationService();
    }

    public ConfigurationService getPreferences() {
        return getConfigurationService();
    }

    public ConfigurationService getPreferenceService() {
        return getConfigurationService();
    }

    public ConfigurationService getDefaultConfigurationService() {
        return ConfigurationService.getDefaults();
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public StorageService getContactStorage() {
        return storageService;
    }

    public StorageService getMessagesService() {
        return storageService;
    }

    public ContactService getContactService() {
        return contactStore;
    }

    public ContactService getContactStore() {
        return contactStore;
    }

    public ContactService getZangiContactService() {
        return contactStore;
    }

    public ServiceContainer getServiceContainer() {
        return ServiceContainer.getInstance();
    }

    public ProfileNames getProfileService() {
        return ProfileNames.getInstance();
    }

    public ProfileNames getZangiProfileService() {
        return getProfileService();
    }

    public ProfileNames getAvatarService() {
        return getProfileService();
    }

    public MessagingService getMessagingService() {
        return MessagingService.getInstance();
    }

    public MessagingService getChatService() {
        return getMessagingService();
    }

    public MessagingService getContactsService() {
        return getMessagingService();
    }

    public MessagingService getConversationService() {
        return getMessagingService();
    }

    public MessagingService getMessageService() {
        return getMessagingService();
    }

    public MessagingService getGifService() {
        return getMessagingService();
    }

    public synchronized GiphyService getGiphyService() {
        if (giphyService == null) {
            giphyService = new GiphyService();
        }
        return giphyService;
    }

    public MessagingService getGroupChatService() {
        return getMessagingService();
    }

    public GroupManager getGroupManager() {
        return GroupManager.getInstance();
    }

    public PresenceService getPresence() {
        return PresenceService.getInstance();
    }

    public RegistrationService getRegistrationService() {
        return RegistrationService.getInstance();
    }

    public SignallingService getSignallingService() {
        return SignallingService.getInstance();
    }

    public ConnectionService getConnectionService() {
        return ConnectionService.getInstance();
    }

    public NetworkService getNetworkService() {
        return NetworkService.getInstance();
    }

    public NotificationService getNotificationService() {
        return NotificationService.getInstance();
    }

    public MuteService getMuteService() {
        return MuteService.getInstance();
    }

    public MuteService getConversationSettingsService() {
        return getMuteService();
    }

    public BlockListService getBlockListService() {
        return BlockListService.getInstance();
    }

    public BlockListService getBlockContactService() {
        return getBlockListService();
    }

    public BlockListService getBlockService() {
        return getBlockListService();
    }

    public BlockListService getFavoriteService() {
        return getBlockListService();
    }

    public StorageApi getScreenService() {
        if (screenService == null) {
            screenService = new StorageImpl();
        }
        return screenService;
    }

    public synchronized SoundService getSoundService() {
        if (soundService == null) {
            soundService = new SoundService();
        }
        return soundService;
    }

    public synchronized CallService getCallService() {
        if (callService == null) {
            callService = new CallService();
        }
        return callService;
    }

    public CallService getAvService() {
        return getCallService();
    }

    public synchronized CallAudioService getCallAudioService() {
        if (callAudioService == null) {
            callAudioService = new CallAudioService();
        }
        return callAudioService;
    }

    public synchronized MediaService getMediaService() {
        if (mediaService == null) {
            mediaService = new MediaService();
        }
        return mediaService;
    }

    public MediaService getZangiMediaRoutingService() {
        return getMediaService();
    }

    public synchronized RecordServiceImpl getRecordService() {
        if (recordService == null) {
            recordService = new RecordServiceImpl();
        }
        return recordService;
    }

    public synchronized RecentService getRecentService() {
        if (recentService == null) {
            recentService = new RecentService();
        }
        return recentService;
    }
}
