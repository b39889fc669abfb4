/*
 * Robolectric tests that drive a conversation screen to share things other than text: a phone
 * contact, GIFs from the emoji panel and from the input bar, camera photos and videos, picked
 * files, and voice recordings. Each test adds an incoming message from PEER so the chat exists,
 * signs in, and opens that chat. It then works the bottom sheet's menu or panels, with the main
 * looper idled after each click, and plays the part of the outside app by answering the started
 * Intent. Results are checked in MessagingService's last message for PEER, in the newest bubble,
 * and in the chat's row on the chats list. The recursive helpers find views and fragments by
 * walking whole trees.
 */
package com.zalrebex.zangi.screens.sms;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.CustomViewGroup;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.record.impl.RecordServiceImpl;
import com.zalrebex.zangi.record.impl.RecordStates;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.gifs.GifLinearLayout;
import com.zalrebex.zangi.screens.gifs.GifsFragment;
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** What a chat shares besides text: GIFs (picked, previewed, saved), a contact card, camera photos and videos, files. */
@RunWith(RobolectricTestRunner.class)
public class SharedItemsTest {
    /**
     * Stored messages are keyed by this bare number, while chats are opened by "+" followed by it.
     */
    private static final String PEER = "37477970101";

    /**
     * Runs before every test, so no account, message or view from an earlier test is still there.
     */
    @Before
    public void start() {
        AppHost.freshProcess();
    }

