/*
 * Lets the user draw freehand strokes into an off-screen bitmap the size of the view. Touches
 * build a Path of smoothed quadratic segments, which is committed to the bitmap's canvas on
 * release. onDraw shows the bitmap and, in paint mode, the stroke in progress. Erase mode switches
 * the paint to CLEAR and cuts each move into the bitmap directly, marking the pen with an outline
 * circle.
 */
package beltenor.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class PaintView extends ImageView {
	public enum Mode {
		PAINT,
		PHOTO
	}

	private Path path;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint bitmapPaint;
	private Paint paint;
	private float touchX, touchY;
	private int penColor;
	private int penWidth;
	private Paint circlePaint;
	boolean earseMode;

	public void clear() {
		setImageBitmap(null);
		initBitmap(getWidth(), getHeight());
		invalidate();
	}

	private void initBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getPenWidth() {
		return penWidth;
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		// The live stroke is drawn after the bitmap, so it stays visible over committed strokes;
		// in erase mode the path is applied to the bitmap directly.
		canvas.drawBitmap(this.bitmap, 0, 0, bitmapPaint);
		if (!earseMode)
			canvas.drawPath(path, paint);

		/* draw a circle */
		if (earseMode && !pathEnded)
			canvas.drawCircle(touchX, touchY, penWidth / 2, circlePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initBitmap(w, h);
	}

	private void touchMove(float x, float y) {
		pathEnded = false;
		float dx = Math.abs(x - touchX);
		float dy = Math.abs(y - touchY);

		// Moves under 4 pixels on both axes are skipped. The curve uses the previous point as its
		// control point and ends at the midpoint: from (0,0) to (10,6) it ends at (5,3), and
		// (10,6) becomes the next control point.
		if (dx >= 4 || dy >= 4) {
			path.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2);
			touchX = x;
			touchY = y;
		}
	}

	private void touchDown(float x, float y) {
		pathEnded = false;
		path.reset();
		path.moveTo(x, y);
		touchX = x;
		touchY = y;
	}

	private void touchUp() {
		pathEnded = true;
		// Extends the curve to the last accepted point, which the midpoint segments never reach,
		// before committing it.
		path.lineTo(touchX, touchY);
		canvas.drawPath(path, paint);
		path.reset();
	}

	boolean pathEnded;
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Erasing applies the path to the bitmap on every move, so pixels clear while
				// dragging rather than only at release.
				if (this.earseMode)
					canvas.drawPath(path, paint);
				touchMove(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				invalidate();
				break;
		}

		// Returning true for every event keeps ACTION_MOVE and ACTION_UP arriving after
		// ACTION_DOWN.
		return true;
	}

	public void setEarseMode(boolean earseMode) {
		this.earseMode = earseMode;

		if (earseMode) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			// the pen color is kept so that it can be restored when erasing ends
			paint.setColor(Color.BLUE);
		} else {
			paint.setColor(this.penColor);
			paint.setXfermode(null);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		invalidate();
		super.setImageBitmap(bitmap);
	}

	public void setPenColor(int penColor) {
		this.paint.setColor(penColor);
		this.penColor = penColor;
	}

	/**
	 * The erase circle's radius is penWidth / 2 in integer division, so a width of 15 gives a
	 * radius of 7.
	 */
	public void setPenWidth(int penWidth) {
		this.paint.setStrokeWidth(penWidth);
		this.penWidth = penWidth;
	}

	protected PaintView() {
		super(null);
	}

	/**
	 * Only this constructor creates the path and paints. Color and stroke width keep the Paint
	 * defaults until setPenColor and setPenWidth are called.
	 */
	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.STROKE);
	}
}
