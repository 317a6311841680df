/*
 * Lets the web layer read the installed version and install permission, open the unknown-sources
 * settings page, and download an app update and hand it to the system installer.
 * downloadAndInstall checks the link on the calling thread and opens settings instead when install
 * permission is missing. Otherwise it downloads on a background thread into a pending file and
 * checks the package name, version and signing certificates against the installed app. It then
 * renames the file into place, and openInstaller launches the installer on the UI thread. The
 * shared downloading flag lets only one download run at a time.
 */
package com.belbenia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "BelbeNiaUpdate")
public class BelbeNiaUpdatePlugin extends Plugin {
    /**
     * Hard cap on an update download: 250 MiB, that is 262,144,000 bytes, checked against the
     * declared length and again while copying.
     */
    private static final long MAX_BYTES = 250L * 1024L * 1024L;
    /**
     * Set when a download starts and cleared either by the worker on failure or after the
     * installer launch attempt; while it is true, further downloadAndInstall calls are rejected.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Returns the version code as a long: the long form on API 28 and up, which can carry a major
     * version in its upper bits, otherwise the legacy int field widened.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Before API 26 there is no per-app install permission, so installing is reported as
            // possible; from 26 on the value comes from canRequestPackageInstalls and falls back
            // to false if that call throws.
            boolean canInstall = Build.VERSION.SDK_INT < 26;
            if (!canInstall) {
                try {
                    canInstall = context.getPackageManager().canRequestPackageInstalls();
                } catch (SecurityException ignored) {
                    canInstall = false;
                }
            }
            JSObject result = new JSObject();
            result.put("versionName", info.versionName);
            result.put("versionCode", code(info));
            result.put("packageName", context.getPackageName());
            long firstInstallTime = info.firstInstallTime;
            // The install and last-update times are equal only until the first update, so true
            // means the package has not been updated since install; a zero install time counts as
            // unknown and gives false.
            result.put(
                    "freshInstallation",
                    firstInstallTime > 0 && firstInstallTime == info.lastUpdateTime);
            result.put("canInstallUnknownApps", canInstall);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not read the installed app version.", error);
        }
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        try {
            // Below API 26 this settings page does not exist, so the call simply resolves.
            if (Build.VERSION.SDK_INT >= 26) {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not open install permission settings.", error);
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final int versionCode = call.getInt("versionCode", 0);
        final Context context = getContext();
        // The host comes from a string resource; if it is missing, blank or unreadable, a built-in
        // default host is used.
        String configuredHost = "";
        try {
            configuredHost = context.getString(R.string.belbenia_update_host);
        } catch (Exception ignored) {}
        final String approvedHost = configuredHost == null || configuredHost.trim().isEmpty()
                ? "update-host.example"
                : configuredHost.trim();
        final URL apkUrl;
        try {
            apkUrl = new URL(call.getString("url", ""));
            // Accepts only an https URL on exactly the approved host, with no explicit port,
            // credentials, query or fragment, a path naming a .apk file under one of two public
            // release folders, and a positive versionCode. For example,
            // /storage/v1/object/public/app-releases/releases/app-2.1.apk with versionCode 42
            // passes, but adding :443 fails because getPort then returns 443 rather than -1.
            if (!"https".equals(apkUrl.getProtocol())
                    || !approvedHost.equals(apkUrl.getHost())
                    || apkUrl.getPort() != -1
                    || apkUrl.getUserInfo() != null
                    || apkUrl.getQuery() != null
                    || apkUrl.getRef() != null
                    || (!apkUrl.getPath()
                            .matches("/storage/v1/object/public/(app-releases|belbenia-media)/releases/[a-zA-Z0-9._-]+\\.apk")
                    )
                    || versionCode < 1) {
                throw new Exception("Invalid update link.");
            }
        } catch (Exception error) {
            // Parse errors and failed rules share one message, so the caller cannot tell which
            // check failed.
            call.reject("Invalid update link. Ask BelbeNia support for a new release.");
            return;
        }

        // Without install permission no download is attempted: the settings page opens on the UI
        // thread and the call resolves with a status instead of rejecting, leaving the downloading
        // flag untouched.
        if (Build.VERSION.SDK_INT >= 26
                && !context.getPackageManager().canRequestPackageInstalls()) {
            getActivity().runOnUiThread(() -> showInstallSettings(context, call));
            return;
        }

        // The atomic check-and-set keeps two concurrent calls from both starting a worker; the
        // first wins and later calls are rejected until the flag is cleared.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("An update is already downloading.");
            return;
        }

        // Network and file work run on a named background thread, and the call is settled either
        // here or in openInstaller.
        new Thread(() -> {
            HttpURLConnection connection = null;
            File pending = null;
            try {
                File directory = new File(context.getFilesDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new Exception("No storage available for the update.");
                }
                File apk = new File(directory, "belbenia-update.apk");
                // Bytes go to a separate pending file, so a failed or rejected download never
                // overwrites the last verified APK.
                pending = new File(directory, "belbenia-update-pending.apk");
                connection = (HttpURLConnection) apkUrl.openConnection();
                // With redirects off, any 3xx answer fails the status check below, so the body can
                // only come from the checked URL.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Asking for an unencoded body keeps the declared length equal to the number of
                // bytes read, which the completeness check relies on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != 200) {
                    throw new Exception("The APK is unavailable (HTTP "
                            + connection.getResponseCode()
                            + "). Ask BelbeNia to republish the update.");
                }
                String contentType = connection.getContentType();
                // A missing content type is allowed; only text or JSON types are rejected.
                if (contentType != null
                        && (contentType.contains("text/") || contentType.contains("json"))) {
                    throw new Exception("The download link is a webpage, not an APK.");
                }
                // getContentLengthLong returns -1 when the length is unknown; the size and space
                // checks are then skipped and only the running byte cap applies.
                long declaredLength = connection.getContentLengthLong();
                if (declaredLength > MAX_BYTES
                        || (declaredLength > 0
                                && declaredLength > directory.getUsableSpace())) {
                    throw new Exception("Not enough space for this update.");
                }
                long copied = 0;
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(pending)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The count is checked before each write, so no more than MAX_BYTES ever
                        // reach the pending file.
                        copied += read;
                        if (copied > MAX_BYTES) {
                            throw new Exception("The update exceeds the supported download size.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // Rejects an empty body and, when a length was declared, any mismatch: for
                // example, 1,000,000 bytes declared but 999,424 copied fails.
                if (copied == 0 || (declaredLength >= 0 && copied != declaredLength)) {
                    throw new Exception("The download was incomplete. Please retry.");
                }

                PackageManager packageManager = context.getPackageManager();
                // The signer flag differs by API level; the same flag is used for the archive and
                // the installed app so their results can be compared.
                int signingFlags = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                PackageInfo archive = packageManager.getPackageArchiveInfo(
                        pending.getAbsolutePath(), signingFlags);
                PackageInfo installed = packageManager.getPackageInfo(
                        context.getPackageName(), signingFlags);
                if (archive == null || !installed.packageName.equals(archive.packageName)) {
                    throw new Exception("This file is not a BelbeNia APK.");
                }
                // The archive must carry exactly the requested version code and be newer than the
                // installed one: with installed 41 and requested 42, an archive of 42 passes,
                // while 41 or 43 fails.
                if (code(archive) != versionCode || code(archive) <= code(installed)) {
                    throw new Exception(
                            "The APK version does not match the published update or is already installed.");
                }
                Signature[] downloadedSignatures = signers(archive);
                Signature[] installedSignatures = signers(installed);
                // If the newer query gave no signers, each side is read again with the legacy
                // signatures flag before the check gives up.
                if (downloadedSignatures == null || downloadedSignatures.length == 0) {
                    downloadedSignatures = signers(packageManager.getPackageArchiveInfo(
                            pending.getAbsolutePath(), PackageManager.GET_SIGNATURES));
                }
                if (installedSignatures == null || installedSignatures.length == 0) {
                    installedSignatures = signers(packageManager.getPackageInfo(
                            context.getPackageName(), PackageManager.GET_SIGNATURES));
                }
                if (downloadedSignatures == null
                        || installedSignatures == null
                        || downloadedSignatures.length == 0
                        || installedSignatures.length == 0) {
                    throw new Exception(
                            "Android could not verify the update certificate. Contact BelbeNia support for a signed update; do not uninstall.");
                }
                // Comparing as sets ignores signer order and duplicates but still needs the same
                // signers on both sides, so one extra or missing certificate fails.
                HashSet<Signature> downloadedSet =
                        new HashSet<>(Arrays.asList(downloadedSignatures));
                HashSet<Signature> installedSet =
                        new HashSet<>(Arrays.asList(installedSignatures));
                if (downloadedSet.isEmpty() || !downloadedSet.equals(installedSet)) {
                    throw new Exception(
                            "The update signature does not match this installation. Contact BelbeNia support; do not uninstall the app.");
                }

                // The previous verified APK is removed first so the rename has no existing target;
                // the pending file is promoted only after every check has passed.
                if (apk.exists() && !apk.delete()) {
                    throw new Exception("Could not replace the previous download. Please retry.");
                }
                if (!pending.renameTo(apk)) {
                    throw new Exception("Could not prepare the downloaded APK.");
                }
                // The installer starts on the UI thread, and the downloading flag stays set until
                // openInstaller clears it.
                getActivity().runOnUiThread(() -> openInstaller(context, apk, call));
            } catch (Exception error) {
                // Any failure deletes the pending file and frees the flag so a retry can start;
                // the exception's own message goes to the caller when there is one.
                if (pending != null) pending.delete();
                downloading.set(false);
                call.reject(
                        error.getMessage() != null
                                ? error.getMessage()
                                : "The update could not download. Please retry.",
                        error);
            } finally {
                // The connection is released on both success and failure.
                if (connection != null) connection.disconnect();
            }
        }, "belbenia-update").start();
    }

    /**
     * Returns the APK content signers from signingInfo on API 28 and up when there are any,
     * otherwise the legacy signatures array, and null for null info.
     */
    private Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= 28
                && info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length > 0) return signers;
        }
        return info.signatures;
    }

    private void openInstaller(Context context, File apk, PluginCall call) {
        try {
            // The authority is the package name plus .fileprovider, so it must match a declared
            // FileProvider whose paths cover the updates folder.
            Uri contentUri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", apk);
            // The installer receives a content URI with a read grant rather than a file path.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                            contentUri,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(install);
            JSObject result = new JSObject();
            // This status means only that the installer screen was launched, not that the update
            // was installed.
            result.put("status", "installer_opened");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Android could not open its installer. Please retry.", error);
        } finally {
            // Clears the flag whether or not the launch succeeded, which ends the download that
            // set it.
            downloading.set(false);
        }
    }

    /**
     * Resolves with permission_required rather than rejecting; the call rejects only if the
     * settings page cannot be opened.
     */
    private void showInstallSettings(Context context, PluginCall call) {
        try {
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName()));
            getActivity().startActivity(settings);
            JSObject result = new JSObject();
            result.put("status", "permission_required");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Allow installation from BelbeNia in Android settings first.", error);
        }
    }
}
