// Stand-in for the dm77 barcode scanner's ViewFinderView (me.dm7.barcodescanner, not served by any registry): dims the view around a centred frame and draws the frame's corners.
package viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Unlike the library, no laser line is drawn. setBorderCornerRadius only switches the stroke join
 * between round and mitred and never uses the radius as a size. For example, in a 1000x800 view
 * that is not square, the frame is 750 by 300 and centred, and each corner line is at most 60 long
 * or half the frame's shorter side.
 */
public class ViewFinderView extends View implements ViewFinder {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private int borderLineLength = 60;
    private boolean squareViewFinder;

    public ViewFinderView(Context context) {
        super(context);
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        dimPaint.setColor(Color.argb(96, 0, 0, 0));
    }

    @Override
    public void setBorderColor(int borderColor) {
        int alpha = borderPaint.getAlpha();
        borderPaint.setColor(borderColor);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setBorderStrokeWidth(int borderStrokeWidth) {
        borderPaint.setStrokeWidth(borderStrokeWidth);
    }

    @Override
    public void setBorderLineLength(int borderLineLength) {
        this.borderLineLength = borderLineLength;
    }

    @Override
    public void setBorderCornerRadius(int borderCornerRadius) {
        borderPaint.setStrokeJoin(borderCornerRadius > 0 ? Paint.Join.ROUND : Paint.Join.MITER);
    }

    @Override
    public void setBorderAlpha(float alpha) {
        borderPaint.setAlpha((int) (255 * alpha));
    }

    @Override
    public void setSquareViewFinder(boolean isSquareViewFinder) {
        squareViewFinder = isSquareViewFinder;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = squareViewFinder ? Math.min(getWidth(), getHeight()) * 5 / 8 : getWidth() * 3 / 4;
        int height = squareViewFinder ? width : getHeight() * 3 / 8;
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        float right = left + width, bottom = top + height;

        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addRect(left, top, right, bottom, Path.Direction.CW);
        canvas.drawPath(dim, dimPaint);

        int length = Math.min(borderLineLength, Math.min(width, height) / 2);
        Path corners = new Path();
        corners.moveTo(left, top + length);
        corners.lineTo(left, top);
        corners.lineTo(left + length, top);
        corners.moveTo(right - length, top);
        corners.lineTo(right, top);
        corners.lineTo(right, top + length);
        corners.moveTo(right, bottom - length);
        corners.lineTo(right, bottom);
        corners.lineTo(right - length, bottom);
        corners.moveTo(left + length, bottom);
        corners.lineTo(left, bottom);
        corners.lineTo(left, bottom - length);
        canvas.drawPath(corners, borderPaint);
    }
}
