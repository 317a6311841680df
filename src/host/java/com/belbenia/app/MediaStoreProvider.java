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
import java.util.Collections;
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

    private static String where(Uri uri, String selection) {
        String where = selection == null ? "1" : "(" + selection + ")";
        if (type(uri) != 0) where += " AND media_type = ?";
        if (uri.getPathSegments().size() > 3) where += " AND _id = ?";
        return where;
    }

    /** The selection's arguments, then the collection's type and the row's id that where() asks. */
    private static String[] arguments(Uri uri, String[] given) {
        List<String> all = new ArrayList<>(given == null ? Collections.emptyList() : Arrays.asList(given));
        if (type(uri) != 0) all.add(String.valueOf(type(uri)));
        if (uri.getPathSegments().size() > 3) all.add(String.valueOf(ContentUris.parseId(uri)));
        return all.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("media_type", type(uri));
        return ContentUris.withAppendedId(uri, database.insert("files", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return database.query("files", projection, where(uri, selection), arguments(uri, arguments), null, null, order);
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
        return database.delete("files", where(uri, selection), arguments(uri, arguments));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return database.update("files", values, where(uri, selection), arguments(uri, arguments));
    }
}
