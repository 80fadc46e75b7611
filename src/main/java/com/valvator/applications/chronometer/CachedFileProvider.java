/*
 * Serves files from the app's cache directory to other apps by content URI. The last path segment
 * of the URI names the file, openFile opens it read-only, getType guesses a MIME type from its
 * extension, and query answers with its display name and size. Writes through insert, update and
 * delete do nothing.
 */
package com.valvator.applications.chronometer;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

/**
 * Lets other apps (an e-mail client, a PDF viewer) read the files this app writes to its cache
 * directory, addressed as content://<authority>/<file name>.
 */
public class CachedFileProvider extends ContentProvider
{
    /**
     * Authority used in this provider's content URIs: the package name followed by ".provider".
     */
    public static String getAuthority(Context context)
    {
        return context.getPackageName() + ".provider";
    }

    private File fileFor(Uri uri)
    {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The requested mode is ignored and the file is always opened read-only; a file that can't
        // be opened makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // Returns null when the extension is not one that MimeTypeMap knows.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Receiving apps ask for the attachment's name and size.
        File file = fileFor(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // The projection is ignored and one row is always returned; File.length gives 0 for a file
        // that doesn't exist.
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
