/*
 * Holds a list view that a conversation screen feeds through setAdapter and setFragmentRef, before
 * or after the view exists. Selection calls find a message id by scanning the adapter, then check
 * or uncheck its row. Selected ids are also kept in a set, so they survive while no view exists.
 * Scroll and back-key events go through Callback to the conversation fragment, which is held
 * weakly.
 */
package com.zalrebex.zangi.selection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The message list of the conversation screen: a list view that marks selected messages, scrolls
 * to a message by id and reports scrolling and back presses to its conversation screen.
 */
public class SelectionListener extends Fragment {

    /** Calls the list makes into the conversation screen that hosts it. */
    public interface Callback {
        void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onBackPressed2();
    }

    private ListView listView;
    private ListAdapter adapter;
    /**
     * Weak so this list does not keep its conversation screen alive; getCallback yields null once
     * it is gone.
     */
    private WeakReference<ConversationFragment> fragmentRef;
    /**
     * Insertion order is kept and each id is held once, whatever the rows currently show.
     */
    private final Set<Long> selectedIds = new LinkedHashSet<>();
    /**
     * The message marked by setSelectedMessage, separate from the user's selection; null until
     * first set.
     */
    private Long selectedMessage;

    public SelectionListener() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDivider(null);
        // Starting from the bottom with the normal transcript mode keeps the newest messages in
        // view and follows new ones while the last row is visible.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // Multiple choice mode is what lets setItemChecked mark several rows at once.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Callback callback = getCallback();
                if (callback != null) {
                    callback.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        listView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                Callback callback = getCallback();
                if (callback != null) {
                    callback.onBackPressed2();
                }
            }
            // Returning false leaves the key to the list's normal handling after the callback.
            return false;
        });
        // An adapter set before the view was made is applied here.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every method below checks for a null list, so calls between views only update the stored
        // ids.
        listView = null;
    }

    private Callback getCallback() {
        ConversationFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        // ConversationFragment serves as the Callback, so this is null when no fragment was set or
        // it has been collected.
        return fragment;
    }

    public ListView getListView() {
        return listView;
    }

    public WeakReference<ConversationFragment> getFragmentRef() {
        return fragmentRef;
    }

    public void setFragmentRef(WeakReference<ConversationFragment> fragmentRef) {
        this.fragmentRef = fragmentRef;
    }

    /** The adapter is kept and set on the list once the view exists. */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /** Position of the message with this id in the adapter, or -1. */
    private int positionOf(long id) {
        if (adapter == null) {
            return -1;
        }
        // A linear scan over all rows; items that are not ZangiMessage, or that have a null id,
        // never match.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ZangiMessage) {
                Long itemId = ((ZangiMessage) item).getId();
                if (itemId != null && itemId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void selectId(long id) {
        // The id is kept even when no row holds it.
        selectedIds.add(id);
        int position = positionOf(id);
        if (listView != null && position >= 0) {
            listView.setItemChecked(position, true);
        }
    }

    public void deselectId(long id) {
        selectedIds.remove(id);
        int position = positionOf(id);
        if (listView != null && position >= 0) {
            listView.setItemChecked(position, false);
        }
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /** Marks the searched message; the previous one is unmarked. */
    public void setSelectedMessage(long id) {
        // The previous searched message is unchecked only when the user has not selected it, so a
        // selection survives a new search.
        if (selectedMessage != null && !selectedIds.contains(selectedMessage)) {
            int old = positionOf(selectedMessage);
            if (listView != null && old >= 0) {
                listView.setItemChecked(old, false);
            }
        }
        selectedMessage = id;
        int position = positionOf(id);
        if (listView != null && position >= 0) {
            listView.setItemChecked(position, true);
        }
    }

    public void scrollToMessage(long id) {
        int position = positionOf(id);
        if (listView != null && position >= 0) {
            // setSelection positions the list at that row without changing which rows are checked.
            listView.setSelection(position);
        }
    }
}
