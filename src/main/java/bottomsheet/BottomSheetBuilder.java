/*
 * A menu sheet at the bottom of the window: a dialog that shows the content view across the
 * width of the screen, slides it in from the bottom edge on show() and out again on dismiss().
 * The setters are chained and end with show(). The style takes DialogFragment's style numbers;
 * the screens pass 2 (STYLE_NO_FRAME), so the window draws no frame or background of its own and
 * the content view is the whole sheet.
 */
package bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.DialogFragment;

public class BottomSheetBuilder {

    private final SheetDialog dialog;
    private int style;
    private View contentView;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private Interpolator inInterpolator;
    private Interpolator outInterpolator;
    private int inDuration;
    private int outDuration;

    public BottomSheetBuilder(Context context) {
        dialog = new SheetDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BottomSheetBuilder setStyle(int style) {
        this.style = style;
        return this;
    }

    public BottomSheetBuilder setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public BottomSheetBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public BottomSheetBuilder setCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public BottomSheetBuilder setInInterpolator(Interpolator interpolator) {
        inInterpolator = interpolator;
        return this;
    }

    public BottomSheetBuilder setOutInterpolator(Interpolator interpolator) {
        outInterpolator = interpolator;
        return this;
    }

    public BottomSheetBuilder setInDuration(int duration) {
        inDuration = duration;
        return this;
    }

    public BottomSheetBuilder setOutDuration(int duration) {
        outDuration = duration;
        return this;
    }

    public void show() {
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        Window window = dialog.getWindow();
        if (style == DialogFragment.STYLE_NO_FRAME) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setGravity(Gravity.BOTTOM);
        dialog.show();
        contentView.startAnimation(slide(1f, 0f, inInterpolator, inDuration));
    }

    /**
     * Slides the sheet out and closes it when the slide is over. A touch outside or the back key
     * comes here too.
     */
    public void dismiss() {
        if (!dialog.isShowing()) {
            return;
        }
        contentView.startAnimation(slide(0f, 1f, outInterpolator, outDuration));
        contentView.postDelayed(dialog::close, outDuration);
    }

    private static Animation slide(float fromY, float toY, Interpolator interpolator, int duration) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    private class SheetDialog extends Dialog {

        SheetDialog(Context context) {
            super(context);
        }

        @Override
        public void dismiss() {
            BottomSheetBuilder.this.dismiss();
        }

        void close() {
            super.dismiss();
        }
    }
}
