/*
 * Holds a recommended game, together with the static network calls that fill it or use it. load
 * asks the server's game endpoint for one id and hands back the parsed GameInfo. loadImage and
 * download fetch raw bytes and turn them into a Bitmap or into a file on external storage. Every
 * answer arrives through BillingApi.request's ResultCallback, so callers always get results
 * asynchronously. The descriptor binds eleven text fields and collects the images child list as
 * ImageInfo records.
 */
package cn.cmgame.billing.model;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.binder.ListBinder;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;
import cn.cmgame.sdk.util.ParamKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A recommended game: in the server's game list only its id and icon, in its details everything
 * the detail dialog shows.
 */
public class GameInfo extends BaseRecord {
	private String id;
	private String icon;
	private String name;
	/**
	 * Parsed from the trimmed text with Float.parseFloat, e.g. "4.5"; empty text fails to parse.
	 */
	private float rating;
	private String size;
	private String cpName;
	private String downloadCount;
	private String countText;
	private String category;
	private String description;
	private String downloadUrl;
	private List<ImageInfo> images;

	public interface Callback {
		void onSuccess(GameInfo value);

		void onFailure(String value);
	}

	public interface DownloadListener {
		void onFailure(String msg);

		void onDownloaded(String filepath);
	}

	/**
	 * Fetches a game's details from the server.
	 */
	public static void load(String id, String channel, String type, final Callback cb) {
		// The base address comes from the current session's channel info, and "game" is appended
		// directly, with no separator added.
		String url = BillingApi.buildUrl(BillingApi.getSession().getChannelInfo().getServerUrl() + "game", ParamKeys.GAME_ID, id,
				ParamKeys.CHANNEL_ID, channel, ParamKeys.TYPE, type);
		BillingApi.request(url, true, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				// Any other parsed result, such as a status record or null, becomes a failure
				// carrying its String.valueOf text, e.g. "null".
				if (result instanceof GameInfo) {
					cb.onSuccess((GameInfo) result);
				} else {
					cb.onFailure(String.valueOf(result));
				}
			}

			@Override
			public void onFailure(String message) {
				cb.onFailure(message);
			}
		});
	}

	/**
	 * Fetches an image; the callback gets a Bitmap.
	 */
	public static void loadImage(String url, final ResultCallback cb) {
		BillingApi.request(url, false, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				// The cast expects the unparsed request to return raw bytes. BitmapFactory gives
				// null for bytes it cannot decode, and that null is passed on as the success
				// value.
				byte[] data = (byte[]) result;
				cb.onSuccess(BitmapFactory.decodeByteArray(data, 0, data.length));
			}

			@Override
			public void onFailure(String message) {
				cb.onFailure(message);
			}
		});
	}

	/**
	 * Saves the file at url into external storage and gives its path.
	 */
	public static void download(String url, String channel, String type, final DownloadListener listener) {
		String address = BillingApi.buildUrl(url, ParamKeys.CHANNEL_ID, channel, ParamKeys.TYPE, type);
		// The name comes from the plain url, not from address, so the added channel and type
		// parameters never become part of it.
		final String fileName = Uri.parse(url).getLastPathSegment();
		BillingApi.request(address, false, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				File file = new File(Environment.getExternalStorageDirectory(), "CMGC" + File.separator + fileName);
				// The mkdirs result is ignored. If the folder cannot be made, the FileOutputStream
				// throws and the failure is reported below.
				file.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write((byte[]) result);
					} finally {
						out.close();
					}
					// This is reached only after both the write and the close succeeded, so the
					// listener gets a path only to a fully written file.
					listener.onDownloaded(file.getAbsolutePath());
				} catch (IOException e) {
					listener.onFailure(e.toString());
				}
			}

			@Override
			public void onFailure(String message) {
				listener.onFailure(message);
			}
		});
	}

	public String getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public float getRating() {
		return rating;
	}

	public String getSize() {
		return size;
	}

	public String getCpName() {
		return cpName;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public String getCountText() {
		return countText;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(GameInfo.class, "game");
		StringAccessor.bindFields(nt, "id", "icon", "name", "rating", "size", "cpName", "downloadCount", "countText", "category",
				"description", "downloadUrl");
		nt.getBinders().put("images", new ListBinder() {
			@Override
			public void setList(BaseRecord inst, List<BaseRecord> list) {
				// Copies the children into a typed list; a child that is not an ImageInfo throws
				// ClassCastException.
				List<ImageInfo> images = new ArrayList<ImageInfo>();
				for (BaseRecord r : list) {
					images.add((ImageInfo) r);
				}
				((GameInfo) inst).images = images;
			}
		});
		return nt;
	}
}
