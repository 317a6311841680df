/*
 * Calls plugin methods through a started Host and checks their JSON answers, the activities they
 * start and the notifications they leave. host.call returns the answer object. host.post sends a
 * raw bridge message, and its listener callbacks show up in later host.line output. host.line also
 * feeds commands such as intents and waits. The error helper lets one assertion cover both success
 * and failure.
 */
package com.belbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NotificationLaunch, BelbeNiaAuthBrowser, BelbeNiaShare and BelbeNiaCameraFlash jobs, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Returns null when the answer has success true, and otherwise the message under error.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
    }

    @Test
    public void pendingNotificationIsReportedOncePerIntent() throws Exception {
        Host host = Host.start();
        // Before any notification intent, the pending notification is an empty object.
        assertEquals("{}", host.call("NotificationLaunch", "getPendingNotification", "{}").getJSONObject("data").toString());
        host.line("intent belbenia-notification://message/m1 {\"google.message_id\":\"m1\",\"conversationId\":\"c1\"}");
        JSONObject first = host.call("NotificationLaunch", "getPendingNotification", "{}").getJSONObject("data");
        assertEquals("c1", first.getString("conversationId"));
        assertTrue(first.getBoolean("fromNotification"));
        // A second read returns empty again, so each intent is reported only once.
        assertEquals("{}", host.call("NotificationLaunch", "getPendingNotification", "{}").getJSONObject("data").toString());
    }

    @Test
    public void notificationIntentFiresNotificationOpenedAndOtherSchemesDoNot() throws Exception {
        Host host = Host.start();
        host.post("{\"pluginId\":\"NotificationLaunch\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"notificationOpened\"},\"callbackId\":\"l1\"}");
        // An https intent leaves listener l1 silent, and only the notification scheme fires
        // notificationOpened.
        assertFalse(host.line("intent https://belbenia.example/x {}").contains("\"callbackId\":\"l1\""));
        assertTrue(host.line("intent belbenia-notification://message/m2 {}").contains("\"callbackId\":\"l1\""));
    }

    @Test
    public void pushIsAvailableFromTheGoogleStrings() throws Exception {
        assertTrue(Host.start().call("NotificationLaunch", "getPushAvailability", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void changingThePushAccountClearsNotificationsAndKeepingItDoesNot() throws Exception {
        Host host = Host.start();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        host.call("NotificationLaunch", "setPushAccount", "{\"userId\":\"u1\"}");
        manager.notify(7, new NotificationCompat.Builder(host.app, "belbenia_messages_v2").setSmallIcon(R.drawable.ic_stat_belbenia).build());
        // Setting the same user again keeps the notification posted on id 7.
        host.call("NotificationLaunch", "setPushAccount", "{\"userId\":\"u1\"}");
        assertEquals(1, shadowOf(manager).size());
        // A different user clears every notification and stores the new user under "user" in the
        // push account preferences.
        host.call("NotificationLaunch", "setPushAccount", "{\"userId\":\"u2\"}");
        assertEquals(0, shadowOf(manager).size());
        assertEquals("u2", host.app.getSharedPreferences("belbenia_push_account", 0).getString("user", ""));
    }

    @Test
    public void authBrowserOpensHttpPagesOutsideTheWebView() throws Exception {
        Host host = Host.start();
        host.report();
        assertEquals(null, error(host.call("BelbeNiaAuthBrowser", "open", "{\"url\":\"https://id.belbenia.example/login\"}")));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://id.belbenia.example/login", started.getDataString());
        // A missing url, a blank url and a file url each get the same rejection.
        for (String bad : new String[] {"{}", "{\"url\":\"  \"}", "{\"url\":\"file:///etc/passwd\"}"}) {
            assertEquals("Invalid sign-in url", error(host.call("BelbeNiaAuthBrowser", "open", bad)));
        }
        // From here Robolectric makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent, which drives the plugin's second rejection.
        shadowOf(host.app).checkActivities(true);
        assertEquals("No app can open the sign-in page",
                error(host.call("BelbeNiaAuthBrowser", "open", "{\"url\":\"http://id.belbenia.example/\"}")));
    }

    @Test
    public void shareOpensTheChooserWithTextAndUrlAndRejectsEmptyOrLongContent() throws Exception {
        Host host = Host.start();
        host.report();
        assertEquals(null, error(host.call("BelbeNiaShare", "open", "{\"text\":\" Hi \",\"url\":\"https://b.example\"}")));
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text " Hi " and the url are joined by a newline, and the expected text starts at "Hi
        // " with the leading space gone.
        assertEquals("Hi \nhttps://b.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invalid share content", error(host.call("BelbeNiaShare", "open", "{\"text\":\"   \"}")));
        // Blank text and text of 16001 characters both get the same rejection.
        assertEquals("Invalid share content", error(host.call("BelbeNiaShare", "open", "{\"text\":\"" + "x".repeat(16001) + "\"}")));
    }

    @Test
    public void flashLightsTheScreenRearmsItsDeadlineAndIsRefusedWhilePaused() throws Exception {
        Host host = Host.start();
        String on = "{\"pluginId\":\"BelbeNiaCameraFlash\",\"methodName\":\"setScreenFlash\",\"options\":{\"enabled\":true},\"callbackId\":\"f";
        assertTrue(host.line(on + "1\"}").contains("window brightness 1.0"));
        host.line("wait 1000");
        // A second call 1000 ms later rearms the deadline from its own time.
        host.line(on + "2\"}");
        assertEquals("", host.line("wait 1000"));
        // No output follows 1000 ms after that, but 300 ms more restore brightness -1.0, the
        // no-override value, so the deadline falls between 1000 and 1300 ms after the last call.
        assertTrue(host.line("wait 300").contains("window brightness -1.0"));
        host.controller.pause();
        // Once the activity is paused, the same call is refused.
        assertTrue(host.line(on + "3\"}").contains("Camera is not in the foreground"));
    }
}
