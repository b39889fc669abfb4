/*
 * Drives the My account screen of a signed-in account and checks where each change ends up. An
 * edited name must show on the screen, in the server's profile_get reply and after a restart. A
 * picture taken with the camera or chosen from the gallery must land in the account's profile
 * folder and on screen. The picture must also reach a second account's contact and chat lists, and
 * leave them once the first account deletes it. Camera, gallery and cropper are played by the
 * test: it writes the files they would produce and hands their results back with receiveResult.
 * await is the poll loop the other tests share.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.x2one.flow.R;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.stubs.server.StubServer;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** My account (MyAccountFragment): the user's names and picture. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    /**
     * The number without the leading 1; "1" + NUMBER is the account id used in profile paths,
     * server requests and the profile cache.
     */
    private static final String NUMBER = "2015550143";

    @After
    public void signOut() throws Exception {
        AppHost.signOut();
        PhoneBook.uninstall();
        // Stores null as the cached profile for this account, so the next test does not see the
        // name or picture saved here.
        ProfileNames.getInstance().cacheProfile("1" + NUMBER, null);
        deletePictureFiles();
    }

    private static void deletePictureFiles() {
        File[] picture = new File(StoragePaths.PROFILES_DIR + "1" + NUMBER).listFiles(); // the files folder outlives the test
        // listFiles gives null when the folder does not exist, as before any picture is saved, so
        // an empty array stands in and the loop simply does nothing.
        for (File file : picture == null ? new File[0] : picture) {
            file.delete();
        }
    }

    @Test
    public void editedNameGoesToTheServerAndShowsAgain() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", NUMBER));
        Activity account = SettingsTabTest.tap(tab.findViewById(R.id.my_accaunt));
        // Tapping the name opens the edit fields; the edit_profile menu item then saves, after
        // which the name shows as first and last joined by one space.
        account.findViewById(R.id.account_id).performClick();
        ((TextView) account.findViewById(R.id.edit_first_name)).setText("Ada");
        ((TextView) account.findViewById(R.id.edit_last_name)).setText("Lovelace");
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        idleMainLooper();
        assertEquals("Ada Lovelace", ((TextView) account.findViewById(R.id.account_id)).getText().toString());
        // The server is updated off the main thread, so profile_get is polled until its reply
        // carries the new last name.
        await(() -> AppHost.post("profile_get", "number=1" + NUMBER).contains("\"lastName\":\"Lovelace\""));

        // Closing everything and starting again shows that the name is read back from stored
        // state, not only kept in the open screen.
        AppHost.closeAll();
        tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.start());
        assertEquals("Ada Lovelace", ((TextView) tab.findViewById(R.id.account_id)).getText().toString());
    }

    @Test
    public void takenPictureIsKeptAsTheAccountPicture() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", NUMBER));
        Activity account = SettingsTabTest.tap(tab.findViewById(R.id.my_accaunt));
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves the
        // capture intent the app sends.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(account.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account.findViewById(R.id.account_icon_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idleMainLooper();
        // The permission request only appears once the looper has run the item click, so it is
        // granted here, before the capture intent is read.
        AppHost.allowPermissions(account);

        // The camera app writes the picture where it was asked to; the cropper writes the square it cut.
        Intent capture = shadowOf(account).getNextStartedActivity();
        // A 16 by 16 transparent PNG is written to the temp path before RESULT_OK is returned,
        // just as a camera would have saved its shot.
        writePicture(new File(StoragePaths.profileDir + "temp/avatar.png"));
        shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
        idleMainLooper();
        Intent crop = shadowOf(account).getNextStartedActivity();
        // The crop target comes from the crop intent itself, so the test writes its square there
        // rather than to a fixed path.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()));
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        idleMainLooper();

        assertTrue(new File(StoragePaths.PROFILES_DIR + "1" + NUMBER + "/avatar.png").isFile());
        // A drawable made from a file has resource id 0, so anything other than the default
        // avatar's id shows that a picture was loaded.
        assertNotEquals(R.drawable.default_contact_avatar_big, pictureShown(account));
        AppHost.closeAll();
        tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.start());
        assertNotEquals(R.drawable.default_contact_avatar_big, pictureShown(tab));
    }

    @Test
    public void pictureChosenFromTheGalleryIsKeptAsTheAccountPictureAndOnTheServerUntilDeleted() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", NUMBER));
        Activity account = SettingsTabTest.tap(tab.findViewById(R.id.my_accaunt));
        choosePicture(account, Color.BLUE);
        assertTrue(new File(StoragePaths.PROFILES_DIR + "1" + NUMBER + "/avatar.png").isFile());
        assertNotEquals(R.drawable.default_contact_avatar_big, pictureShown(account));
        // An empty img field means the server holds no picture, so a non-empty one shows that the
        // upload finished.
        await(() -> !pictureHash().isEmpty());

        account.findViewById(R.id.account_id).performClick(); // edit, delete the photo, done
        account.findViewById(R.id.edit_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        idleMainLooper();
        assertFalse(new File(StoragePaths.PROFILES_DIR + "1" + NUMBER + "/avatar.png").exists());
        assertEquals(R.drawable.default_contact_avatar_big, pictureShown(account));
        // Deleting clears the server's hash as well; this is polled because the request runs off
        // the main thread.
        await(() -> pictureHash().isEmpty());
    }

    @Test
    public void pictureReachesAnotherAccountsContactsAndChatsAndGoesOnceDeleted() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", NUMBER));
        choosePicture(SettingsTabTest.tap(tab.findViewById(R.id.my_accaunt)), Color.RED);
        await(() -> !pictureHash().isEmpty());

        // A second account, on a phone that holds nothing of the first one's, has the first in its contacts.
        AppHost.closeAll();
        // With the saved profile cleared and the picture files deleted, this phone holds nothing
        // of the first account, so whatever picture the second account shows must come from the
        // server.
        ProfileNames.getInstance().saveProfile(null);
        deletePictureFiles();
        PhoneBook.install();
        // The number is given formatted; it has to be matched to account 1 + NUMBER for the row to
        // show that account's picture.
        PhoneBook.add(9143, "Ada Lovelace", "+1 201-555-0143");
        HomeActivity home = (HomeActivity) AppHost.signedInHome("1", "2015550144");
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Tab 2 is contacts and tab 0 is messages, following the order HomeTabsAdapter builds.
        tabs.getTabAt(2).select();
        // The picture was chosen red, so a red centre pixel in the row's avatar means the first
        // account's picture arrived.
        await(() -> isRed(contactRow(home).imageView.getBitmap()));
        // A message from the first account creates the chat whose row must show the same picture.
        ZangiWrapper.receiveMessage("12015550143", "12015550144", "hello", false);
        tabs.getTabAt(0).select();
        await(() -> isRed(chatRow(home).getAvatarView().getBitmap()));

        // The first account deletes its picture (from another phone); the contact's info fetches the profile again.
        HttpURLConnection delete = (HttpURLConnection) new URL(StubServer.url() + "api/profile/picture?type=avatar").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("x-access-number", "1" + NUMBER);
        // The DELETE is sent as the first account, with its number and the access token AppHost
        // holds for it, and it must be answered with 200.
        delete.setRequestProperty("x-access-token", AppHost.accessToken("1" + NUMBER));
        assertEquals(200, delete.getResponseCode());
        tabs.getTabAt(2).select();
        idleMainLooper();
        // Opening the contact's info makes the app fetch the profile again; follow starts that
        // activity so the fetch actually runs.
        contactRow(home).performClick();
        AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The avatar stops being red once the profile without a picture is applied, and the first
        // account's local file must be gone as well.
        await(() -> !isRed(contactRow(home).imageView.getBitmap()));
        assertFalse(new File(StoragePaths.PROFILES_DIR + "1" + NUMBER + "/avatar.png").exists());
    }

    /**
     * Looks only at the rows currently laid out in the contacts list for a row of view type 0
     * whose text is the contact added in the test, and returns null when there is none.
     */
    private static ContactTabAdapterItem contactRow(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        RecyclerView list = ((HomeTabsAdapter) pager.getAdapter()).getFragment(2).getView().findViewById(R.id.rv_contacts);
        for (int i = 0; i < list.getChildCount(); i++) {
            ContactTabAdapterItem row = (ContactTabAdapterItem) list.getChildAt(i);
            if (row.getViewType() == 0 && "Ada Lovelace".contentEquals(row.textView.getText())) {
                return row;
            }
        }
        return null;
    }

    private static ConversationListItem chatRow(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        RecyclerView list = ((HomeTabsAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.tab_sms_recycler_view);
        // Measures the list and lays it out on a 1080 by 20000 area so its rows exist as children
        // before they are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        // Only the first row is read, since the conversation created in the test is expected at
        // the top.
        return list.getChildCount() > 0 && list.getChildAt(0) instanceof ConversationListItem ? (ConversationListItem) list.getChildAt(0) : null;
    }

    private static boolean isRed(Bitmap bitmap) {
        // A null bitmap counts as not red, so await keeps polling; every picture the test writes
        // is a single colour, so the centre pixel stands for the whole picture.
        return bitmap != null && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }

    /** The picture hash the server gives with the account's profile (empty when it has no picture). */
    private static String pictureHash() {
        String reply = AppHost.post("profile_get", "number=1" + NUMBER);
        // Reads the img field under body in the JSON reply that profile_get returns for this
        // account.
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("body").get("img").getAsString();
    }

    /** Chooses a picture of the colour from the gallery as the account picture, as the user does. */
    private static void choosePicture(Activity account, int color) throws Exception {
        AppHost.grantStorage();
        account.findViewById(R.id.account_icon_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idleMainLooper();

        // The app's picker asks the system's for a picture and hands on the one chosen as a file.
        Intent gallery = shadowOf(account).getNextStartedActivity();
        // The gallery intent opens the app's own picker, which asks the system's picker in turn;
        // that inner request, AppHost.lastUnstarted, is answered with the chosen file.
        Activity picker = AppHost.follow(gallery);
        File chosen = new File(account.getCacheDir(), "chosen.png");
        writePicture(chosen, color);
        shadowOf(picker).receiveResult(AppHost.lastUnstarted, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idleMainLooper();
        // The picker must finish with the file as its result, which is then passed to the account
        // screen as the reply to the gallery request.
        assertTrue(picker.isFinishing());
        shadowOf(account).receiveResult(gallery, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idleMainLooper();
        Intent crop = shadowOf(account).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()), color);
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        idleMainLooper();
    }

    /** The resource the account picture was made from (0 for a picture from a file). */
    private static int pictureShown(Object screen) {
        // Takes an activity or a view, so the picture can be read both on the account screen and
        // on the settings tab after a restart.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        return shadowOf(((ImageView) root.findViewById(R.id.account_icon_id)).getDrawable()).getCreatedFromResId();
    }

    private static void writePicture(File file) throws Exception {
        writePicture(file, Color.TRANSPARENT);
    }

    private static void writePicture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // Creates the parent folders first, since the target paths may not exist yet, then saves a
        // 16 by 16 ARGB_8888 bitmap filled with one colour as PNG at quality 100.
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets time pass for the main looper and the loopback calls until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws Exception {
        // Each round sleeps 20 ms, so background threads such as HTTP calls can progress, and then
        // runs 20 ms of main-looper work. The condition is first checked after one round, so even
        // a condition that already holds costs 20 ms.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // fail throws AssertionError, which ends the test.
        fail("timed out");
    }
}