    /**
     * Runs after every test, so the next test starts signed out.
     */
    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    @Test
    public void contactPickedFromThePhonesContactsIsSentAsACard() throws Exception {
        // The message is dated one second back and comes from PEER to our number, so a chat with
        // PEER exists before it is opened.
        MessagingService.getInstance().onIncomingMessage("si2", PEER, "37477970100", "her number?", false, System.currentTimeMillis() - 1000);
        // The contact's id 77970102 is the same id the picker result appends to Phone.CONTENT_URI
        // below.
        PhoneBook.install();
        PhoneBook.add(77970102L, "Lilit Hovhannisyan", "+374 77 970102");
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        // The menu has to be opened and the looper idled before its buttons can take a click.
        sheet.getOpenMenuContainerBtn().performClick();
        idleMainLooper();
        sheet.getMenuBtnContainer().getChildAt(4).performClick(); // the contact button
        idleMainLooper();

        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is a Phone content URI ending in the contact's id, and the app reads
        // the contact's name and number through it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 77970102L)));
        idleMainLooper();
        ZangiMessage card = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals(ZangiMessage.MessageType.CONTACT, card.getMsgType());
        assertEquals("Lilit Hovhannisyan", card.getMsg());
        // msgInfo holds a JSON array of ContactMessageInfo, and the first entry's full number is
        // the stored "+374 77 970102" without the plus sign or spaces.
        ContactMessageInfo[] numbers = new ObjectMapper().readValue(card.getMsgInfo(), ContactMessageInfo[].class);
        assertEquals("37477970102", numbers[0].getFullNumber());
        // The test ends only once the sent card is marked delivered.
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(card.getMsgId()).isDelivered());
    }

    /** The emoji panel's GIF page. */
    private static GifsFragment gifs(FragmentManager manager) {
        // Depth-first search: each fragment is either the GIF page or is searched through its
        // child fragment manager, and the first match is returned.
        for (Fragment f : manager.getFragments()) {
            GifsFragment found = f instanceof GifsFragment ? (GifsFragment) f : gifs(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        // Returns null when no fragment at any depth is a GifsFragment.
        return null;
    }

    @Test
    public void gifPickedFromTheEmojiPanelsSearchIsSent() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si1", PEER, "37477970100", "show me", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getEmotionsButton().performClick();
        idleMainLooper();
        ViewPager pages = ChatsHome.find(chat.getView(), ViewPager.class);
        // Page 2 of the emoji panel is the GIF page.
        pages.setCurrentItem(2);
        idleMainLooper();
        View gifPage = gifs(home.getSupportFragmentManager()).getView();
        ChatsHome.find(gifPage, EditText.class).setText("hello");
        GridView grid = ChatsHome.find(gifPage, GridView.class);
        // The search answers asynchronously, so the test waits until the grid's adapter holds
        // exactly one result.
        ChatsHome.await(() -> grid.getAdapter().getCount() == 1);
        // The grid has no child views until it is measured and laid out, and getChildAt(0) below
        // needs one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 1080, 1000);
        grid.getChildAt(0).performClick();
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(PEER).isGif());
        ZangiMessage sent = MessagingService.getInstance().getLastMessage(PEER);
        // The remote path is the id of the GIF that the search for "hello" returned.
        assertEquals("hello-wave", sent.getFileRemotePath());
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
        ChatsHome.await(() -> showsPicture(chat)); // the GIF shows, not a grey square
        // rows(home).get(0).get(1) is the second text of the first row on the chats list.
        ChatsHome.await(() -> home.getString(R.string.gif_message).equals(ChatsHome.rows(home).get(0).get(1))); // the chat's row says GIF
    }

    @Test
    public void gifsLongPressedInTheInputBarsSearchArePreviewedThenSentOrSaved() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si3", PEER, "37477970100", "gifs?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getEmotionsButton().performClick();
        idleMainLooper();
        ChatsHome.find(chat.getView(), ViewPager.class).setCurrentItem(2);
        idleMainLooper();
        // Opening the GIF page switches the sheet into its GIF state, which turns text in the
        // message input into a GIF search.
        assertEquals(ConversationBottomSheet.GifState.SHOW, sheet.getGifState());

        sheet.getMessageInput().setText("happy");
        GifLinearLayout strip = ChatsHome.find(chat.getView(), GifLinearLayout.class);
        // Text in the message input fills this strip, and the test waits for a single result.
        ChatsHome.await(() -> strip.getChildCount() == 1);
        // A long press opens a GiphyPreviewFragment, whose sheet offers to send or to save.
        strip.getChildAt(0).performLongClick();
        idleMainLooper();
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GiphyPreviewFragment));
        ChatsHome.chooseInSheet(home, R.string.send_gif);
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(PEER).isGif());
        assertEquals("happy-dance", MessagingService.getInstance().getLastMessage(PEER).getFileRemotePath());
        ChatsHome.await(() -> showsPicture(chat));

        // The view of the sent result is kept so that the wait below passes only once the strip
        // holds a new result for "thanks", not the old one.
        View sent = strip.getChildAt(0);
        sheet.getMessageInput().setText("thanks");
        ChatsHome.await(() -> strip.getChildCount() == 1 && strip.getChildAt(0) != sent);
        strip.getChildAt(0).performLongClick();
        idleMainLooper();
        ChatsHome.chooseInSheet(home, R.string.save_gif);
        // The saved GIF is looked up by its remote id.
        ChatsHome.await(() -> ZangiEngine.getInstance().getStorageService().getSavedGiphy("thanks-bow") != null);
        assertEquals("happy-dance", MessagingService.getInstance().getLastMessage(PEER).getFileRemotePath()); // saved, not sent
    }

    /**
     * Builds the last row anew through the adapter's getView with no view to reuse, so it shows
     * the current data whether or not the list has been laid out.
     */
    private static View lastBubble(ConversationFragment chat) {
        ListView list = messages(chat.getView());
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /**
     * Depth-first search for the ListView backed by a ConversationAdapter, which keeps other lists
     * in the view tree from matching; returns null when there is none.
     */
    private static ListView messages(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof ConversationAdapter) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = messages(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the chat's last bubble shows its picture. */
    private static boolean showsPicture(ConversationFragment chat) {
        SimpleDraweeView picture = ChatsHome.find(lastBubble(chat), SimpleDraweeView.class);
        // A bubble counts as showing its picture only when it has a SimpleDraweeView and that view
        // has a controller set.
        return picture != null && picture.hasController();
    }

    @Test
    public void photoAndVideoTakenWithTheCameraAreSentAndShown() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si4", PEER, "37477970100", "a photo?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        // One camera activity is registered for each capture action, so the app's capture Intent
        // resolves to an activity.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        // Pass 0 takes a photo and pass 1 a video, each through the camera button (menu child 0)
        // and the sheet that follows it.
        for (int choice = 0; choice < 2; choice++) {
            sheet.getOpenMenuContainerBtn().performClick();
            idleMainLooper();
            sheet.getMenuBtnContainer().getChildAt(0).performClick(); // the camera button
            idleMainLooper();
            ChatsHome.chooseInSheet(home, choice == 0 ? R.string.take_photo_title : R.string.take_video_title);
            // Only the photo pass answers a permission request before the capture Intent is read.
            if (choice == 0) {
                AppHost.allowPermissions(home);
            }
            // The camera app writes what it took to the address it was handed.
            Intent capture = shadowOf(home).getNextStartedActivity();
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The app hands the camera a content URI, not a file path.
            assertEquals("content", output.getScheme());
            // Writes a 16×16 PNG to that URI as what the camera took.
            try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The result carries no data, because the taken media is already at the URI the app
            // gave.
            shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
            idleMainLooper();
            ZangiMessage.MessageType type = choice == 0 ? ZangiMessage.MessageType.IMAGE : ZangiMessage.MessageType.VIDEO;
            ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(PEER).getMsgType() == type);
            // The sent message's local file must hold the written bytes.
            assertTrue(new File(MessagingService.getInstance().getLastMessage(PEER).getFilePath()).length() > 0);
            ChatsHome.await(() -> showsPicture(chat));
            String kind = home.getString(choice == 0 ? R.string.send_image_message : R.string.send_video_message);
            ChatsHome.await(() -> kind.equals(ChatsHome.rows(home).get(0).get(1))); // the chat's row says what was sent
        }
    }

    @Test
    public void filesPickedAreSentUnderTheirNamesKeptOnReopeningAndForwarded() throws Exception {
        // A second chat, with a registered app user, is dated a second earlier than PEER's, so
        // PEER's chat stays first and the other one becomes the forward target.
        String other = "37477970103";
        PhoneBook.storeAppUser(77970103L, "Nare Petrosyan", "+" + other);
        MessagingService.getInstance().onIncomingMessage("si5", other, "37477970100", "hi", false, System.currentTimeMillis() - 2000);
        MessagingService.getInstance().onIncomingMessage("si6", PEER, "37477970100", "the minutes?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        // Both files are sent, and Notes.txt goes last so that it is the newest message.
        for (String name : new String[]{"Minutes.pdf", "Notes.txt"}) {
            sheet.getOpenMenuContainerBtn().performClick();
            idleMainLooper();
            sheet.getMenuBtnContainer().getChildAt(2).performClick(); // the file button
            idleMainLooper();
            Intent pick = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            // The system's document picker hands back a content address of the file chosen.
            File file = new File(StoragePaths.tempDir, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(home, "com.x2one.flow.provider", file)));
            idleMainLooper();
            assertEquals(name, MessagingService.getInstance().getLastMessage(PEER).getMsg());
            // The bubble shows the file name after a fixed prefix.
            assertTrue(texts(lastBubble(chat)).contains("\uD83D\uDCC4 " + name));
            ChatsHome.await(() -> name.equals(ChatsHome.rows(home).get(0).get(1))); // the chat's row names the file
        }

        // Closing everything and starting again checks that the names come from storage.
        AppHost.closeAll();
        HomeActivity reopened = (HomeActivity) AppHost.start();
        chat = ChatsHome.open(reopened, "+" + PEER);
        assertEquals("Notes.txt", ChatsHome.rows(reopened).get(0).get(1)); // also as stored
        ListView messages = messages(chat.getView());
        // The row count is taken now so the last assert can show that forwarding adds nothing to
        // this chat.
        int shown = messages.getAdapter().getCount();
        assertTrue(texts(lastBubble(chat)).contains("\uD83D\uDCC4 Notes.txt"));
        // Forward is chosen for Minutes.pdf, a long press adds Notes.txt to the selection, and the
        // bar's forward button sends both.
        ChatsHome.messageAction(chat, "\uD83D\uDCC4 Minutes.pdf", R.string.forward_title);
        ChatsHome.longPress(chat, "\uD83D\uDCC4 Notes.txt"); // the second one joins the selection
        ChatsHome.find(chat.getView(), ExtendedBar.class).getItemByTag(ConversationFragment.MessageAction.FORWARD_BUTTON.getCode()).performClick();
        idleMainLooper();
        // The forward screen is started through the application, so its Intent is read there.
        Activity forward = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView chats = ChatsHome.find(forward.getWindow().getDecorView(), ListView.class);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < chats.getCount(); i++) {
            names.add(chats.getItemAtPosition(i));
        }
        assertEquals(List.of("+" + PEER, "Nare Petrosyan"), names); // chats named as the chats list names them
        // Position 1 is the second chat.
        chats.performItemClick(null, 1, 1);
        List<String> forwarded = new ArrayList<>();
        // The list is rebuilt on each poll, and an undelivered file adds an empty string, so the
        // match holds only when both files are delivered, in sending order.
        ChatsHome.await(() -> {
            forwarded.clear();
            for (ZangiMessage file : ZangiEngine.getInstance().getStorageService().getMessagesByJid(other, true)) {
                forwarded.add(file.isDelivered() ? file.getMsg() : "");
            }
            return forwarded.equals(List.of("Minutes.pdf", "Notes.txt")); // both files, delivered
        });
        idleMainLooper();
        // The looper is idled first so that any late update to the open chat has happened before
        // the count is compared.
        assertEquals("the open chat shows only its own messages", shown, messages.getAdapter().getCount());
    }

    /** Presses (true) or releases the chat's microphone button. */
    private static void holdMic(ConversationFragment chat, boolean down) {
        // The arguments are down time, event time, action, x, y and meta state, all zero apart
        // from the action.
        MotionEvent event = MotionEvent.obtain(0, 0, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0);
        // The first CustomViewGroup in the chat's tree gets the touch.
        ChatsHome.find(chat.getView(), CustomViewGroup.class).dispatchTouchEvent(event);
        idleMainLooper();
    }

    @Test
    public void voiceMessageAsksForTheMicrophoneUntilAllowedThenRecordsAndSends() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si7", PEER, "37477970100", "say it", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        // Where the system forbids the microphone, holding only says so.
        UserManager users = (UserManager) home.getSystemService(Context.USER_SERVICE);
        // DISALLOW_UNMUTE_MICROPHONE is set for this user.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_UNMUTE_MICROPHONE, true);
        holdMic(chat, true);
        holdMic(chat, false);
        assertEquals(home.getString(R.string.record_permission_denied),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No permission request was started, because a restricted microphone needs no request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_UNMUTE_MICROPHONE, false);

        // First the request is denied and then allowed, and in both rounds the hold that asked
        // sends nothing.
        for (boolean allow : new boolean[]{false, true}) {
            holdMic(chat, true);
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // The permission request is an Intent that lists only RECORD_AUDIO.
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            AppHost.answerPermissions(home, allow);
            holdMic(chat, false);
            assertEquals("say it", MessagingService.getInstance().getLastMessage(PEER).getMsg()); // nothing sent
        }
        holdMic(chat, true);
        RecordServiceImpl recorder = ZangiEngine.getInstance().getRecordService();
        // The path exists only once recording starts, so bytes are written to it after that.
        ChatsHome.await(() -> recorder.getState() == RecordStates.PlayRecordState.RECORDING);
        Files.write(new File(recorder.getRecordPath()).toPath(), new byte[512]); // what the microphone gave
        // Two seconds pass on the main looper, which the sent message reports as its length.
        idleMainLooper(2, TimeUnit.SECONDS);
        holdMic(chat, false);
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(PEER).getMsgType() == ZangiMessage.MessageType.VOICE);
        assertEquals("2", MessagingService.getInstance().getLastMessage(PEER).getMsg()); // its length in seconds

        // A hold that records nothing sends nothing, not the last recording again.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_UNMUTE_MICROPHONE, true);
        holdMic(chat, true);
        idleMainLooper(2, TimeUnit.SECONDS);
        holdMic(chat, false);
        // The wait ends when the recorder drops its path or a second voice message appears, so a
        // wrong resend would fail the assert below.
        ChatsHome.await(() -> recorder.getRecordPath() == null || voiceMessages() > 1);
        assertEquals(1, voiceMessages());
    }

    /**
     * Counts the stored messages for PEER whose type is VOICE.
     */
    private static int voiceMessages() {
        int voices = 0;
        for (ZangiMessage message : ZangiEngine.getInstance().getStorageService().getMessagesByJid(PEER, true)) {
            voices += message.getMsgType() == ZangiMessage.MessageType.VOICE ? 1 : 0;
        }
        return voices;
    }

    /**
     * Collects through ChatsHome.texts the texts found under a view.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(view, texts);
        return texts;
    }

}
