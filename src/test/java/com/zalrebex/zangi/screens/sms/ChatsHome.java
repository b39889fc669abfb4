package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The start the chats tests share: a registered user (number 374 + local) on home's chats tab. */
public final class ChatsHome {
    private ChatsHome() {
    }

    /**
     * Signs the user in and opens home. The engine signs in as the app does when its process starts
     * with a stored identity (the Application here started before the identity was stored).
     */
    static HomeActivity signedIn(String local) throws Exception {
        AppHost.grantStorage();
        HomeActivity home = (HomeActivity) AppHost.signedInHome("374", local);
        ZangiEngine.getInstance().getConnectionService().connect();
        AppConstants.lastClickTime = 0; // the list's one-second tap guard, left from an earlier test's clock
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        idleMainLooper(1, TimeUnit.SECONDS);
        // The list loads off the main thread: until it shows every stored chat.
        await(() -> list(home).getAdapter().getItemCount() == ZangiEngine.getInstance().getStorageService().getConversations().size());
        return home;
    }

    static SmsTabFragment chats(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        return (SmsTabFragment) ((HomeTabsAdapter) pager.getAdapter()).getFragment(0);
    }

    static RecyclerView list(HomeActivity home) {
        RecyclerView list = chats(home).getView().findViewById(R.id.tab_sms_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Each chat row's texts (name, last message, time, unread count when shown), top to bottom. */
    static List<List<String>> rows(HomeActivity home) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ConversationListItem) {
                List<String> texts = new ArrayList<>();
                texts(row, texts);
                rows.add(texts);
            }
        }
        return rows;
    }

    /** The row (of any kind) whose first text is title. */
    static View row(HomeActivity home, String title) {
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            if (!texts.isEmpty() && texts.get(0).equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the chat's row; returns the conversation screen it opens. */
    static ConversationFragment open(HomeActivity home, String title) throws Exception {
        idleMainLooper(1, TimeUnit.SECONDS);
        row(home, title).performClick();
        await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().isResumed());
        idleMainLooper(1, TimeUnit.SECONDS);
        return ConversationManager.INSTANCE.getConversationFragmentRef().get();
    }

    /** Long-presses the chat's message showing text, then taps the action (its title's string id) on the sheet that opens. */
    static void messageAction(ConversationFragment chat, String text, int action) {
        longPress(chat, text);
        chooseInSheet(chat.getContext(), action);
    }

    /** Long-presses the chat's message showing text. */
    static void longPress(ConversationFragment chat, String text) {
        View bubble = withText(chat.getView(), text);
        while (!bubble.isLongClickable()) {
            bubble = (View) bubble.getParent();
        }
        bubble.performLongClick();
        idleMainLooper();
    }

    /** Taps the action (its title's string id) on the sheet shown last. */
    static void chooseInSheet(Context context, int action) {
        ListView sheet = find(getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            View row = sheet.getAdapter().getView(i, null, sheet);
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            if (texts.contains(context.getString(action))) {
                sheet.performItemClick(row, i, i);
            }
        }
        idleMainLooper();
    }

    /** The texts of the info screen's row whose title is title (its value last), tapped first when tap is set. */
    static List<String> infoRow(Activity info, String title, boolean tap) {
        View row = (View) withText(info.getWindow().getDecorView(), title).getParent();
        if (tap) {
            row.performClick();
            idleMainLooper();
        }
        List<String> texts = new ArrayList<>();
        texts(row, texts);
        return texts;
    }

    /** Whether the chat shows the text. */
    static boolean shows(ConversationFragment chat, String text) {
        List<String> texts = new ArrayList<>();
        texts(chat.getView(), texts);
        return texts.contains(text);
    }

    /** The shown text view (depth first) under root whose text is text, or null. */
    static TextView withText(View root, String text) {
        return find(root, TextView.class, view -> view.isShown() && text.contentEquals(view.getText()));
    }

    static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first view of the type under root (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of the type under root (depth first) that passes the test, or null. */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets time pass for the main looper, the background work and the engine until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void signOut() {
        AppHost.closeAll();
        ((ConfigurationService) ZangiEngine.getInstance().getConfigurationService()).getSharedPreferences().edit().clear().commit();
        MainZangiActivity.getArguments().clear();
        StubServer.reset();
    }
}
