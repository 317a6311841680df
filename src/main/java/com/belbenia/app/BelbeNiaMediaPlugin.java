/*
 * Exposes a Capacitor plugin that lets the web layer check and request device media permissions,
 * page through the device's photos, videos or audio tracks via MediaStore, and copy one chosen
 * item into the app cache as a file URI. Permission state is read fresh on each call through
 * hasMediaAccess and isLimitedVisualAccess, which choose the permission set by API level:
 * READ_EXTERNAL_STORAGE below 33, per-kind media permissions from 33, and the user-selected
 * partial grant from 34. listMedia and prepareMediaFile check access on the calling thread, then
 * hand query and file work to a shared two-thread pool and resolve or reject the call from there.
 * Both write into cache subfolders: listMedia keeps one JPEG thumbnail per media id, reused across
 * pages, and prepareMediaFile keeps copied files, pruned by age once there are more than 40.
 */
package com.belbenia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers the plugin under the name the JavaScript side calls and groups permissions under three
 * aliases for ensurePermission to request; the visual alias asks for images and video together in
 * one prompt.
 */
@CapacitorPlugin(
    name = "BelbeNiaMedia",
    permissions = {
        @Permission(
            alias = BelbeNiaMediaPlugin.ALIAS_LEGACY,
            strings = { Manifest.permission.READ_EXTERNAL_STORAGE }
        ),
        @Permission(
            alias = BelbeNiaMediaPlugin.ALIAS_VISUAL,
            strings = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO }
        ),
        @Permission(
            alias = BelbeNiaMediaPlugin.ALIAS_AUDIO,
            strings = { Manifest.permission.READ_MEDIA_AUDIO }
        )
    }
)
public class BelbeNiaMediaPlugin extends Plugin {
    // These must be compile-time constants so the annotation above can use them; ensurePermission
    // picks one by API level and kind.
    static final String ALIAS_LEGACY = "legacyStorage";
    static final String ALIAS_VISUAL = "visualMedia";
    static final String ALIAS_AUDIO = "audioMedia";

