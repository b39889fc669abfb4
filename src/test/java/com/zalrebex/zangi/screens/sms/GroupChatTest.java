/*
 * Drives group chats under Robolectric from the user's side. A group is made by starting
 * GroupMembersActivity with picked contacts, and the open chat is taken from ConversationManager's
 * fragment reference. Results are checked three ways: in storage, as members flattened to jid/role
 * strings; in the views, by collecting their texts or sampling image pixels; and on the group's
 * info screen, reached by tapping the chat's title. Each test begins with AppHost.freshProcess and
 * ends with ChatsHome.signOut. The leave helper expects the info screen that openInfo returns,
 * since it looks up GroupInfoFragment inside it.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.Manifest;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.ConversationScreen;
import com.zalrebex.zangi.screens.ConversationToolBar;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.contacts.ContactsHome;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragment;
import com.zalrebex.zangi.utils.ConversationBackgroundImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Group chats: created from picked contacts and stored, written to and left by the owner; a plain member writing, muting the group from its info and leaving. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Before
    public void start() {
        // Runs before every test, so each one starts on a fresh app process from AppHost rather
        // than on state left by an earlier test.
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        // Runs after every test, including failed ones, so the account signed in by
        // ChatsHome.signedIn does not stay signed in.
        ChatsHome.signOut();
    }

    /**
     * Reads the group's members back from storage as "jid/role" strings in a TreeSet, so the tests
     * can compare them with Set.of in any order. A member stored with jid J and role 0 gives
     * "J/0". In these tests the owner has role 1.
     */
    private static Set<String> memberJids(String roomUid) {
        Set<String> jids = new TreeSet<>();
        // Looks the conversation up by the room's jid and walks its group's members. A room with
        // no stored conversation or group would fail here rather than yield an empty set.
        for (ConversationMember m : ZangiEngine.getInstance().getStorageService().getConversationByJid(roomUid).getGroup().getMembers()) {
            // Jid and role are joined, so a member whose role changes shows up as a different
            // string, not the same one.
            jids.add(m.getJid() + "/" + m.getRole());
        }
        return jids;
    }

    /**
     * Collects every text shown in the activity's window, starting from its decor view, so the
     * test can check names and counts such as "3 members".
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static View removedBar(ConversationFragment chat) {
        // The bar that a chat shows once the user is no longer a member of the group. Its
        // visibility is the test's sign of membership from the chat's side.
        return ((ConversationScreen) chat.getView()).get_kickBottomLayout();
    }

    /** The group's info screen, from the chat's title. */
    private static Activity openInfo(ConversationFragment chat) {
        // Runs any queued main-thread work before the tap, so the title is ready to take it.
        idleMainLooper(1, TimeUnit.SECONDS); // taps on the title less than a second apart count once
        // The toolbar's first child is the title area; clicking it starts the info activity.
        ChatsHome.find(chat.getView(), ConversationToolBar.class).getChildAt(0).performClick();
        // The intent the click started is taken from the application's shadow and handed to
        // AppHost.follow, whose returned Activity is then used as the info screen.
        return AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Leave, keep the history: from the info screen's menu. */
    private static void leave(Activity info) {
        // The menu item opens a sheet of leave options inside the info screen's fragment; the idle
        // below lets it appear.
        shadowOf(info).clickMenuItem(R.id.leaveGroup_button);
        idleMainLooper();
        // The info content sits in main_layout_general of GroupMembersActivity, so the cast needs
        // the activity that openInfo returned.
        Fragment screen = ((GroupMembersActivity) info).getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
        // The sheet is taken as the first child fragment of GroupInfoFragment. This relies on it
        // being the only child fragment shown at this point.
        DialogFragment sheet = (DialogFragment) ((GroupInfoFragment) screen).getChildFragmentManager().getFragments().get(0);
        // Position 0 of the sheet's list is clicked. A null view and id 0 are passed because only
        // the position reaches the click listener.
        ChatsHome.find(sheet.getDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        // Lets the leave work queued on the main thread finish before the caller checks members
        // and the removed bar.
        idleMainLooper();
    }

    @Test
    public void groupOfPickedContactsIsStoredShownOpenedAndWrittenTo() throws Exception {
        // The picked numbers travel as an ArrayList extra, the form the picker's intent carries,
        // so List.of is copied into one.
        ArrayList<ZangiNumber> picked = new ArrayList<>(List.of(PhoneBook.storeAppUser(77960101L, "Ani", "+37477960101"),
                PhoneBook.storeAppUser(77960102L, "Aram", "+37477960102")));
        // The signed-in number becomes the owner; its stored jid shows up with the country prefix
        // and without "+", as the member assertions below show.
        ChatsHome.signedIn("77960100");
        // What the contacts picker (GROUP_CHAT mode) starts once several numbers are picked.
        Intent picker = new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS", picked).putExtra("ABC", "FROM_HOME_ACTIVITY");
        // Following the intent opens the group's members screen, which builds the group from the
        // picked numbers.
        Activity info = AppHost.follow(picker);
        // Three members means the two picked contacts plus the owner, who is listed as "Me". The
        // message shows everything found on screen if the check fails.
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("3 members", "Me", "Ani", "Aram")));

        // The chat must exist, must not have been cleared from the weak reference, and must be
        // hosted by this same members activity, so the checks below use the chat that this group's
        // creation opened.
        ChatsHome.await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().getActivity() == info);
        // Lets the chat's pending layout work finish before its views are read.
        idleMainLooper();
        ConversationFragment chat = ConversationManager.INSTANCE.getConversationFragmentRef().get();
        String room = chat.getConversation().getConversationJid();
        // The room jid starts with "gid" and ends with a dash and the owner's full number, so the
        // owner can be read from the room's name.
        assertTrue(room.startsWith("gid") && room.endsWith("-37477960100"));
        // The picked contacts are stored with "+" and role 0, and the owner without "+" and with
        // role 1. The set must match exactly, so an extra or missing member fails.
        assertEquals(Set.of("+37477960101/0", "+37477960102/0", "37477960100/1"), memberJids(room));
        // Before leaving, the owner is still a member, so the removed bar stays hidden.
        assertFalse(removedBar(chat).isShown());

        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        assertTrue("the owner keeps the input bar", sheet.isShown());
        sheet.getMessageInput().setText("hello all");
        // Sending is expected to store the message at once, since the last message is read right
        // after the click without waiting.
        sheet.getSendButton().performClick();
        ZangiMessage sent = MessagingService.getInstance().getLastMessage(room);
        // The sent message must be marked as a group message and keep the typed text unchanged.
        assertTrue(sent.isGroup() && "hello all".equals(sent.getMsg()));
        // A reply from the first picked member arrives in the room through the engine wrapper,
        // with the flag true as for the group messages in these tests.
        ZangiWrapper.receiveMessage("37477960101", room, "hi!", true);
        // Delivery is asynchronous, so the check is repeated until the room's last message is the
        // reply.
        ChatsHome.await(() -> "hi!".equals(MessagingService.getInstance().getLastMessage(room).getMsg()));
        SmsConversation stored = ZangiEngine.getInstance().getStorageService().getConversationByJid(room);
        // No name was entered while creating the group, so the stored name is "Group".
        assertEquals("Group", stored.getGroup().getName());
        // The sender is stored without "+", in the same form as the owner's jid.
        assertEquals("37477960101", stored.getLastMessage().getFrom());

        // Leaving through the info screen keeps the chat's history.
        leave(openInfo(chat));
        // Only the owner's entry goes, and the two other members keep role 0.
        assertEquals(Set.of("+37477960101/0", "+37477960102/0"), memberJids(room));
        // The open chat switches to the removed bar without being reopened.
        assertTrue(removedBar(chat).isShown());
    }

    /** The texts of the chat's message rows. */
    private static List<String> bubbleTexts(View view) {
        // Reads the message rows through the adapter, so rows a ListView has not laid out as
        // children are also read.
        List<String> texts = new ArrayList<>();
        // Only a ListView backed by ConversationAdapter is read row by row. Other views only pass
        // the search on to their children.
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof ConversationAdapter) {
            for (int i = 0; i < ((ListView) view).getCount(); i++) {
                // Each row is built fresh with a null convertView and the ListView as parent, and
                // its texts are appended in row order.
                ChatsHome.texts(((ListView) view).getAdapter().getView(i, null, (ListView) view), texts);
            }
        }
        // The instanceof test is part of the loop condition, so a plain View ends the loop at once
        // and only the list's own texts are returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Children are searched as well, so a list's rows can be read both through the adapter
            // and as laid-out children. The tests only check that texts are contained, so repeats
            // do no harm.
            texts.addAll(bubbleTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Whether an image under view shows the red picture. */
    private static boolean showsRedPicture(View view) {
        // Only ImageViews showing a BitmapDrawable are sampled; other drawables are searched no
        // further.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // Only the centre pixel is compared, so the check still holds when the 40 by 30
            // picture is scaled or cropped at its edges. For a 40 by 30 bitmap that is pixel (20,
            // 15).
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.RED;
        }
        // A depth-first search of the children that stops at the first image showing red.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsRedPicture(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ownerRenamesTheGroupGivesItAPictureAndAddsAMember() throws Exception {
        // Two contacts are picked for the group; a third is stored only as a contact, so it can be
        // added later.
        ArrayList<ZangiNumber> picked = new ArrayList<>(List.of(PhoneBook.storeAppUser(77960301L, "Ani", "+37477960301"),
                PhoneBook.storeAppUser(77960302L, "Aram", "+37477960302")));
        PhoneBook.storeAppUser(77960303L, "Arev", "+37477960303");
        HomeActivity home = ChatsHome.signedIn("77960300");
        // Contact permissions are granted before the screens below are opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The same intent that creates a group from picked contacts is used here.
        AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class)
                .putExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS", picked).putExtra("ABC", "FROM_HOME_ACTIVITY"));
        // Here the chat only has to be resumed, since this test does not need the members screen
        // that hosts it.
        ChatsHome.await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().isResumed());
        ConversationFragment chat = ConversationManager.INSTANCE.getConversationFragmentRef().get();
        String room = chat.getConversation().getConversationJid();
        // An incoming message from the first picked member is stored before the group is renamed,
        // so the reopened chat later shows the sender's name next to it.
        ZangiWrapper.receiveMessage("37477960301", room, "hi!", true);
        ChatsHome.await(() -> "hi!".equals(MessagingService.getInstance().getLastMessage(room).getMsg()));

        // The title is tapped directly, without openInfo's one-second idle.
        ChatsHome.find(chat.getView(), ConversationToolBar.class).getChildAt(0).performClick();
        Activity info = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The edit menu item starts the activity that changes the group's photo and name.
        shadowOf(info).clickMenuItem(R.id.edit_contact_button);
        Activity edit = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsHome.tap(edit, edit.getString(R.string.choose_photo));
        // The intent that choosing a photo started is kept, so its result can be delivered back to
        // the edit screen.
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        // The activity for picking a photo is opened from that intent.
        Activity photos = AppHost.follow(gallery);
        // The chosen picture is written to the app's cache directory, so a file Uri can point to
        // it.
        File chosen = new File(edit.getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            // A 40 by 30 ARGB bitmap filled with red and saved as lossless PNG, so the pixel check
            // later can compare against exactly Color.RED.
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's Uri with RESULT_OK for the intent that the photos activity started
        // and AppHost did not launch.
        shadowOf(photos).receiveResult(AppHost.lastUnstarted, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Lets the photos activity handle that result and set its own result before it is read
        // below.
        idleMainLooper();
        // Passes the photos activity's result code and data on to the edit screen as the result of
        // the gallery intent.
        shadowOf(edit).receiveResult(gallery, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        // Activities that finished during the photo round trip are destroyed.
        AppHost.destroyFinished();
        // The edit screen's first EditText holds the group's name.
        ChatsHome.find(edit.getWindow().getDecorView(), EditText.class).setText("Hikers");
        ContactsHome.tap(edit, edit.getString(R.string.save));
        // Going back from the edit screen returns to the info screen, which should now show the
        // new picture and name.
        info = AppHost.back(edit);
        assertTrue(showsRedPicture(info.getWindow().getDecorView()));
        // The rename is also checked in storage, not only on screen.
        assertEquals("Hikers", ZangiEngine.getInstance().getStorageService().getConversationByJid(room).getGroup().getName());
        assertTrue(texts(info).toString(), texts(info).contains("Hikers"));

        // The button carries the same add_members_text label as the confirm button on the next
        // screen.
        ContactsHome.tap(info, info.getString(R.string.add_members_text));
        Activity add = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView candidates = ChatsHome.find(add.getWindow().getDecorView(), ListView.class);
        // Only the contact who is not yet a member is offered, so the list holds exactly one item.
        assertEquals(List.of("Arev", 1), List.of(candidates.getItemAtPosition(0), candidates.getCount())); // only who is not a member yet
        // The only candidate, at position 0, is selected; the tap on the label below adds the
        // selection.
        candidates.performItemClick(null, 0, 0);
        ContactsHome.tap(add, add.getString(R.string.add_members_text));
        info = AppHost.back(add);
        // After adding, the count reads four: the owner, the two picked contacts and the new
        // member.
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("4 members", "Arev", "Ani", "Aram")));
        // The added member is stored like the picked ones, with "+" and role 0, and the owner
        // keeps role 1.
        assertEquals(Set.of("+37477960301/0", "+37477960302/0", "+37477960303/0", "37477960300/1"), memberJids(room));

        // Opens the chat background picker from the info screen.
        ContactsHome.tap(info, info.getString(R.string.chat_bg));
        Activity backgrounds = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ChatsHome.find(backgrounds.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1); // a plain colour
        // Returning from the background picker leaves the info screen open; the next back returns
        // to the chat.
        AppHost.back(backgrounds);
        Activity group = AppHost.back(info);
        assertTrue(texts(group).toString(), texts(group).contains("Hikers")); // the chat's title
        Bitmap background = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The background view is drawn into a 10 by 10 bitmap, so the colour the view would show
        // can be read from a pixel.
        ChatsHome.find(chat.getView(), ConversationBackgroundImageView.class).draw(new Canvas(background));
        // The centre pixel (5, 5) must match the plain colour picked, which shows the open chat
        // changed its background without being reopened.
        assertEquals(group.getColor(R.color.extra_tab_bg_color), background.getPixel(5, 5)); // the open chat shows its new background
        AppHost.back(group);
        // The chat is found on the home screen by its new name, which shows the chats list follows
        // the rename.
        ConversationFragment reopened = ChatsHome.open(home, "Hikers");
        List<String> bubbles = bubbleTexts(reopened.getView());
        assertTrue(bubbles.toString(), bubbles.containsAll(List.of("Ani", "hi!"))); // the sender by name
    }

    @Test
    public void memberWhoIsNotTheOwnerWritesSeesTheMembersAndLeaves() throws Exception {
        // The room ends with the number of the member stored below with role 1, and the signed-in
        // user is stored with role 0, so the user is a plain member.
        String room = "gid77960200-37477960201";
        // The group and its members are written straight to the app's database, with no
        // group-creation screen involved.
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(RuntimeEnvironment.getApplication());
        ContentValues group = new ContentValues();
        group.put("g_name", "Hikers");
        group.put("g_uid", room);
        // The row id returned by insert links each member row to the group.
        long groupId = db.insert("t_group", null, group);
        // Each pair is a jid and a role: the first entry is the role-1 member whose number ends
        // the room's jid, the second is the signed-in user.
        for (String[] member : new String[][]{{"37477960201", "1"}, {"37477960200", "0"}}) {
            ContentValues m = new ContentValues();
            m.put("m_member_group_id", groupId);
            m.put("m_memberjid", member[0]);
            m.put("m_memberrole", Integer.parseInt(member[1]));
            db.insert("t_chat_members", null, m);
        }
        // A first message from the role-1 member is stored before sign-in, so the group shows in
        // the chats list under its stored name.
        MessagingService.getInstance().onIncomingMessage("gc2", "37477960201", room, "welcome", true, System.currentTimeMillis());
        HomeActivity home = ChatsHome.signedIn("77960200");

        ConversationFragment chat = ChatsHome.open(home, "Hikers");
        // The stored member rows include the signed-in user, so the chat opens without the removed
        // bar.
        assertFalse(removedBar(chat).isShown());
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        assertTrue("a plain member keeps the input bar", sheet.isShown());
        sheet.getMessageInput().setText("hello owner");
        sheet.getSendButton().performClick();
        // The sent text is stored as the room's last message.
        assertEquals("hello owner", MessagingService.getInstance().getLastMessage(room).getMsg());

        Activity info = openInfo(chat);
        // Two members, with the signed-in user listed as "Me".
        assertTrue(texts(info).toString(), texts(info).containsAll(List.of("Hikers", "2 members", "Me")));
        String notifications = info.getString(R.string.notification_settings);
        // With true, infoRow opens the notification settings row; the dialog it opens is taken as
        // the latest shown dialog.
        ChatsHome.infoRow(info, notifications, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4); // muted for good
        // Lets the choice be stored and the row's text refresh before it is read.
        idleMainLooper();
        // With false, infoRow returns the row's label and value; the value reads "off" after
        // muting.
        assertEquals(List.of(notifications, info.getString(R.string.off)), ChatsHome.infoRow(info, notifications, false));
        // The info screen is closed and opened again, so the off value below has to come from the
        // stored setting, not from the screen that was changed.
        info.onBackPressed();
        AppHost.back(info);
        info = openInfo(chat);
        assertEquals(List.of(notifications, info.getString(R.string.off)), ChatsHome.infoRow(info, notifications, false));
        // Leaving as a plain member removes only this user.
        leave(info);
        // Only the role-1 member, whose number ends the room's jid, remains.
        assertEquals(Set.of("37477960201/1"), memberJids(room));
        // Leaving keeps the history, so the last message is still the one sent before.
        assertEquals("hello owner", MessagingService.getInstance().getLastMessage(room).getMsg());
        // The open chat shows the removed bar at once.
        assertTrue(removedBar(chat).isShown());
    }
}
