package old.adinapp.supermarket.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** What the phone around the app does in these tests: its storage, its gallery, a camera picture. */
final class Phone {

    private Phone() {
    }

    /** A new install (AppStart.freshInstall), with the phone's gallery registered afresh. */
    static Gallery freshInstall() {
        AppStart.freshInstall();
        Gallery gallery = new Gallery();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        return gallery;
    }

    /** The phone's gallery: it lists the pictures apps add (an app with all-files access names the file). */
    static class Gallery extends ContentProvider {
        final List<ContentValues> saved = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            saved.add(values);
            return ContentUris.withAppendedId(uri, saved.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{saved.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A camera picture of the given size written to the file. */
    static File photo(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Lets the app's threads and the main looper run until the condition holds (at most ten seconds). */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            AppStart.idle(100);
        AppStart.idle(100);
    }

    /** Taps a swatch of the colour picker the app has just opened. */
    static void pickColour(int swatch) {
        ViewGroup custom = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        ((ViewGroup) custom.getChildAt(0)).getChildAt(swatch).performClick();
    }

    /** The app's toasts carry their own view. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The screen the app started for a result answers it: its result goes back to the starter. */
    static void answer(Activity starter, Intent started, Activity answered) {
        shadowOf(starter).receiveResult(started, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
    }
}
