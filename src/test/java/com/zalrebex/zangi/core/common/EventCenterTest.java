package com.zalrebex.zangi.core.common;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The app's event bus: one bus under its several names, delivering on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void observersGetEventsOnTheMainThreadUntilRemoved() throws Exception {
        List<Object> got = new ArrayList<>();
        Object owner = new Object();
        EventCenter.addObserver(owner, EventCenter.EventName.CONTACT_CHANGED, data -> {
            got.add(Looper.myLooper() == Looper.getMainLooper() ? data : "off the main thread");
            return kotlin.Unit.INSTANCE;
        });
        EventCenter.EventBus.subscribe(owner, EventCenter.EventType.ADD_FAVORITE, data -> {
            got.add(data);
            return kotlin.Unit.INSTANCE;
        });

        EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, 1L);
        Thread poster = new Thread(() -> EventCenter.postEvent(EventCenter.EventName.CONTACT_CHANGED, 2L));
        poster.start();
        poster.join();
        idleMainLooper();
        EventBus.INSTANCE.post(EventBus.EventName.ADD_FAVORITE, "fav");
        assertEquals(List.of(1L, 2L, "fav"), got);

        EventCenter.removeObserver(owner, EventCenter.EventName.CONTACT_CHANGED);
        EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, 3L);
        EventCenter.sendEvent(EventCenter.EventName.ADD_FAVORITE, "still");
        EventCenter.unsubscribe(owner);
        EventCenter.post(EventCenter.EventName.ADD_FAVORITE, "gone");
        assertEquals(List.of(1L, 2L, "fav", "still"), got);
    }
}
