/*
 * Draws a splash sequence on a View that is driven by a Handler tick: an optional yes/no sound
 * menu, then logos that appear, wobble according to a frame table and hold, after which a
 * completion callback runs and all resources are released. tick runs update to advance the state,
 * requests a redraw and reschedules itself about every 85 ms. onDraw calls drawFrame, which paints
 * the current state and increments frameCounter, the count that update compares against each phase
 * length. Touches on the menu buttons set touchState, which checkSoundChoice turns into the static
 * sIsMusicOn flag. Construction also checks that the app answers a game launch intent, and if it
 * doesn't, shows a notice that finishes the activity.
 */
package cn.cmgame.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.util.CanvasPainter;
import cn.cmgame.billing.util.ScaledBitmap;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

import java.util.List;

public class OpeningAnimation extends View {

	public static final int HDPI_WIDTH = 480;
	public static final int HDPI_HEIGHT = 800;
	/**
	 * Action and category of the launch intent that isGameLauncherInstalled expects this app to
	 * answer.
	 */
	private static final String ACTION_GAME_LAUNCH = "android.intent.action.CHINAMOBILE_OMS_GAME";
	private static final String CATEGORY_GAME_LAUNCH = "android.intent.category.CHINAMOBILE_GAMES";

	private static final int STATE_INIT = 0;// 初始状态
	private static final int STATE_MENU = 1;// 菜单状态
	private static final int STATE_PLAYING = 2;// 开屏状态
	private static final int STATE_FINISHED = 3;// 结束状态

	private static final int PHASE_LOGO = 0;// 显示logo
	private static final int PHASE_ROTATE = 1;// 转动logo
	private static final int PHASE_SPIN = 2;// 转圈
	private static final int PHASE_HOLD = 3;// hold 一下

	/**
	 * Number of drawn frames that the hold phase and the init state last.
	 */
	private static final int FRAMES_PER_PHASE = 20;

	/**
	 * Target interval between ticks; tick subtracts the time update took from it.
	 */
	private static final long FRAME_DELAY_MS = 85;

	/**
	 * checkSoundChoice also accepts the left key and -6 as yes, and the right key and -7 as no.
	 */
	private static final int TOUCH_YES = -21;
	/**
	 * Negative, so the touch codes never equal the positive DPAD key codes that may also be stored
	 * in touchState.
	 */
	private static final int TOUCH_NO = -22;
	/**
	 * Static, so the choice outlives this view; only checkSoundChoice sets it, and it is read when
	 * playback starts and in the completion callback.
	 */
	public static boolean sIsMusicOn = false; //音乐是否打开
		
	/**
	 * Cleared once the sequence finishes; after that, tick releases resources instead of updating.
	 */
	private boolean running = true;
	/**
	 * While false, tick still runs update but neither redraws nor reschedules, so the tick chain
	 * stops; a button release or sound being off sets it true.
	 */
	private boolean animating;

	private int screenWidth;
	private int screenHeight;
	private int state = STATE_MENU;
	private int phase;
	/**
	 * Incremented by drawFrame once per painted frame and reset by update at each phase change.
	 */
	private int frameCounter;
	/**
	 * Pixel shift for the wobble rows: -2 adds twice this to y, -4 subtracts it once.
	 */
	private int rockerOffset = 3;

	private int touchState;
	/**
	 * Base spacing, multiplied by the density factor in initialize; a factor of 2.0 makes it 20.
	 */
	private int margin = 10;

	private Activity activity;
	private Resources resources = null;
	private FrameHandler frameHandler;
	private boolean soundEnabled;
	private boolean landscape = false; // 是否横屏
	private GameInterface.AnimationCompleteCallback completeCallback;

	private ScaledBitmap[] logoFrames;
	private ScaledBitmap[] rotateFrames;
	private ScaledBitmap unusedButton;
	private ScaledBitmap soundAsk;
	private ScaledBitmap yesButton;
	private ScaledBitmap noButton;
	private ScaledBitmap yesHighlight;
	private ScaledBitmap noHighlight;
	private ScaledBitmap logoCmgcSmall;
	private ScaledBitmap logoCmgc;
	private ScaledBitmap gameTitle;
	private ScaledBitmap rocker;
	private Bitmap frameBitmap;
	private CanvasPainter frameCanvas;
	private MediaPlayer music;

