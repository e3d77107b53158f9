package com.galbetro.totalcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The media store of the phone under test: answers the screens' own queries (selection, order)
 * over rows for files a test made. Images, audio and video are queried by their own uris; the
 * files uri sees every row.
 */
public class MediaStoreProvider extends ContentProvider {

    private static SQLiteDatabase db;
    private static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    /**
     * Holds the reading of the next query of kind, at its first value, until the returned latch
     * counts down; like SQLite, the held reader does not give way to an interrupt.
     */
    public static CountDownLatch hold(String kind) {
        CountDownLatch gate = new CountDownLatch(1);
        gates.put(kind, gate);
        return gate;
    }

    /**
     * Whether the held query of kind has begun.
     */
    public static boolean holding(String kind) {
        return !gates.containsKey(kind);
    }

    /**
     * Registers the provider for the media authority with no rows.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds a row for file, of kind "images", "audio" or "video" (or null for a document).
     */
    public static void add(String kind, File file, String mimeType, long durationMillis) {
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.MediaColumns.DURATION, durationMillis);
        db.insert("media", null, row);
    }

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, kind TEXT, _data TEXT, mime_type TEXT, _size INTEGER,"
                + " datetaken INTEGER, date_modified INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/external/images/media -> "images"; content://media/external/file -> every row
        String kind = uri.getPathSegments().get(1);
        CountDownLatch gate = gates.remove(kind);
        if (!kind.equals("file")) {
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            String[] withKind = new String[args.length + 1];
            System.arraycopy(args, 0, withKind, 0, args.length);
            withKind[args.length] = kind;
            selection = (selection == null ? "" : "(" + selection + ") AND ") + "kind = ?";
            selectionArgs = withKind;
        }
        Cursor rows = db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
        return gate == null ? rows : new CursorWrapper(rows) {
            @Override
            public String getString(int column) {
                while (gate.getCount() > 0) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        // held on
                    }
                }
                return super.getString(column);
            }
        };
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
