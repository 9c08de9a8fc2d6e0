/*
 * Lets the user draw a signature on a PaintView and save it as a JPEG at the path from
 * G.getSignPath(). The pen and eraser labels switch PaintView between drawing and erasing and
 * slide an indicator under the chosen label; the color card opens a picker, and the slider sets
 * pen width. Saving runs in two steps: requestSave resets the saved flag and hands saveBitmap to a
 * BackgroundTaskRunner whose callback is onSaveFinished, which reads the flag to either toast and
 * close or report an error. The saved field is the only link between those two steps.
 */
package beltenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.rey.material.widget.Slider;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.FileOutputStream;

import old.adinapp.supermarket.G;

import app.main.BaseSupermarketActivity;

import beltenor.custom_views.PaintView;

import colorpicker.ColorPickerPopup;

public class ActivityPaint extends BaseSupermarketActivity {
    PaintView paintView;
    CardView colorCard;
    CardView removeAllCard;
    TextView penText, eraserText, colorText;
    CardView saveCard;
    Slider penSlider;

    boolean firstFocus = true;

    /**
     * Written by saveBitmap and read by onSaveFinished; it stays false unless the JPEG was fully
     * written and the stream closed.
     */
    boolean saved = false;

    /**
     * Erasing uses a fixed width of 60, and the color card and slider are disabled so neither can
     * change while erasing; onPenClicked enables them again.
     */
    private void onEraserClicked(View v) {
        paintView.setPenWidth(60);
        paintView.setEarseMode(true);
        colorCard.clearAnimation();
        moveIndicator(eraserText);
        colorCard.setEnabled(false);
        penSlider.setEnabled(false);

    }

    private void onPenClicked(View v) {
        // Restores color from the card background and width from the slider, because eraser mode
        // overwrote the width.
        paintView.setPenColor(colorCard.getCardBackgroundColor().getDefaultColor());
        paintView.setPenWidth(penSlider.getValue());
        paintView.setEarseMode(false);
        moveIndicator(penText);
        eraserText.clearAnimation();
        colorCard.setEnabled(true);
        penSlider.setEnabled(true);
    }

    private void onColorClicked(View v) {
        // The picker opens on the card's current color and allows alpha and brightness changes.
        ColorPickerPopup cp = new ColorPickerPopup.Builder(this)
                .initialColor(colorCard.getCardBackgroundColor().getDefaultColor())
                .enableBrightness(true)
                .enableAlpha(true)
                .showIndicator(true)
                .build();

        // Show a ColorPicker
        cp.show(v, new ColorPickerPopup.ColorPickerObserver() {
            @Override
            public void onColorPicked(int color) {
                colorCard.setCardBackgroundColor(color);
                paintView.setPenColor(color);
                paintView.invalidate();

                // Uses white label text when AppUtils.isLightColor reports the picked color as
                // light, otherwise textBlack.
                if (AppUtils.isLightColor(color))
                    colorText.setTextColor(ContextCompat.getColor(ActivityPaint.this, R.color.white));
                else
                    colorText.setTextColor(ContextCompat.getColor(ActivityPaint.this, R.color.textBlack));

            }
        });
    }

    /**
     * Only newValue, the slider's integer value, is used; the position arguments are ignored.
     */
    private void onPenWidthChanged(Slider slider, boolean fromUser, float oldValuePos, float newValuePos, int oldValue, int newValue) {
        paintView.setPenWidth(newValue);
        paintView.invalidate();

    }

    private void saveBitmap() {

        // With scale 1 the bitmap matches the view size pixel for pixel and canvas.scale(1, 1)
        // changes nothing; a larger value would enlarge both the bitmap and the drawing.
        int scale = 1;
        // RGB_565 stores no alpha channel.
        Bitmap bmp = Bitmap.createBitmap(paintView.getWidth() * scale, paintView.getHeight() * scale, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scale, scale);
        canvas.save();
        paintView.draw(canvas);
        Bitmap finalBitmap = cropBlankBorders(bmp);
        // The cropped image is stretched to 1000x1000 whatever its shape, with filtering off; a
        // 400x200 crop is scaled 2.5 times horizontally and 5 times vertically.
        finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 1000, 1000, false);

