/*
 * The app's start (README): the Android host, under Robolectric. It creates MainActivity as the
 * system does, then carries out the lines of the file named by -Dscript in the running app and
 * prints what comes back. A line is one of:
 *   {"pluginId":…,"methodName":…,"options":{…},"callbackId":…}  a call as the page posts it
 *   key volume-up | key volume-down                  a key press
 *   intent URI {extras}                              a new intent, such as a tapped notification
 *   push {data}                                      a push message for ChatPushService
 *   reply TEXT                                       text typed into the last notification's Reply
 *   grant PERMISSION… | deny                         the answer to the last permission request
 *   wait MS                                          lets the clock run
 *   server stop | server start                       the local server of stubs/
 *   release NAME VERSION_CODE [unsigned]             an APK of this manifest, served as NAME.apk
 *   signer other                                     the installed app's certificate: another one
 *   unknown-sources on|off                           the user's setting to install apps from this one
 *   media image|video|audio NAME BUCKET              a file on the device with its MediaStore row
 *   avatar JOB                                       an avatar image the server keeps for JOB
 * After each line it prints the page's messages, started intents, posted notifications, asked
 * permissions and the window brightness. Tests drive the app through the same methods.
 */
package com.belbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;

import com.belbenia.server.LocalServer;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Records every script that the app evaluates in the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /**
     * The framework checks an APK's v2/v3 signature over a memory-mapped DirectByteBuffer, a class
     * the JVM keeps to java.nio. For an incremental file it reads with pread instead, so the host
     * calls every file one and the framework's own signature check runs.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ReadApkFiles {
        @Implementation
        protected static boolean isIncrementalFileFd(java.io.FileDescriptor descriptor) {
            return true;
        }
    }

    /**
     * Robolectric decodes no image from a file descriptor; the host reads the descriptor as a
     * stream, which it decodes, so ContentResolver.loadThumbnail decodes a media file.
     */
    @Implements(ImageDecoder.class)
    public static class DecodeFiles extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(java.io.FileDescriptor descriptor, long length, boolean animated,
                ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(descriptor), new byte[8192], source);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public LocalServer server;
    private final Map<String, Notification> shown = new HashMap<>();
    private ShadowActivity.PermissionsRequest asked;
    private float brightness = Float.NaN;
    private int seen;
    private int replies;
    private static LocalServer running;

    /** Starts the local server and MainActivity, as the system starts the app. */
    public static Host start() throws Exception {
        Host host = new Host();
        if (running != null) running.stop();
        host.server = running = new LocalServer(new File("target/server"));
        host.server.start();
        RecordingWebView.scripts.clear();
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // FileProvider keeps its roots for the process, and each test here has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.settle();
        return host;
    }

    @Test
    public void run() throws Exception {
        Host host = start();
        WebView webView = host.activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        WebResourceResponse page = host.activity.getBridge().getWebViewClient()
                .shouldInterceptRequest(webView, request(url + "/"));
        System.out.println("bridge loaded " + url + ": " + new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).length()
                + " bytes of " + page.getMimeType());
        System.out.println("plugins: " + registered(host));
        NotificationChannel channel = host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("belbenia_messages_v2");
        System.out.println("channel " + channel.getId() + " importance " + channel.getImportance());
        System.out.print(host.report());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.print(host.line(line));
        }
    }

    @After
    public void stop() {
        if (running != null) running.stop();
    }

    /** Carries out one line of the script and returns what it prints. */
    public String line(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "key":
                int code = "volume-up".equals(rest) ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "intent":
                Intent intent = new Intent(app, MainActivity.class).setData(Uri.parse(words[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                JSONObject extras = new JSONObject(words.length > 2 ? words[2] : "{}");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
                controller.newIntent(intent);
                break;
            case "push":
                push(new JSONObject(rest));
                break;
            case "reply":
                reply(rest);
                break;
            case "grant":
                grant(true, rest.split(" "));
                break;
            case "deny":
                grant(false);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                break;
            case "server":
                if ("stop".equals(rest)) server.stop(); else server.start();
                break;
            case "release":
                server.release(words[1], Integer.parseInt(words[2].split(" ")[0]), !line.endsWith("unsigned"));
                signer(server.certificate());
                break;
            case "signer":
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                signer(generator.generateKeyPair().getPublic().getEncoded());
                break;
            case "unknown-sources":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls("on".equals(rest));
                break;
            case "media":
                media(words[1], words[2].split(" ")[0], words[2].split(" ")[1]);
                break;
            case "avatar":
                Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
                image.eraseColor(0xFF43A047);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, png);
                server.avatars.put(rest, png.toByteArray());
                break;
            default:
                post(line);
                answer(new JSONObject(line).getString("callbackId"));
        }
        settle();
        return report();
    }

    /** Posts a message to the bridge's handler as the page does, e.g. a plugin call. */
    public void post(String message) throws Exception {
        forgetDownloads();
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(message);
    }

    /** Robolectric keeps an APK's parsed assets by path for the whole run; the device reads a download anew. */
    @SuppressWarnings("unchecked")
    private void forgetDownloads() throws Exception {
        Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        cache.setAccessible(true);
        String files = app.getFilesDir().getPath();
        ((Map<ApkAssetsCache.Key, Long>) cache.get(null)).keySet().removeIf(key -> key.path().startsWith(files));
    }

    /** Calls a plugin method as the page does and returns what the bridge sends back. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        String id = "cb" + System.nanoTime();
        post("{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options
                + ",\"callbackId\":\"" + id + "\"}");
        return answer(id);
    }

    /** Waits up to 3 s for the bridge's answer to a call and returns it, or null. */
    public JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : RecordingWebView.scripts) {
                if (script.contains("\"callbackId\":\"" + id + "\"")) return result(script);
            }
        }
        return null;
    }

    private static JSONObject result(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Runs the main looper for 500 ms, so the app's worker threads can finish and post back. */
    public void settle() throws Exception {
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands ChatPushService a push message, as Firebase does. */
    public void push(JSONObject data) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, data.getString(key));
        }
        ChatPushService service = Robolectric.buildService(ChatPushService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("belbenia@fcm.googleapis.com").setData(values).build());
    }

    /** Types text into the Reply action of the last posted notification and sends it. */
    public void reply(String text) throws Exception {
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        NotificationCompat.Action action = NotificationCompat.getAction(posted.get(posted.size() - 1), 0);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("chat_reply", text);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("chat_reply").build()}, typed, results);
        action.getActionIntent().send(app, 0, typed);
    }

    /** Answers the last permission request: grants the permissions named, or denies it. */
    public void grant(boolean granted, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(app).grantPermissions(permissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(permissions).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered as the system's permission screen returns it, which also ends the request.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions),
                Activity.RESULT_OK, answer);
    }

    /** Sets the installed app's signing certificate, which the device holds. */
    public void signer(byte[] certificate) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
        info.signingInfo = null;
    }

    /** Puts a media file on the device and its row in the media store. */
    public void media(String type, String name, String bucket) throws Exception {
        MediaStoreProvider.install();
        File file = new File(app.getExternalFilesDir(null), name);
        byte[] bytes;
        if ("audio".equals(type)) {
            bytes = ("audio of " + name).getBytes(StandardCharsets.UTF_8);
        } else {
            Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor("video".equals(type) ? 0xFFE53935 : 0xFF1E88E5);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bytes = jpeg.toByteArray();
        }
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.SIZE, bytes.length);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 + MediaStoreProvider.rows());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.DURATION, "image".equals(type) ? 0 : 5000);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "audio".equals(type) ? "audio/mpeg" : "video".equals(type) ? "video/mp4" : "image/jpeg");
        row.put(MediaStore.Audio.AudioColumns.TITLE, name);
        row.put(MediaStore.Audio.AudioColumns.ARTIST, "<unknown>");
        Uri collection = "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        System.out.println("media row " + app.getContentResolver().insert(collection, row));
    }

    /** What the app did since the last report: page messages, intents, notifications, permissions, brightness. */
    public String report() {
        StringBuilder out = new StringBuilder();
        List<String> scripts = RecordingWebView.scripts;
        for (; seen < scripts.size(); seen++) out.append("page <- ").append(scripts.get(seen)).append('\n');
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.append("started ").append(started.toUri(0));
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) out.append(" with ").append(inner.getStringExtra(Intent.EXTRA_TEXT));
            out.append('\n');
        }
        for (; server != null && replies < server.replies.size(); replies++) {
            out.append("server got reply ").append(server.replies.get(replies)).append('\n');
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification active : manager.getActiveNotifications()) {
            String key = active.getTag() + "/" + active.getId();
            Notification notification = active.getNotification();
            if (shown.get(key) == notification) continue;
            shown.put(key, notification);
            out.append("notification ").append(key).append(": ").append(describe(notification)).append('\n');
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            out.append("asked ").append(Arrays.toString(request.requestedPermissions)).append(" with request code ")
                    .append(request.requestCode).append('\n');
        }
        float now = activity.getWindow().getAttributes().screenBrightness;
        if (Float.compare(now, brightness) != 0) {
            brightness = now;
            out.append("window brightness ").append(now).append('\n');
        }
        return out.toString();
    }

    private static String describe(Notification notification) {
        Bundle extras = notification.extras;
        StringBuilder out = new StringBuilder().append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(extras.getCharSequence(Notification.EXTRA_TEXT));
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        if (style != null) {
            out.append(" | messages");
            for (NotificationCompat.MessagingStyle.Message message : style.getMessages()) {
                out.append(" [").append(message.getPerson() == null ? "You" : message.getPerson().getName())
                        .append(": ").append(message.getText()).append(']');
            }
        }
        out.append(" | large icon ").append(notification.getLargeIcon() != null ? "present" : "absent");
        out.append(" | public version ").append(notification.publicVersion != null ? "present" : "absent");
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                out.append(" | action ").append(action.title);
                if (action.getRemoteInputs() != null) {
                    for (RemoteInput input : action.getRemoteInputs()) out.append(" input ").append(input.getResultKey());
                }
            }
        }
        return out.toString();
    }

    private static String registered(Host host) {
        StringBuilder out = new StringBuilder();
        for (String id : new String[] {"NotificationLaunch", "BelbeNiaAuthBrowser", "BelbeNiaShare", "BelbeNiaUpdate", "BelbeNiaMedia", "BelbeNiaCameraFlash"}) {
            if (host.activity.getBridge().getPlugin(id) != null) out.append(id).append(' ');
        }
        return out.toString().trim();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
