/*
 * Shares archive clips and thumbnails read-only through content URIs that each carry a random
 * token. grant() accepts a file only if it exists and its canonical parent is one of three archive
 * directories on the storage root. It stores the canonical file in a static map under a new UUID
 * and builds a URI whose last path segment is that token. openFile, getType and query turn the
 * token back into a file through file(), which fails for unknown tokens and for files that no
 * longer exist. Inserts, updates and deletes are refused, and since the map is private and only
 * put() is called on it, granted tokens stay valid for the life of the process.
 */
package dev.q05.upperdvr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Отдаёт только явно выданные по одному URI ролики.
public final class ClipProvider extends ContentProvider {
    /**
     * Token to canonical file; concurrent because grant() and the provider callbacks can run on
     * different threads.
     */
    private static final Map<String, File> granted = new ConcurrentHashMap<>();

    static Uri grant(Context context, File file) throws IOException {
        File root = StorageRoots.find(context);
        if (root == null) {
            throw new IOException("SD-карта недоступна");
        }
        File canonical = file.getCanonicalFile();
        File parent = canonical.getParentFile();
        // The parent must equal one of these directories exactly, so files in subdirectories are
        // rejected, and so are paths whose canonical form resolves to somewhere else.
        if (!parent.equals(new File(root, "Evs/CYCLE/DVR").getCanonicalFile())
                && !parent.equals(new File(root, "Evs/URGENCY/PHO").getCanonicalFile())
                && !parent.equals(new File(root, ClipStore.SAVED_PATH).getCanonicalFile())) {
            throw new IOException("Файл вне архива");
        }
        if (!canonical.isFile()) {
            throw new IOException("Файл недоступен");
        }
        // A random UUID means the URI reveals nothing of the path, and only URIs built here can
        // resolve to a file.
        String token = UUID.randomUUID().toString();
        granted.put(token, canonical);
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".clips")
                .appendPath(token).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        // The last path segment is the token; if it is missing or unknown, the lookup returns null
        // and the call fails as not found.
        File file = granted.get(uri.getLastPathSegment());
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "rt".
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Only the extension decides the type: .png is served as PNG and every other granted
            // file as MPEG transport stream, while an unresolvable URI falls back to a generic
            // binary type.
            return file(uri).getName().endsWith(".png") ? "image/png" : "video/mp2t";
        } catch (Exception error) {
            return "application/octet-stream";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArguments, String sortOrder) {
        try {
            File file = file(uri);
            // A null projection gets the two columns that openable documents are expected to
            // report.
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Requested columns other than name and size are left null in the single row.
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    row[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    row[index] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception error) {
            // An unknown token or a missing file yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }
}
