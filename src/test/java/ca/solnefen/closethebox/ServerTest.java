/*
 * Runs the game against a stub GameServer that each test starts on the port of Const.sHTTPServer
 * and stops afterwards. The tests wait for background uploads by idling the main looper in a
 * polling loop, then check what the server received. They also open the box view to check the
 * pages it loads, and that closing it during the first load ends its watchdog thread.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * The port comes from the base address, so the stub listens where the game posts.
	 */
	static final int cPort = URI.create(Const.sHTTPServer).getPort();
	GameServer mServer;
	CloseTheBoxActivity mGame;

	/** Runs the main looper until pDone holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier pDone) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Idling first runs anything posted with runOnUiThread before pDone is checked; 100
			// rounds of 100 ms bound the wait at about ten seconds.
			shadowOf(Looper.getMainLooper()).idle();
			if (pDone.getAsBoolean()) return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	@Before
	public void setUp() throws Exception {
		mServer = GameServer.start(cPort);
		mGame = GameScreenTest.startGame();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void wonAndLostGamesAreUploadedAndCounted() throws Exception {
		// The won panel asks for the count once the game just won has reached the server.
		GameScreenTest.signWithCancel(mGame, GameScreenTest.winGame(mGame));
		TextView closed = (TextView) mGame.findViewById(R.id.tClosedBox1);
		// The count appears only after the win has been uploaded, so 1 means the server holds
		// exactly this game.
		waitFor(() -> closed.getText().toString().equals("1"));
		// Each stored game is an array whose first item is the won flag and whose second is the
		// user name.
		assertEquals("TRUE", mServer.mGames.get(0)[0]);
		assertEquals(Const.sDefaultUsername, mServer.mGames.get(0)[1]);
		assertEquals(1, mServer.mSignatures.size());
		assertTrue(mServer.mSignatures.keySet().iterator().next().endsWith("-" + Const.sDefaultUsername + ".png"));

		mGame.findViewById(R.id.bRestart).performClick();
		GameScreenTest.loseGame(mGame);
		// An empty tmp table means the lost game's upload has finished and left the queue.
		waitFor(() -> GameScreenTest.count(mGame, Const.dbTmpTable) == 0);
		assertEquals(2, mServer.mGames.size());
		assertEquals("FALSE", mServer.mGames.get(1)[0]);
	}

	@Test
	public void viewTheBoxLoadsLast50AndFastest50() {
		mGame.findViewById(R.id.tmViewBox).performClick();
		// The intent that tmViewBox started is passed to the box view.
		ViewTheBoxActivity view = Robolectric.buildActivity(ViewTheBoxActivity.class, shadowOf(mGame).getNextStartedActivity()).setup().get();
		WebView web = (WebView) view.findViewById(R.id.webview);
		assertEquals(Const.sWebViewBoxLast50, shadowOf(web).getLastLoadedUrl());
		view.findViewById(R.id.nFastest50).performClick();
		assertEquals(Const.sWebViewBoxFastest50, shadowOf(web).getLastLoadedUrl());
		view.findViewById(R.id.nButtonCancel).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void viewTheBoxClosedDuringFirstLoadEndsItsWatchdog() throws Exception {
		ActivityController<ViewTheBoxActivity> c = Robolectric.buildActivity(ViewTheBoxActivity.class).setup();
		WebView web = (WebView) c.get().findViewById(R.id.webview);
		// Starting a page load by hand creates the watchdog thread that is read next.
		shadowOf(web).getWebViewClient().onPageStarted(web, Const.sWebViewBoxLast50, null);
		Thread watchdog = c.get().thread;
		c.destroy();
		// Destroying the screen must end the thread within a second.
		watchdog.join(1000);
		assertFalse(watchdog.isAlive());
	}
}
