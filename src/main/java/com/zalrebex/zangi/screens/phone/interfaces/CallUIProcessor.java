package com.zalrebex.zangi.screens.phone.interfaces;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/** A call screen fragment that follows the call's UI events (the calling screen hands each on). */
public interface CallUIProcessor {
    void processInviteEvent(ZangiUIEventArgs args);
}
