package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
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

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static final int cPort = URI.create(Const.sHTTPServer).getPort();
	GameServer mServer;
	CloseTheBoxActivity mGame;

	/** Runs the main looper until pDone holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier pDone) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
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
		// A signed game, queued as SignTheBoxActivity saves it, then a lost game on the game screen.
		MyUtil.saveGameAndBitmap(mGame, "Alice", true, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 1000, 12340, 9);
		GameScreenTest.loseGame(mGame);
		waitFor(() -> GameScreenTest.count(mGame, Const.dbTmpTable) == 0);
		assertEquals(2, mServer.mGames.size());
		assertEquals("TRUE", mServer.mGames.get(0)[0]);
		assertEquals("Alice", mServer.mGames.get(0)[1]);
		assertEquals("FALSE", mServer.mGames.get(1)[0]);
		assertEquals(1, mServer.mSignatures.size());
		assertTrue(mServer.mSignatures.keySet().iterator().next().endsWith("++12340-Alice.png"));

		// The won panel shows how many boxes the server has seen closed.
		mGame.onActivityResult(Const.iRequestSign, CloseTheBoxActivity.RESULT_OK, new Intent());
		TextView closed = (TextView) mGame.findViewById(R.id.tClosedBox1);
		waitFor(() -> closed.getText().toString().equals("1"));
	}

	@Test
	public void viewTheBoxLoadsLast50AndFastest50() {
		mGame.findViewById(R.id.tmViewBox).performClick();
		ViewTheBoxActivity view = Robolectric.buildActivity(ViewTheBoxActivity.class, shadowOf(mGame).getNextStartedActivity()).setup().get();
		WebView web = (WebView) view.findViewById(R.id.webview);
		assertEquals(Const.sWebViewBoxLast50, shadowOf(web).getLastLoadedUrl());
		view.findViewById(R.id.nFastest50).performClick();
		assertEquals(Const.sWebViewBoxFastest50, shadowOf(web).getLastLoadedUrl());
		view.findViewById(R.id.nButtonCancel).performClick();
		assertTrue(view.isFinishing());
	}
}
