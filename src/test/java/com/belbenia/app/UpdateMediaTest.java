/*
 * Exercises the update and media plugins through a started Host, against its local release server
 * and its media store. Host lines set up each case first. "release" publishes an APK under a name
 * and version, "signer" and "unknown-sources" change the signing and install-permission
 * conditions, "media" adds store items, and "grant" or "deny" shape the permission answers. Each
 * test then calls a plugin method and reads the status, the error message or the started activity.
 * Calls sent with post return at once and are read later with answer, which lets two downloads
 * overlap.
 */
package com.belbenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BelbeNiaUpdate and BelbeNiaMedia jobs, through the bridge, against the local server and the media store. */
@RunWith(RobolectricTestRunner.class)
public class UpdateMediaTest {
    /**
     * The scheme, host and path prefix a download link must use. Each link in the rule test
     * changes one part of it.
     */
    private static final String RELEASES = "https://localhost/storage/v1/object/public/app-releases/releases/";

    private static String error(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
    }

    private static JSONObject download(Host host, String url, int versionCode) throws Exception {
        // Builds the options by plain concatenation, so url must hold no quotes, and versionCode
        // is written as a bare JSON number.
        return host.call("BelbeNiaUpdate", "downloadAndInstall", "{\"url\":\"" + url + "\",\"versionCode\":" + versionCode + "}");
    }

