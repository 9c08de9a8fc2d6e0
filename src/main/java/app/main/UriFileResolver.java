package app.main;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a File the importers can open: a file Uri gives its own path,
 * any other Uri is copied under its display name into the cache directory.
 */
public class UriFileResolver {

    public static File getFile(Context context, Uri uri) throws Exception {
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());

        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        if (name == null)
            name = uri.getLastPathSegment();

        File file = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
