/*
 * Checks that starting the real Application under Robolectric leaves the app wired up. The
 * Application must be a ZangiApplication and must be the context that both it and ServiceRegistry
 * hand out. The registry must have message and chat services, and its configuration service must
 * be the engine's own. The engine must be a started NotificationEngine. The test then reads back
 * three notification channels by id and checks that boot started NativeService.
 */
package com.zalrebex.zangi;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.zalrebex.zangi.core.services.impl.ServiceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The boot of the real Application: engine, ServiceRegistry, notification channels, NativeService. */
@RunWith(RobolectricTestRunner.class)
public class EngineBootTest {

    @Test
    public void applicationBootsTheEngineAndItsService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZangiApplication);
        assertSame(app, ZangiApplication.getContext());
        assertSame(app, ServiceRegistry.Companion.getContext());
        assertNotNull(ServiceRegistry.Companion.getMessageService());
        assertNotNull(ServiceRegistry.Companion.getChatService());
        assertSame(ZangiEngine.getInstance().getConfigurationService(), ServiceRegistry.Companion.getConfigurationService());
        assertTrue(ZangiEngine.getInstance() instanceof NotificationEngine);
        assertTrue(ZangiEngine.getInstance().isStarted());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"APP_NOTIFICATION", "APP_IN_CALL_NOTIFICATION", "APP_NOTIFICATION_POSTMAN"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        // peekNextStartedService reads the earliest service start that Robolectric recorded for
        // the application without consuming it, so the check needs NativeService to be the first
        // service started during boot.
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(NativeService.class.getName(), service.getComponent().getClassName());
    }
}
