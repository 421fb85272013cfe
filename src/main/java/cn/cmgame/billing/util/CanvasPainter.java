/*
 * Wraps an Android Canvas with a small drawing API that takes integer rectangles and alignment
 * flags. The constructor builds the Paint first, then stores the canvas and bitmap, saves the
 * canvas state, and copies the fill paint into a stroke variant. The shared paint's color, text
 * alignment and text size carry over between calls. Images are always drawn with their top-left
 * corner at the given coordinates.
 */
package cn.cmgame.billing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Region.Op;

public class CanvasPainter {

	/**
	 * The alignment flags are distinct bits, so they can be OR-ed together; for example, LEFT |
	 * TOP is 20.
	 */
	public static final int HCENTER = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int VCENTER = 32;
	public static final int BASELINE = 64;
	private Canvas canvas;
	private Bitmap bitmap;
	private Paint paint;

	/**
	 * This is copied from paint at construction, so later setColor calls do not reach it.
	 */
	Paint strokePaint;

	public static final int STYLE_STROKE = 1;
	public static final int STYLE_FILL_AND_STROKE = 2;

	public CanvasPainter(Bitmap img) {
		this(new Canvas(img), img);
	}

	public CanvasPainter(Canvas canvas, Bitmap bitmapHolder) {
		initPaint();
		this.canvas = canvas;
		this.bitmap = bitmapHolder;
		canvas.save();

		// This relies on initPaint having run at the top of the constructor; copying a null paint
		// would fail.
		strokePaint = new Paint(paint);
		strokePaint.setStyle(Style.STROKE);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setColor(int color) {
		// Alpha is forced to 0xff, so 0x336699 becomes 0xFF336699 and is drawn fully opaque
		// whatever alpha the caller passed.
		paint.setColor((0xff << 24) | color);
	}

	public void fillRect(int x, int y, int width, int height) {
		// Width and height become the right and bottom edges: x=10 with width=5 fills from 10 to
		// 15.
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void initPaint() {
		this.paint = new Paint();
	}

	public void setClip(int x, int y, int width, int height) {
		// REPLACE makes this rectangle the entire clip instead of intersecting it with the current
		// clip.
		canvas.clipRect(x, y, x + width, y + height, Op.REPLACE);
	}

	public void drawAligned(Bitmap image, int x, int y, int alignFlags) {
		setTextAlignment(alignFlags);
		drawBitmap(image, x, y);
	}

	public void drawImage(ScaledBitmap image, int toX, int toY, int alignFlags) {
		if (image != null && image.getBitmap() != null) {
			// This changes only the paint's text alignment and size; the bitmap still lands with
			// its top-left at (toX, toY), which is also recorded on the image.
			setTextAlignment(alignFlags);
			image.setX(toX);
			image.setY(toY);
			drawBitmap(image.getBitmap(), toX, toY);
		}
	}

	public void drawBitmap(Bitmap image, int toX, int toY) {
		canvas.drawBitmap(image, toX, toY, paint);
	}

	public void setTextAlignment(int align) {
		// Only exact combinations match. LEFT, LEFT|TOP (20) or LEFT|BOTTOM (6) selects left;
		// BASELINE or BASELINE|TOP selects center; RIGHT or RIGHT|TOP selects right. Every match
		// also sets the text size to 22. Any other value, such as HCENTER or RIGHT|BOTTOM, leaves
		// the paint unchanged.
		if (LEFT == align || (LEFT | TOP) == align
				|| (LEFT | BOTTOM) == align) {
			paint.setTextAlign(Align.LEFT);
			paint.setTextSize(22);
		} else if (BASELINE == align || (BASELINE | TOP) == align) {
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(22);
		} else if (RIGHT == align || (RIGHT | TOP) == align) {
			paint.setTextAlign(Align.RIGHT);
			paint.setTextSize(22);
		}
	}
}
