/*
 * Provides a signature pad where the user draws with a pen or an eraser, picks a colour and a
 * stroke width, and saves the drawing as SVG. The colour card's background acts as the stored pen
 * colour: the picker writes it, and switching back from the eraser restores it. moveCircleTo
 * slides an indicator under the active tool, first on initial window focus, when view positions
 * are known. Saving writes on a background task and then reports through onSaveDone, using the
 * saved flag shared between the two.
 */
package beltenor.signaturepad;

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
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import old.adinapp.supermarket.G;

import app.main.ThemeHelper;
import app.main.BaseSupermarketActivity;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.signaturepad.views.SignaturePad;

import colorpicker.ColorPickerPopup;

public class ActivitySign extends BaseSupermarketActivity
{
    CardView colorCard;
    SignaturePad signPad;
    Slider slider;
    TextView eraserText;
    TextView colorText;
    CardView removeAllCard;
    TextView penText;
    CardView saveCard;
    /**
     * The first indicator move waits for window focus because view X positions are not meaningful
     * until layout has run.
     */
    boolean firstFocus = true;
    /**
     * Set by saveSignature on the background task and read by onSaveDone. save resets it before
     * each attempt.
     */
    boolean saved = false;

    private void onEraserClicked(View v)
    {
        // Erasing paints in white. The colour card and slider are disabled, so the eraser keeps
        // whatever width the pen last had.
        signPad.setEarseMode(true);
        signPad.setPenColor(ContextCompat.getColor(this, R.color.white));
        colorCard.clearAnimation();
        moveCircleTo(eraserText);
        colorCard.setEnabled(false);
        slider.setEnabled(false);
    }

    private void onPenClicked(View v)
    {
        // The pen colour comes back from the card background, which onColorClicked keeps equal to
        // the last colour picked.
        signPad.setPenColor(colorCard.getCardBackgroundColor().getDefaultColor());
        signPad.setEarseMode(false);
        moveCircleTo(penText);
        eraserText.clearAnimation();
        colorCard.setEnabled(true);
        slider.setEnabled(true);
    }

    private void onColorClicked(View v)
    {
        // The picker opens at the current pen colour and allows alpha, so the pen can become
        // translucent.
        ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(this)
                .initialColor(colorCard.getCardBackgroundColor().getDefaultColor())
                .enableBrightness(true)
                .enableAlpha(true)
                .showIndicator(true);

        builder.build().show(v, new ColorPickerPopup.ColorPickerObserver() {
            @Override
            public void onColorPicked(int color)
            {
                colorCard.setCardBackgroundColor(color);
                signPad.setPenColor(color);
                // Redraws the pad with the new pen colour.
                signPad.invalidate();

                if (AppUtils.isLightColor(color))
                    colorText.setTextColor(ContextCompat.getColor(ActivitySign.this, R.color.white));
                else
                    colorText.setTextColor(ContextCompat.getColor(ActivitySign.this, R.color.textBlack));
            }
        });
    }

    private void onSliderChanged(Slider slider, boolean fromUser, float oldValue, float value, int newPos, int newValue)
    {
        // The maximum width is always three times the minimum. For example, slider value 2 gives 2
        // to 6, while onCreate starts at 2 to 7 until the slider is moved.
        signPad.setMinWidth(newValue);
        signPad.setMaxWidth(newValue * 3);
    }

    private void saveSignature()
    {
        try
        {
            // FileOutputStream truncates, so each save replaces the previous signature file.
            File source = new File(G.getSignPath());
            try (OutputStream os = new FileOutputStream(source);
                 OutputStreamWriter outWriter = new OutputStreamWriter(os))
            {
                outWriter.write(signPad.getSignatureSvg());
                outWriter.close();
                os.flush();
                os.close();
                // Set only after the write and close succeed. Any IOException skips it, and
                // onSaveDone then shows the error toast.
                saved = true;
            }
        }

        catch (IOException e)
        {
            // The failure is only logged here. The user learns of it through onSaveDone, which
            // sees saved as false.
            e.printStackTrace();
        }
    }

    private void onSaveDone()
    {
        // Runs once the save task has finished. Success closes the screen, while failure keeps it
        // open so the user can retry.
        if (saved)
        {
            AppUtils.showToast(getString(R.string.sign_save_succsesful));
            finish();
        }

        else
            AppUtils.showToast(getString(R.string.ic_error));
    }

    private void onRemoveAllClicked(View v)
    {
        signPad.clear();
    }

    private void onSaveClicked(View v)
    {
       save();

    }

    void save()
    {
        // Resetting first keeps an earlier success from being reported for a save that then fails.
        saved = false;
        // saveSignature is handed to BackgroundTaskRunner with this activity, and onSaveDone is
        // registered as its completion callback.
        BackgroundTaskRunner taskRunner = new BackgroundTaskRunner(this::saveSignature , this);
        taskRunner.setCallback(this::onSaveDone);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);

        trackOnResume = false;
        title = getString(R.string.sign_sample);




        colorCard = findViewById(R.id.cardViewColor);
        signPad = findViewById(R.id.signPad);
        slider = findViewById(R.id.slider);
        eraserText = findViewById(R.id.txtEraser);
        colorText = findViewById(R.id.txtColor);
        removeAllCard = findViewById(R.id.removeAll);
        penText = findViewById(R.id.txtPen);
        saveCard = findViewById(R.id.cardSave);


        removeAllCard.setOnClickListener(this::onRemoveAllClicked);


        // This card colour is what onPenClicked later reads back as the pen colour.
        colorCard.setCardBackgroundColor(ContextCompat.getColor(this, R.color.textDark));
        // The starting widths match slider value 2 for the minimum, but the maximum starts at 7,
        // not 2 × 3.
        signPad.setMinWidth(2);
        signPad.setMaxWidth(7);
        signPad.setVelocityFilterWeight(0.4f);
        slider.setValue(2 , false);

        colorText.setTextColor(ContextCompat.getColor(this, R.color.bgLight));

        if (ThemeHelper.isDarkTheme())
            signPad.setBackgroundColor(ContextCompat.getColor(this , R.color.silver));

        saveCard.setOnClickListener(this::onSaveClicked);
        eraserText.setOnClickListener(this::onEraserClicked);
        penText.setOnClickListener(this::onPenClicked);
        colorCard.setOnClickListener(this::onColorClicked);
        slider.setOnPositionChangeListener(this::onSliderChanged);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs only once, so later focus changes leave the indicator under whichever tool was last
        // selected.
        if (firstFocus)
        {
            moveCircleTo(penText);
            firstFocus = false;
        }
    }

    void moveCircleTo(View view)
    {
        View circle = findViewById(R.id.txtCircle);
        // Only X is animated. getX includes the target's own translation, and the overshoot makes
        // the circle bounce past the target over 400 ms.
        circle.animate()
                .translationX(view.getX())
                .setInterpolator(new OvershootInterpolator())
                .setDuration(400)
                .start();
    }
}
