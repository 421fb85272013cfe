/*
 * Builds the detail dialog for one game and fills its screenshot gallery from the network. The
 * four-argument constructor builds the whole view tree with buildContent and then starts
 * loadScreenshots. That order is required: buildScreenshotSection creates galleryAdapter, and the
 * load callbacks call it. The bitmaps list is shared state. The gallery adapter reads it, each
 * loaded screenshot is appended to it, and clearCache empties it both before loading and when the
 * header's close control dismisses the dialog.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.model.GameInfo;
import cn.cmgame.billing.model.ImageInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.GalleryAdapter;
import cn.cmgame.billing.util.GridAdapter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏点击详情Dialog
 */
public class GameDetailDialog extends BaseDialog {
	
	/**
	 * Holds the screenshots currently shown. The same list instance is handed to galleryAdapter,
	 * so appending to it and then notifying the adapter is enough to make a new image appear.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private GalleryAdapter galleryAdapter;
	/**
	 * Raw pixel sizes: unlike buttonWidth, init does not scale these by screen density.
	 */
	private int iconSize = 70;
	private int galleryGap = 10;
	/**
	 * These four components give the opaque color, argb(255, 128, 156, 253), drawn behind each
	 * section's title strip.
	 */
	private int alpha = 255;
	private int red = 128;
	private int buttonWidth = 140;
	private int green = 156;
	private int blue = 253;
	private int galleryItemHeight = 200;
	private int galleryItemWidth = 300;
	private GameInfo gameInfo;
	public static GridAdapter bitmapCache;

