/*
 * Shows a chat's media messages full screen in a swipeable pager, with a header naming the sender
 * and date and a bottom bar for delete, save-GIF and forward actions. newInstance stores the
 * ThumbProvider and the starting ids. onCreateView then loads the message list, either from the
 * host activity's intent extras or from the messages service by chat id, and builds the adapter,
 * the header and the bottom bar. onViewCreated hides the chrome and starts a zoom animation, which
 * drives the fragment through the MediaBrowserItem callbacks. Between onResume and onPause the
 * fragment listens for broadcasts and EventCenter events that update, delete or attach transfers
 * to the shown messages.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.FileUtils;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.util.GiphyResult;
import com.zalrebex.zangi.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.cache.AvatarCache;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.x2one.flow.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class GalleryBrowserFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, BottomBar.BottomBarDelegate, MediaBrowserItem {
    public static final String TAG = GalleryBrowserFragment.class.getCanonicalName();
    /**
     * Starts as an empty string and is read only when the list is loaded by chat id, to pick the
     * first page; if no loaded message has this id, the pager opens at index 0.
     */
    private String messageId = "";
    private String chatId;
    private ImageView shareButton;
    private View backgroundView;
    private RoundImageView animateImage;

    private ThumbProvider provider;
     private View rootView;
     private AppBarLayout appBarLayout;
     private Toolbar toolbar;
     private BottomBar bottomBar;


    /**
     * Each left-bar click appends the current message id here before any delete runs, so an id is
     * recorded even if no conversation is open to delete it.
     */
    private List<String> deletedIds = new ArrayList<>();


    /**
     * Set to this fragment in onCreateView and reset to null in onPause; resuming without
     * recreating the view leaves it null.
     */
    public static GalleryBrowserFragment instance;
    public ViewPager pager;
    /**
     * The same list is handed to the adapter, so in-place replacements made by the receiver show
     * up after notifyDataSetChanged.
     */
    private List<ZangiMessage> messages;
    private boolean fromExtras;

    private MediaPagerAdapter adapter;

    /**
     * Takes the message id from the "msgId" extra when present, otherwise from "msgId2", and
     * reloads that message from the messages service. Any entry whose id equals the reloaded
     * message's rel or its own id is swapped for it. For example, a replacement whose rel is "A"
     * takes the place of entry "A" at the same index.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msgId = intent.getStringExtra(intent
                    .getStringExtra("msgId") != null ? "msgId" : "msgId2");
            Logger.debug(TAG, "update received");
            if (msgId != null) {
                ZangiMessage message = ((NotificationEngine.getInstance()).getMessagesService()).getMessageById(msgId);
                String messageId = message.getRel();
                for (ZangiMessage m: messages) {
                    if (m.getMsgId().equals(messageId) || m.getMsgId().equals(message.getMsgId())) {
                        // List.set keeps the size unchanged, so the enhanced for loop can continue
                        // after the swap; the adapter is notified once for each match.
                        messages.set(messages.indexOf(m),message);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };



    /**
     * Reached through the CREATE_TRANSFER_ID event. A missing "trId" extra reads as 0, and only
     * positive ids are passed to the adapter for the given message.
     */
    private void updateTransfer(Intent data) {

        String msgId = data.getStringExtra("msgId");
        int trId = data.getIntExtra("trId", 0);
        if (trId > 0) {
            adapter.setTransferId(msgId,trId);
        }
    }

    public GalleryBrowserFragment() {
    }

    public static boolean active;

    /**
     * The provider goes straight into a field instead of the arguments bundle, so the fragment
     * must be built here; onResume and getThumbView dereference it.
     */
    public static GalleryBrowserFragment newInstance(ThumbProvider provider, String messageId, String chatId, boolean fromExtras) {
        GalleryBrowserFragment galleryBrowser = new GalleryBrowserFragment();
        galleryBrowser.provider = provider;
        galleryBrowser.setMessageId(messageId);
        galleryBrowser.setChatId(chatId);
        galleryBrowser.setFromExtras(fromExtras);
        return galleryBrowser;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_application_gallery_browser, container, false);
        // Opting in makes the two options-menu callbacks below run, which replace whatever menu
        // the activity had.
        setHasOptionsMenu(true);

        instance = this;
        // On API 21 and above the separate shadow view is hidden, when the layout has one.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            View toolbarShadow = rootView.findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.layout_top);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (null != activity) {
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // Blank title, because the sender name and date are shown in the layout's own
                // header TextViews.
                actionBar.setTitle("");
            }
        }

        int position = 0;
        if (fromExtras) {
            // Unchecked cast of a serializable extra; the start index comes from a second extra
            // and defaults to 0.
            messages = (List<ZangiMessage>) getActivity().getIntent().getExtras().getSerializable(AppConstants.zangiFileMessagesArrayKey);
            position = getActivity().getIntent().getIntExtra(AppConstants.padgerAdapterPositionKey, 0);
        } else {
            messages = ((NotificationEngine.getInstance()).getMessagesService()).getMediaMessages(chatId,false);
            if (messages != null) {
                // Linear search for the requested id, e.g. ids [a, b, c] with messageId "b" give
                // position 1; the first match wins.
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgId().equals(messageId)) {
                        position = i;
                        break;
                    }
                }
            }
        }
        Logger.debug("====p ", "position: " + position);
        backgroundView = rootView.findViewById(R.id.animate_background);
        animateImage = (RoundImageView)  rootView.findViewById(R.id.animate_image);
        pager = (ViewPager)  rootView.findViewById(R.id.pager);

        // The bottom bar has to exist before the adapter is built, because the adapter receives
        // it.
        setupBottomBar(rootView);

        adapter = new MediaPagerAdapter((AppCompatActivity) getActivity(), messages, pager, ((AppCompatActivity) getActivity()).getSupportActionBar(), bottomBar);
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new ZoomPageTransformer());
        // The pager has not yet moved to the start position set below, so this first header and
        // save-button state come from the pager's initial item; scroll callbacks refresh them
        // after the move.
        ZangiMessage message = adapter.getItemAt(pager.getCurrentItem());
        updateHeader(rootView, message);
         // ViewPager treats limits below 1 as 1, so one neighbour on each side is still kept
         // alive.
         pager.setOffscreenPageLimit(0);
         pager.setDrawingCacheEnabled(false);


        // onPageScrolled fires many times during a drag. Each call refreshes the header and bottom
        // bar from the current item and passes the scroll's page index to the adapter, so nothing
        // is needed in onPageSelected.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float v, int i1) {
                ZangiMessage message = adapter.getItemAt(pager.getCurrentItem());
                updateHeader(rootView, message);
                updateSaveButton(message);
                 adapter.setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
            }
        });
        pager.setCurrentItem(position);

        // The adapter loads bitmaps through this cache. Thumb message types decode their thumb
        // path. Image and video messages decode the full file unless they are still sending or the
        // file is gone, in which case the thumb is used. Other types keep path "". Any exception
        // is logged and yields a null bitmap.
        AvatarCache avatarCache = new AvatarCache(getActivity(), false, true) {

            @Override
            protected Bitmap loadBitmap(Object o) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage message = (ZangiMessage) o;
                    String path = "";

                    switch (message.getMsgType()) {
                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            Logger.debug(TAG,"is thumb");
                            path = message.getThumbPath();
                            break;
                        case VIDEO:
                        case IMAGE:
                            Logger.debug(TAG, "is file");
                            if (!message.isInSendingProcess()){
                                path = message.getFilePath();
                                File file = new File(path);
                                if (!file.exists()) path = message.getThumbPath();
                            } else {
                                path = message.getThumbPath();
                            }
                            break;
                    }
                    Logger.debug("====p ", "path: " + path);
                    bitmap = FileUtils.decodeBitmap(path, 0);

                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                return bitmap;
            }

        };

        // shareButton is looked up by updateHeader, which has already run above, so the listener
        // is attached only when the layout contains the share image.
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }

        adapter.setImageLoader(avatarCache);
        updateSaveButton(message);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Chrome and pager start hidden so that only the animation is seen first.
        appBarLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setVisibility(View.INVISIBLE);
        // Posting defers the animation until after the first layout pass, when the views have
        // their sizes.
        view.post(() -> animateIn());

        // The swipe listener gets this fragment as its MediaBrowserItem and drives the same
        // callbacks as the zoom animation.
        adapter.setSwipeListener(new VerticalSwipeTouchListener(this));
        super.onViewCreated(view, savedInstanceState);
    }

    private void animateIn() {
        // The zoom animation runs on the whole root view and is given this fragment; its three
        // boolean options are all false here.
        ImageZoomAnimation zoomAnimation = new ImageZoomAnimation(this,false,false,false);
        rootView.startAnimation(zoomAnimation);
    }

    @Override
    public void onResume() {
        // Each registration made here is undone in onPause: the receiver listens for
        // message-replace and cache-removal broadcasts, and the observers route transfer and
        // deletion events to the adapter.
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.x2one.flow.XMPP_MESSAGES_REPLACE");
            intentFilter.addAction("com.x2one.flow.REMOVE_FROM_CACHE_RECEIVER");
            getActivity().registerReceiver(updateReceiver, intentFilter);
            EventCenter.INSTANCE.addObserver(this, EventCenter.EventType.CREATE_TRANSFER_ID,this::onTransferCreated );
            EventCenter.INSTANCE.addObserver(this, EventCenter.EventType.FILE_DELETED,this::onFileDeleted );
        }

        provider.resetTransition();
        // Re-enables the forward item that forward() disables before opening the forward screen.
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    private Unit onTransferCreated(Object o) {
        updateTransfer((Intent) o);
        return Unit.INSTANCE;
    }

    /**
     * Removes the deleted message's id and object from the adapter's lists. When no ids remain,
     * the screen closes through a back press; otherwise the pages are rebuilt.
     */
    private Unit onFileDeleted(Object o) {
        ZangiMessage message = (ZangiMessage) o;
        adapter.getMessageIds().remove(message.getMsgId());
        adapter.getMessages().remove(message);
        if (adapter.getMessageIds().size()==0) getActivity().onBackPressed();
        else adapter.notifyDataSetChanged();
        return Unit.INSTANCE;
    }

    @SuppressLint("ResourceAsColor")
    private void updateHeader(View view, ZangiMessage message) {
          // Called with a null item when the adapter has nothing at the current index; the header
          // then keeps its old text.
          if (message == null) {
            return;
        }
        TextView name = (TextView)view.findViewById(R.id.tv_name_toolbar);
        TextView date = (TextView)view.findViewById(R.id.tv_date_toolbar);
        shareButton = (ImageView)view.findViewById(R.id.img_share);
        String phone = message.getFrom();
        // Name lookup order: contact name, then a cached profile, then a freshly loaded profile,
        // then "+" plus the number. A profile with an empty display name also falls back, so
        // number 15551234 shows as "+15551234".
        ZangiContact contact  = AvatarManager.instance.findContactByNumber(phone);
        String nameText;
        if (contact == null) {
            Profile profile = ProfileNames.getInstance().findProfile(phone);
            if (profile == null) {
                profile = ProfileNames.getInstance().loadProfile(phone);
            }
            if (profile == null) {
                nameText = "+" + phone;
            } else {
                nameText = profile.getDisplayName();
                if (nameText.isEmpty()) nameText = "+" + phone;

                nameText = nameText.trim();
            }

        } else {
            nameText = contact.getName();
        }
        long time = message.getTime();
        // The message time is treated as epoch milliseconds and formatted as a date only, using
        // the device's default time zone.
        date.setText(new SimpleDateFormat("yyyy/MM/dd").format(new Date(time)));
        name.setText(nameText);
    }

    private void setupBottomBar(View rootView) {
        // Built in code at 48 dp high and pinned to the parent's bottom edge. Its right icon is
        // forward, and its clicks come back through the BottomBarDelegate methods below.
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(48));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(layoutParams);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);

        ((RelativeLayout)rootView.findViewById(R.id.gallery_main_layout)).addView(bottomBar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Drops items added by the activity so that none show over the media.
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        menu.findItem(R.id.share_dutton).setVisible(false);
        menu.findItem(R.id.forward_button).setVisible(false);
    }

    public void forward(ZangiMessage message) {
        // Blocks repeated taps while the forward screen opens; onResume makes the item clickable
        // again.
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectAction, message);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        ((NotificationEngine) NotificationEngine.getInstance()).getStorage().showFragment(ForwardMessageFragment.class, intent, null, false);
    }

    public void share(ZangiMessage message) {

        File shareImage = new File(message.getFilePath());
        if (shareImage.exists()) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
                intent.setType("video/*");
            } else if (message.getMsgType().equals(ZangiMessage.MessageType.IMAGE)) {
                if (message.isGif()) {
                    intent.setType("image/gif");
                    intent.putExtra("id", message.getExtra());
                } else {
                    intent.setType("image/*");
                }
            }

            // From Android N a content URI from the FileProvider authority is used, with a read
            // grant. If getUriForFile throws, for example for a path outside the provider's
            // configured roots, the plain file URI is used instead, as on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.x2one.flow.provider", shareImage));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImage));
                }
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareImage));
            }

            startActivity(Intent.createChooser(intent, "Share images to.."));
        }
    }

    /**
     * Three bar states. A valid GIF already saved shows the delete icon and a dimmed "saved"
     * title. A valid GIF not yet saved shows a white "save" title and no left item. Anything else
     * shows only the delete icon.
     */
    private void updateSaveButton(ZangiMessage message) {
        if (message.isValidGif()) {
            if ((NotificationEngine.getInstance()).getMessagesService().getSavedGif(message.getFileRemotePath()) != null) {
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


    /**
     * A saved GIF is removed from the saved GIFs; any other media message is deleted from the chat.
     * The id goes into deletedIds before either branch runs.
     */
    @Override
    public void onLeftItemClick() {
        GiphyResult giphy = adapter.getCurrentGif();
        ZangiMessage message = adapter.getItemAt(pager.getCurrentItem());
        deletedIds.add(message.getMsgId());
        if (message.isGif() && giphy != null) {
            Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            NotificationEngine.getInstance().getGiphyService().deleteGif(giphy);
            // Refreshes the bar so a removed GIF switches back to its "save" state.
            updateSaveButton(message);
        } else {
            // A non-GIF message is deleted only when a conversation screen is still reachable
            // through the weak reference; otherwise the click has no effect beyond recording the
            // id.
            if (ConversationManager.INSTANCE.getConversationFragmentRef() != null && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null) {
                ConversationManager.INSTANCE.getConversationFragmentRef().get().deleteMessage(message);
                ConversationManager.INSTANCE.setContactListOpen(true);
            }
        }
    }

    @Override
    public void onRightItemClick() {
        Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        // Forwards the message on the current page.
        forward(adapter.getItemAt(pager.getCurrentItem()));
    }

    @Override
    public void onTitleClick() {
        // Saving needs the adapter to report a GIF for the current page; the bar refresh then
        // shows the saved state.
        GiphyResult giphy = adapter.getCurrentGif();
        if (giphy == null) {
            return;
        }
        (NotificationEngine.getInstance()).getGiphyService().saveGif(giphy);
        updateSaveButton(adapter.getItemAt(pager.getCurrentItem()));
    }

    @Override
    public void onPause() {
        // Undoes onResume's registrations and clears the static reference before the fragment is
        // paused.
        instance = null;
        getActivity().unregisterReceiver(updateReceiver);
        EventCenter.INSTANCE.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        share(adapter.getItemAt(pager.getCurrentItem()));
    }

    @Override
    public ImageView getThumbView() {
        // Returns the view the provider maps to the current message id, which may be null if the
        // provider has none.
        ZangiMessage message = adapter.getItemAt(pager.getCurrentItem());
        return provider.findThumbView(message.getMsgId());
    }



    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setFromExtras(boolean fromExtras) {
        this.fromExtras = fromExtras;
    }

    @Override
    public void setBackgroundVisibility(int v) {
        // Background, app bar and bottom bar share one visibility; the pager is left to
        // setThumbVisibility.
        backgroundView.setVisibility(v);
        appBarLayout.setVisibility(v);
        bottomBar.setVisibility(v);
    }

    @Override
    public void setBackgroundAlpha(float a) {
        backgroundView.setAlpha(a);
        appBarLayout.setAlpha(a);
        bottomBar.setAlpha(a);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        return false;
    }


    @Override
    public void setThumbVisibility(int v) {
         if (pager!=null)pager.setVisibility(v);
    }

    @Override
    public int getCurrentVisibility() {
         // Reports GONE while the pager has not been created yet.
         if (pager!=null)return pager.getVisibility();
        return View.GONE;
    }

    @Override
    public float getStartAlpha() {
        return backgroundView.getAlpha();
    }

    @Override
    public RoundImageView getFullView() {
        return this.animateImage;
    }

    @Override
    public Bitmap getBitmap(){
        // Builds the current message's thumbnail using this fragment's context.
        return adapter.getItemAt(pager.getCurrentItem()).getThumbnail(getContext());
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onClose() {
        // Closing is a back press on the host activity, skipped when the fragment is detached.
        if (getActivity()!=null)getActivity().onBackPressed();
    }

    /**
     * Supplied by the host so that message ids can be mapped to its thumbnail views;
     * resetTransition is called on every onResume.
     */
    public interface ThumbProvider {
        ImageView findThumbView(String messageId);

        void resetTransition();
    }
}
