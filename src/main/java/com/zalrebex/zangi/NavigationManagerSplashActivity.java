/*
 * Splash screen that shows the main layout and then routes the action code in its launch intent to
 * contacts, a chat or a home tab. It is the activity that the trampoline activity starts on a cold
 * start. Routing runs in onResume, so each return to this screen replays the action of the same
 * intent.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.navigation.AppController;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.x2one.flow.R;

public class NavigationManagerSplashActivity extends Activity {
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    private static final String TAG =  NavigationManagerSplashActivity.class.getCanonicalName();    
    private static final long delayTime = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
	
	private void handleAction(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.get(AppConstants.zangiAction) != null) {
			Logger.d(TAG, "Action=" + bundle.getInt(AppConstants.zangiAction));
			// There is no default case, so codes other than 3, 4 and 7 have no effect.
			switch (bundle.getInt(AppConstants.zangiAction)) {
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
				
				String jid = "";
				if (msgNotify != null) {
					jid = msgNotify.getJid();
				}
				
				if (getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false)) {
					NotificationEngine.getInstance().cancelMissedCallNotification();
				}
					
				// Chat routing tries, in order, a live conversation host in the foreground, the
				// video-call screen, a live HomeActivity, and finally a fresh HomeActivity.
				if (ConversationManager.INSTANCE.getHostActivityRef() != null && ConversationManager.INSTANCE.getHostActivityRef().get() != null && !NotificationEngine.getInstance().isInBackground()) {
					ConversationManager.INSTANCE.openConversationFromIntent(intent, null, null);
					Logger.d(TAG,"!!!!!Start from calling chat");
				} else if (CallingFragmentActivity.getInstance() != null && CallState.isVideoCall) {
					Logger.d(TAG,"!!!!!Start for video");
					sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.x2one.flow.c_jid", jid).putExtra("show", true));
				} else if (HomeActivity.getInstance() != null) {
					Bundle extras = getIntent().getExtras();
					// Without a host, HomeActivity shows a ConversationFragment with the extras.
					// With a host open on a different jid, screens are closed and the fragment is
					// shown only when isAllowedJid returns false. When the jids match, nothing
					// opens.
					if (ConversationManager.INSTANCE.getHostActivityRef() == null) {
						((NotificationEngine) NotificationEngine.getInstance()).getStorage().showFragment(ConversationFragment.class, extras);
						Logger.d(TAG,"!!!!!Start home 1");
					} else if (!ConversationManager.INSTANCE.getCurrentConversation().getJid().equals(jid)) {
						if (!ConversationManager.INSTANCE.isAllowedJid(jid)) {
							ConversationManager.INSTANCE.closeAllScreens();							
							((NotificationEngine) NotificationEngine.getInstance()).getStorage().showFragment(ConversationFragment.class, extras);
						}
						Logger.d(TAG,"!!!!!Start home 2");
					}
					Logger.d(TAG,"!!!!!Start home");
				} else {					
					Bundle extras = getIntent().getExtras();
					// No main screen is alive here, so HomeActivity is shown on tab 0 with
					// navigation type SHOW_CHAT.
					extras.putSerializable("com.x2one.flow.NAVIGATION_TYPE", AppController.SHOW_CHAT);
					Logger.d(TAG,"!!!!!Start direct");
					MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
					Intent intent1 = new Intent(AppConstants.currentTabAction);
					extras.putInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
					intent1.putExtras(extras);
					((NotificationEngine) NotificationEngine.getInstance()).getStorage().showActivity(HomeActivity.class, intent1, null);
				}
				break;
			case ACTION_SHOW_MISSED_CALL:	
				if (CallingFragmentActivity.getInstance() == null) {
					// Stores true so later code knows the missed-call notification was opened
					// through the splash path.
					NotificationEngine.getInstance().getConfigService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", true);
					showHomeScreen(2);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.x2one.flow.ScreenRecent.badge"));
				} else {
					Logger.d(TAG, "has calling activity");
				}
				break;
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent is not replaced here, so an intent delivered to a running instance is only
		// logged, and onResume keeps routing the original one.
		super.onNewIntent(intent);
		Logger.d(TAG, "!!!!!onNewIntent");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "!!!!!onResume");
		handleAction(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "!!!!!onDestroy");
	}
	
	/**
	 * Sends the tab index, action code and missed-call number in the intent, and the tab index
	 * also in the shared arguments, then shows HomeActivity with showActivity.
	 */
	private void showHomeScreen(int idx) {
		Intent intent = new Intent(AppConstants.currentTabAction);
		MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", idx);
		intent.putExtra("com.x2one.flow.CURRENT_TAB_POSITION", idx);
		intent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		String number = getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberAction);
		intent.putExtra(AppConstants.missedCallDisplayNumberAction, number);
		
		((NotificationEngine) NotificationEngine.getInstance()).getStorage().showActivity(HomeActivity.class, intent, null);
	}

}
