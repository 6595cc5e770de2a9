/*
 * Runs the Twitter sharing path end to end against stubs.GameServer on ServerTest.cPort. setUp
 * loses a game, waits until the tmp table is empty, taps the Twitter button and waits for the
 * login activity that the button starts for a result. signIn then plays out TwitterLogin: it
 * fetches the sign-in page from the server and hands the chosen link to the WebView's client as if
 * the page had gone there. The login result is passed back to the game screen, and the tests check
 * whether the server then recorded a posted status.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	GameServer mServer;
	CloseTheBoxActivity mGame;
	ShadowActivity.IntentForResult mLogin;

	@Before
	public void setUp() throws Exception {
		mServer = GameServer.start(ServerTest.cPort);
		mGame = GameScreenTest.startGame();
		GameScreenTest.loseGame(mGame);
		ServerTest.waitFor(() -> GameScreenTest.count(mGame, Const.dbTmpTable) == 0);
		mGame.findViewById(R.id.iTwitter).performClick();
		// The login is polled for because the click does not start it at once; mLogin keeps the
		// started intent for signIn.
		ServerTest.waitFor(() -> (mLogin = shadowOf(mGame).getNextStartedActivityForResult()) != null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Opens TwitterLogin on the auth_url and follows the sign-in page's link pLink, as its WebView
	 * would; returns what TwitterLogin hands back.
	 */
	TwitterLogin signIn(String pLink) throws Exception {
		String authUrl = mLogin.intent.getStringExtra("auth_url");
		assertTrue(authUrl.startsWith(Const.sHTTPServer + "oauth/authenticate?oauth_token="));
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, mLogin.intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.twitterlogin);
		assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());

		String page;
		try (InputStream in = new URL(authUrl).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("href=\"([^\"]+)\">" + pLink).matcher(page);
		assertTrue(m.find());
		// Only onPageStarted is called, with the link's address, and TwitterLogin must finish on
		// it, as the next assert checks.
		shadowOf(web).getWebViewClient().onPageStarted(web, m.group(1), null);
		assertTrue(login.isFinishing());
		// Robolectric does not pass results between activities by itself, so the login's result
		// goes to the game screen by hand.
		shadowOf(mGame).receiveResult(mLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	@Test
	public void authorizedLoginPostsTheLostText() throws Exception {
		TwitterLogin login = signIn("Authorize");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The verifier that the server issued at request_token time must come back in the result
		// intent.
		assertTrue(shadowOf(login).getResultIntent().getStringExtra("oauth_verifier").startsWith("verifier"));
		ServerTest.waitFor(() -> mServer.mStatuses.size() == 1);
		assertEquals(mGame.getString(R.string.twitter_lost), mServer.mStatuses.get(0));
	}

	@Test
	public void deniedLoginPostsNothing() throws Exception {
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn("Deny")).getResultCode());
		// Nothing marks the end of the posting, so a fixed pause gives any stray post time to
		// arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(0, mServer.mStatuses.size());
	}
}
