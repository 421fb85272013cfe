/*
 * Feeds a list of bitmaps to a Gallery as fixed-size ImageViews. The list is supplied through
 * setBitmaps and read on every getView call. A newly created view starts with the default icon,
 * and a reused view is taken as it is.
 */
package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.cmgame.sdk.util.ResourceUtils;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private List<Bitmap> bitmaps;
	private int itemHeight;
	private int itemWidth;

	public GalleryAdapter(Context context, int itemWidth, int itemHeight) {
		mContext = context;
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
	}

	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	/**
	 * Unlike getItem and getItemId, this has no null check, so setBitmaps must be called before
	 * the gallery asks for the count.
	 */
	public int getCount() {
		return bitmaps.size();
	}

	public Object getItem(int position) {
		if (bitmaps == null || position < 0 || position >= bitmaps.size())
			return null;
		return bitmaps.get(position);
	}

	public long getItemId(int position) {
		// A missing list or out-of-range position yields -1 instead of an exception.
		if (bitmaps == null || position < 0 || position >= bitmaps.size())
			return -1;
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = null;
		if (convertView == null) {
			iv = new ImageView(mContext);
			// The parent is a Gallery, so Gallery.LayoutParams is needed; every item has the same
			// size.
			iv.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			iv.setImageDrawable(ResourceUtils.getDrawable("generic_gamelist_defaulticon"));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv = (ImageView) convertView;
		}

		if (bitmaps != null && bitmaps.size() > 0) {
			Bitmap bmp = bitmaps.get(position);
			// A null or recycled bitmap is skipped, so a reused view keeps the image it showed
			// before.
			if (bmp != null && !bmp.isRecycled()) {
				iv.setImageBitmap(bmp);
			}
		} else {
			// An empty or missing list resets the view to the default icon, so recycled views
			// never show a stale image.
			iv.setImageDrawable(ResourceUtils.getDrawable("generic_gamelist_defaulticon"));
		}

		return iv;
	}

}
