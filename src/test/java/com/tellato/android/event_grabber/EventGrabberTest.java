/*
 * Checks that the EventGrabber singleton, once initialised with the application context and a
 * version string, posts an app event to the local server. The event carries the package, the event
 * type, a non-empty uid, the premium flag, the version and the long parameter.
 */
package com.tellato.android.event_grabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class EventGrabberTest {

    /**
     * Initialised per test instance, so each test gets its own server, which is stopped after the
     * test.
     */
    private final LocalServer server = LocalServer.start();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendAppEventDeliversTheEventToTheEventsEndpoint() throws Exception {
        server.pointSettingsHere();
        Context context = RuntimeEnvironment.getApplication();
        EventGrabber.getInstance().init(context, "1.0.2.114", false);
        EventGrabber.getInstance().setPremiumUser(true);

        EventGrabber.getInstance().sendAppEvent("notification_open", 42L);

        // Polls at most 100 × 50 ms = 5 s, because sending is asynchronous, and stops as soon as
        // one event arrives.
        for (int i = 0; i < 100 && server.appEvents().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Exactly one event, so the single send was not posted twice.
        assertEquals(1, server.appEvents().size());
        JsonObject event = server.appEvents().get(0);
        assertEquals(context.getPackageName(), event.get("appPackage").getAsString());
        assertEquals("notification_open", event.get("appEventType").getAsString());
        assertFalse(event.get("uid").getAsString().isEmpty());
        assertTrue(event.get("isPremiumUser").getAsBoolean());
        assertEquals("1.0.2.114", event.get("appVersion").getAsString());
        assertEquals(42L, event.get("appEventLongParam").getAsLong());
    }
}
