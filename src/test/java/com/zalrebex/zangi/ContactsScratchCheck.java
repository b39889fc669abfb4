package com.zalrebex.zangi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsScratchCheck {

    public static class FakeContacts extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        static final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            if (uri.toString().contains("phones")) for (Object[] r : rows) c.addRow(r);
            System.out.println("QUERY " + uri + " sel=" + s);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            System.out.println("INSERT " + uri + " " + v);
            inserted.add(v);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void dump(View v, String indent) {
        String extra = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println(indent + v.getClass().getSimpleName() + extra);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void contactsJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        FakeContacts.rows.add(new Object[]{1L, "Ann Lee", "+37499123456", 2});
        FakeContacts.rows.add(new Object[]{1L, "Ann Lee", "+37499123457", 1});
        FakeContacts.rows.add(new Object[]{2L, "Bob Stone", "+37499765432", 2});
        AppHost.startOutsideServers();
        AppHost.startServices();

        ContactService.getInstance().syncContacts();
        idle();

        // 1. contacts tab
        Intent tab = new Intent(app, BaseFragmentActivity.class);
        tab.putExtra(BaseFragmentActivity.FRAGMENT_CLASS_EXTRA, ContactsTabFragment.class.getName());
        Activity a = Robolectric.buildActivity(BaseFragmentActivity.class, tab).setup().get();
        idle();
        RecyclerView rv = a.findViewById(com.x2one.flow.R.id.rv_contacts);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        System.out.println("TAB rows=" + rv.getAdapter().getItemCount());
        AppHost.show(a, "contacts-tab");

        // 2. contact info
        ZangiContact ann = ContactService.getInstance().getContactByExtId(1L);
        System.out.println("ANN=" + (ann == null ? null : ann.getName() + " " + ann.getNumbers().size()));
        AvatarManager.INSTANCE.setSelectedContact(ann);
        Activity info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent(app, ContactInfoActivity.class)).setup().get();
        idle();
        dump(info.getWindow().getDecorView(), "");
        AppHost.show(info, "contact-info");
    }
}
