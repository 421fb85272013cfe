package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.cmgame.billing.api.BillingApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a bitmap resized once by BillingApi.getScreenDensity() when created. Also holds an x/y
 * position that callers set.
 */
public class ScaledBitmap {

	/**
	 * Must be set before fromAssetPath, which dereferences it.
	 */
	public static Context appContext = null;
	private Bitmap bitmap;
	private int x;
	private int y;

	/**
	 * Loads an image from the assets folder using {@link #appContext}.
	 * 
	 * @param pathRelativeToAssets
	 *            The path relative to the assets folder.
	 * @throws IOException
	 */
	public static ScaledBitmap fromAssetPath(String pathRelativeToAssets)
			throws IOException {
		// Asset paths are relative, so one leading "/" is stripped. Only the first slash is
		// removed.
		if (pathRelativeToAssets.startsWith("/"))
			pathRelativeToAssets = pathRelativeToAssets.substring(1,
					pathRelativeToAssets.length());
		return fromStream(appContext.getAssets().open(pathRelativeToAssets));
	}

	public static ScaledBitmap fromDrawable(Drawable d) {
		if (d == null)
			return null;
		// Only BitmapDrawable is supported; any other Drawable type throws ClassCastException.
		return new ScaledBitmap(((BitmapDrawable) d).getBitmap());
	}

	/**
	 * Loads an image from the assets folder. The bitmap is scaled by the
	 * billing scale factor.
	 * 
	 * @param context
	 *            The context to use for accessing the asset
	 * @param pathRelativeToAssets
	 *            The path relative to the assets folder.
	 * @throws IOException
	 */
	public static ScaledBitmap fromAsset(Context context,
			String pathRelativeToAssets) throws IOException {
		if (pathRelativeToAssets.startsWith("/"))
			pathRelativeToAssets = pathRelativeToAssets.substring(1,
					pathRelativeToAssets.length());
		return fromStream(context.getAssets().open(pathRelativeToAssets));
	}

	/**
	 * Loads an image from the assets folder. The given scale factor is not
	 * used; the bitmap is scaled by the billing scale factor.
	 * 
	 * @throws IOException
	 */
	public static ScaledBitmap fromAssetScaled(Context ctx,
			String pathRelativeToAssets, float globalScaleFactor)
			throws IOException {
		if (pathRelativeToAssets.startsWith("/"))
			pathRelativeToAssets = pathRelativeToAssets.substring(1,
					pathRelativeToAssets.length());
		return fromStream(ctx.getAssets().open(pathRelativeToAssets));
	}

	public static ScaledBitmap fromStream(InputStream inputStream)
			throws IOException {
		Bitmap b;
		try {
			b = BitmapFactory.decodeStream(inputStream);
		} finally {
			inputStream.close();
		}
		// Returns null rather than throwing when the stream holds no decodable image.
		if (b != null)
			return new ScaledBitmap(b);
		return null;
	}

	/**
	 * Wraps a bitmap, scaling it by the billing scale factor.
	 * 
	 * @param bitmap
	 *            The bitmap to wrap
	 */
	protected ScaledBitmap(Bitmap bitmap) {
		initBitmap(bitmap);
	}

	private void initBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// E.g. 100x50 at factor 1.5 gives 150x75, with fractions truncated. If either result is 0
		// or less, the original bitmap is kept unscaled.
		int newW = (int) (w * BillingApi.getScreenDensity());
		int newH = (int) (h * BillingApi.getScreenDensity());
		if ((newH > 0) && (newW > 0)) {
			this.bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
		} else {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Can be called more than once. Afterwards bitmap is null, so getWidth and getHeight throw.
	 */
	public void recycle() {
		if (this.bitmap != null) {
			if (!bitmap.isRecycled()) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
		}
		this.bitmap = null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return getBitmap().getHeight();
	}

	/**
	 * Creates a copy of the current bitmap at its current size.
	 */
	public Bitmap createScaledCopy() {
		return Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getX() {
		return x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getY() {
		return y;
	}

}