        File file = new File(G.getSignPath());
        // Creates any missing parent directories so FileOutputStream can create the file.
        file.getParentFile().mkdirs();

        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 80; the flag is set only after close returns, so any exception on
            // the way leaves it false.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            saved = true;
        } catch (Exception e) {
            saved = false;

        }
    }

    private void onSaveFinished() {
        if (saved) {

            AppUtils.showToast(getString(R.string.sign_save_succsesful));
            finish();

        } else {
            AppUtils.showToast(getString(R.string.ic_error));
        }
    }

    /**
     * Finds the bounding box of pixels that are not exactly Color.TRANSPARENT by scanning inward
     * from each edge: left and right columns, then top and bottom rows. For a 100x50 bitmap whose
     * only such pixels lie in columns 10 to 20 and rows 5 to 8, the scans give smallX 10, largeX
     * 20, smallY 5 and largeY 8, and createBitmap is called with (10, 5, 10, 3).
     */
    public static Bitmap cropBlankBorders(Bitmap srcBitmap) {
        int imgHeight = srcBitmap.getHeight();
        int imgWidth = srcBitmap.getWidth();
        int smallX = -1;
        int largeX = -1;
        int smallY = -1;
        int largeY = -1;

        // a border value of -1 means "not found yet"
        for (int i = 0; i < imgWidth && smallX == -1; i++) {
            for (int j = 0; j < imgHeight; j++) {
                if (srcBitmap.getPixel(i, j) != Color.TRANSPARENT) {
                    smallX = i;
                    break;
                }
            }
        }

        for (int i = imgWidth - 1; i >= 0 && largeX == -1; i--) {
            for (int j = 0; j < imgHeight; j++) {
                if (srcBitmap.getPixel(i, j) != Color.TRANSPARENT) {
                    largeX = i;
                    break;
                }
            }
        }

        for (int j = 0; j < imgHeight && smallY == -1; j++) {
            for (int i = 0; i < imgWidth; i++) {
                if (srcBitmap.getPixel(i, j) != Color.TRANSPARENT) {
                    smallY = j;
                    break;
                }
            }
        }

        for (int j = imgHeight - 1; j >= 0 && largeY == -1; j--) {
            for (int i = 0; i < imgWidth; i++) {
                if (srcBitmap.getPixel(i, j) != Color.TRANSPARENT) {
                    largeY = j;
                    break;
                }
            }
        }

        // If any matching pixel exists, all four scans find it, so checking two of the borders is
        // enough to detect a bitmap with none, which is returned unchanged.
        if (smallX == -1 || smallY == -1)
            return srcBitmap;

        Bitmap bm = Bitmap.createBitmap(srcBitmap, smallX, smallY, (largeX - smallX), (largeY - smallY));
        return bm;
    }

    private void onRemoveAllClicked(View v) {
        paintView.clear();
    }

    private void onSaveClicked(View v) {
        requestSave();
    }

    void requestSave() {
        // The drawing cache is built on the calling thread before the save task is handed off.
        paintView.buildDrawingCache();
        // Reset before each save, so a success from an earlier save cannot be reported for this
        // one.
        saved = false;
        Runnable task = () -> saveBitmap();
        BackgroundTaskRunner br = new BackgroundTaskRunner(task, this);
        // onSaveFinished is the callback run once the task completes, and it decides between
        // finishing and showing the error toast.
        br.setCallback(() -> {
            onSaveFinished();
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);
        paintView = findViewById(R.id.paintView);
        paintView.setVisibility(View.VISIBLE);
        trackOnResume = false;
        title = getString(R.string.sign_sample);
        colorCard = (CardView) findViewById(R.id.cardViewColor);
        penSlider = (Slider) findViewById(R.id.slider);
        eraserText = (TextView) findViewById(R.id.txtEraser);
        colorText = (TextView) findViewById(R.id.txtColor);
        removeAllCard = (CardView) findViewById(R.id.removeAll);
        penText = (TextView) findViewById(R.id.txtPen);
        saveCard = (CardView) findViewById(R.id.cardSave);

        removeAllCard.setOnClickListener(v -> onRemoveAllClicked(v));
        colorCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.textDark));
        saveCard.setOnClickListener(v -> onSaveClicked(v));
        eraserText.setOnClickListener(v -> onEraserClicked(v));
        penText.setOnClickListener(v -> onPenClicked(v));
        colorCard.setOnClickListener(v -> onColorClicked(v));
        penSlider.setOnPositionChangeListener((slider, fromUser, oldValuePos, newValuePos, oldValue, newValue) -> onPenWidthChanged(slider, fromUser, oldValuePos, newValuePos, oldValue, newValue));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus change in either direction, to place the indicator under
        // the pen label.
        if (firstFocus) {
            moveIndicator(penText);
            firstFocus = false;
        }
    }

    /**
     * Slides the shared indicator view to the given label's x position over 400 ms, with an
     * overshoot at the end.
     */
    void moveIndicator(View child) {
        findViewById(R.id.txtCircle).animate()
                .translationX(child.getX())
                .setInterpolator(new OvershootInterpolator())
                .setDuration(400)
                .start();

    }


}
