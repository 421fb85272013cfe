/*
 * Feeds a list of bitmaps to a grid as square ImageViews of itemSize pixels. The count follows the
 * list and is zero while no list is set. Each view gets a green background, and the per-position
 * padding lets that green show as a border. Only positions 0 to 7 get explicit padding.
 */
package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class GridAdapter extends BaseAdapter {

	private Context mContext;
	private List<Bitmap> bitmaps;
	private int itemSize;

	public GridAdapter(Context context, int itemSize) {
		mContext = context;
		this.itemSize = itemSize;
	}

	public void setBitmaps(List<Bitmap> bitmaps){
		this.bitmaps = bitmaps;
	}
	
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public int getCount() {
		return bitmaps != null ? bitmaps.size() : 0;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the bitmap.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = null;
		if (convertView == null) {
			iv = new ImageView(mContext);
			iv.setLayoutParams(new AbsListView.LayoutParams(
					itemSize, itemSize));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv = (ImageView) convertView;
		}

		if (bitmaps != null && bitmaps.size() > 0) {
			Bitmap bmp = bitmaps.get(position);
			if (bmp != null && !bmp.isRecycled()) {
				iv.setImageBitmap(bmp);
			}
		}

		iv.setBackgroundColor(Color.parseColor("#66CD00"));
		// Position 0 to 2 gets padding on every side but the right, 3 on all sides, 4 to 6 on
		// every side but the top, and 7 on every side but the top. In four-per-row layout each
		// shared edge therefore shows one 2-pixel line: position 5 has no top padding because
		// position 1 above it already pads its bottom.
		if (position < 3) {
			iv.setPadding(2, 2, 0, 2);
		} else if (position == 3) {
			iv.setPadding(2, 2, 2, 2);
		} else if (position >= 4 && position < 7) {
			iv.setPadding(2, 0, 0, 2);
		} else if (position == 7) {
			iv.setPadding(2, 0, 2, 2);
		}

		return iv;
	}

}
