/*
 * Gathers string keys, intent and broadcast action names, request codes, boolean switches, an
 * email regex and a dialog width as public static fields with no methods, so other classes read
 * and write the members directly. Apart from the final strings and patterns, every field is
 * mutable: the initializers only give start values, and any later assignment changes the value for
 * the whole process, with no locking and nothing here that saves it. dialogWidth is computed once,
 * when the class is first loaded; for a 1080-pixel-wide screen it is 918 after the cast drops the
 * fraction, and later screen changes do not update it.
 */
package com.zalrebex.zangi.core.common;

import java.util.regex.Pattern;

/**
 * This class contains all constants of application
 *
 */
public class AppConstants {

	/**
	 * A static final String set from a literal is a compile-time constant, so Java copies its
	 * value into each class that uses it; changing it means recompiling those classes, not just
	 * this one.
	 */
	public static final String keyPartOne = "YOUR_AWS_ACCESS_KEY_ID";
	/**
	 * Final like keyPartOne, so unlike most fields here it cannot be reassigned at runtime.
	 */
	public static final String keyPartTwo = "YOUR_AWS_SECRET_ACCESS_KEY";
	/** Width of the app's dialogs: 85% of the screen width, in pixels. */
	public static int dialogWidth = (int) (android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels * 0.85f);
	/**
	 * The lettered switches are plain static booleans; in this first group flagB, flagG, flagI,
	 * flagJ, flagL, flagO and flagP start false, and the rest, joinNotificationFeature included,
	 * start true.
	 */
	public static boolean flagA = true;
	public static boolean flagB = false;
	public static boolean flagBO = true;
	public static boolean flagC = true;
	public static boolean flagD = true;
	public static boolean joinNotificationFeature = true;
	public static boolean flagF = true;
	public static boolean flagG = false;
	public static boolean flagH = true;
	public static boolean flagI = false;
	public static boolean flagJ = false;
	public static boolean flagK = true;
	public static boolean flagL = false;
	public static boolean flagM = true;
	public static boolean flagN = true;
	public static boolean flagO = false;
	public static boolean flagP = false;
	public static boolean flagQ = true;

	/**
	 * In this second group only flagLowerL, flagLowerM, flagLowerP, flagLowerQ and flagLowerR
	 * start false and all others start true; as above, these are only initial values.
	 */
	public static boolean flagLowerB = true;
	public static boolean flagLowerC = true;
	public static boolean flagLowerD = true;
	public static boolean flagLowerE = true;
	public static boolean flagLowerF = true;
	public static boolean flagLowerG = true;
	public static boolean flagLowerH = true;
	public static boolean flagLowerI = true;
	public static boolean flagLowerJ = true;
	public static boolean flagLowerK = true;
	public static boolean flagLowerL = false;
	public static boolean flagLowerM = false;
	public static boolean flagLowerN = true;
	public static boolean flagLowerO = true;
	public static boolean flagLowerP = false;
	public static boolean flagLowerQ = false;
	public static boolean flagLowerR = false;
	public static boolean flagLowerS = true;
	public static boolean flagLowerT = true;
	public static boolean flagLowerU = true;
	public static boolean flagLowerV = true;
	public static boolean flagLowerW = true;
	public static boolean flagLowerX = true;
	public static boolean flagLowerY = true;
	public static boolean flagLowerZ = true;



	/**
	 * Another compile-time constant that Java inlines into its users like keyPartOne; the strings
	 * that follow it, up to the email patterns, are all non-final.
	 */
	public final static String keyMaterial = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * The key text holds a space and upper case, and string keys match only on exact,
	 * case-sensitive equality, so it must be used exactly as written.
	 */
	public static String missedCallsCountKey = "MISSED CALLS";
	/**
	 * The four request codes all differ; a new code should differ too, since a handler matching on
	 * the code alone could not tell two equal ones apart.
	 */
	public static int requestCodeDefault = 1001;
	public static int requestCodeMissedCall = 4004;
	public static int requestCodeCallNotification = 4005;
	public static int requestCodeCallScreen = 4114;

	/**
	 * Action and key values are compared as whole strings, so the value, not the field name, is
	 * what other code must match; this one ends in lower-case unreadMsg while most neighbours end
	 * in upper case.
	 */
	public static String unreadMsgAction = "com.x2one.flow.unreadMsg";
	public static String callingAction = "com.x2one.flow.CALLING_ACTION";
	public static String stickersGroupIdKey = "STICKERS_GROUP_ID";
	/**
	 * Its value starts with the full value of hideMsgNotificationAction below, so only an exact
	 * comparison tells the two apart; a prefix or contains test would match both.
	 */
	public static String hideMsgNotificationFromMissedAction = "com.x2one.flow.HIDE_MSG_NOTIFICATION_FROM_MISSED";

