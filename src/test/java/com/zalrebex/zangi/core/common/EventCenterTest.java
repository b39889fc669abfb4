/*
 * Checks the event bus with one observer on CONTACT_CHANGED. Posts from the test thread and from a
 * worker thread must both reach it on the main looper, in post order, and nothing may reach it
 * once the observer is removed.
 */
package com.zalrebex.zangi.core.common;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The app's event bus: delivering on the main thread until the observer is removed. */
@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void observersGetEventsOnTheMainThreadUntilRemoved() throws Exception {
        List<Object> got = new ArrayList<>();
        Object owner = new Object();
        EventCenter.addObserver(owner, EventCenter.EventName.CONTACT_CHANGED, data -> {
            // The payload is recorded only when the callback runs on the main looper; a call on
            // any other thread records a marker string instead, which breaks the list equality.
            got.add(Looper.myLooper() == Looper.getMainLooper() ? data : "off the main thread");
            return kotlin.Unit.INSTANCE;
        });

        EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, 1L);
        Thread poster = new Thread(() -> EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, 2L));
        poster.start();
        poster.join();
        // The list check relies on draining the main looper here, so that anything queued to it,
        // including the worker thread's delivery, has run.
        idleMainLooper();
        assertEquals(List.of(1L, 2L), got);

        EventCenter.removeObserver(owner, EventCenter.EventName.CONTACT_CHANGED);
        // After removal, a further post must leave the list unchanged even once the looper is
        // drained.
        EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, 3L);
        idleMainLooper();
        assertEquals(List.of(1L, 2L), got);
    }
}
