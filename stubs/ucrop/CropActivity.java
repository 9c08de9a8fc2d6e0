// Stand-in for uCrop's UCropActivity (its 2.2.0 build needs the support appcompat-v7 at run time): crops the picture to the asked aspect ratio and size around its centre, with no editing screen.
package ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.UCrop;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library, the crop is always centred and cannot be adjusted by the user. With no
 * aspect ratio, the whole decoded picture is kept. The picture is only ever scaled down to the
 * maximum size, never up. For example, a 4000x3000 photo with ratio 1:1 and maximum 1000x1000 is
 * decoded at inSampleSize 2 (2000x1500), cropped to 1500x1500, and scaled to 1000x1000.
 */
public class CropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        String format = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        int quality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A large photo is decoded at a power-of-two fraction that still covers the result size.
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (maxX > 0 && maxY > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= maxX
                    && bounds.outHeight / (decode.inSampleSize * 2) >= maxY)
                decode.inSampleSize *= 2;
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                source = BitmapFactory.decodeStream(in, null, decode);
            }
            if (source == null)
                throw new IllegalArgumentException("Cannot decode " + input);

            int width = source.getWidth(), height = source.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX)
                    width = Math.max(1, Math.round(height * ratioX / ratioY));
                else
                    height = Math.max(1, Math.round(width * ratioY / ratioX));
            }
            float scale = 1f;
            if (maxX > 0 && maxY > 0)
                scale = Math.min(1f, Math.min((float) maxX / width, (float) maxY / height));
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            int outWidth = Math.max(1, Math.round(width * scale)), outHeight = Math.max(1, Math.round(height * scale));
            Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                result.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG, quality, out);
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                    .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) outWidth / outHeight)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, outWidth)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, outHeight));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