	public static String hideMsgNotificationAction = "com.x2one.flow.HIDE_MSG_NOTIFICATION";
	public static String hideCallNotificationAction = "com.x2one.flow.HIDE_CALL_NOTIFICATION";

	/**
	 * These two values start with the text of callingAction, so again only whole-string equality
	 * separates them from it.
	 */
	public static String callingActionDisplayNameAction = "com.x2one.flow.CALLING_ACTION_DISPLAY_NAME";
	public static String callingActionDisplayEmailAction = "com.x2one.flow.CALLING_ACTION_DISPLAY_EMAIL";
	public static String callNumberAction = "com.x2one.flow.CALL_NUMBER";
	public static String displayNameAction = "com.x2one.flow.DISPLAY_NAME";
	public static String aliasAction = "com.x2one.flow.ALIAS";
	public static String fromMessageNotificationAction = "com.x2one.flow.FROM_MESSAGE_NOTIFICATION";

	public static String rateShareInviteScreenStateAction = "com.x2one.flow.RATE_SHARE_INVITE_SCREEN_STATE";
	public static String rateShareInviteLastTimeAction = "com.x2one.flow.RATE_SHARE_INVITE_LAST_TIME";
	public static String rateShareInviteLaterIncrementAction = "com.x2one.flow.RATE_SHARE_INVITE_LATER_INCREMENT";
	
	public static String callScreenAction = "com.x2one.flow.callScreen";

	public static String keyboardHeightKey = "KEYBOARD_HEIGHT";
	public static String quickChatEnableKey = "QUICK_CHAT_ENABLE";
	public static String switchToLeftKey = "SWITCH_TO_LEFT";
    public static String joinPushKey = "JOIN_PUSH";
    public static boolean joinPushDefault = true;
    public static String notificationPriorityDefaultKey = "com.x2one.flow.NOTIFICATION_PRIORITY_DEFAULT";
    /**
     * These three values mix lowerCamel and PascalCase text, and lookups are case-sensitive, so a
     * key spelled syncdone would not match syncDoneKey.
     */
    public static String lastSyncTimeKey = "lastSyncTime";
    public static String syncDoneKey = "SyncDone";
    public static String syncingKey = "Syncing";
	
	public static String forSmsKey = "forSMS";
	public static String forSmsAddToChatKey = "forSMSaddtochat";
	/**
	 * Holds a fully qualified class name as plain text; renaming or moving that class does not
	 * change this string, so the two have to be kept in step by hand, and resolving the class by
	 * this name fails if they differ.
	 */
	public static String recentGroupClassName = "com.zalrebex.zangi.core.model.recent.ZangiRecentGroup";
	public static String showStatusIconKey = "showStatusIcon";
	
    public static String pinCodeFromSmsAction = "com.x2one.flow.pin_code_from_sms";
    public static String chatSettingsSoundKey = "CHAT_SETTINGS_SOUND";
    public static String chatNotificationSoundKey = "CHAT_NOTIFICATION_SOUND";
    public static String currentTabAction = "com.x2one.flow.CURRENT_TAB";
    public static String turnOnLocalVideoAction = "com.x2one.flow.TURN_ON_LOCAL_VIDEO";
    /**
     * The value is spelled differently from the field name; only the value is matched, and
     * countryItemClickAction below shares the same ending.
     */
    public static String afterCountryItemClickAction = "com.x2one.flow.AFTER_COUNTRY_ITEM_CKICK";
    public static String countryItemClickAction = "com.x2one.flow.COUNTRY_ITEM_CKICK";
    
