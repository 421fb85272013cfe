/*
 * Tests GameOpenActivity's opening animation. A tap near the bottom-left or bottom-right corner
 * answers yes or no to music, and the animation must then run until the activity finishes and
 * starts the example game. runSplash drives it by hand: it draws into an offscreen bitmap and
 * advances the main looper 85 ms at a time. It can also pause the activity midway to check that
 * nothing moves on. A third test removes the activity's manifest entry and goes through the notice
 * dialog instead.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.sdk.util.ResourceUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Taps yes or no, then runs the splash to its end, drawing it drawsPerTick times a tick; with
	 * pauseMidway, the activity is paused mid-animation for ten seconds, in which nothing may move
	 * on, then resumed. A paused splash is drawn, as one behind a dialog is, whenever it asks to be.
	 */
	private GameOpenActivity runSplash(boolean tapYes, boolean pauseMidway, int drawsPerTick) {
		ActivityController<GameOpenActivity> controller = Robolectric.buildActivity(GameOpenActivity.class).setup();
		GameOpenActivity activity = controller.get();
		// The splash is the first child of the content frame.
		OpeningAnimation splash = (OpeningAnimation) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap frame = Bitmap.createBitmap(splash.getScreenWidth(), splash.getScreenHeight(), Bitmap.Config.ARGB_8888);
		splash.draw(new Canvas(frame));
		int margin = 12;
		// Yes is tapped 12 px from the left edge and no 12 px from the right, both 12 px above the
		// bottom. On a 480-pixel-wide screen, for example, no lands at x = 468.
		int x = tapYes ? margin : splash.getScreenWidth() - margin;
		int y = splash.getScreenHeight() - margin;
		long now = SystemClock.uptimeMillis();
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// At most 200 ticks of 85 ms (17 s of looper time) are run, stopping early once the
		// activity is finishing.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(85));
			for (int d = 0; d < drawsPerTick; d++) {
				splash.draw(new Canvas(frame));
			}
			// The pause comes after the eleventh tick, 935 ms into the loop. Its 120 ticks of 85
			// ms give 10,200 ms, the ten seconds named above, and a frame is drawn only when the
			// view reports itself dirty.
			if (pauseMidway && i == 10) {
				controller.pause();
				for (int j = 0; j < 120; j++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(85));
					if (splash.isDirty()) {
						splash.draw(new Canvas(frame));
					}
				}
				// While paused, the splash must neither finish the activity nor start the game.
				assertFalse(activity.isFinishing());
				assertNull(shadowOf(activity).peekNextStartedActivity());
				controller.resume();
			}
		}
		return activity;
	}

	@Test
	public void yesTurnsMusicOnThenStartsTheGameAfterAPause() {
		GameOpenActivity activity = runSplash(true, true, 1);
		assertTrue(activity.isFinishing());
		assertTrue(GameInterface.isMusicEnabled());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.cmgame.example.ExampleGameActivity", next.getComponent().getClassName());
	}

	@Test
	public void noTurnsMusicOffAndExtraRedrawsStillEndTheSplash() {
		// Two draws per tick must still end the splash within the tick limit.
		GameOpenActivity activity = runSplash(false, false, 2);
		assertTrue(activity.isFinishing());
		assertFalse(GameInterface.isMusicEnabled());
	}

	@Test
	public void withoutTheGameLaunchFilterATapOnTheNoticeFinishes() {
		Context app = RuntimeEnvironment.getApplication();
		// Removing the activity's component from the package manager makes the activity show a
		// notice dialog. Tapping the button labelled with the named string resource must finish
		// the activity.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, GameOpenActivity.class));
		GameOpenActivity activity = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		Dialog notice = ShadowDialog.getLatestDialog();
		Device.find(notice, ResourceUtils.getStringByName("gc_billing_cmgc_game_tag")).performClick();
		assertTrue(activity.isFinishing());
	}
}
