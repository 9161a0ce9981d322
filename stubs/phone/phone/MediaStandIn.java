/*
 * Part of the phone's stand-in: the phone's media store (authority "media") as far as apps use it.
 * An inserted image gets a row and a file in the Pictures folder, the app writes the picture into
 * that file, and a query on the image's address gives its row with the file's path (_data).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        row.put("_data", new File(dir, values.getAsString("_display_name") + ".jpg").getPath());
        rows.put(nextId, row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored in this stub: only the id at the end of the
        // address picks a row, here and in delete and query, unlike Android's media store, which
        // applies the selection.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        new File(row.getAsString("_data")).delete();
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (projection == null) {
            projection = row == null ? new String[]{"_id"} : row.keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every address gives image/jpeg in this stub, even a collection's, unlike Android's media
        // store, which gives a directory type for the images collection.
        return "image/jpeg";
    }
}