    /** The activity that a plugin method without options starts in a freshly started app. */
    private static Intent startedBy(String plugin, String method) throws Exception {
        // A fresh host per call, so the next started activity can only come from this one method.
        Host host = Host.start();
        host.report();
        host.call(plugin, method, "{}");
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void appVersionComesFromTheManifest() throws Exception {
        JSONObject data = Host.start().call("BelbeNiaUpdate", "getAppVersion", "{}").getJSONObject("data");
        // These values come from the test app's manifest, version 1.0 with code 1, so a version 1
        // APK later counts as already installed.
        assertEquals("1.0", data.getString("versionName"));
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("com.belbenia.app", data.getString("packageName"));
    }

    @Test
    public void installPermissionSettingsOpenForThisPackage() throws Exception {
        Intent started = startedBy("BelbeNiaUpdate", "openInstallPermissionSettings");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:com.belbenia.app", started.getDataString());
    }

    @Test
    public void aNewerApkSignedLikeTheAppOpensTheInstaller() throws Exception {
        Host host = Host.start();
        // Publishes app-2.apk with version code 2, one above the installed 1.
        host.line("release app-2 2");
        assertEquals("installer_opened", download(host, RELEASES + "app-2.apk", 2).getJSONObject("data").getString("status"));
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a FileProvider content uri for the one fixed download file under
        // updates.
        assertEquals("content://com.belbenia.app.fileprovider/updates/belbenia-update.apk", installer.getDataString());
        // The installer can read that uri only because the read grant flag is set.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void linksBreakingARuleAreRejectedWithOneMessage() throws Exception {
        Host host = Host.start();
        // Each link breaks one rule: plain http, another host, an explicit port 443, a query
        // string, a bucket other than app-releases, a name not ending in .apk, version code 0, and
        // text that is not a link.
        String[][] links = {{"http://localhost/storage/v1/object/public/app-releases/releases/a.apk", "2"},
            {"https://other.example/storage/v1/object/public/app-releases/releases/a.apk", "2"},
            {"https://localhost:443/storage/v1/object/public/app-releases/releases/a.apk", "2"},
            {RELEASES + "a.apk?v=2", "2"}, {"https://localhost/storage/v1/object/public/other/releases/a.apk", "2"},
            {RELEASES + "a.zip", "2"}, {RELEASES + "a.apk", "0"}, {"not a link", "2"}};
        for (String[] link : links) {
            // All cases share one message, and the link is the assertion label, so a failure names
            // its case.
            assertEquals(link[0], "Invalid update link. Ask BelbeNia support for a new release.",
                    error(download(host, link[0], Integer.parseInt(link[1]))));
        }
        // A valid link to a file the server lacks is reported by its HTTP status instead, here
        // 404.
        assertEquals("The APK is unavailable (HTTP 404). Ask BelbeNia to republish the update.",
                error(download(host, RELEASES + "missing.apk", 2)));
    }

    @Test
    public void theApkMustCarryTheAskedNewerVersionAndTheAppsSigner() throws Exception {
        Host host = Host.start();
        String mismatch = "The APK version does not match the published update or is already installed.";
        host.line("release app-2 2");
        // The APK carries 2 while 3 was asked, so the mismatch message appears.
        assertEquals(mismatch, error(download(host, RELEASES + "app-2.apk", 3)));
        host.line("release app-1 1");
        // Version 1 matches the ask but equals the installed code, which gives the same message.
        assertEquals(mismatch, error(download(host, RELEASES + "app-1.apk", 1)));
        host.line("release app-3 3 unsigned");
        assertEquals("This file is not a BelbeNia APK.", error(download(host, RELEASES + "app-3.apk", 3)));
        // Changes the signer, so the app-2 APK no longer matches the installed signature.
        host.line("signer other");
        assertEquals("The update signature does not match this installation. Contact BelbeNia support; do not uninstall the app.",
                error(download(host, RELEASES + "app-2.apk", 2)));
        // None of these failures leaves the download behind in the updates folder.
        assertFalse(new File(host.app.getFilesDir(), "updates/belbenia-update.apk").exists());
    }

    @Test
    public void withoutInstallPermissionTheSettingsOpenInsteadOfADownload() throws Exception {
        Host host = Host.start();
        host.line("unknown-sources off");
        // Without install permission, the call answers permission_required and opens the settings
        // page instead of downloading.
        assertEquals("permission_required", download(host, RELEASES + "app-2.apk", 2).getJSONObject("data").getString("status"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSecondDownloadWhileOneRunsIsRejected() throws Exception {
        Host host = Host.start();
        host.line("release app-2 2");
        String call = "{\"pluginId\":\"BelbeNiaUpdate\",\"methodName\":\"downloadAndInstall\",\"options\":{\"url\":\""
                + RELEASES + "app-2.apk\",\"versionCode\":2},\"callbackId\":\"";
        // Both calls are posted without waiting, so d2 arrives while d1 still runs.
        host.post(call + "d1\"}");
        host.post(call + "d2\"}");
        assertEquals("An update is already downloading.", error(host.answer("d2")));
        // Refusing d2 does not disturb d1, which succeeds.
        assertEquals(null, error(host.answer("d1")));
    }

    @Test
    public void ensurePermissionAsksTheAliasAndReportsGrantedAndLimited() throws Exception {
        Host host = Host.start();
        host.line("deny");
        host.post("{\"pluginId\":\"BelbeNiaMedia\",\"methodName\":\"ensurePermission\",\"options\":{\"kind\":\"visual\"},\"callbackId\":\"v\"}");
        host.settle();
        // Kind visual asks for the video and image permissions in one request.
        assertTrue(host.report().contains("asked [android.permission.READ_MEDIA_VIDEO, android.permission.READ_MEDIA_IMAGES]"));
        host.line("grant android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        // Granting only the user-selected permission counts as granted but limited.
        assertEquals("{\"granted\":true,\"limited\":true}", host.answer("v").getJSONObject("data").toString());
        host.post("{\"pluginId\":\"BelbeNiaMedia\",\"methodName\":\"ensurePermission\",\"options\":{\"kind\":\"audio\"},\"callbackId\":\"a\"}");
        host.settle();
        host.line("deny");
        // Denying the audio request answers granted false and limited false.
        assertEquals("{\"granted\":false,\"limited\":false}", host.answer("a").getJSONObject("data").toString());
        shadowOf(host.app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        assertEquals("{\"granted\":true,\"limited\":false}",
                host.call("BelbeNiaMedia", "ensurePermission", "{}").getJSONObject("data").toString());
        // It asks nothing, so the report has no asked line.
        assertFalse(host.report().contains("asked"));
    }

    /**
     * Adds two images, one video and one audio item in this order; prepareMediaFile later reaches
     * song.mp3 by id 4.
     */
    private static Host gallery() throws Exception {
        Host host = Host.start();
        host.line("media image beach.jpg Camera");
        host.line("media image cat.jpg Pets");
        host.line("media video party.mp4 Camera");
        host.line("media audio song.mp3 Music");
        return host;
    }

    @Test
    public void listMediaNeedsPermissionThenListsNewestFirstWithBucketsAndThumbnails() throws Exception {
        Host host = gallery();
        assertEquals("Media permission is required.", error(host.call("BelbeNiaMedia", "listMedia", "{}")));
        shadowOf(host.app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // With only the image permission, the list holds the images and the video but not the
        // audio, three items in all.
        JSONObject data = host.call("BelbeNiaMedia", "listMedia", "{}").getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        assertEquals(3, data.getInt("totalCount"));
        // The list is newest first: the video, added last among these, comes first, and beach.jpg,
        // added first, comes last.
        assertEquals("party.mp4 video", items.getJSONObject(0).getString("name") + " " + items.getJSONObject(0).getString("type"));
        assertEquals("beach.jpg", items.getJSONObject(2).getString("name"));
        // The buckets come from the listed items, so the audio item's Music bucket is absent.
        assertEquals("[\"Camera\",\"Pets\"]", data.getJSONArray("buckets").toString());
        // The middle item's thumbPath names a file with content.
        assertTrue(new File(Uri.parse(items.getJSONObject(1).getString("thumbPath")).getPath()).length() > 0);
    }

    @Test
    public void listMediaFiltersByBucketAndKind() throws Exception {
        Host host = gallery();
        shadowOf(host.app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO");
        JSONObject camera = host.call("BelbeNiaMedia", "listMedia", "{\"bucket\":\"Camera\"}").getJSONObject("data");
        // The Camera bucket holds beach.jpg and party.mp4.
        assertEquals(2, camera.getInt("totalCount"));
        // The bucket list still names both visual buckets, so filtering by bucket does not shrink
        // it.
        assertEquals(2, camera.getJSONArray("buckets").length());
        JSONObject audio = host.call("BelbeNiaMedia", "listMedia", "{\"kind\":\"audio\"}").getJSONObject("data");
        assertEquals("song.mp3", audio.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals(1, audio.getInt("totalCount"));
        // Offset 2 skips the two newest visual items, leaving beach.jpg with nothing after it.
        JSONObject later = host.call("BelbeNiaMedia", "listMedia", "{\"offset\":2}").getJSONObject("data");
        assertEquals("beach.jpg", later.getJSONArray("items").getJSONObject(0).getString("name"));
        assertFalse(later.getBoolean("hasMore"));
        // Later pages carry no bucket list.
        assertEquals(0, later.getJSONArray("buckets").length());
    }

    @Test
    public void prepareMediaFileCopiesTheItemIntoTheCache() throws Exception {
        Host host = gallery();
        assertEquals("Media permission is required.",
                error(host.call("BelbeNiaMedia", "prepareMediaFile", "{\"id\":\"4\",\"type\":\"audio\",\"name\":\"song.mp3\"}")));
        shadowOf(host.app).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
        JSONObject data = host.call("BelbeNiaMedia", "prepareMediaFile", "{\"id\":\"4\",\"type\":\"audio\",\"name\":\"my song.mp3\"}")
                .getJSONObject("data");
        File copy = new File(Uri.parse(data.getString("filePath")).getPath());
        // The copy is named from the given name, not the store's: id 4, an underscore, then "my
        // song.mp3" with its space turned into an underscore.
        assertEquals("4_my_song.mp3", copy.getName());
        // The copy has the same bytes as the source song.mp3 in the external files folder.
        assertArrayEquals(Files.readAllBytes(new File(host.app.getExternalFilesDir(null), "song.mp3").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.length(), data.getLong("size"));
        // A missing id is rejected by name, and an unknown id such as 99 fails while loading.
        assertEquals("Missing media id", error(host.call("BelbeNiaMedia", "prepareMediaFile", "{\"type\":\"video\"}")));
        assertTrue(error(host.call("BelbeNiaMedia", "prepareMediaFile", "{\"id\":\"99\",\"type\":\"video\"}")).startsWith("Failed to load media file"));
    }

    @Test
    public void appSettingsOpenForThisPackage() throws Exception {
        Intent started = startedBy("BelbeNiaMedia", "openAppSettings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The app details page is scoped to this package through a package: data uri.
        assertEquals("package:com.belbenia.app", started.getDataString());
    }
}
