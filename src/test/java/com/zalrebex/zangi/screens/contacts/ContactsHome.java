package com.zalrebex.zangi.screens.contacts;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The start the contacts tests share: a registered user on home's contacts tab, the phone's contacts served. */
public final class ContactsHome {
    static final String USER = "12015550123";

    private ContactsHome() {
    }

    private static ConfigurationService config() {
        return (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();
    }

    /** Makes the number an app user on the API server (PIN sign-up, as registration does). */
    static void signUp(String number) throws Exception {
        AppHost.startOutsideServers();
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        assertTrue(http.request(ServerMethod.GET_VERIFY, List.of(new Pair<>("number", number)), String.class).isOk());
        assertTrue(http.request(ServerMethod.SET_VERIFY, List.of(new Pair<>("username", number),
                new Pair<>("pin", StubServer.pinFor(number))), String.class).isOk());
    }

    /** The registered user's home on the contacts tab, once the list shows the phone's contact named awaited. */
    static HomeActivity openContactsTab(String awaited) throws Exception {
        AppHost.grantStorage();
        config().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", USER, true);
        config().putBoolean("isRegistred", true, true);
        HomeActivity home = (HomeActivity) AppHost.start();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        idleMainLooper();
        await(() -> rowNames(tab(home)).contains(awaited));
        PhoneBook.awaitReading();
        return home;
    }

    static ContactsTabFragment tab(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        return (ContactsTabFragment) ((HomeTabsAdapter) pager.getAdapter()).getFragment(2);
    }

    static RecyclerView list(ContactsTabFragment tab) {
        return tab.getView().findViewById(R.id.rv_contacts);
    }

    /** The names of the contact and favourite rows on screen, top to bottom. */
    static List<String> rowNames(ContactsTabFragment tab) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(tab);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            ContactTabAdapterItem row = (ContactTabAdapterItem) list.getChildAt(i);
            if (row.getViewType() == 0 || row.getViewType() == 1) {
                names.add(String.valueOf(row.textView.isShown() ? row.textView.getText() : row.getSearchTextView().getText()));
            }
        }
        return names;
    }

    /** The rows on screen of the view type (ContactWrapper's: 1 favourite, 2 letter header, 8 add favourites...). */
    static List<ContactTabAdapterItem> rows(ContactsTabFragment tab, int viewType) {
        List<ContactTabAdapterItem> rows = new ArrayList<>();
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ContactTabAdapterItem) list.getChildAt(i)).getViewType() == viewType) {
                rows.add((ContactTabAdapterItem) list.getChildAt(i));
            }
        }
        return rows;
    }

    static ContactTabAdapterItem row(ContactsTabFragment tab, String name) {
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            ContactTabAdapterItem row = (ContactTabAdapterItem) list.getChildAt(i);
            if (row.getViewType() == 0 && name.contentEquals(row.textView.getText())) {
                return row;
            }
        }
        return null;
    }

    /** Taps the view showing the text (or its clickable parent) on the activity's screen. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        assertNotNull(text, view);
        view.performClick();
        idleMainLooper();
    }

    /** The shown view whose text (or, for an empty field, hint) is the text. */
    static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).getText().length() == 0 && text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets time pass for the main looper, the background work and the loopback calls until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void signOut() throws Exception {
        PhoneBook.uninstall();
        AppHost.closeAll();
        config().getSharedPreferences().edit().clear().commit();
        MainZangiActivity.getArguments().clear();
    }
}
