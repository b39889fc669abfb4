/*
 * Shows a chat's media messages full screen, one per page, and lets the user share, forward or
 * delete them and save or unsave GIFs. onCreate builds the message list, either from storage for a
 * chat jid or from a serialized list passed in, and hands it to MediaPagerAdapter together with an
 * AvatarCache that chooses between thumbnail and full file. Scrolling the pager refreshes the
 * toolbar's sender and date and the bottom bar's GIF controls. Two broadcast receivers and one
 * event bus listener swap updated messages into the list or pass transfer ids to the adapter. Ids
 * of messages deleted here are collected and returned as the activity result on back press.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.FileUtils;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.util.GiphyResult;
import com.zalrebex.zangi.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.zangi.screens.cache.AvatarCache;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.x2one.flow.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements View.OnClickListener, MediaPagerAdapter.MediaPagerAdapterListener, BottomBar.BottomBarDelegate {

	private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();

	private ImageView imgShare;
	private ViewPager viewPager;

	public static final String BUNDLE_MSG_ID = "message_id";
	public static final String BUNDLE_MSG_JID = "message_jid";

	private List<ZangiMessage> zangiFiles;
	private MediaPagerAdapter adapter;
	private String jid;

	/**
	 * Static, so it is shared by every instance; onCreate sets it from the intent extra only on
	 * the jid path, and the other path leaves the previous value.
	 */
	public static boolean isReverseOrderSort;
	public static final String isReverse_Order_Sort_Flag = "reverse_order";

	private Menu menu;
    private BottomBar bottomBar;
	/**
	 * Ids of messages deleted from the chat while this screen is open; onBackPressed returns them
	 * under "result", and the cast there relies on this being an ArrayList.
	 */
	private List<String> deletedMsgIds = new ArrayList<>();

	/**
	 * Points at the live activity from onCreate until onDestroy clears it.
	 */
	public static ApplicationGalleryBrowser sInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_application_gallery_browser);
		sInstance =this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
		final ApplicationGalleryBrowser browser = this;
		// The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE;
		// onDestroy unregisters it.
		EventCenter.EventBus.register(this, (EventCenter.EventName.CREATE_TRANSFER_ID), intent -> {
			browser.createTransferId((Intent) intent);
			return Unit.INSTANCE;
		});
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		int position = 0;
		// Either the whole chat is loaded from storage by jid and the start page is found by
		// message id, or a ready list and start index come in the extras.
		if(!getIntent().getBooleanExtra(AppConstants.isFromSharedMediaKey, false)) {
			jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
			String messageId = getIntent().getStringExtra(BUNDLE_MSG_ID);
			zangiFiles = NotificationEngine.getInstance().getStorageService().getMessagesByJid(jid, false);
			isReverseOrderSort = getIntent().getBooleanExtra(isReverse_Order_Sort_Flag, false);
			// The list is reversed before the id search, so the position refers to the reversed
			// order; with 5 messages, an id found at index 1 ends up at index 3.
			if (isReverseOrderSort) {
				Collections.reverse(zangiFiles);
			}

			// start at the opened message, or at the first one if it is not found
			for (int i = 0; i < zangiFiles.size(); i++) {
				if (zangiFiles.get(i).getMsgId().equals(messageId)) {
					position = i;
					break;
				}
			}
		} else {
			Bundle bundle = getIntent().getExtras();
			// On this path the list and the start position are taken from the extras unchanged.
			zangiFiles = (List<ZangiMessage>) bundle.getSerializable(AppConstants.zangiFileMessagesArrayKey);
			position = getIntent().getIntExtra(AppConstants.padgerAdapterPositionKey, 0);
		}
		Logger.debug("====p ", "position: " + position);
		viewPager = (ViewPager) findViewById(R.id.pager);
        // The bottom bar must exist before the adapter is built, because the adapter receives it.
        createBottomToolBar();
		adapter = new MediaPagerAdapter(this, zangiFiles, viewPager, getSupportActionBar(), bottomBar);
		viewPager.setAdapter(adapter);
		adapter.listener = this;
		// The pager is still on item 0 here, since setCurrentItem(position) only runs further
		// down.
		ZangiMessage zangiMessage = adapter.getMessage(viewPager.getCurrentItem());
		setContactInfoInToolbar(zangiMessage);
		// ViewPager treats any limit below 1 as 1, so neighbouring pages are still kept.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// This runs on every scroll frame, not only once per page. It reads the pager's
				// current item rather than the i argument, which is the leftmost visible page
				// passed to the adapter.
				ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
				setContactInfoInToolbar(message);
				checkGifState(message);
				adapter.onPageChanged(i);
			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		viewPager.setCurrentItem(position);
		// Each load task is a ZangiMessage. Thumbnail types use the thumb path. IMAGE and VIDEO
		// use the full file only when the message is not being sent and the file exists; otherwise
		// they fall back to the thumb. Other types leave the path empty. Any exception is logged
		// and the bitmap stays null.
		AvatarCache cache = new AvatarCache(this.getBaseContext(), false, true) {
			@Override
			protected Bitmap loadBitmap(Object task) {
			    Bitmap bitmap = null;
                try {
                    String path = "";
                    ZangiMessage zangiMessage = (ZangiMessage) task;
                    switch (zangiMessage.getMsgType()) {
                        case THUMB_IMAGE:
                        case THUMB_VIDEO: {
                            Logger.debug(TAG, "is thumb");
                            path = zangiMessage.getThumbPath();
                            break;
                        }
                        case IMAGE:
                        case VIDEO: {
                            Logger.debug(TAG, "is file");
                            if (!zangiMessage.isInSendingProcess()) {
                                path = zangiMessage.getFilePath();
                                if (!new File(path).exists()) {
                                    path = zangiMessage.getThumbPath();
                                }
                            } else {
                                path = zangiMessage.getThumbPath();
                            }
                            break;
                        }
                    }
                    Logger.debug("====p ", "path: " + path);
                    bitmap = FileUtils.getBitmap(path, 0);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(),e);
                }
				return bitmap;
			}
		};
		// imgShare is looked up inside setContactInfoInToolbar, so this line has to come after the
		// call above.
		imgShare.setOnClickListener(this);
		adapter.setAvatarCache(cache);
		IntentFilter filter = new IntentFilter();
		// Both actions go to the same receiver, which reloads the affected message.
		filter.addAction("com.x2one.flow.XMPP_MESSAGES_REPLACE");
		filter.addAction("com.x2one.flow.REMOVE_FROM_CACHE_RECEIVER");
		registerAppReceiver(updateImageReceiver, filter);
		registerAppReceiver(trasferIdReceiver, new IntentFilter("com.x2one.flow.TRANSFER_ID_CREATED_RECEIVER"));
		checkGifState(zangiMessage);
	}

	/**
	 * From Android 13, a receiver registered at runtime needs an export flag;
	 * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reached from both the event bus and the broadcast receiver. A missing "trId" reads as 0, and
	 * only positive ids are passed to the adapter.
	 */
	private void createTransferId(Intent intent) {
		String msgId = intent.getStringExtra("msgId");
		int transferId = intent.getIntExtra("trId", 0);
		if (transferId > 0) {
			adapter.setTransferId(msgId, transferId);
		}
	}

	@SuppressLint("ResourceAsColor")
	private void setContactInfoInToolbar(ZangiMessage message) {
		if(message == null)
		{
			return;
		}
		TextView title = (TextView) findViewById(R.id.tv_name_toolbar);
		TextView date = (TextView) findViewById(R.id.tv_date_toolbar);
		imgShare = (ImageView)findViewById(R.id.img_share);
		ZangiContact contact;
		Profile profile;
		String from = message.getFrom();
		String name;
		contact = ContactService.getInstance().getContact(from);
		if (contact == null) {
			profile = ProfileNames.getInstance().getProfile(from);
			if (profile == null) {
				name = ("+") + from;
			} else {
				name = profile.getDisplayName();
				if(name.isEmpty()){
					name = ("+") + from;
				}
				name = name.trim();
			}
		} else {
			name = contact.getName();
		}

		Long timeStamp = message.getTime();
		// The timestamp is taken as milliseconds and formatted year/month/day in the device's
		// default locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy" + "/" + "MM" + "/" + "dd");
		date.setText(format.format(new Date(timeStamp)));
		title.setText(name);
	}

    private void createBottomToolBar() {
        bottomBar = new BottomBar(this);
        // The bar is 48dp high and pinned to the bottom of the gallery layout, full width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(48));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(lp);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gallery_main_layout);
        layout.addView(bottomBar);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
		this.menu = menu;
		// If the adapter hid the icons before the menu existed, the menu group starts hidden too;
		// setIconsVisibility handles later changes.
		if (imgShare != null && imgShare.getVisibility() == View.GONE) {
			menu.setGroupVisible(R.id.main_menu_group, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.forward_button:
			forwardMessageFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
			break;
		case R.id.share_dutton:
			shareFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
			break;

		default:
			break;
		}

		// Every item, including those handled above, also goes to the superclass, and its return
		// value is used.
		return super.onOptionsItemSelected(item);
	}

	public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
		Intent data = new Intent();
		data.putExtra(AppConstants.forwardMessageObjectAction, message);
		data.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
		// The message and the title resource id travel in the intent data to
		// ForwardMessageFragment.
		getScreenService().openScreen(ForwardMessageFragment.class, data, null, false);
	}

	public void shareFromPhotoBrowser(ZangiMessage message) {
		File file = new File(message.getFilePath());
		if (file.exists()) {
			Intent share = new Intent(Intent.ACTION_SEND);
			if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
				share.setType("video/*");
			} else if (message.getMsgType().equals(ZangiMessage.MessageType.IMAGE)) {
				if (message.isGif()) {
					share.setType("image/gif");
					share.putExtra("id", message.getExtra());
				} else {
					share.setType("image/*");
				}
			}
			// From Android 7, a content URI from FileProvider with a read grant is used. If
			// getUriForFile throws, for example for a path the provider does not cover, a plain
			// file URI is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					Uri surlSecond = FileProvider.getUriForFile(getBaseContext(), "com.x2one.flow.provider", file);
					share.putExtra(Intent.EXTRA_STREAM, surlSecond);
					share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}
			} else {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			startActivity(Intent.createChooser(share, "Share images to.."));
		}
	}

	private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// the message id comes under either of two keys
			String msgId = intent.getStringExtra(intent.getStringExtra("msgId") != null ? "msgId" : "msgId2");

			Logger.debug(TAG, "update received");
			if (msgId != null) {
				// The message is reloaded from storage, and each entry whose id matches either the
				// fresh message's id or its rel is replaced by it. set() does not change the
				// list's size, so the for-each loop can keep going.
				ZangiMessage message = getStorageService().getMessageById(msgId);
				if (message == null) {
					return;
				}
				String rel = message.getRel();

				for (ZangiMessage zm : zangiFiles) {
					if (zm.getMsgId().equals(rel) || zm.getMsgId().equals(message.getMsgId())) {
						// indexOf finds the first element equal to zm, which is the entry being
						// visited unless an earlier element is equal to it.
						zangiFiles.set(zangiFiles.indexOf(zm), message);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	};
	
	private BroadcastReceiver trasferIdReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			createTransferId(intent);
		}

	};

	@Override
	public void onLeftItemClick() {
		// A saved gif is removed from the saved gifs; any other media message is deleted from the
		// chat.
		GiphyResult giphy = adapter.getCurrentGiphy();
		ZangiMessage currentMsg = adapter.getMessage(viewPager.getCurrentItem());
        // The id is recorded only when the message is deleted from the chat, so it reaches the
        // back-press result only then.
		if (currentMsg.isGif() && giphy != null) {
			Logger.info("GIPHY ","ApplicationGalleryBrowser click ->  delete_gif");
			NotificationEngine.getInstance().getGiphyService().deleteGif(giphy);
			checkGifState(currentMsg);
		} else if (ConversationManager.INSTANCE.getHostActivityRef() != null) {
			deletedMsgIds.add(currentMsg.getMsgId());
			// The message is removed from both the adapter's map and its list before the
			// conversation deletes it. The emptiness check below is on the map.
			adapter.getMessageMap().remove(currentMsg.getMsgId());
			adapter.getMessages().remove(currentMsg);
            ConversationFragment cf = ConversationManager.INSTANCE.getConversationFragmentRef().get();
            cf.deleteMessage(currentMsg);
			ConversationManager.INSTANCE.setContactListOpen(true);
            // When the last message is gone, the screen closes through onBackPressed, which then
            // sets IS_LAST_MESSAGE in the result.
            if (adapter.getMessageMap().size() == 0) {
                onBackPressed();
            } else {
                adapter.notifyDataSetChanged();
            }
		}

	}

	@Override
	public void onRightItemClick() {
		Logger.info("GIPHY ","ApplicationGalleryBrowser click ->  save gif");
		// The right item forwards the current message, the same as the menu's forward button.
		forwardMessageFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
	}

	@Override
	public void onTitleClick() {
		// Tapping the title saves the adapter's current GIF, if it has one, and then redraws the
		// bar in its saved state.
		GiphyResult giphy = adapter.getCurrentGiphy();
		if (giphy == null) {
			return;
		}
		NotificationEngine.getInstance().getGiphyService().saveGif(giphy);
		checkGifState(adapter.getMessage(viewPager.getCurrentItem()));
	}

	@Override
	public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("result", (ArrayList<String>) deletedMsgIds);
        // The flag is set only when the adapter's map is empty, which happens after the last
        // message was deleted here.
        if (adapter.getMessageMap().size() == 0) {
            intent.putExtra("IS_LAST_MESSAGE", true);
        }
        setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Three bar states: a saved valid GIF shows the delete icon and a dimmed "saved" title; an
	 * unsaved one shows a bright "save" title and no left item; any other message shows the delete
	 * icon and no title. Whether a GIF is saved is looked up by its remote path.
	 */
	private void checkGifState(ZangiMessage zangiMessage) {
		if (zangiMessage.isValidGif()) {
			boolean isSaved = NotificationEngine.getInstance().getStorageService().getSavedGif(zangiMessage.getFileRemotePath()) != null;
			if (isSaved) {
				bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
				bottomBar.setTitle(getResources().getString(R.string.saved));
				bottomBar.showLeftItem();
				bottomBar.showTitle();
				bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
			} else {
				bottomBar.setTitle(getResources().getString(R.string.save));
				bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
				bottomBar.showTitle();
				bottomBar.hideLeftItem();
			}
		} else {
			bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
			bottomBar.showLeftItem();
			bottomBar.hideTitle();
		}
	}

    @Override
    protected void onDestroy() {
		sInstance=null;
		super.onDestroy();
        EventCenter.EventBus.unregister(this);
		// Both receivers registered in onCreate are removed here, together with the event bus
		// listener above.
		unregisterReceiver(updateImageReceiver);
		unregisterReceiver(trasferIdReceiver);
    }

	@Override
	public void onClick(View v) {
		shareFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));

	}

	/**
	 * Called through the adapter listener. It hides or shows the forward icon (resource 0 clears
	 * it), the share image and the menu group together; the null checks cover calls made before
	 * these exist.
	 */
	@Override
	public void setIconsVisibility(boolean isVisible) {
		if (bottomBar != null) {
			if (!isVisible) {
				// A resource id of 0 removes the right icon instead of setting a different one.
				bottomBar.setRightImageResource(0);
			} else {
				bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
			}
		}
		if (imgShare != null) {
			if (!isVisible) {
				imgShare.setVisibility(View.GONE);
			} else {
				imgShare.setVisibility(View.VISIBLE);
			}
		}
		if (menu != null) {
			menu.setGroupVisible(R.id.main_menu_group, isVisible);
		}
	}
}
