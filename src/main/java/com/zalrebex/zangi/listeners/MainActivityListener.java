package com.zalrebex.zangi.listeners;

/** The home screen as the chat list sees it: shows the selection bar or the toolbar again. */
public interface MainActivityListener {
    void setVisibilityMenu();

    void setVisibilityToolbar();
}