    public static String locationLatitudeKey = "LOCATION_LATITUDE";
    public static String locationLongitudeKey = "LOCATION_LONGTITUDE";
    public static String showChatInVideoCallAction = "com.x2one.flow.SHOW_CHAT_IN_VIDEO_CALL";
    public static String tabChangedAction = "com.x2one.flow.TAB_CHANGED";
    public static String missedPushNotifyAction = "com.x2one.flow.MISSED_PUSH_NOTIFY";
    public static String missedCallDisplayNumberAction = "com.x2one.flow.MISSED_CALL_DISPLAY_NUMBER";
    public static String missedCallAliasNumberAction = "com.x2one.flow.MISSED_CALL_ALIAS_NUMBER";
    /**
     * The values of callVideoKey and callVideoActionKey mix upper and lower case in their first
     * word; both are matched case-sensitively, and the second starts with the first.
     */
    public static String callVideoKey = "CAll_VIDEO";
    public static String callVideoActionKey = "CAll_VIDEO_ACTION";
    public static String currentCountryKey = "CURRENT_COUNTRY";
    public static String zangiAction = "com.x2one.flow.zangiAction";
    public static String firstLoginSuccessKey = "FIRST_LOGIN_SUCCSES";
    public static String sandedGiftCountKey = "SANDED_GIFT_COUNT";
    public static String phoneNumberFromEditTextKey = "PHONE_NUMBER_FROM_EDIT_TEXT";
    public static String missedCallMapKey = "MISSED_CALL_MAP";
    public static String hashMapInPreferenceKey = "HASH_MAP_IN_PREFERANCE";
    public static String hashMapFromPreferenceKey = "HASH_MAP_FROM_PREFERANCE";
    public static String stickerFeaturedBucketCompleteAction = "com.x2one.flow.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String stickerBucketIsReadyAction = "com.x2one.flow.STICKER_BUCKET_IS_READY";
	public static String stickerBucketIsFailedAction = "com.x2one.flow.STICKER_BUCKET_IS_FAILED";
    public static String updateViewAfterDownloadAction = "com.x2one.flow.UPDATE_VIEW_AFTER_DOWNLOAD";
    
    public static String downloadedBucketIdKey = "com.x2one.flow.DOWNLOADED_BUCKET_ID";
    
    public static String stickerDownloadBroadcastAction = "com.x2one.flow.sticker_download_broadcast";
    public static String updateRecentStickerListAction = "com.x2one.flow.UPDATE_RECENT_STICKER_LIST";
    public static String addNewRecentStickerAction = "com.x2one.flow.ADD_NEW_RECENT_STICKER";
    public static String bucketRedownloadShownKey = "BUCKET_REDOWNLOAD_SHOWN";
    public static String stickerBucketPurchasedAction = "com.x2one.flow.STICKER_BUCKET_PURCHASED";
    public static String purchasedBucketIdKey = "com.x2one.flow.PURCHASED_BUCKET_ID";
    
    public static String forwardMessageObjectAction = "com.x2one.flow.FORWARD_MESSAGE_OBJECT";
    public static String forwardMessageObjectsAction = "com.x2one.flow.FORWARD_MESSAGE_OBJECTS";
    public static String forwardMessageObjectIdsListKey = "com.x2one.flow.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String forwardMessageTitleKey = "com.x2one.flow.FORWARD_MESSAGE_TITLE";
    
    
    public static String currentJidFromQuickChatKey = "com.x2one.flow.CURRENTJID_FROM_QUICK_CHAT";
    public static String languageCodeKey = "com.x2one.flow.LANGUAGE_CODE";
    public static String stickerCountryCodeKey = "com.x2one.flow.STICKER_COUNTRY_CODE";
    public static String isLanguageChangeKey = "com.x2one.flow.IS_LANGUAGE_CHANGE";
    public static String loadOnlyNotZangiContactsKey = "com.x2one.flow.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    
    public static String minInvitationCountKey = "com.x2one.flow.MIN_INVITATION_COUNT";
    public static String invitationGiftCodeKey= "com.x2one.flow.INVITATION_GIFT_CODE";
    public static String invitationGiftMessageIdKey = "com.x2one.flow.INVITATION_GIFT_MESSAGE_ID";
    public static String sharingStickerIdKey = "com.x2one.flow.SHARING_STICKER_ID";
    public static String stickerShareAvailableKey = "com.x2one.flow.STICKER_SHARE_AVAILABLE";
    public static String stickerInviteAvailableKey = "com.x2one.flow.STICKER_INVITE_AVAILABLE";
    public static String callBackCallOutReceiverAction= "com.x2one.flow.CALL_BACK_CALL_OUT_RECIVER";
    public static String callBackCallOutEventAction= "com.x2one.flow.CALL_BACK_CALL_OUT_EVENT";
    public static String getRatesInfoNumberAction= "com.x2one.flow.GET_RATES_INFO_NUMBER";
    public static String currencyCodeValueKey = "com.x2one.flow.CURRENCY_CODE_VALUE";
    
