/*
 * Opens the system image picker when created and returns the chosen image's file path to the
 * screen that started it. onCreate starts the pick with request code 100, and onActivityResult
 * reacts only to that code, looks up the path through the MediaStore data column and finishes with
 * it as the "picturePath" extra.
 */
package beltenor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class GalleryUtil extends Activity {
    File pickedFile = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 100) {
            // A cancelled pick, or one returning no data, finishes with RESULT_CANCELED and an
            // empty intent.
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                try {
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor =
                            getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String pic;
                    try {
                        // If the query returned null this call throws, and the outer catch reports
                        // it and cancels.
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        pic = cursor.getString(columnIndex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    Intent imageReturnIntent = new Intent();
                    imageReturnIntent.putExtra("picturePath", pic);
                    setResult(RESULT_OK, imageReturnIntent);

                    finish();
                } catch (Exception e) {
                    // Any failure during the lookup is reported, and the caller receives a cancel
                    // instead of a path.
                    AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            } else {
                Log.i("GalleryUtil", "RESULT_CANCELED");
                setResult(RESULT_CANCELED, new Intent());

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 100);
        } catch (Exception e) {
            // When starting the picker fails, the error is only reported; the screen stays open
            // with no result set.
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }
}
