/*
 * Invisible activity that routes the action code in its extras to contacts, a chat or the home tab
 * used for missed calls. When no home, calling or conversation host screen is alive, it passes its
 * extras to the splash activity in a fresh task, except for chat actions, which it routes itself.
 * Otherwise it routes at once. Routing stores the target tab both in MainZangiActivity's shared
 * arguments and in the intent extras before starting HomeActivity through the notification
 * engine's storage. The activity finishes itself in onPostResume.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.navigation.AppController;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

public class NavigationManagerActivity extends Activity {
	/**
	 * Action codes are read from the AppConstants.zangiAction extra; the splash activity uses the
	 * same values 3, 4 and 7.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		// All three checks are null only when none of the main screens is alive, so the launch is
		// treated as cold and normally handed to the splash activity.
		if (HomeActivity.getInstance() == null && CallingFragmentActivity.getInstance() == null && ConversationManager.INSTANCE.getHostActivityRef() == null) {
			// Posting runs the hand-over later on this thread, after onCreate has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = getIntent().getExtras();
					Intent intent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// NEW_TASK combined with CLEAR_TASK replaces any existing task, so the splash
					// activity becomes the root of a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					if (bundle != null) {
						intent.putExtras(bundle);
						// Chat actions skip the splash. For example, action 4 with no HomeActivity
						// alive ends in openConversationFromBundle inside handleAction.
						if (bundle.getInt(AppConstants.zangiAction) == ACTION_SHOW_SMS) {
							handleAction(getIntent());
							return;
						}
					}
					startActivity(intent);
				}
			});
		} else {
			handleAction(getIntent());
		}
	}

	private void handleAction(Intent intent) {
		Bundle bundle = intent.getExtras();
		// The key is checked with get first because getInt returns 0 for a missing key, the same
		// value as ACTION_NONE.
		if (bundle != null && bundle.get(AppConstants.zangiAction) != null) {
			Logger.d(TAG, "Action=" + bundle.getInt(AppConstants.zangiAction));
			switch (bundle.getInt(AppConstants.zangiAction)) {
				// Nothing happens while a call screen is open. Otherwise tab 2 is recorded in the
				// shared arguments and the extras, HomeActivity is started, and the incoming-call
				// notification is cancelled.
				case ACTION_SHOW_CONTSHARE_SCREEN:
					if (CallingFragmentActivity.getInstance() == null) {
						Bundle extras = getIntent().getExtras();
						extras.putSerializable("com.x2one.flow.NAVIGATION_TYPE", AppController.SHOW_CONTACT);
						extras.putInt("com.x2one.flow.CURRENT_TAB_POSITION", 2);
						MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 2);
						Intent intent1 = new Intent(AppConstants.currentTabAction);
						intent1.putExtras(extras);
						((NotificationEngine) NotificationEngine.getInstance()).getStorage().startActivity(HomeActivity.class, intent1, null, Boolean.valueOf(false));
						((NotificationEngine) NotificationEngine.getInstance()).cancelIncomingCallNotification();
					} else {
						Logger.d(TAG, "has calling activity");
					}
					break;

				case ACTION_SHOW_SMS:
					MsgNotification msgNotify = bundle.getParcelable(AppConstants.unreadMsgAction);
					// jid stays empty when the extras carry no MsgNotification, and that empty
					// value is still passed on.
					String jid = "";
					if (msgNotify != null) {
						jid = msgNotify.getJid();
					}
					if (getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false)) {
						NotificationEngine.getInstance().cancelMissedCallNotification();
					}
					// During a video call the chat is shown inside the call screen by a broadcast,
					// so the call is not left.
					if (CallingFragmentActivity.getInstance() != null && CallState.isVideoCall) {
						Logger.d(TAG, "!!!!!Start for video");
						sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.x2one.flow.c_jid", jid).putExtra("show", true));
					} else {
						Bundle extras = getIntent().getExtras();
						extras.putSerializable("com.x2one.flow.NAVIGATION_TYPE", AppController.SHOW_CHAT);
						Logger.d(TAG, "!!!!!Start direct");
						MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
						Intent intent1 = new Intent(AppConstants.currentTabAction);
						extras.putInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
						intent1.putExtras(extras);
						// With HomeActivity alive, the tab-0 intent is delivered to it; without
						// it, the conversation opens straight from the extras.
						if (HomeActivity.getInstance() != null) {
							((NotificationEngine) NotificationEngine.getInstance()).getStorage().startActivity(HomeActivity.class, intent1, null, Boolean.valueOf(false));
						} else {
							ConversationManager.INSTANCE.openConversationFromBundle(extras, null, null);
						}
					}
					break;
				case ACTION_SHOW_MISSED_CALL:
					if (CallingFragmentActivity.getInstance() == null) {
						// Stores false for this key; the splash activity stores true for it, so
						// later code can tell which path opened the missed-call notification.
						NotificationEngine.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);
						showHomeScreen(2);
						ZangiApplication.getContext().sendBroadcast(new Intent("com.x2one.flow.ScreenRecent.badge"));
					} else {
						Logger.d(TAG, "has calling activity");
					}
					break;
				// Codes 0, 1 and any unknown value do nothing.
				case ACTION_NONE:
				case ACTION_RESTORE_LAST_STATE:
				default:
			}
		}
	}

	/**
	 * Finishes each of the four screens tracked by the conversation manager whose reference still
	 * returns an activity, and skips null or cleared references.
	 */
	private void clearActivitiesForNewConversation() {
		if (ConversationManager.INSTANCE.getContactInfoRef() != null && ConversationManager.INSTANCE.getContactInfoRef().get() != null) {
			((ContactInfoActivity) ConversationManager.INSTANCE.getContactInfoRef().get()).finish();
		}

		if (ConversationManager.INSTANCE.getMapPickerRef() != null && ConversationManager.INSTANCE.getMapPickerRef().get() != null) {
			((MapLocationPicker) ConversationManager.INSTANCE.getMapPickerRef().get()).finish();
		}

		if (ConversationManager.INSTANCE.getFileGalleryRef() != null && ConversationManager.INSTANCE.getFileGalleryRef().get() != null) {
			((ZangiFileGalleryActivity) ConversationManager.INSTANCE.getFileGalleryRef().get()).finish();
		}

		if (ConversationManager.INSTANCE.getGroupMembersRef() != null && ConversationManager.INSTANCE.getGroupMembersRef().get() != null) {
			((GroupMembersActivity) ConversationManager.INSTANCE.getGroupMembersRef().get()).finish();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "!!!!!onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "!!!!!onResume");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// finishAfterTransition needs API 21, the first level above KITKAT_WATCH, so older devices
		// call finish instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			finishAfterTransition();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "!!!!!onDestroy");
	}

	/**
	 * idx is stored as the tab in both the shared arguments and the intent, for example 2 from the
	 * missed-call case. The action code and missed-call display number are copied from extras that
	 * handleAction has already checked are non-null.
	 */
	private void showHomeScreen(int idx) {
		Intent intent = new Intent(AppConstants.currentTabAction);
		MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", idx);
		intent.putExtra("com.x2one.flow.CURRENT_TAB_POSITION", idx);
		intent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		String number = getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberAction);
		intent.putExtra(AppConstants.missedCallDisplayNumberAction, number);

		((NotificationEngine) NotificationEngine.getInstance()).getStorage().startActivity(HomeActivity.class, intent, null, Boolean.valueOf(false));
	}

}
