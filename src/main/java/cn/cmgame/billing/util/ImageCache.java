/*
 * Stores bitmaps as PNG files in a private app directory and reads them all back as a map keyed by
 * name. saveBitmap creates the directory on first use and writes "<name>.png". getGameIcons
 * decodes every file in the directory and strips ".png" to recover each name. It returns null if
 * the directory was never created.
 */
package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {

	private static final String CACHE_DIR_NAME = "game_cache";
	private File cacheDir;

	public ImageCache(Context context) {
		// getFileStreamPath only resolves a path under the app's files directory; saveBitmap
		// creates the directory itself when it is first needed.
		cacheDir = context.getFileStreamPath(CACHE_DIR_NAME);
	}

	public void saveBitmap(Bitmap b, String fileName) {
		if (!cacheDir.exists())
			cacheDir.mkdir();

		File file = new File(cacheDir.getAbsolutePath() + File.separator
				+ fileName + ".png");
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			// PNG is lossless, so the encoder ignores the quality value 80.
			b.compress(Bitmap.CompressFormat.PNG, 80, os);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					// Flushing before closing pushes the buffered bytes to the file. Flush and
					// close each have their own try, so close still runs if flush fails.
					os.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Map<String, Bitmap> getGameIcons() {
		Map<String, Bitmap> result = new HashMap<String, Bitmap>();
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		if (!cacheDir.exists())
			return null;

		try {
			for (int i = 0; i < cacheDir.listFiles().length; i++) {
				File file = cacheDir.listFiles()[i];

				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				// decodeStream returns null for a file it cannot decode, and that null is stored
				// under the file's name.
				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				bis.close();

				// "icon_3.png" becomes the key "icon_3". Note that replace removes every ".png" in
				// the name, not only the suffix.
				result.put(file.getName().replace(".png", "").trim(), bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

}
