package com.zb.facechanger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's media provider: serves image and video rows from an SQLite table, so that the app's
 * own projections, selections and orders run on it. Thumbnail queries find no rows, so
 * thumbnails are made from the opened files.
 */
public class MediaHost extends ContentProvider {

    SQLiteDatabase db;
    /** Every cursor that a query has returned; safe to stream while the app's threads query. */
    final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    public static MediaHost install() {
        return Robolectric.setupContentProvider(MediaHost.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files(_id integer primary key, _data text, _display_name text, title text,"
                + " mime_type text, date_modified integer, image_id integer, kind text)");
        return true;
    }

    /** Adds a row for the file, of its name's mime type, modified at its last-modified time. */
    public void addImage(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("mime_type", file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".jpg") ? "image/jpeg" : "text/plain");
        values.put("date_modified", file.lastModified() / 1000);
        insert(Uri.parse("content://media/external/images/media"), values);
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1) + "/" + uri.getPathSegments().get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String where = "kind = ?" + (selection == null ? "" : " and (" + selection + ")");
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = kind(uri);
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        Cursor cursor = db.query("files", projection, where, all, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("kind", kind(uri));
        return Uri.withAppendedPath(uri, "" + db.insert("files", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return kind(uri).startsWith("images") ? "image/jpeg" : null;
    }

    /** Opens the file of the row that the uri names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("files", new String[]{"_data"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