    public static String thumbnailDownloadCompleteAction = "com.x2one.flow.THUMBNAIL_DOWNLOAD_COMLETE";
    
    /**
     * The first of these three values is a prefix of the other two, so they are told apart only by
     * whole-string equality.
     */
    public static String backgroundsVersionKey = "com.x2one.flow.BACKGROUNDS_VERSION";
    public static String backgroundsVersionValueKey = "com.x2one.flow.BACKGROUNDS_VERSION_VALUE";
    public static String backgroundsVersionLocaleValueKey = "com.x2one.flow.BACKGROUNDS_VERSION_LOCALE_VALUE";
    public static String userPhoneNumberForMediaKey = "com.x2one.flow.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String zangiFileMessagesArrayKey = "com.x2one.flow.ZANGI_FILE_MESSAGES_ARRAY";
    public static String isFromSharedMediaKey = "com.x2one.flow.IS_FROM_SHARED_MEDIA";
    public static String padgerAdapterPositionKey = "com.x2one.flow.PADGER_ADAPTER_POSITION";
    
    public static String numpadAction = "com.x2one.flow.numpad";
    
    public static String userIndividualBackgroundKey = "com.x2one.flow.USER_INDIVIDUAL_BACKGROUND";
    /**
     * These four values are android.resource URIs; parsed with Uri.parse, each yields scheme
     * android.resource, the package as authority and the upper-case name as its single path
     * segment, and only that last segment differs between them.
     */
    public static String lowBandwidthModeResource = "android.resource://com.x2one.flow/TURN_ON_LOW_BANDWIDTH_MODE";
    public static String lowBandwidthModeWiWiResource = "android.resource://com.x2one.flow/TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    public static String lowBandwidthModeCellularResource = "android.resource://com.x2one.flow/TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String voipBlockingResource = "android.resource://com.x2one.flow/TURN_ON_VOIP_BLOCKING";
    
	public static String isFacebookShareCompleteForStickerKey = "com.x2one.flow.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";
	
	/**
	 * Email validation
	 */
    public static final Pattern emailPattern = Pattern.compile(
    		  "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
    		  Pattern.CASE_INSENSITIVE);

	/** The same pattern under the name the contact screens use. */
	public static final Pattern EMAIL_PATTERN = emailPattern;

	/** Extra with the number a contact screen hands on. */
	public static String NUMBER_EXTRA = "com.x2one.flow.NUMBER_EXTRA";

	/** Features of this build. */
	public static boolean SHOW_REG_PROFILE = true;
	/**
	 * In this block ALLOW_SELF_CHAT, ALWAYS_SIGN_IN_WITH_PASSWORD, USE_STORED_ACCESS_TOKEN and
	 * checkNumberWithPassword start false and every other switch starts true; none are final, so
	 * any class can flip them at runtime for the rest of the process.
	 */
	public static boolean ALLOW_SELF_CHAT = false;
	public static boolean ALWAYS_SIGN_IN_WITH_PASSWORD = false;
	public static boolean GETTING_STARTED_ENABLED = true;
	public static boolean GROUP_MODE_ENABLED = true;
	public static boolean RATE_SHARE_INVITE_ENABLED = true;
	public static boolean USE_STORED_ACCESS_TOKEN = false;
	public static boolean VIDEO_CALL_ENABLED = true;
	public static boolean addCreditButtonFeature = true;
	public static boolean balanceFeature = true;
	public static boolean buyCreditFeature = true;
	public static boolean callForwardingFeature = true;
	public static boolean changeLanguageFeature = true;
	public static boolean checkNumberWithPassword = false;
	public static boolean facebookLoginEnabled = true;
	public static boolean iabEnabled = true;
	public static boolean isCallBackEnabled = true;
	public static boolean lowBandwidthFeature = true;
	public static boolean passwordSettingsEnabled = true;
	public static boolean personalLayoutFeature = true;
	public static boolean preloadEnabled = true;
	public static boolean recentCallsEnabled = true;
	public static boolean showLanguageSettings = true;
	public static boolean stickersFeature = true;
	public static boolean webDeskFeature = true;
	public static boolean whyZangiFeature = true;

	/** Set while no conversation screen is open. */
	public static boolean conversationScreenClosed = true;

	/**
	 * Starts at 0, so compared against System.currentTimeMillis() the first difference equals the
	 * whole epoch time in milliseconds, far larger than any short interval; being one shared
	 * static, every caller reads and writes the same timestamp.
	 */
	public static long lastClickTime = 0;
}