	// 每帧三个logo的状态：>= 0 显示转动图，-2/-3/-4 显示logo并上下偏移
	private int[][] rotationTable = { { -1, -1, -1 }, { -1, 0, -1 },
			{ -1, -1, -1 }, { -1, 0, 1 }, { 1, -1, 2 }, { 2, 0, 1 },
			{ 1, -1, 2 }, { -1, -2, 0 }, { 0, -4, -1 }, { -1, -3, 0 },
			{ -2, -3, -1 }, { -4, -3, 0 }, { -3, -3, -1 }, { -3, -3, -2 },
			{ -3, -3, -3 } };

	/**
	 * Keeps only the activity: no images are loaded and no timer is started.
	 */
	public OpeningAnimation(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public OpeningAnimation(Activity activity, boolean soundEnabled,
			boolean is480p, GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		initialize(activity, soundEnabled, is480p, completeCallback);
	}

	/**
	 * Defaults to sound on and no 480p scaling.
	 */
	public OpeningAnimation(Activity activity,
			GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		initialize(activity, true, false, completeCallback);
	}

	public OpeningAnimation(Activity activity, boolean soundEnabled,
			GameInterface.AnimationCompleteCallback completeCallback) {
		super(activity);
		initialize(activity, soundEnabled, false, completeCallback);
	}

	/**
	 * updateScreenMetrics stores the density factor that the margin scaling reads, so it must run
	 * before that line and before the images and timer are set up.
	 */
	private void initialize(Activity activity, boolean soundEnabled,
			boolean is480p, GameInterface.AnimationCompleteCallback completeCallback) {
		this.activity = activity;
		// Static context that ScaledBitmap is given here, before loadImages creates any image.
		ScaledBitmap.appContext = activity;
		this.completeCallback = completeCallback;
		try {
			// If the lookup fails, resources stays null and landscape stays false; the raw sound
			// lookup in update then throws, the exception is swallowed there, and music stays
			// null.
			resources = activity.getPackageManager().getResourcesForApplication(
					activity.getApplicationInfo());
			Configuration orientation = activity.getResources()
					.getConfiguration();
			landscape = orientation.orientation == Configuration.ORIENTATION_LANDSCAPE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		updateScreenMetrics(is480p);
		margin = (int) (margin * BillingApi.getScreenDensity());

		loadImages(50, soundEnabled, activity);

		// If no matching launch entry is found, a notice is shown and clicking it finishes the
		// host activity.
		if (!isGameLauncherInstalled()) {
			Utils.showNotice(activity, ResourceUtils.getStringByName("gc_billing_cmgc_game_tag"),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							OpeningAnimation.this.activity.finish();
						}
					});
		}

	}

	/**
	 * Get device's screen metrics information.
	 * 
	 * @param is480p
	 *            True to shrink the scale factor on 240 dpi screens.
	 */
	public void updateScreenMetrics(boolean is480p) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Utils.log("GameBillling", "Screen_Size="+screenWidth+"_"+screenHeight);
		
		// The factor is density over 240: 320 dpi gives about 1.33 and also trims 50 px from the
		// height, and with is480p at exactly 240 dpi, 1.0 becomes 0.7.
		float screenFactor = dm.densityDpi / 240.0F;
		if (screenFactor > 1) {
			// 屏幕密度大于240时，screenHeight就减掉50个像素
			screenHeight = screenHeight - 50;
		}
		if (is480p && 240 == dm.densityDpi) {
			screenFactor = (float) (screenFactor * 0.7);
		}

