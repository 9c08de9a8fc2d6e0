// Stand-in for the dm77 barcode scanner's ZXingScannerView (me.dm7.barcodescanner, not served by any registry): shows the view finder; it has no camera, so it never reads a code.
package scanner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import viewfinder.ViewFinder;
import viewfinder.ViewFinderView;

/**
 * Unlike the library, startCamera, stopCamera, setFlash, setAutoFocus and setAspectTolerance have
 * empty bodies, so no camera is opened and the handler given to setResultHandler is never called.
 */
public class ScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final ViewFinder viewFinder;
    private ResultHandler resultHandler;

    public ScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        viewFinder = createViewFinder(context);
        addView((View) viewFinder);
    }

    protected ViewFinder createViewFinder(Context context) {
        return new ViewFinderView(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void setFlash(boolean flag) {
    }

    public void setAutoFocus(boolean state) {
    }

    public void setAspectTolerance(float aspectTolerance) {
    }

    public void setBorderAlpha(float borderAlpha) {
        viewFinder.setBorderAlpha(borderAlpha);
    }

    public void setBorderStrokeWidth(int borderStrokeWidth) {
        viewFinder.setBorderStrokeWidth(borderStrokeWidth);
    }

    public void setBorderLineLength(int borderLineLength) {
        viewFinder.setBorderLineLength(borderLineLength);
    }

    public void setBorderCornerRadius(int borderCornerRadius) {
        viewFinder.setBorderCornerRadius(borderCornerRadius);
    }

    public void setBorderColor(int borderColor) {
        viewFinder.setBorderColor(borderColor);
    }
}
