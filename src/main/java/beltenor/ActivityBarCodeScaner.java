/*
 * Hosts a camera barcode scanner on a portrait screen and returns the first decoded code to the
 * caller. onCreate builds a ScannerView with a square view finder, styles its border and wires the
 * flash button. onResume registers this activity as the result handler and starts the camera, and
 * onPause stops it, so the camera runs only while the screen is in front. When a code is read,
 * handleResult puts its text in the "barCode" extra, sets RESULT_OK and closes the screen.
 */
package beltenor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.zxing.Result;

import ir.adinapp.supermarket.old.R;

import scanner.ScannerView;

import viewfinder.ViewFinder;
import viewfinder.ViewFinderView;

import app.main.BaseSupermarketActivity;

public class ActivityBarCodeScaner extends BaseSupermarketActivity implements ScannerView.ResultHandler {
    private ScannerView scannerView;
    /**
     * Mirrors the flash state shown on the button label; toggleFlash flips it only after setFlash
     * returns, so a call that throws leaves the flag and label unchanged.
     */
    boolean flashOn = false;
    /**
     * Lets onWindowFocusChanged run its shake animation only on the first time the window gains
     * focus.
     */
    boolean firstFocus = true;

    /**
     * Flips the flash and swaps the label between the off and on strings; the View argument is not
     * used.
     */
    private void toggleFlash(TextView txt, View v) {

        try {
            if (flashOn) {
                scannerView.setFlash(false);
                txt.setText(R.string.light_off);

                flashOn = false;

            } else {

                scannerView.setFlash(true);
                txt.setText(R.string.light_on);
                flashOn = true;


            }
        } catch (Exception e) {
            // Any failure from setFlash or setText ends here and only shows the generic error
            // toast.
            AppUtils.showToast(getString(R.string.error_string));
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent();
        // ZXing's Result.toString() yields the decoded text, so the caller receives the plain code
        // string.
        intent.putExtra("barCode", rawResult.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_bar_code);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        title = getString(R.string.scan_barcode);
        trackOnResume = false;

        findViewById(R.id.txtRight).setVisibility(View.GONE);
        findViewById(R.id.txtHelp).setVisibility(View.GONE);


        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // Anonymous subclass overrides createViewFinder so the scanner draws a square finder.
        scannerView = new ScannerView(this) {
            @Override
            protected ViewFinder createViewFinder(Context context) {
                ViewFinderView finder = new ViewFinderView(context);
                finder.setSquareViewFinder(true);
                return finder;
            }
        };
        scannerView.setAutoFocus(true);
        // The same tolerance is applied again in onResume before each camera start.
        scannerView.setAspectTolerance(0.5f);
        contentFrame.addView(scannerView);

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

        scannerView.setBorderAlpha(0.5f);
        // Border sizes come from dimension resources through AppUtils.dimenToDp, and the int cast
        // drops any fraction.
        scannerView.setBorderStrokeWidth((int) AppUtils.dimenToDp(R.dimen._20sdp));
        scannerView.setBorderLineLength((int) AppUtils.dimenToDp(R.dimen._130sdp));
        scannerView.setBorderCornerRadius((int) AppUtils.dimenToDp(R.dimen._16sdp));
        scannerView.setBorderColor(Color.parseColor("#FAAB1A"));
        flashOn = false;

        TextView fabText = (TextView) findViewById(R.id.txtFab);
        fabText.setText(R.string.light_off);
        // The label view is captured so each tap can update its text.
        findViewById(R.id.fab).setOnClickListener(v -> toggleFlash(fabText, v));


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera whenever the screen leaves the foreground; onResume restarts it.
        scannerView.stopCamera();
    }

    ;

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before startCamera on every resume, so a result that arrives
        // at once already has a receiver.
        scannerView.setResultHandler(this);
        scannerView.setAspectTolerance(0.5f);
        scannerView.startCamera();
        findViewById(R.id.fab).requestFocus();
    }

    ;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus later, for example after a dialog closes, does not repeat the animation.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_slow);
            findViewById(R.id.barcodeIcon).startAnimation(animation);
            findViewById(R.id.fab).requestFocus();
        }
    }

    ;
}
