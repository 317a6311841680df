/*
 * Turns incoming push data into chat notifications. Messages not flagged as rich chat go to the
 * Capacitor push plugin; the rest are shown only when their recipient matches the account stored
 * in shared preferences. Each notification gathers a conversation's messages into a conversation
 * style, reusing the style of a notification already showing under the same tag or id, with a
 * downloaded or letter avatar, a generic lock-screen version and, on API 31 and later with a reply
 * job, an inline reply sent to ChatReplyReceiver. Avatars are fetched over HTTPS with short
 * timeouts and a size cap, then cropped to a circle.
 */
package com.belbenia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatPushService extends FirebaseMessagingService {
    /**
     * Private preferences file whose "user" entry is the account that isCurrent accepts.
     */
    static final String PREFERENCES = "belbenia_push_account";
    /**
     * Key passed to the reply action's text input; package-visible so other classes in this
     * package can use the same key.
     */
    static final String REPLY = "chat_reply";
    private static final String CHANNEL = "belbenia_messages_v2";

    /**
     * Crops the centred square of side min(width, height) and masks it to a circle: the filled
     * circle is drawn first, then SRC_IN keeps bitmap pixels only where it lies. A 200x100 input
     * gives size 100, left 50, top 0, so source (50,0)-(150,100) fills the 100x100 output. Null
     * returns null and a zero-sized bitmap comes back as is.
     */
    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        final int width = bitmap.getWidth(), height = bitmap.getHeight(), size = Math.min(width, height);
        if (size <= 0) return bitmap;
        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final int left = (width - size) / 2;
        final int top = (height - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A null or empty recipient never matches, which also keeps a missing "user" entry from
     * matching.
     */
    public static boolean isCurrent(final Context context, final String recipient) {
        if (recipient == null || recipient.isEmpty()) return false;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return recipient.equals(preferences.getString("user", ""));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Only the exact string "1" selects the chat path; a missing flag or any other value goes
        // to the plugin.
        if (!"1".equals(data.get("richChat"))) {
            PushNotificationsPlugin.sendRemoteMessage(message);
            return;
        }
        if (!isCurrent(this, (String) data.get("recipientId"))) return;
        final String sender = (String) data.getOrDefault("senderName", "Rider");
        final String messageId = (String) data.get("messageId");
        if (messageId == null) return;
        final String conversation = (String) data.get("conversationId");
        // One id per conversation from its hash, e.g. hash -345 gives 1345; messages without a
        // conversation all share 1001 and are told apart by tag.
        final int notificationId =
                (conversation != null && !conversation.isEmpty())
                        ? 1000 + Math.abs(conversation.hashCode()) % 2147483640
                        : 1001;
        // Per-conversation tags make later messages replace the same notification; without a
        // conversation each message gets its own tag.
        final String tag =
                (conversation != null && !conversation.isEmpty())
                        ? "conv_" + conversation
                        : "msg_" + messageId;
        final NotificationManager manager = getSystemService(NotificationManager.class);
        Bitmap avatar = avatar(data);
        if (avatar == null) avatar = generateLetterAvatar(sender);
        final String senderId = (String) data.get("senderId");
        final IconCompat icon = avatar != null ? IconCompat.createWithBitmap(avatar) : null;
        final Intent launch =
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("google.message_id", messageId)
                        .putExtra("conversationId", conversation)
                        .putExtra("recipientId", (String) data.get("recipientId"));
        // A per-message data URI makes each launch intent distinct under Intent.filterEquals, so
        // the shared request code 0 does not fold different messages into one PendingIntent.
        launch.setData(Uri.parse("belbenia-notification://message/" + messageId));
        final PendingIntent open =
                PendingIntent.getActivity(
                        this,
                        0,
                        launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Generic version shown on the lock screen.
        final NotificationCompat.Builder placeholderBuilder = new NotificationCompat.Builder(this, CHANNEL);
        placeholderBuilder.setSmallIcon(R.drawable.ic_stat_belbenia);
        placeholderBuilder.setContentTitle("BelbeNia");
        placeholderBuilder.setContentText("New message");
        final Notification placeholder = placeholderBuilder.build();
        // Continue the conversation style of a notification already shown under this tag or id.
        NotificationCompat.MessagingStyle style = null;
        // Matches an active notification with the same tag, or with the same id and no tag; the
        // first match ends the loop, and its style is reused only if it is a conversation style.
        // Any failure leaves style null.
        if (manager != null)
            try {
                for (final StatusBarNotification active : manager.getActiveNotifications()) {
                    if (!tag.equals(active.getTag())
                            && (active.getId() != notificationId || active.getTag() != null))
                        continue;
                    NotificationCompat.Style found =
                            NotificationCompat.Style.extractStyleFromNotification(active.getNotification());
                    if (found instanceof NotificationCompat.MessagingStyle)
                        style = (NotificationCompat.MessagingStyle) found;
                    break;
                }
            } catch (Exception ignored) {
            }
        // A fresh style names the device user "You"; the group name and the i flag are set only
        // here, so a continued style keeps what it had.
        if (style == null) {
            final Person.Builder self = new Person.Builder();
            self.setName("You");
            self.setIcon(null);
            self.setUri(null);
            self.setKey(null);
            self.setBot(false);
            self.setImportant(false);
            style = new NotificationCompat.MessagingStyle(self.build());
            if (data.containsKey("groupName")) {
                style.setConversationTitle((CharSequence) data.get("groupName"));
                style.setGroupConversation(true);
            }
        }
        final CharSequence body = (CharSequence) data.getOrDefault("body", "New message");
        final Person.Builder person = new Person.Builder();
        person.setName(sender);
        person.setIcon(icon);
        person.setUri(null);
        person.setKey(senderId);
        person.setBot(false);
        person.setImportant(false);
        // Each message is stamped with the time it is handled on the device.
        final NotificationCompat.MessagingStyle.Message chatMessage =
                new NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(), person.build());
        List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
        messages.add(chatMessage);
        // Keeps the 25 newest: adding a 26th drops the oldest at index 0.
        if (messages.size() > 25) messages.remove(0);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setSmallIcon(R.drawable.ic_stat_belbenia);
        builder.setContentTitle(sender);
        builder.setContentText((CharSequence) data.getOrDefault("body", "New message"));
        builder.setStyle(style);
        builder.setLargeIcon(avatar);
        builder.setCategory("msg");
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setPublicVersion(placeholder);
        builder.setContentIntent(open);
        // FLAG_MUTABLE exists from API 31 (S), and the reply intent must be mutable so the system
        // can add the typed text; older versions get no reply action.
        if (data.containsKey("replyJob") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final Intent reply =
                    new Intent(this, ChatReplyReceiver.class)
                            .setAction("com.belbenia.app.REPLY")
                            .setData(Uri.parse("belbenia-notification://reply/" + tag))
                            .putExtra("messageId", messageId)
                            .putExtra("recipientId", (String) data.get("recipientId"))
                            .putExtra("conversationId", conversation)
                            .putExtra("notifTag", tag)
                            .putExtra("notifId", notificationId)
                            .putExtra("replyJob", (String) data.get("replyJob"))
                            .putExtra("installationId", (String) data.get("installationId"));
            final PendingIntent replyIntent =
                    PendingIntent.getBroadcast(
                            this,
                            0,
                            reply,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_MUTABLE);
            final String label = "Reply";
            final NotificationCompat.Action.Builder actionBuilder =
                    new NotificationCompat.Action.Builder(0, label, replyIntent);
            actionBuilder.addRemoteInput(new RemoteInput.Builder(REPLY).setLabel(label).build());
            actionBuilder.setAllowGeneratedReplies(true);
            actionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
            actionBuilder.setShowsUserInterface(false);
            final NotificationCompat.Action replyAction = actionBuilder.build();
            builder.addAction(replyAction);
        }
        // The account is checked again after the avatar download, which can take up to its connect
        // and read timeouts; a mismatch now posts nothing.
        if (isCurrent(this, (String) data.get("recipientId")) && manager != null)
            manager.notify(tag, notificationId, builder.build());
    }

    /**
     * Returns a circular avatar or null. A senderAvatar URL is fetched with GET; otherwise
     * avatarJob and installationId are POSTed as JSON to the push host's chat-avatar endpoint.
     * With neither key there is nothing to fetch.
     */
    private Bitmap avatar(final Map<String, String> data) {
        final String direct = data.get("senderAvatar");
        final String job = data.get("avatarJob");
        if (direct == null && job == null) return null;
        HttpURLConnection connection = null;
        try {
            final String host = getString(R.string.belbenia_push_host);
            final URL url =
                    direct == null
                            ? new URL(
                                    "https://"
                                            + host
                                            + "/functions/v1/push-notifications/chat-avatar")
                            : new URL(direct);
            // Only HTTPS from the push host or the known avatar providers.
            if (!"https".equals(url.getProtocol())
                    || (!host.equals(url.getHost())
                            && !url.getHost().endsWith(".supabase.co")
                            && !url.getHost().endsWith(".googleusercontent.com")
                            && !url.getHost().endsWith(".dicebear.com")
                            && !url.getHost().endsWith(".gravatar.com"))) return null;
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            if (direct == null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                final byte[] body =
                        new JSONObject()
                                .put("jobId", job)
                                .put("installationId", data.get("installationId"))
                                .toString()
                                .getBytes(StandardCharsets.UTF_8);
                try (final OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // Any status other than 200, including other 2xx codes, yields null.
            if (connection.getResponseCode() != 200) return null;
            try (final InputStream input = connection.getInputStream();
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                final byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Stops with null once the body would pass 512 KiB (524288 bytes), so at most
                    // that much is buffered before decoding.
                    if (bytes.size() + count > 512 * 1024) return null;
                    bytes.write(chunk, 0, count);
                }
                final byte[] image = bytes.toByteArray();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions; undecodable data leaves them below 1
                // and returns null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, image.length, options);
                if (options.outWidth < 1 || options.outHeight < 1) return null;
                // Scales the longer side down toward 128 px: a 1024x768 image gets sample size 8
                // and decodes at 128x96, which the crop turns into a 96x96 circle.
                options.inSampleSize =
                        Math.max(1, Math.max(options.outWidth, options.outHeight) / 128);
                options.inJustDecodeBounds = false;
                return toCircularBitmap(
                        BitmapFactory.decodeByteArray(image, 0, image.length, options));
            }
        } catch (Exception failed) {
            return null;
        } finally {
            // Disconnect runs on every path after the connection is opened, including the early
            // returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Draws a 128 px circle in one of six colours picked by the name's hash, with the trimmed
     * name's first character in bold white; a null name uses colour 0 and a null or blank name
     * shows "?".
     */
    public static Bitmap generateLetterAvatar(String name) {
        final int size = 128;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        int[] colors = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1
        };
        // Hash 7, for instance, gives index 1, the second colour; the same name always gets the
        // same colour.
        int colorIndex = Math.abs(name != null ? name.hashCode() : 0) % colors.length;
        paint.setColor(colors[colorIndex]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(58f);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        String initial =
                (name != null && !name.trim().isEmpty())
                        ? name.trim().substring(0, 1).toUpperCase()
                        : "?";

        Rect bounds = new Rect();
        textPaint.getTextBounds(initial, 0, initial.length(), bounds);
        // The baseline sits half the glyph height below the centre; a glyph 42 px tall lands at y
        // 85, roughly centring it.
        canvas.drawText(
                initial, size / 2f, size / 2f + (float) bounds.height() / 2f, textPaint);

        return bitmap;
    }
}