    // Shared by listMedia and prepareMediaFile, so at most two media jobs run at once and further
    // calls wait in the pool's queue.
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    // Any kind other than "audio" is treated as visual. From API 33, audio needs only
    // READ_MEDIA_AUDIO, while visual passes with images, video, or a partial selection; below 33
    // one storage permission covers every kind. A null context yields false, so callers reject
    // instead of querying. Example: on API 34 with only some photos selected, images and videos
    // are false but isLimitedVisualAccess is true, so access is granted.
    private boolean hasMediaAccess(String kind) {
        Context context = getContext();
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= 33) {
            if ("audio".equals(kind)) {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            }
            boolean images = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean videos = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            return images || videos || isLimitedVisualAccess();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // True only on API 34 or higher when neither full visual permission is held but the
    // user-selected one is, meaning the app sees just the items the user picked.
    private boolean isLimitedVisualAccess() {
        Context context = getContext();
        if (context == null || Build.VERSION.SDK_INT < 34) return false;
        boolean images = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        boolean videos = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        boolean selected = ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED;
        return !images && !videos && selected;
    }

    // Capacitor calls this by name after a permission prompt started by ensurePermission, with the
    // original call, so "kind" is read again from it. Granted is re-checked from the actual
    // permission state, which lets a partial selection count as granted with limited true; audio
    // never reports limited.
    @PermissionCallback
    private void onMediaPermissionResult(PluginCall call) {
        String kind = call.getString("kind", "visual");
        JSObject result = new JSObject();
        result.put("granted", hasMediaAccess(kind));
        result.put("limited", !"audio".equals(kind) && isLimitedVisualAccess());
        call.resolve(result);
    }

    // With force false and access already present, this resolves at once without a prompt; with
    // force true the system prompt is shown again even when access exists.
    @PluginMethod
    public void ensurePermission(PluginCall call) {
        String kind = call.getString("kind", "visual");
        boolean force = call.getBoolean("force", false);
        if (hasMediaAccess(kind) && !force) {
            JSObject result = new JSObject();
            result.put("granted", true);
            result.put("limited", !"audio".equals(kind) && isLimitedVisualAccess());
            call.resolve(result);
            return;
        }
        String alias;
        // From API 33, audio requests its own alias and every other kind the visual one; below 33
        // every kind maps to the single legacy storage alias.
        if (Build.VERSION.SDK_INT >= 33) {
            alias = "audio".equals(kind) ? ALIAS_AUDIO : ALIAS_VISUAL;
        } else {
            alias = ALIAS_LEGACY;
        }
        // The last argument must match the callback method's name exactly, or the prompt result is
        // never delivered to the call.
        requestPermissionForAlias(alias, call, "onMediaPermissionResult");
    }

    @SuppressLint("InlinedApi")
    @PluginMethod
    public void listMedia(PluginCall call) {
        String kind = call.getString("kind", "visual");
        // Offset is clamped to at least 0 and limit to the range 10 to 200, defaulting to 90; for
        // example a limit of 5 becomes 10 and 500 becomes 200.
        int offset = Math.max(0, call.getInt("offset", 0));
        int limit = Math.min(200, Math.max(10, call.getInt("limit", 90)));
        // An empty bucket or "ALL" means no bucket filter on the visual query; audio ignores it.
        String bucket = call.getString("bucket", "");
        // Checked before queuing so a missing permission rejects immediately on the calling
        // thread.
        if (!hasMediaAccess(kind)) {
            call.reject("Media permission is required.");
            return;
        }
        executor.execute(() -> {
            try {
                Context context = getContext();
                ContentResolver resolver = context.getContentResolver();
                // Thumbnails are named by media id inside this folder, so later pages and later
                // calls reuse files made earlier.
                File thumbDir = new File(context.getCacheDir(), "ms_gallery_thumbs");
                if (!thumbDir.exists()) thumbDir.mkdirs();
                JSArray items = new JSArray();
                // Stays 0 when the resolver returns a null cursor, which makes hasMore false and
                // items empty.
                int totalCount = 0;
                LinkedHashSet<String> bucketNames = new LinkedHashSet<>();

                if ("audio".equals(kind)) {
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String[] cols = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_MODIFIED
                    };
                    // Skips zero-size rows and sorts newest first, with the id as tie-break so
                    // rows with equal timestamps keep the same order between page requests.
                    try (Cursor cursor = resolver.query(uri, cols, MediaStore.Audio.Media.SIZE + " > 0", null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC, " + MediaStore.Audio.Media._ID + " DESC")) {
                        if (cursor != null) {
                            totalCount = cursor.getCount();
                            // moveToPosition jumps straight to the page start; an offset at or
                            // past the count returns no items. The do-while reads the current row
                            // before advancing. Example: 250 rows, offset 180, limit 90 gives rows
                            // 180 to 249, 70 items, and hasMore false because 180 plus 70 equals
                            // 250.
                            if (offset < totalCount && cursor.moveToPosition(offset)) {
                                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                                int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                                int artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                                int durationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                                int collected = 0;
                                do {
                                    long id = cursor.getLong(idCol);
                                    String name = cursor.getString(nameCol);
                                    String title = cursor.getString(titleCol);
                                    String artist = cursor.getString(artistCol);
                                    String mimeType = cursor.getString(mimeCol);
                                    long durationMs = cursor.getLong(durationCol);
                                    long size = cursor.getLong(sizeCol);
                                    JSObject item = new JSObject();
                                    item.put("id", String.valueOf(id));
                                    item.put("type", "audio");
                                    // Each field gets a fallback so the web side never sees null;
                                    // an artist stored as "<unknown>" is reported as an empty
                                    // string.
                                    item.put("name", name != null && !name.isEmpty() ? name : "Audio-" + id + ".mp3");
                                    item.put("title", title != null && !title.isEmpty() ? title : (name != null ? name : "Audio Track"));
                                    item.put("artist", artist != null && !"<unknown>".equalsIgnoreCase(artist) ? artist : "");
                                    item.put("mimeType", mimeType != null && !mimeType.isEmpty() ? mimeType : "audio/mpeg");
                                    item.put("durationMs", durationMs);
                                    item.put("size", size);
                                    items.put(item);
                                    collected += 1;
                                } while (collected < limit && cursor.moveToNext());
                            }
                        }
                    }
                } else {
                    // Querying the shared files table returns images and videos in one
                    // newest-first list; each row's type decides which collection its content URI
                    // is built from.
                    Uri uri = MediaStore.Files.getContentUri("external");
                    String[] cols = new String[] {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DURATION,
                        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATE_MODIFIED
                    };
                    StringBuilder selection = new StringBuilder();
                    selection.append("(").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                        .append(" OR ").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                        .append(") AND ").append(MediaStore.Files.FileColumns.SIZE).append(" > 0");
                    String[] args = null;
                    // The bucket name goes in as a selection argument bound to the placeholder,
                    // not spliced into the SQL text.
                    if (bucket != null && !bucket.isEmpty() && !"ALL".equals(bucket)) {
                        selection.append(" AND ").append(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME).append(" = ?");
                        args = new String[] { bucket };
                    }

                    // Bucket names are gathered only for the first page, so later pages return an
                    // empty buckets array. This query uses the unfiltered selection, so every
                    // bucket stays listed even while one is chosen.
                    if (offset == 0) {
                        String[] bucketCols = new String[] { MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME };
                        try (Cursor bucketCursor = resolver.query(uri, bucketCols, "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " + MediaStore.Files.FileColumns.SIZE + " > 0", null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC")) {
                            if (bucketCursor != null) {
                                int checked = 0;
                                // getColumnIndex returns -1 when the column is absent, which makes
                                // the loop skip entirely.
                                int bucketIndex = bucketCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                                // Scans at most 600 rows and keeps at most 20 names; the
                                // LinkedHashSet drops duplicates and keeps first-seen order, so
                                // buckets appear newest first.
                                while (bucketIndex >= 0 && bucketCursor.moveToNext() && checked < 600 && bucketNames.size() < 20) {
                                    checked += 1;
                                    String name = bucketCursor.getString(bucketIndex);
                                    if (name != null && !name.trim().isEmpty()) bucketNames.add(name.trim());
                                }
                            }
                        } catch (Exception ignored) {
                            // Buckets are a convenience only; the gallery still loads if this query fails.
                        }
                    }

                    try (Cursor cursor = resolver.query(uri, cols, selection.toString(), args, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC")) {
                        if (cursor != null) {
                            totalCount = cursor.getCount();
                            if (offset < totalCount && cursor.moveToPosition(offset)) {
                                int idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                                int typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
                                int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                                int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                                int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                                // Duration and bucket use getColumnIndex rather than the throwing
                                // variant, so an absent column gives 0 or an empty string instead
                                // of failing the whole page.
                                int durationCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
                                int bucketCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                                int collected = 0;
                                do {
                                    long id = cursor.getLong(idCol);
                                    boolean video = cursor.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                                    String name = cursor.getString(nameCol);
                                    String mimeType = cursor.getString(mimeCol);
                                    long size = cursor.getLong(sizeCol);
                                    long durationMs = durationCol >= 0 ? cursor.getLong(durationCol) : 0;
                                    String itemBucket = bucketCol >= 0 ? cursor.getString(bucketCol) : "";
                                    Uri contentUri = video ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id) : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                    File thumb = new File(thumbDir, "t_" + id + ".jpg");
                                    // A thumbnail is made only when the file is missing or empty.
                                    // From API 29 it is requested at 240 by 240 through
                                    // ContentResolver.loadThumbnail; older versions use the MINI_KIND thumbnails
                                    // of MediaStore.
                                    if (!thumb.exists() || thumb.length() == 0) {
                                        Bitmap bitmap = null;
                                        try {
                                            if (Build.VERSION.SDK_INT >= 29) {
                                                bitmap = resolver.loadThumbnail(contentUri, new Size(240, 240), null);
                                            } else if (video) {
                                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                            } else {
                                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                            }
                                            // A null bitmap writes nothing, so the item is
                                            // returned with an empty thumbPath.
                                            if (bitmap != null) {
                                                try (FileOutputStream output = new FileOutputStream(thumb)) {
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 74, output);
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            // Drop a partly written thumbnail
                                            if (thumb.exists()) thumb.delete();
                                        } finally {
                                            // Runs after writing or failure alike, freeing each
                                            // bitmap's memory right away, since one page may make
                                            // up to 200 thumbnails.
                                            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                                        }
                                    }
                                    JSObject item = new JSObject();
                                    item.put("id", String.valueOf(id));
                                    item.put("type", video ? "video" : "image");
                                    item.put("name", name != null && !name.isEmpty() ? name : (video ? "video-" : "photo-") + id);
                                    item.put("mimeType", mimeType != null && !mimeType.isEmpty() ? mimeType : (video ? "video/mp4" : "image/jpeg"));
                                    item.put("durationMs", durationMs);
                                    item.put("size", size);
                                    item.put("bucketName", itemBucket != null ? itemBucket : "");
                                    // Reports a file URI only if a thumbnail exists on disk after
                                    // the attempt above.
                                    item.put("thumbPath", thumb.exists() ? Uri.fromFile(thumb).toString() : "");
                                    items.put(item);
                                    collected += 1;
                                } while (collected < limit && cursor.moveToNext());
                            }
                        }
                    }
                }

                JSObject result = new JSObject();
                result.put("items", items);
                result.put("totalCount", totalCount);
                // Based on the items actually returned, so a page cut short by the end of the
                // cursor reports no more.
                result.put("hasMore", offset + items.length() < totalCount);
                result.put("limited", !"audio".equals(kind) && isLimitedVisualAccess());
                JSArray bucketList = new JSArray();
                for (String bucketName : bucketNames) bucketList.put(bucketName);
                result.put("buckets", bucketList);
                call.resolve(result);
            } catch (Exception e) {
                // Any failure in the worker, including from the required column lookups, rejects
                // the call with the exception's message.
                call.reject("Could not load device gallery: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open app permission settings.", e);
        }
    }

    @PluginMethod
    public void prepareMediaFile(PluginCall call) {
        String id = call.getString("id", "");
        String type = call.getString("type", "image");
        String name = call.getString("name", "media-file");
        // The id is required; type only decides the permission kind, with "audio" needing audio
        // access and all other types visual access.
        if (id == null || id.isEmpty()) {
            call.reject("Missing media id");
            return;
        }
        String kind = "audio".equals(type) ? "audio" : "visual";
        if (!hasMediaAccess(kind)) {
            call.reject("Media permission is required.");
            return;
        }
        executor.execute(() -> {
            try {
                Context context = getContext();
                // A non-numeric id throws NumberFormatException here, which the catch below turns
                // into a rejection.
                long mediaId = Long.parseLong(id);
                File outDir = new File(context.getCacheDir(), "ms_gallery_files");
                if (!outDir.exists()) outDir.mkdirs();
                // Keep the cache small: past 40 files, drop the oldest down to 30
                File[] existingFiles = outDir.listFiles();
                if (existingFiles != null && existingFiles.length > 40) {
                    // Sorting by last-modified time puts the oldest first, so deleting the first
                    // length minus 30 leaves the 30 newest. Example: 43 files delete 13. Pruning
                    // runs before the new copy, so the folder can hold 31 afterward.
                    Arrays.sort(existingFiles, Comparator.comparingLong(File::lastModified));
                    for (int index = 0; index < existingFiles.length - 30; index++) {
                        existingFiles[index].delete();
                    }
                }
                // The id prefix keeps names distinct per item, and every character outside
                // letters, digits, dot, underscore and hyphen becomes an underscore, which also
                // removes path separators. Example: id 57 and "My clip.mp4" give "57_My_clip.mp4".
                String safeName = id + "_" + name.replaceAll("[^a-zA-Z0-9._-]", "_");
                File out = new File(outDir, safeName);
                // A present, non-empty copy is reused; a zero-length file
                // counts as missing and is copied again.
                if (!out.exists() || out.length() == 0) {
                    Uri sourceUri;
                    // "audio" and "video" select their collections; any other type falls back to
                    // images.
                    if ("audio".equals(type)) {
                        sourceUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
                    } else if ("video".equals(type)) {
                        sourceUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                    } else {
                        sourceUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                    }
                    // Both streams are closed by try-with-resources whether the copy finishes or
                    // throws.
                    // The copy goes to its own temporary file, renamed into place only once
                    // complete and deleted when it fails.
                    File part = File.createTempFile("copy", ".part", outDir);
                    try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
                         FileOutputStream output = new FileOutputStream(part)) {
                        if (input == null) throw new Exception("Unable to open selected file.");
                        byte[] buffer = new byte[16384];
                        int read;
                        // read returns -1 at end of stream, which ends the loop; data moves in 16
                        // KB chunks.
                        while ((read = input.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        part.delete();
                        throw e;
                    }
                    if (!part.renameTo(out)) throw new Exception("Unable to save the copy.");
                } else {
                    // Touching a reused file marks it as recent, so the age-based pruning above
                    // removes files not used lately rather than those copied first.
                    out.setLastModified(System.currentTimeMillis());
                }
                JSObject result = new JSObject();
                // Returns the caller's original name, not the sanitized file name, together with
                // the size of the cached copy.
                result.put("filePath", Uri.fromFile(out).toString());
                result.put("name", name);
                result.put("size", out.length());
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Failed to load media file: " + e.getMessage(), e);
            }
        });
    }
}
