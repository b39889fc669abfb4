package com.zalrebex.zangi.screens.phone.interfaces;

/** The calling screen, told whether a chat was opened from it (then it does not move the task back on close). */
public interface ChatScreenListener {
    void setOpenChat(boolean openChat);
}
