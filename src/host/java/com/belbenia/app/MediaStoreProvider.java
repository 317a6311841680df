/*
 * The device's media store, as far as the host needs it: one SQLite table of files behind the
 * content://media collections (images, video, audio and the files view over all three), a row's
 * type, and the file behind a row.
 */
package com.belbenia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class MediaStoreProvider extends ContentProvider {
    private static MediaStoreProvider installed;
    private SQLiteDatabase database;

    /** Registers the provider under the media authority once for each test. */
    public static void install() {
        if (installed == null || ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external")) != installed) {
            installed = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }
    }

    public static long rows() {
        return installed == null ? 0 : installed.database.compileStatement("SELECT COUNT(*) FROM files").simpleQueryForLong();
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT,"
                + " _data TEXT, _size INTEGER, date_modified INTEGER, bucket_display_name TEXT, duration INTEGER,"
                + " mime_type TEXT, title TEXT, artist TEXT)");
        return true;
    }

    /** The media type of a collection: 1 images, 3 video, 2 audio, or 0 for the files view. */
    private static int type(Uri uri) {
        String collection = uri.getPathSegments().get(1);
        return "images".equals(collection) ? 1 : "video".equals(collection) ? 3 : "audio".equals(collection) ? 2 : 0;
    }

    /** The selection narrowed to the collection's type and the row's id, whose values join the given ones. */
    private static String where(Uri uri, String selection, String[] given, List<String> values) {
        String where = selection == null ? "1" : "(" + selection + ")";
        if (given != null) values.addAll(Arrays.asList(given));
        if (type(uri) != 0) {
            where += " AND media_type = ?";
            values.add(String.valueOf(type(uri)));
        }
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = ?";
            values.add(String.valueOf(ContentUris.parseId(uri)));
        }
        return where;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("media_type", type(uri));
        return ContentUris.withAppendedId(uri, database.insert("files", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, arguments, values);
        return database.query("files", projection, where, values.toArray(new String[0]), null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** A thumbnail, as the media store serves one: the file's image (a video here holds one frame). */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle options) throws FileNotFoundException {
        return openAssetFile(uri, "r");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, arguments, values);
        return database.delete("files", where, values.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        List<String> bound = new ArrayList<>();
        String where = where(uri, selection, arguments, bound);
        return database.update("files", values, where, bound.toArray(new String[0]));
    }
}
