/*
 * Drives rich chat pushes through a started Host: host.line takes a command line and returns the
 * text the host reports, which each test checks along with the posted notifications and what the
 * local server received. A push is a "push" line with a JSON payload, and the rich ones share the
 * PUSH prefix. The account is set with setPushAccount before any push, because a push for a
 * different recipient yields no output. The last test calls the circular avatar helper directly.
 */
package com.belbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatPushService and ChatReplyReceiver, with the local server as the push host. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {
    /**
     * An unclosed JSON prefix: callers append the message fields and the closing brace, and
     * replace "u1" or "c1" to change the recipient or empty the conversation id.
     */
    private static final String PUSH = "push {\"richChat\":\"1\",\"recipientId\":\"u1\",\"conversationId\":\"c1\","
            + "\"senderName\":\"Ada\",\"replyJob\":\"r1\",\"avatarJob\":\"job1\",";

    @Test
    public void pushesOfOneConversationShareANotificationAndOtherAccountsGetNone() throws Exception {
        Host host = Host.start();
        host.call("NotificationLaunch", "setPushAccount", "{\"userId\":\"u1\"}");
        // Registers an avatar under job1, the avatarJob that PUSH names, which the expected text
        // reports as a large icon present.
        host.line("avatar job1");
        host.line(PUSH + "\"messageId\":\"m1\",\"body\":\"Hi\"}");
        String second = host.line(PUSH + "\"messageId\":\"m2\",\"body\":\"There?\"}");
        // Both messages land in one notification keyed by conversation. Its id is 1000 plus the
        // hash term, and "c1".hashCode() is 99 × 31 + 49 = 3118, so the key is conv_c1/4118.
        assertTrue(second, second.contains("conv_c1/" + (1000 + Math.abs("c1".hashCode()) % 2147483640)
                + ": Ada | There? | messages [Ada: Hi] [Ada: There?] | large icon present | public version present | action Reply input chat_reply"));
        // Recipient u2 differs from the account u1, so the push gives no output.
        assertEquals("", host.line(PUSH.replace("u1", "u2") + "\"messageId\":\"m3\",\"body\":\"No\"}"));
        assertEquals("", host.line(PUSH + "\"body\":\"no message id\"}"));
    }

    @Test
    public void pushWithoutRichChatGoesToThePushNotificationsPlugin() throws Exception {
        Host host = Host.start();
        host.post("{\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"pushNotificationReceived\"},\"callbackId\":\"p1\"}");
        String page = host.line("push {\"richChat\":\"0\",\"recipientId\":\"u1\",\"body\":\"A post\"}");
        // The payload reaches listener p1 instead of becoming a system notification, as the zero
        // count checks.
        assertTrue(page, page.contains("\"callbackId\":\"p1\"") && page.contains("\"body\":\"A post\""));
        assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void replyIsPostedToTheServerAndAppendedOrReportedAsFailed() throws Exception {
        Host host = Host.start();
        host.call("NotificationLaunch", "setPushAccount", "{\"userId\":\"u1\"}");
        host.line(PUSH + "\"messageId\":\"m1\",\"body\":\"Hi\",\"installationId\":\"i1\"}");
        // The reply is appended to the thread as a message from You, and its body carries replyJob
        // r1 and this payload's installationId.
        assertTrue(host.line("reply On my way").contains("[You: On my way]"));
        assertEquals(1, shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).actions.length);
        assertEquals("{\"jobId\":\"r1\",\"installationId\":\"i1\",\"text\":\"On my way\"}", host.server.replies.get(0));
        // With the conversation id emptied, each of these pushes gets a notification of its own,
        // keyed by message id.
        host.line(PUSH.replace("c1", "") + "\"messageId\":\"m2\",\"body\":\"A\"}");
        host.line(PUSH.replace("c1", "") + "\"messageId\":\"m3\",\"body\":\"B\"}");
        String second = host.line("reply C");
        // The reply goes to the newest one, m3, whose thread holds B and then C but not m2's A.
        assertTrue(second, second.contains("msg_m3/1001: Ada | B | messages [Ada: B] [You: C]"));
        host.line("server stop");
        assertTrue(host.line("reply Again").contains("Couldn't send reply"));
        // Three remain: the conversation one and one per message without a conversation id, since
        // the failed reply updated m3 instead of adding one.
        assertEquals(3, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void circularAvatarIsTheCentredSquare() {
        // A 200 by 100 source must give a 100 by 100 result, the side of its shorter edge.
        android.graphics.Bitmap wide = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Bitmap round = ChatPushService.toCircularBitmap(wide);
        assertEquals(100, round.getWidth());
        assertEquals(100, round.getHeight());
    }
}