		BillingApi.setScreenDensity(screenFactor);
	}

	/**
	 * 检查本应用是否响应游戏基地的启动入口
	 * 
	 * @return true 已响应，false 未响应
	 */
	private boolean isGameLauncherInstalled() {
		// Returns true only if one of the activities resolved for this action and category belongs
		// to this app's package; an empty result gives false.
		Intent gameIntent = new Intent(ACTION_GAME_LAUNCH);
		gameIntent.addCategory(CATEGORY_GAME_LAUNCH);
		List<ResolveInfo> resolveInfos = activity.getPackageManager()
				.queryIntentActivities(gameIntent, 0);
		String packageName = activity.getApplication().getPackageName();

		boolean found = false;
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (resolveInfo.activityInfo.packageName.equals(packageName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void loadImages(int delay, boolean soundEnabled, Context context) {
		this.soundEnabled = soundEnabled;
		// 如果没有声音则直接开屏 直接进入播放状态
		if (!this.soundEnabled) {
			state = STATE_PLAYING;
			animating = true;
		} else {
			state = STATE_MENU;
			animating = false;
		}

		// An exception stops loading at the image that failed, so that field and all later ones
		// stay null.
		try {
			logoFrames = new ScaledBitmap[3];
			logoFrames[0] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_sp.png");
			logoFrames[1] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmcc.png");
			logoFrames[2] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cp.png");

			rotateFrames = new ScaledBitmap[3];
			rotateFrames[0] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_left.png");
			rotateFrames[1] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_mid.png");
			rotateFrames[2] = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rotate_right.png");

			logoCmgc = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmgc.png");
			gameTitle = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_game_title.png");
			soundAsk = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_sound_ask.png");
			yesButton = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_yes.png");
			noButton = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_no.png");
			yesHighlight = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_yes_hl.png");
			noHighlight = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_no_hl.png");
			logoCmgcSmall = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_logo_cmgc_s.png");
			rocker = ScaledBitmap
					.fromAssetPath("/OpeningAnimation/g_rocker.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Schedules the first tick. With sound on, that tick leaves animating false, so the chain
		// stops until a button release restarts it.
		frameHandler = new FrameHandler();
		frameHandler.sleep(delay);
	}

	/**
	 * Clears animating first so a pending tick doesn't redraw, then recycles and nulls each bitmap
	 * and releases the music player. On a repeated call, the null checks skip everything already
	 * released.
	 */
	public void recycleImages() {
		animating = false;
		for (int i = 0; i < 3; i++) {
			if (logoFrames != null && logoFrames[i] != null) {
				logoFrames[i].recycle();
				logoFrames[i] = null;
			}
			if (rotateFrames != null && rotateFrames[i] != null) {
				rotateFrames[i].recycle();
				rotateFrames[i] = null;
			}
		}

		if (frameBitmap != null && !frameBitmap.isRecycled()) {
			frameBitmap.recycle();
		}
		if (unusedButton != null) {
			unusedButton.recycle();
		}
		if (soundAsk != null) {
			soundAsk.recycle();
		}
		if (logoCmgc != null) {
			logoCmgc.recycle();
		}
		if (gameTitle != null) {
			gameTitle.recycle();
		}
		if (rocker != null) {
			rocker.recycle();
		}

		if (logoCmgcSmall != null) {
			logoCmgcSmall.recycle();
		}
		if (yesButton != null) {
			yesButton.recycle();
		}
		if (noButton != null) {
			noButton.recycle();
		}
		if (yesHighlight != null) {
			yesHighlight.recycle();
		}
		if (noHighlight != null) {
			noHighlight.recycle();
		}
		logoFrames = null;
		rotateFrames = null;
		unusedButton = null;
		soundAsk = null;
		yesButton = null;
		noButton = null;
		yesHighlight = null;
		noHighlight = null;
		logoCmgcSmall = null;
		logoCmgc = null;
		gameTitle = null;
		rocker = null;
		frameBitmap = null;
		frameCanvas = null;
		if (music != null) {
			try {
				if (music.isPlaying()) {
					music.stop();
				}
				music.release();
				music = null;
			} catch (Exception e) {
				System.gc();
			}
		}
		System.gc();
	}

	/**
	 * This method should be called once per frame, and updates the internal
	 * state of the animation.
	 */
	public void update() {
		// Called once per tick. frameCounter advances in drawFrame, not here, so a phase ends only
		// after enough frames were drawn; an extra redraw within a tick may carry it past the end.
		switch (state) {
		// After 20 drawn frames, moves to the playing or menu state depending on soundEnabled.
		case STATE_INIT:
			if (frameCounter >= FRAMES_PER_PHASE) {
				if (!soundEnabled) {
					state = STATE_PLAYING;
				} else {
					state = STATE_MENU;
				}
				frameCounter = 0;
				touchState = 0;
			}
			break;
		// Stays in the menu until checkSoundChoice finds a choice; with sound off, it goes
		// straight to playing.
		case STATE_MENU:
			if (soundEnabled) {
				if (checkSoundChoice()) {
					state = STATE_PLAYING;
				}
			} else {
				state = STATE_PLAYING;
			}
			// touchState is cleared on every tick, so a choice has to be present when the tick
			// scheduled by the button release runs.
			frameCounter = 0;
			touchState = 0;
			break;
		case STATE_PLAYING:
			// Created on the first playing tick with music on. If creation fails, music stays null
			// and the next tick tries again.
			if (music == null && sIsMusicOn) {
				try {
					music = MediaPlayer.create(activity, resources
							.getIdentifier("opening_sound", "raw",
									activity.getPackageName()));
					music.start();
				} catch (Exception e) {
				}
			}
			// Phases last 8, 3, 15 (one per table row) and 20 drawn frames, which is 46 frames, or
			// about 3.9 s at 85 ms each.
			switch (phase) {
			// 显示logo
			case PHASE_LOGO:
				if (frameCounter >= 8) {
					frameCounter = 0;
					phase = PHASE_ROTATE;
				}
				break;
			// 转动logo
			case PHASE_ROTATE:
				if (frameCounter >= 3) {
					frameCounter = 0;
					phase = PHASE_SPIN;
				}
				break;
			// 按转动表转动logo
			case PHASE_SPIN:
				if (frameCounter >= rotationTable.length) {
					frameCounter = 0;
					phase = PHASE_HOLD;
				}
				break;
			// hold 一下
			case PHASE_HOLD:
				if (frameCounter >= FRAMES_PER_PHASE) {
					frameCounter = 0;
					state = STATE_FINISHED;
				}
				break;
			}
			break;
		// The callback receives the music choice before resources are released; GameOpenActivity's
		// callback finishes that activity, whose onDestroy calls destroySplash again.
		case STATE_FINISHED:
			running = false;
			animating = false;

			if (completeCallback != null) {
				completeCallback.onAnimationCompleted(sIsMusicOn);
			}

			destroySplash();
			break;
		}
	}

	private void clearBackground(CanvasPainter g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Set by onPause; onResume restarts the timer only when this is set.
	 */
	static boolean paused = false;

	protected void onPause() {
		paused = true;
		cancelFrameTimer();
	}

	/**
	 * After a pause, a new handler replaces the one cancelFrameTimer dropped, and ticking resumes
	 * 50 ms later.
	 */
	public void onResume() {
		if (paused) {
			frameHandler = new FrameHandler();
			frameHandler.sleep(50);
		}

	}

	public void onIdle() {

	}

	/**
	 * Removes any pending tick and drops the handler, so nothing fires until onResume creates a
	 * new one.
	 */
	public void cancelFrameTimer() {
		if (frameHandler != null) {
			frameHandler.removeMessages(FrameHandler.MSG_TICK);
			frameHandler = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {

			// Each draw creates a screen-sized bitmap for CanvasPainter alongside the view's
			// canvas; any exception while drawing is printed and that frame is not counted.
			frameBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);
			frameCanvas = new CanvasPainter(canvas, frameBitmap);
			drawFrame(frameCanvas);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every path that completes increments frameCounter once, and that count is the clock update
	 * uses to end phases.
	 */
	protected void drawFrame(CanvasPainter g) {

		switch (state) {
		case STATE_INIT:
			clearBackground(g);
			g.drawImage(gameTitle, screenWidth / 2 - gameTitle.getWidth() / 2,
					screenHeight / 4, 80);
			g.setClip(0, 0, screenWidth, screenHeight);
			break;
		case STATE_MENU:
			clearBackground(g);
			int alignFlags = 96;
			// Draws yes and no buttons
			int buttonY = screenHeight - yesButton.getHeight() - margin;
			if (touchState == TOUCH_YES) {
				g.drawImage(yesHighlight, margin, buttonY, alignFlags);
			} else {
				g.drawImage(yesButton, margin, buttonY, alignFlags);
			}
			if (touchState == TOUCH_NO) {
				g.drawImage(noHighlight, screenWidth - noButton.getWidth()
						- margin, buttonY, alignFlags);
			} else {
				g.drawImage(noButton, screenWidth - noButton.getWidth() - margin,
						buttonY, alignFlags);
			}

			// Draws "Allow sound?" image
			buttonY -= landscape ? 0 : soundAsk.getHeight() + margin * 8;
			g.drawImage(soundAsk, (screenWidth - soundAsk.getWidth()) / 2,
					buttonY, alignFlags);

			buttonY -= logoCmgcSmall.getHeight() + margin;
			g.drawImage(logoCmgcSmall,
					(screenWidth - logoCmgcSmall.getWidth()) / 2, buttonY, alignFlags);
			// title
			buttonY = (buttonY - gameTitle.getHeight()) / 2;

			g.drawImage(gameTitle, (screenWidth - gameTitle.getWidth()) / 2,
					buttonY, alignFlags);
			break;
		case STATE_PLAYING:
			clearBackground(g);
			alignFlags = 96;

			g.drawImage(rocker, (screenWidth - rocker.getWidth()) / 2,
					(screenHeight - rocker.getHeight()) / 2, alignFlags);

			switch (phase) {
			case PHASE_LOGO:
				g.drawImage(logoCmgc, (screenWidth - logoCmgc.getWidth()) / 2,
						(screenHeight - logoCmgc.getHeight()) / 2, alignFlags);
				frameCounter++;
				return;
			case PHASE_SPIN:
				// Each logo is centered in its third of the rocker: for a rocker 300 wide at x 90,
				// a 60-wide logo in slot 1 gets x 90 + (100 - 60) / 2 + 100 = 210.
				int rockerWidth = rocker.getWidth();
				int rockerX = (screenWidth - rockerWidth) / 2;
				for (int i = 0; i < 3; i++) {
					// update leaves PHASE_SPIN once frameCounter reaches rotationTable.length; a
					// redraw past it throws here and is caught in onDraw.
					int table = rotationTable[frameCounter][i];
					int imageX = rockerX
							+ (rockerWidth / 3 - logoFrames[i].getWidth()) / 2
							+ i * rockerWidth / 3;
					int imageY = (screenHeight - logoFrames[i].getHeight()) / 2;

					// In a table row, a value of 0 or more draws the rotating image, -2, -3 and -4
					// draw the logo lowered, level or raised, and -1 draws nothing for that slot.
					if (table >= 0) {
						int realImageX = rockerX
								+ (rockerWidth / 3 - rotateFrames[i].getWidth())
								/ 2 + i * rockerWidth / 3;
						imageY = (screenHeight - rotateFrames[i].getHeight()) / 2;
						g.drawImage(rotateFrames[i], realImageX, imageY, alignFlags);
					} else if (table == -2) {
						g.drawImage(logoFrames[i], imageX, imageY
								+ rockerOffset * 2, alignFlags);
					} else if (table == -3) {
						g.drawImage(logoFrames[i], imageX, imageY, alignFlags);
					} else if (table == -4) {
						g.drawImage(logoFrames[i], imageX, imageY - rockerOffset,
								alignFlags);
					}
				}
				frameCounter++;
				return;
			case PHASE_HOLD:
				rockerWidth = rocker.getWidth();
				rockerX = (screenWidth - rockerWidth) / 2;
				for (int i = 0; i < 3; i++) {
					int imageX = rockerX
							+ (rockerWidth / 3 - logoFrames[i].getWidth()) / 2
							+ i * rockerWidth / 3;
					int imageY = (screenHeight - logoFrames[i].getHeight()) / 2;
					g.drawImage(logoFrames[i], imageX, imageY, alignFlags);
				}
				frameCounter++;
				return;
			default:
				frameCounter++;
				return;
			}
		}
		frameCounter++;
	}

	/**
	 * Returns true once touchState holds either choice and stores it in sIsMusicOn; when
	 * touchState is 0, nothing changes.
	 */
	public boolean checkSoundChoice() {
		if (touchState == TOUCH_YES || touchState == KeyEvent.KEYCODE_DPAD_LEFT || touchState == -6) {
			sIsMusicOn = true;
			return true;
		}

		if (touchState == TOUCH_NO || touchState == KeyEvent.KEYCODE_DPAD_RIGHT || touchState == -7) {
			sIsMusicOn = false;
			return true;
		}
		return false;
	}

	/**
	 * update runs before the redraw, so a finishing state releases everything and leaves animating
	 * false. The next tick gets what is left of 85 ms: if update took 20 ms the delay is 65 ms,
	 * and if it took 85 ms or more the delay is 10 ms.
	 */
	public void tick() {
		long start = 0;
		if (running) {
			start = System.currentTimeMillis();
			update();
			if (animating) {
				postInvalidate();
				long time = (System.currentTimeMillis() - start);

				if (time < FRAME_DELAY_MS) {
					frameHandler.sleep(FRAME_DELAY_MS - time);
				} else {
					frameHandler.sleep(10);
				}
			}
		} else {
			destroySplash();
		}
	}

	/**
	 * Runs tick on MSG_TICK, and sleep replaces any pending tick so at most one is queued;
	 * handleMessage does nothing with MSG_ALT.
	 */
	class FrameHandler extends Handler {
		public static final int MSG_TICK = 0;
		public static final int MSG_ALT = 1;

		public void handleMessage(Message msg) {
			if (msg.what == MSG_TICK) {
				tick();
			}
		}

		public void sleep(long delay) {
			this.removeMessages(MSG_TICK);
			sendMessageDelayed(obtainMessage(MSG_TICK), delay);
		}

		public void scheduleAltMessage(long delay) {
			this.removeMessages(MSG_ALT);
			sendMessageDelayed(obtainMessage(MSG_ALT), delay);
		}
	}

	public void setTouchState(int touchState) {
		this.touchState = touchState;
	}

	/**
	 * Tests the touch against each button's bounds widened by margin. A press only highlights the
	 * button, while a release also starts ticking so that update reads the choice. Touches are
	 * ignored once animating is true, and a touch outside both buttons clears touchState.
	 */
	public void handleTouch(int tx, int ty, boolean animateNow) {
		if (yesButton == null || noButton == null) {
			return;
		}
		if (tx >= (yesButton.getX() - margin)
				&& tx <= (yesButton.getX() + yesButton.getWidth() + margin)
				&& ty >= (yesButton.getY() - margin)
				&& ty <= (yesButton.getY() + yesButton.getHeight() + margin)) {
			if (animating) {
				return;
			}
			setTouchState(TOUCH_YES);
			animating = animateNow;
			if (animating) {
				frameHandler.sleep(FRAME_DELAY_MS);
			} else {
				this.postInvalidate();
			}
		} else if (tx >= (noButton.getX() - margin)
				&& tx <= (noButton.getX() + noButton.getWidth() + margin)
				&& ty >= (noButton.getY() - margin)
				&& ty <= (noButton.getY() + noButton.getHeight() + margin)) {
			if (animating) {
				return;
			}
			setTouchState(TOUCH_NO);
			animating = animateNow;
			if (animating) {
				frameHandler.sleep(FRAME_DELAY_MS);
			} else {
				this.postInvalidate();
			}
		} else {
			setTouchState(0);
		}
	}

	/**
	 * Always returns true so the view keeps receiving the gesture and gets ACTION_UP; move events
	 * are ignored.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int tx = (int) event.getX();
		int ty = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleTouch(tx, ty, false);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			handleTouch(tx, ty, true);
			break;
		}
		return true;
	}

	/**
	 * Any exception is printed; if recycleImages throws, cancelFrameTimer is skipped.
	 */
	public void destroySplash() {
		try {
			recycleImages();
			cancelFrameTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
}