	/**
	 * Only scales buttonWidth; it sets no content view and loads no screenshots.
	 */
	public GameDetailDialog(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	/**
	 * setContentView must run before loadScreenshots, because building the content creates the
	 * adapter that the load callbacks notify.
	 */
	public GameDetailDialog(Context context, GameInfo gameInfo,Bitmap iconBitmap) {
		super(context, ResourceUtils.getStyleId("Theme_billing_dialog"));
		this.mContext = context;
		this.gameInfo = gameInfo;
		init();
		setContentView(buildContent(iconBitmap));
		loadScreenshots(gameInfo);
	}

	/**
	 * Converts buttonWidth from density-independent units to pixels. For example, at density 1.5,
	 * 140 becomes 210. Each call multiplies again, so it should run once per dialog.
	 */
	protected void init() {
		buttonWidth = (int) (buttonWidth * BillingApi.getScreenDensity());
	}

	/**
	 * Returns without loading when there is no game or it has no image list. Otherwise it empties
	 * the list and starts one network load per image.
	 */
	private void loadScreenshots(GameInfo gameInfo) {
		if (gameInfo == null)
			return;
		List<ImageInfo> imageInfos = gameInfo.getImages();
		if (imageInfos == null)
			return;
		clearCache();
		// Re-hands the same, now empty list to the adapter, so the gallery starts blank before any
		// image arrives.
		galleryAdapter.setBitmaps(bitmaps);
		for (ImageInfo info : imageInfos) {
			/**
			 * Load game screenshots from network
			 */
			GameInfo.loadImage(info.getUrl(), new ResultCallback() {
				// Failed loads are dropped silently, so the gallery shows only the images that
				// succeeded.
				@Override
				public void onFailure(String message) {
				}

				@Override
				public void onSuccess(Object result) {
					// Images are appended in the order their callbacks arrive, which need not
					// match the order of getImages.
					Bitmap bitmap = (Bitmap) result;
					bitmaps.add(bitmap);
					galleryAdapter.notifyDataSetChanged();
				}
			});

		}
	}

	/**
	 * Produces the full dialog view: a header with a close control, the game row fixed at the top,
	 * and a ScrollView below it holding the detail, description and screenshot sections, in that
	 * order.
	 */
	public LinearLayout buildContent(Bitmap iconBitmap) {
		LinearLayout rootLayout = createRootLayout(); // The root layout
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the screenshot list before dismissing, so the bitmaps are no longer held
				// by the list once the dialog closes.
				clearCache();
				dismiss();
			}
		};
		rootLayout.addView(createHeader(listener)); // Add the dialog title
		LinearLayout layout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, marginMedium);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(buildGameRow(iconBitmap));
		ScrollView scrollView = new ScrollView(mContext);
		LinearLayout scrollLayout = new LinearLayout(mContext);
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollLayout.addView(buildDetailSection());
		scrollLayout.addView(buildDescriptionSection());
		scrollLayout.addView(buildScreenshotSection());
		scrollView.addView(scrollLayout);
		layout.addView(scrollView);
		rootLayout.addView(layout);
		return rootLayout;
	}

	/**
	 * Lays out the icon on the left, with the name above a row holding the rating, the size and
	 * the download button on the right.
	 */
	private LinearLayout buildGameRow(Bitmap iconBitmap) {
		LayoutParams gameLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The left margin adds columnCount to marginMedium. The detail, description and screenshot
		// sections use the same offset, so all of them line up.
		gameLayoutParams.setMargins(marginMedium + columnCount, 0, marginMedium + marginSmall, marginMedium);
		gameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout gameRowLayout = new LinearLayout(mContext);
		gameRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		gameRowLayout.setLayoutParams(gameLayoutParams);

		ImageView ivGameIco = new ImageView(mContext); // The icon
		LayoutParams icoLayoutParams = new LayoutParams(iconSize, iconSize);
		icoLayoutParams.setMargins(marginMedium, marginMedium, 0, 0);
		ivGameIco.setLayoutParams(icoLayoutParams);
		ivGameIco.setScaleType(ScaleType.FIT_XY);
		// A null icon falls back to the packaged default game icon.
		if (iconBitmap != null) {
			ivGameIco.setImageBitmap(iconBitmap);
		} else {
			ivGameIco.setImageDrawable(ResourceUtils.getDrawable("generic_gamelist_defaulticon"));
		}
		gameRowLayout.addView(ivGameIco);
		LinearLayout gameSubLayout = new LinearLayout(mContext); // layout of game
		LayoutParams glParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		gameSubLayout.setOrientation(LinearLayout.VERTICAL);
		gameSubLayout.setLayoutParams(glParams);

		TextView tvName = createText(gameInfo.getName(), textSizeSmall, marginMedium, marginMedium, false, Color.GRAY); // The game name
		tvName.setSingleLine(false);

		// Uses the platform's small rating style. Five stars is the scale against which
		// getRating's value is drawn.
		RatingBar ratings = new RatingBar(mContext, null, android.R.attr.ratingBarStyleSmall);
		ratings.setRating(gameInfo.getRating()); // The ratings
		ratings.setNumStars(5);
		ratings.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView tvSize = createText(gameInfo.getSize(), textSizeSmall, marginMedium, marginMedium, false, Color.GRAY); // The size

		LinearLayout downloadInfo = new LinearLayout(mContext); // layout of ratings、size、downloading
		LayoutParams dParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dParams.setMargins(marginMedium, marginMedium, 0, 0);
		downloadInfo.setOrientation(LinearLayout.HORIZONTAL);
		downloadInfo.setLayoutParams(dParams);

		LinearLayout ratingsInfo = new LinearLayout(mContext); // layout of ratings、size
		LayoutParams rsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingsInfo.setOrientation(LinearLayout.VERTICAL);
		ratingsInfo.setLayoutParams(rsParams);

		ratingsInfo.addView(ratings); // add ratings
		ratingsInfo.addView(tvSize); // add size

		Button btnDownload = new Button(mContext); // The download button
		LayoutParams btnParams = new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(marginLarge, 0, marginMedium, 0);
		btnParams.gravity = Gravity.CENTER;
		btnDownload.setLayoutParams(btnParams);
		btnDownload.setBackgroundDrawable(ResourceUtils.getDrawable("gc_billing_green_selector"));
		btnDownload.setText(ResourceUtils.getStringByName("gc_game_download"));
		btnDownload.setGravity(Gravity.CENTER);
		btnDownload.setTextColor(Color.WHITE);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SD card check comes first. Without a card, only a toast is shown and no
				// download starts.
				if (!Utils.isSdCardAvailable()) {
					Utils.showToast(mContext, ResourceUtils.getStringByName("gc_no_sdcard"));
					return;
				}
				// A failed download shows its message, and a finished download is opened only when
				// it reports a non-empty path.
				GameInfo.download(gameInfo.getDownloadUrl(), Const.DEFAULT_CHANNEL, "03", new GameInfo.DownloadListener() {
					@Override
					public void onFailure(String msg) {
						Utils.showToast(mContext, msg);
					}

					@Override
					public void onDownloaded(String filepath) {
						if (!TextUtils.isEmpty(filepath))
							Utils.openFile(mContext, filepath);
					}
				});
			}
		});

		gameSubLayout.addView(tvName);
		downloadInfo.addView(ratingsInfo);
		downloadInfo.addView(btnDownload);
		gameSubLayout.addView(downloadInfo);

		gameRowLayout.addView(gameSubLayout);
		return gameRowLayout;
	}

	/**
	 * Builds the "details" block: a colored title strip, then the publisher name, the download
	 * count next to the count text, and the category, each inserted into a localized template by
	 * Utils.format.
	 */
	private LinearLayout buildDetailSection() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(marginMedium + columnCount, 0, marginMedium + marginSmall, marginMedium);
		LinearLayout detailSectionLayout = new LinearLayout(mContext);
		detailSectionLayout.setOrientation(LinearLayout.VERTICAL);
		detailSectionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		detailSectionLayout.setLayoutParams(layoutParams);
		LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout titleLayout = new LinearLayout(mContext);
		titleLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
		titleLayout.setLayoutParams(titleLayoutParams);
		// This title passes paddingMedium where the other two section titles pass marginMedium.
		TextView tvTitle = createText(ResourceUtils.getStringByName("gc_game_detail"), textSizeNormal, paddingMedium, marginSmall, false, Color.WHITE);
		tvTitle.setPadding(marginMedium, 0, 0, marginMedium);
		titleLayout.addView(tvTitle);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins(marginMedium, 0, marginMedium, marginMedium);
		LinearLayout subDetailLayout = new LinearLayout(mContext);
		subDetailLayout.setLayoutParams(layoutParams2);
		subDetailLayout.setOrientation(LinearLayout.VERTICAL);
		String cpNameStr = Utils.format(ResourceUtils.getStringByName("gc_gameDetail_cpname"), new String[] { gameInfo.getCpName() });
		TextView tvCpName = createText(cpNameStr, textSizeSmall, marginMedium, marginMedium, false, Color.GRAY);

		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		String downloadStr = Utils.format(ResourceUtils.getStringByName("gc_gameDetail_download"), new String[] { gameInfo.getDownloadCount() });
		TextView tvDownload = createText(downloadStr, textSizeSmall, marginMedium, marginMedium, false, Color.GRAY);
		// Keeps the download label on one line, so the count text beside it stays on the same row.
		tvDownload.setSingleLine();
		TextView tvCount = createText(gameInfo.getCountText(), textSizeSmall, marginMedium, marginMedium, false, Color.GRAY);
		linearLayout.addView(tvDownload);
		linearLayout.addView(tvCount);
		String category = Utils.format(ResourceUtils.getStringByName("gc_gameDetail_category"), new String[] { gameInfo.getCategory() });
		TextView tvCategory = createText(category, textSizeSmall, marginMedium, marginMedium, false, Color.GRAY);
		detailSectionLayout.addView(titleLayout);
		subDetailLayout.addView(tvCpName);
		subDetailLayout.addView(linearLayout);
		subDetailLayout.addView(tvCategory);
		detailSectionLayout.addView(subDetailLayout);
		return detailSectionLayout;
	}

	/**
	 * Builds the introduction block. The description sits in its own ScrollView inside a box 100
	 * pixels tall, so a long text scrolls within that box rather than stretching the outer page.
	 */
	private LinearLayout buildDescriptionSection() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(marginMedium + columnCount, 0, marginMedium + marginSmall, marginMedium);
		LinearLayout detailSectionLayout = new LinearLayout(mContext);
		detailSectionLayout.setOrientation(LinearLayout.VERTICAL);
		detailSectionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		detailSectionLayout.setLayoutParams(layoutParams);
		LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout titleLayout = new LinearLayout(mContext);
		titleLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
		titleLayout.setLayoutParams(titleLayoutParams);
		TextView tvTitle = createText(ResourceUtils.getStringByName("gc_game_introduction"), textSizeNormal, marginMedium, marginSmall, false, Color.WHITE);
		tvTitle.setPadding(marginMedium, 0, 0, marginMedium);
		titleLayout.addView(tvTitle);
		detailSectionLayout.addView(titleLayout);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, 100);
		layoutParams2.setMargins(marginMedium, 0, marginMedium, marginMedium);
		layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout subDetailLayout = new LinearLayout(mContext);
		subDetailLayout.setLayoutParams(layoutParams2);
		ScrollView scrollView = new ScrollView(mContext);
		TextView tvDesc = createText(gameInfo.getDescription(), textSizeSmall, marginMedium, marginMedium, false, Color.GRAY);
		scrollView.addView(tvDesc);
		subDetailLayout.addView(scrollView);
		detailSectionLayout.addView(subDetailLayout);
		return detailSectionLayout;
	}

	/**
	 * Builds the screenshot block with a horizontally scrolling Gallery. The gallery's adapter is
	 * created here and assigned to galleryAdapter, which loadScreenshots and its callbacks depend
	 * on.
	 */
	private LinearLayout buildScreenshotSection() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The bottom margin is zero here, unlike the other sections, because this is the last
		// block in the scroll area.
		layoutParams.setMargins(marginMedium + columnCount, 0, marginMedium + marginSmall, 0);
		LinearLayout detailSectionLayout = new LinearLayout(mContext);
		detailSectionLayout.setOrientation(LinearLayout.VERTICAL);
		detailSectionLayout.setLayoutParams(layoutParams);
		LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout titleLayout = new LinearLayout(mContext);
		titleLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
		titleLayout.setLayoutParams(titleLayoutParams);
		TextView tvTitle = createText(ResourceUtils.getStringByName("gc_game_screenshots"), textSizeNormal, marginMedium, marginSmall, false, Color.WHITE);
		tvTitle.setPadding(marginMedium, 0, 0, marginMedium);
		titleLayout.addView(tvTitle);
		detailSectionLayout.addView(titleLayout);
		Gallery gallery = new Gallery(mContext);
		gallery.setPadding(0, marginMedium, 0, marginMedium);
		gallery.setGravity(Gravity.CENTER_HORIZONTAL);
		gallery.setSpacing(galleryGap);
		// Preselects the second image only when the list already holds two or more bitmaps at
		// build time.
		if (bitmaps.size() >= 2)
			gallery.setSelection(1);
		// Each gallery item is sized to galleryItemWidth by galleryItemHeight, that is 300 by 200
		// raw pixels.
		galleryAdapter = new GalleryAdapter(mContext, galleryItemWidth, galleryItemHeight);
		galleryAdapter.setBitmaps(bitmaps);
		gallery.setAdapter(galleryAdapter);
		detailSectionLayout.addView(gallery);
		return detailSectionLayout;
	}

	/**
	 * Empties the shared screenshot list in place and then asks the VM for a garbage collection.
	 * The list object itself is kept, so the adapter's reference to it stays valid.
	 */
	private void clearCache() {
		if (bitmaps != null) {
			Bitmap curBitmap = null;
			for (int i = 0; i < bitmaps.size(); i++) {
				curBitmap = bitmaps.get(i);
				if (curBitmap != null && !curBitmap.isRecycled()) {
					curBitmap = null;
				}
			}
			bitmaps.clear();
		}
		// System.gc is only a request; the VM may run a collection or not.
		System.gc();
	}
}
