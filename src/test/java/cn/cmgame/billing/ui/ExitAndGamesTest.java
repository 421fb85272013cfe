/*
 * Exercises the exit dialog opened from the example game and the recommended-games features
 * reached from it. setUp fakes the phone and starts a PlatformServer with three games, each with a
 * single-colour icon. It then builds the game and waits until the session config holds the game id
 * list, which the exit dialog reads to build its grid. Native graphics mode gives bitmaps real
 * pixels for the colour checks. A grid tap loads a detail dialog from the server, Download needs
 * external storage and opens the saved APK, and the bar icons open web pages or an installed app.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.RatingBar;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.util.Const;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.sdk.util.Constants;
import cn.cmgame.stub.PlatformServer;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The exit dialog from the example game, with the stand-in listing three recommended games.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitAndGamesTest {
	/**
	 * Exit callbacks in order, as "confirm", "confirm after the process ended" or "cancel".
	 */
	private final List<String> exits = new ArrayList<String>();
	private PlatformServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		server = Device.startServer();
		server.addGame("1001", "Star Puzzle", Color.ORANGE);
		server.addGame("1002", "Road Racer", Color.BLUE);
		server.addGame("1003", "Farm Days", Color.GREEN);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// The game ids arrive asynchronously during initialization; without this wait the exit
		// dialog could be built with no grid.
		Device.waitFor(() -> BillingApi.getConfig(Const.GAME_IDS_KEY) != null);
	}

	@After
	public void tearDown() {
		// server stays null if Device.setUp threw before the server was started.
		if (server != null) {
			server.stop();
		}
	}

	private BillingDialog openExit() {
		GameInterface.exit(game, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				// Records whether the process was already killed when onConfirmExit ran, so a test
				// can check the callback comes before the kill.
				exits.add(ShadowProcess.wasKilled(Process.myPid()) ? "confirm after the process ended" : "confirm");
			}

			public void onCancelExit() {
				exits.add("cancel");
			}
		});
		return (BillingDialog) ShadowDialog.getLatestDialog();
	}

	private static <T extends View> T view(Dialog dialog, Class<T> type) {
		List<T> views = Device.all(dialog, type);
		// null when the dialog has no view of that type, which lets a test assert the grid is
		// absent.
		return views.isEmpty() ? null : views.get(0);
	}

	/** The picture above a label of the more-games bar. */
	private static View icon(Dialog dialog, String label) {
		// The label and its picture share a parent, with the picture first.
		return ((ViewGroup) Device.find(dialog, label).getParent()).getChildAt(0);
	}

	private GameDetailDialog openDetail() throws Exception {
		BillingDialog exit = openExit();
		// Tapping the first grid item shows a Loading dialog, which is replaced by a
		// GameDetailDialog once the details arrive; the exit dialog stays with its Exit button.
		view(exit, GridView.class).performItemClick(null, 0, 0);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(Device.texts(loading).contains("Loading..."));
		Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GameDetailDialog);
		assertFalse(loading.isShowing());
		assertTrue(Device.texts(exit).contains("Exit"));
		return (GameDetailDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void exitConfirmedFinishesTheGameAndEndsTheProcess() {
		BillingDialog dialog = openExit();
		// One grid cell per game the server lists.
		assertEquals(3, view(dialog, GridView.class).getCount());
		Device.find(dialog, "Exit").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(game.isFinishing());
		assertEquals("[confirm]", exits.toString());
		// The callback saw the process still alive; the kill is posted to the main looper and has
		// happened only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aGameWhoseIconFailsIsListedAndTheOthersShow() throws Exception {
		// A fourth game with no icon colour. After the stored ids are cleared and initializeApp
		// runs again, all four ids are saved joined by underscores, but only the three with icons
		// get grid cells.
		server.addGame("1004", "No Icon", null);
		game.getSharedPreferences(Const.GAME_DATA_NAME, 0).edit().remove(Const.GAME_IDS_KEY).commit();
		GameInterface.initializeApp(game);
		Device.waitFor(() -> BillingApi.getConfig(Const.GAME_IDS_KEY) != null);
		assertEquals("1001_1002_1003_1004", BillingApi.getConfig(Const.GAME_IDS_KEY));
		assertEquals(3, view(openExit(), GridView.class).getCount());
	}

	@Test
	public void exitCancelledWithoutGameIdsShowsNoGrid() {
		// Without stored game ids the exit dialog has no grid; cancelling closes it, leaves the
		// activity running and the process alive, and reports cancel.
		game.getSharedPreferences(Const.GAME_DATA_NAME, 0).edit().remove(Const.GAME_IDS_KEY).commit();
		BillingDialog dialog = openExit();
		assertNull(view(dialog, GridView.class));
		dialog.cancelButton.performClick();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("[cancel]", exits.toString());
	}

	@Test
	public void gridTapShowsTheGameDetailWithScreenshots() throws Exception {
		GameDetailDialog detail = openDetail();
		assertTrue(detail.isShowing());
		List<String> texts = Device.texts(detail);
		for (String text : new String[] { "Star Puzzle", "12 MB", "Developer: Example Studio", "Downloads: 1024", "1024 players",
				"Category: Puzzle", "A game called Star Puzzle." }) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// The server's rating of 4.5 is compared within 0.01.
		assertEquals(4.5f, view(detail, RatingBar.class).getRating(), 0.01f);
		Gallery gallery = view(detail, Gallery.class);
		// Screenshots load after the dialog shows, so this waits for the gallery to hold both.
		Device.waitFor(() -> gallery.getAdapter().getCount() == 2);
		detail.cancelButton.performClick();
		assertFalse(detail.isShowing());
	}

	@Test
	public void downloadNeedsExternalStorageThenOpensTheApk() throws Exception {
		GameDetailDialog detail = openDetail();
		// With storage removed, Download only toasts and starts nothing. Once mounted, it
		// downloads and starts a view intent for the saved file with the APK MIME type, whose
		// bytes are the package text the server served.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Device.find(detail, "Download").performClick();
		assertEquals("No SD card: cannot download.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).peekNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Device.find(detail, "Download").performClick();
		Device.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Const.APK_MIME_TYPE, open.getType());
		assertEquals("package of Star Puzzle", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
	}

	@Test
	public void gridTapWithoutNetworkShowsTheNetworkError() {
		BillingDialog exit = openExit();
		// The network is switched off after the exit dialog is up, so only the tap meets no
		// network; the error alert is then the latest dialog, with no loading dialog after it.
		Device.setNetwork(null, null);
		view(exit, GridView.class).performItemClick(null, 0, 0);
		assertEquals("Network error. Please check your connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(qualifiers = "land")
	public void iconsFollowGameIdsAndUnknownIdsAreSkipped() {
		// Icons follow the stored id order. 4040 matches no game and is skipped, leaving green for
		// 1003 and then orange for 1001.
		game.getSharedPreferences(Const.GAME_DATA_NAME, 0).edit().putString(Const.GAME_IDS_KEY, "1003_4040_1001").commit();
		openExit();
		List<Bitmap> icons = BillingDialog.bitmapAdapter.getBitmaps();
		assertEquals(2, icons.size());
		// getRGB gives the same packed ARGB int that getPixel returns.
		assertEquals(Color.GREEN.getRGB(), icons.get(0).getPixel(0, 0));
		assertEquals(Color.ORANGE.getRGB(), icons.get(1).getPixel(0, 0));
	}

	@Test
	public void moreGamesOpensTheHomePage() {
		icon(openExit(), "More games").performClick();
		// The bar icon and viewMoreGames each start a view intent for URL_HOME, so two intents are
		// read in order.
		GameInterface.viewMoreGames(game);
		for (int i = 0; i < 2; i++) {
			Intent page = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(Constants.URL_HOME, page.getDataString());
		}
	}

	@Test
	public void gameHallLaunchesTheAppWhenInstalledElseItsPage() {
		BillingDialog dialog = openExit();
		icon(dialog, "Game hall").performClick();
		// With no hall app installed the icon opens URL_GAME_CMS; after a launcher activity is
		// registered for Const.PACKAGE_NAME, the same icon starts that component instead.
		assertEquals(Constants.URL_GAME_CMS, shadowOf(game).getNextStartedActivity().getDataString());

		ComponentName hall = new ComponentName(Const.PACKAGE_NAME, Const.PACKAGE_NAME + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(hall);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(hall, launcher);
		icon(dialog, "Game hall").performClick();
		assertEquals(hall, shadowOf(game).getNextStartedActivity().getComponent());
	}
}
