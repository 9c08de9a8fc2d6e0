package beltenor.signaturepad.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The signature pad of the library with an eraser: in erase mode the pen paints with the pad's
 * background colour, and leaving it restores the last pen colour that was set.
 */
public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {
    private boolean earseMode;
    private int penColor;
    private int backgroundColor;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        penColor = Color.BLACK;
        backgroundColor = Color.WHITE;
    }

    public void setEarseMode(boolean earseMode) {
        this.earseMode = earseMode;
        super.setPenColor(earseMode ? backgroundColor : penColor);
    }

    @Override
    public void setPenColor(int color) {
        penColor = color;
        super.setPenColor(earseMode ? backgroundColor : color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
        if (earseMode)
            super.setPenColor(color);
    }
}
