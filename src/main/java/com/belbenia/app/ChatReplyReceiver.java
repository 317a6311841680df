/*
 * Handles the inline reply typed into a chat notification: it checks the broadcast and the typed
 * text, posts the reply as JSON to the push host on a worker thread, and then updates the
 * notification. The broadcast is kept open with goAsync until that work ends.
 * ChatPushService.isCurrent is checked three times: on receipt, before sending and before touching
 * the notification. A failed send replaces the notification with an error one. A successful send
 * appends the reply to the shown conversation and adds the reply action again.
 */
package com.belbenia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class ChatReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only the reply PendingIntents built with this action
        // reach the rest of the code.
        if (!"com.belbenia.app.REPLY".equals(intent.getAction())) return;
        String recipientId = intent.getStringExtra("recipientId");
        if (!ChatPushService.isCurrent(context, recipientId)) return;
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = input == null ? null : input.getCharSequence("chat_reply");
        // Null, blank-after-trim or over-2000-character replies are dropped without any
        // notification change; the length check uses the untrimmed text.
        if (reply == null || reply.toString().trim().isEmpty() || reply.length() > 2000) return;
        // Network calls are not allowed on the main thread, so the work moves to a thread; pending
        // must be finished on every path or the broadcast stays open.
        final PendingResult pending = goAsync();
        new Thread(() -> sendReply(context, recipientId, intent, reply, pending), "belbenia-notification-reply").start();
    }

    private void sendReply(Context context, String recipientId, Intent intent, CharSequence reply, PendingResult pending) {
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            // Checked again on the worker thread, so a change after onReceive stops the send; ok
            // then stays false and the failure notification path runs.
            if (ChatPushService.isCurrent(context, recipientId)) {
                conn = (HttpURLConnection) new URL("https://" + context.getString(R.string.belbenia_push_host)
                        + "/functions/v1/push-notifications/reply").openConnection();
                conn.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx answer counts as a failure.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // JSONObject.put with a null value leaves the key out, so a missing replyJob or
                // installationId extra is simply absent from the body.
                byte[] body = new JSONObject()
                        .put("jobId", intent.getStringExtra("replyJob"))
                        .put("installationId", intent.getStringExtra("installationId"))
                        .put("text", reply.toString()).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
                // Only 200 counts as sent; any other status, including other 2xx codes, goes down
                // the failure path.
                ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            }
        } catch (Exception ignored) {
            // A failed request is reported as a failed reply.
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // The nested finally makes pending.finish run even if updating the notification
            // throws.
            try { finishNotification(context, intent, recipientId, reply, ok); } finally { pending.finish(); }
        }
    }

    private void finishNotification(Context context, Intent intent, String recipientId, CharSequence reply, boolean ok) {
        if (!ChatPushService.isCurrent(context, recipientId)) return;
        String messageId = intent.getStringExtra("messageId");
        String notificationTag = intent.getStringExtra("notifTag");
        // With no notifId extra, 1001 is used; the same tag and ID are reused below, so the update
        // replaces the shown notification instead of adding one.
        int notificationId = intent.getIntExtra("notifId", 1001);
        // Without a tag, fall back to a per-conversation tag, else a per-message one.
        if (notificationTag == null || notificationTag.isEmpty()) {
            String conversationId = intent.getStringExtra("conversationId");
            // For example, a conversationId of 42 gives the tag conv_42.
            notificationTag = conversationId != null && !conversationId.isEmpty()
                    ? "conv_".concat(conversationId) : "msg_" + messageId;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (!ok) {
            Intent tap = new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("google.message_id", messageId)
                    .putExtra("recipientId", recipientId)
                    .putExtra("conversationId", intent.getStringExtra("conversationId"));
            // Intents that differ only in extras count as equal for PendingIntent, so a
            // per-message URI keeps each failure's tap target separate while request code 0 is
            // shared.
            tap.setData(Uri.parse("belbenia-notification://message/" + messageId));
            PendingIntent openPi = PendingIntent.getActivity(context, 0, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Notification telling the user the reply could not be sent.
            NotificationCompat.Builder failed = new NotificationCompat.Builder(context, "belbenia_messages_v2");
            failed.setSmallIcon(R.drawable.ic_stat_belbenia);
            failed.setContentTitle("Couldn't send reply");
            failed.setContentText("Open BelbeNia to check the conversation.");
            failed.setContentIntent(openPi);
            failed.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            failed.setAutoCancel(true);
            failed.setOnlyAlertOnce(true);
            manager.notify(notificationTag, notificationId, failed.build());
            return;
        }
        try {
            // Only the first notification matching by tag and by ID is updated, because every
            // branch inside returns.
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                // Match the shown notification by tag and by ID.
                if (notificationTag.equals(sbn.getTag()) && sbn.getId() == notificationId) {
                    Notification current = sbn.getNotification();
                    NotificationCompat.Style extracted =
                            NotificationCompat.Style.extractStyleFromNotification(current);
                    NotificationCompat.MessagingStyle style = extracted instanceof NotificationCompat.MessagingStyle
                            ? (NotificationCompat.MessagingStyle) extracted : null;
                    // If the shown notification has no messaging style, it is left unchanged.
                    if (style == null) return;
                    // Append the sent reply, keeping at most 25 messages.
                    style.getMessages().add(new NotificationCompat.MessagingStyle.Message(
                            reply, System.currentTimeMillis(), (androidx.core.app.Person) null));
                    // Dropping index 0 removes the oldest entry: 25 held plus the new one is 26,
                    // trimmed back to 25.
                    if (style.getMessages().size() > 25) {
                        style.getMessages().remove(0);
                    }
                    NotificationCompat.Builder updated = new NotificationCompat.Builder(context, current);
                    updated.setStyle(style);
                    // The update does not alert again.
                    updated.setOnlyAlertOnce(true);
                    updated.clearActions();
                    // The reply action is added again only when a reply job exists and on Android
                    // 12 or later.
                    if (intent.hasExtra("replyJob") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // FLAG_MUTABLE lets the system add the typed text to this intent; the
                        // extras repeat the incoming ones so the next reply follows the same path.
                        PendingIntent replyPi = PendingIntent.getBroadcast(context, 0,
                                new Intent(context, ChatReplyReceiver.class)
                                        .setAction("com.belbenia.app.REPLY")
                                        .setData(Uri.parse("belbenia-notification://reply/" + notificationTag))
                                        .putExtra("messageId", messageId)
                                        .putExtra("recipientId", recipientId)
                                        .putExtra("conversationId", intent.getStringExtra("conversationId"))
                                        .putExtra("notifTag", notificationTag)
                                        .putExtra("notifId", notificationId)
                                        .putExtra("replyJob", intent.getStringExtra("replyJob"))
                                        .putExtra("installationId", intent.getStringExtra("installationId")),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        // Inline "Reply" action with free-form text input under "chat_reply".
                        NotificationCompat.Action.Builder replyAction = new NotificationCompat.Action.Builder(0, "Reply", replyPi);
                        replyAction.addRemoteInput(new androidx.core.app.RemoteInput.Builder("chat_reply").setLabel("Reply").build());
                        replyAction.setAllowGeneratedReplies(true);
                        replyAction.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
                        replyAction.setShowsUserInterface(false);
                        NotificationCompat.Action action = replyAction.build();
                        updated.addAction(action);
                    }
                    manager.notify(notificationTag, notificationId, updated.build());
                    return;
                }
            }
        } catch (Exception ignored) {
            // Failing to update the shown notification is ignored.
        }
    }
}
