/*
 * Starts the app through Host and checks what launch leaves behind: the plugins registered on the
 * bridge, the high-importance messages channel and the notification permission request. It then
 * checks that volume keys reach the web page as a window event.
 */
package com.belbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginsCreatesChannelAndAsksNotificationPermission() throws Exception {
        Host host = Host.start();
        assertNotNull(host.activity.getBridge().getPlugin("BelbeNiaAuthBrowser"));
        assertNotNull(host.activity.getBridge().getPlugin("BelbeNiaCameraFlash"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("belbenia_messages_v2").getImportance());
        // The last permission request must carry request code 101 and ask for POST_NOTIFICATIONS
        // first.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
    }

    @Test
    public void volumeUpFiresTheWindowEventAndVolumeDownDoesNot() throws Exception {
        Host host = Host.start();
        // Volume down must not fire the event; only volume up triggers belbenia:volume-up on the
        // window.
        assertFalse(host.line("key volume-down").contains("belbenia:volume-up"));
        assertTrue(host.line("key volume-up").contains("triggerEvent(\"belbenia:volume-up\", \"window\")"));
    }
}
