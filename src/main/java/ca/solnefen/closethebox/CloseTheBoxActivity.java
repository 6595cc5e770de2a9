/*
 * Runs one game of Close the Box at a time. The bars view's first measure triggers newGame. Each
 * roll, by tapping a die or shaking, computes the sums the open bars can make, and taps on the
 * bars close bars of that roll until its sum is used up. mSum, mClosedSum, mRollPending and
 * mGameOver carry the state between these callbacks. A roll with no combination loses the game and
 * closing all nine bars wins it; both paths upload queued games on worker threads, and a win first
 * goes through the signing screen and onActivityResult. Tweeting has two steps: tweet gets a
 * request token, then onActivityResult posts once the login screen returns a verifier.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * The game screen: rolls the two dice, closes the bars the player taps and ends the game won or
 * lost.
 */
public class CloseTheBoxActivity extends Activity {
	/**
	 * Index d-1 holds the face of a die showing d, so roll() looks up a value of 1..6 directly.
	 */
	int[] mDiceRes = { R.drawable.dice1, R.drawable.dice2, R.drawable.dice3,
			R.drawable.dice4, R.drawable.dice5, R.drawable.dice6 };
	/**
	 * Chosen by the roll's sum modulo five: a sum of 7 plays index 2, iRoll3, and so does 12.
	 */
	int[] mRollSounds = { Const.iRoll1, Const.iRoll2, Const.iRoll3, Const.iRoll4, Const.iRoll5 };
	/**
	 * Indexed by mSoundState, so the icon order must match the 0 mute, 1 normal, 2 high states.
	 */
	int[] mSoundIcons = { R.drawable.soundofficon, R.drawable.soundicon, R.drawable.soundloudicon };

	BarsImageView mBarsAll;
	ImageView mD1;
	ImageView mD2;
	ImageView mBSound;
	ImageView mBHelp;
	ImageView mITwitter;
	ImageView mITwitter2;
	TextView mTGameMessage;
	TextView mTCombos;
	TextView mTClosedBox1;
	View mDMenu;
	View mDRules;
	View mDLost;
	View mDWon;

	SoundPlayer mSoundPlayer;
	SensorManager mSensorManager;
	ShakeEventListener mShakeListener;

	// State of the game
	long mWhen = 0;
	/**
	 * Sum of the current dice, 2..12; 0 until the first roll of a game.
	 */
	int mSum = 0;
	/**
	 * Values of the bars closed so far for the current roll; the roll is used up when this reaches
	 * mSum.
	 */
	int mClosedSum = 0;
	/**
	 * True from a roll that has at least one combination until the tap that uses up its sum; it
	 * blocks a second roll and is the only state in which closeBar accepts a tap.
	 */
	boolean mRollPending = false;
	/**
	 * Starts true, so rolls are ignored until the bars view triggers the first newGame.
	 */
	boolean mGameOver = true;
	/**
	 * Combinations for mSum over the bars that were open at roll time; only the first tap of a
	 * roll is checked against it.
	 */
	ArrayList<BarCombination> mCombinations;
	/**
	 * Help text, refreshed only by a roll that has combinations.
	 */
	String mCombos = "";
	int mSoundState = 1; // 0 mute, 1 normal, 2 high, as SoundPlayer.setSoundState takes it
	boolean mHelpMode = false;

	// Twitter
	Twitter mTwitter;
	/**
	 * Set on the worker thread in tweet and read by the thread that onActivityResult starts, so
	 * tweet must run before the login screen returns.
	 */
	RequestToken mRequestToken;
	/**
	 * String resource id of the text to post, set by whichever Twitter icon was tapped.
	 */
	int mTwitterText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_the_box);

		// MyUtil.getDB leaves the creation of the tables to the game.
		createTableIfMissing(Const.dbGameTable, Const.dbCreateGameTable);
		createTableIfMissing(Const.dbTmpTable, Const.dbCreateTmpTable);

		mBarsAll = (BarsImageView) findViewById(R.id.nBarsAll);
		mD1 = (ImageView) findViewById(R.id.d1);
		mD2 = (ImageView) findViewById(R.id.d2);
		mBSound = (ImageView) findViewById(R.id.bSound);
		mBHelp = (ImageView) findViewById(R.id.bHelp);
		mITwitter = (ImageView) findViewById(R.id.iTwitter);
		mITwitter2 = (ImageView) findViewById(R.id.iTwitter2);
		mTGameMessage = (TextView) findViewById(R.id.tGameMessage);
		mTCombos = (TextView) findViewById(R.id.tCombos);
		mTClosedBox1 = (TextView) findViewById(R.id.tClosedBox1);
		mDMenu = findViewById(R.id.dMenu);
		mDRules = findViewById(R.id.dRules);
		mDLost = findViewById(R.id.dLost);
		mDWon = findViewById(R.id.dWon);

		mSoundPlayer = new SoundPlayer(this);

		// The bars view sends the message on its first measure: then the first game starts.
		mBarsAll.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message pMsg) {
				newGame();
			}
		});
		mBarsAll.setCallingActivity(this);

		mBarsAll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press counts, so one tap closes at most one bar; a miss gives
				// getBarAt's -1, which closeBar rejects with the error sound.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeBar(getBarAt(v, event.getX(), event.getY()));
				}
				// Returning true claims the whole gesture for this listener.
				return true;
			}
		});

		View.OnClickListener rollListener = new View.OnClickListener() {
			public void onClick(View v) {
				roll();
			}
		};
		// Either die rolls both; roll() itself ignores taps while a roll is pending or the game is
		// over.
		mD1.setOnClickListener(rollListener);
		mD2.setOnClickListener(rollListener);

		// The shake listener is only registered while the screen is resumed; see onResume and
		// onPause.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mShakeListener = new ShakeEventListener();
		mShakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			public void onShake() {
				roll();
			}
		});

		findViewById(R.id.bRestart).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundPlayer.playSound(Const.iNewGame);
				newGame();
			}
		});
		findViewById(R.id.bTryAgain).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newGame();
			}
		});
		findViewById(R.id.bSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundPlayer.playSound(Const.iMenu);
				mDMenu.setVisibility(mDMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.tmPlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDMenu.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.tmRules).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDMenu.setVisibility(View.GONE);
				mDRules.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.tRulesBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDRules.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.tmViewBox).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The box view loads its pages from the server, so it opens only with a
				// connection.
				if (MyUtil.isOnline(CloseTheBoxActivity.this)) {
					startActivity(new Intent(CloseTheBoxActivity.this, ViewTheBoxActivity.class));
				} else {
					MyUtil.msg(CloseTheBoxActivity.this, getString(R.string.no_internet), getString(R.string.l_ok));
				}
			}
		});
		mBSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// normal, high, mute, normal...
				mSoundState = (mSoundState + 1) % 3;
				// The player and the icon read the same index, which keeps the sound and the
				// picture in step.
				mSoundPlayer.setSoundState(mSoundState);
				mBSound.setImageResource(mSoundIcons[mSoundState]);
			}
		});
		mBHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHelpMode = !mHelpMode;
				mBHelp.setImageResource(mHelpMode ? R.drawable.helponicon : R.drawable.helpofficon);
				// Refreshes the combinations text at once, so it appears or disappears without
				// waiting for the next roll.
				showCombos();
			}
		});
		mITwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tweet(R.string.twitter_lost);
			}
		});
		mITwitter2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tweet(R.string.twitter_won);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the accelerometer is only listened to while the game is in front.
		mSensorManager.registerListener(mShakeListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(mShakeListener);
		super.onPause();
	}

	/** The stats icon's android:onClick. */
	public void onStatsClick(View v) {
		startActivity(new Intent(this, StatsTheBoxActivity.class));
	}

	/**
	 * Runs pCreate only when pTable does not exist yet, opening and closing its own database
	 * handle; a second call for the same table does nothing.
	 */
	private void createTableIfMissing(String pTable, String pCreate) {
		if (!MyUtil.isTableExists(this, pTable)) {
			SQLiteDatabase db = MyUtil.getDB(this);
			db.execSQL(pCreate);
			db.close();
		}
	}

	/**
	 * Opens all nine bars (true means open), clears the dice and panels, and restarts the clock in
	 * mWhen that won and lost use for the game length. mCombinations and mCombos keep their old
	 * values, but with mRollPending false no tap or help text reaches them.
	 */
	void newGame() {
		boolean[] bars = new boolean[9];
		for (int i = 0; i < 9; i++) bars[i] = true;
		mBarsAll.setBarsFull(bars);
		mBarsAll.invalidateBars();
		mD1.setImageResource(R.drawable.empty);
		mD2.setImageResource(R.drawable.empty);
		mDLost.setVisibility(View.GONE);
		mDWon.setVisibility(View.GONE);
		mTGameMessage.setText(R.string.l_nextMove);
		mWhen = System.currentTimeMillis();
		mSum = 0;
		mRollPending = false;
		mGameOver = false;
		showCombos();
	}

	/**
	 * Ignored while the game is over or the last roll is not used up. With no combination for the
	 * sum the game is lost at once, before mRollPending is set, so no bar can close. Example: with
	 * bars 1..8 closed, a roll of 4+6 gives 10, which only 1+9 makes, so the game is lost.
	 */
	void roll() {
		if (mGameOver || mRollPending) return;
		int die1 = MyUtil.getRandomIntBetween(1, 6);
		int die2 = MyUtil.getRandomIntBetween(1, 6);
		mD1.setImageResource(mDiceRes[die1 - 1]);
		mD2.setImageResource(mDiceRes[die2 - 1]);
		mSum = die1 + die2;
		mSoundPlayer.playSound(mRollSounds[mSum % mRollSounds.length]);
		if (Const.logging) Log.i(Const.logTag, "Roll: " + die1 + " + " + die2);

		// The list and its text are both built from the bars as they stand, before any bar closes
		// for this roll.
		mCombinations = BarCombinator.getCombinations(mBarsAll.getBars(), mSum);
		if (mCombinations.isEmpty()) {
			lost();
			return;
		}
		mCombos = BarCombinator.getCombinationsString(mBarsAll.getBars(), mSum);
		// Reset on each roll so that closeBar treats the next tap as the first of this roll.
		mClosedSum = 0;
		mRollPending = true;
		mTGameMessage.setText(R.string.l_keepGoing);
		showCombos();
	}

	/**
	 * The bar under a point of the view, scaled to the view's bitmap; the last slot drawn is on
	 * top. -1 when no bar is there.
	 */
	int getBarAt(View v, float pX, float pY) {
		// Touch points are in view pixels but the slot rectangles are in the mEmpty image's
		// pixels. Example: a tap at x 300 on a view 600 wide over an image 960 wide checks x 480.
		float x = pX * mBarsAll.mEmpty.getWidth() / v.getWidth();
		float y = pY * mBarsAll.mEmpty.getHeight() / v.getHeight();
		// Counting down returns the slot drawn last where rectangles overlap; each rectangle
		// includes its left and top edges but not its right and bottom ones.
		for (int i = 8; i >= 0; i--) {
			if (x >= mBarsAll.barsXCoord[i] && x < mBarsAll.barsXCoord[i] + mBarsAll.barsWidth[i] &&
					y >= mBarsAll.barsYCoord[i] && y < mBarsAll.barsYCoord[i] + mBarsAll.barsHeight[i]) {
				// The slot index and the bar number differ: the slot's drawable tells which bar,
				// 0-based, it shows.
				return mBarsAll.barsD[i].getBarNumber();
			}
		}
		return -1;
	}

	/**
	 * pBar is 0-based, so the bar's value is pBar + 1. The first tap of a roll must hit a bar in
	 * some combination, and each later tap must be exactly the rest of the sum. Example: on a roll
	 * of 2+3 = 5, tapping bar 1 (pBar 0) leaves 4, so only bar 4 is accepted next; tapping bar 5
	 * first uses the whole roll at once.
	 */
	void closeBar(int pBar) {
		// Works on a copy, so the view only sees the change through setBars.
		boolean[] bars = mBarsAll.getBars().clone();
		// pBar >= 0 is tested before bars[pBar], so the -1 of a missed tap never indexes the
		// array.
		boolean allowed = mRollPending && pBar >= 0 && bars[pBar] &&
				(mClosedSum == 0 ? BarCombinator.isInCombinations(mCombinations, pBar) : pBar + 1 == mSum - mClosedSum);
		if (!allowed) {
			mSoundPlayer.playSound(Const.iError);
			return;
		}
		bars[pBar] = false;
		mBarsAll.setBars(bars);
		mBarsAll.invalidateBars();
		mClosedSum += pBar + 1;
		// The second sound marks the tap that finishes the roll.
		mSoundPlayer.playSound(mClosedSum == mSum ? Const.iClose2 : Const.iClose1);
		// Part of the sum is still left, so the roll stays pending for the partner bar.
		if (mClosedSum < mSum) return;

		// Only a finished roll clears mRollPending, which lets the next roll start and hides the
		// help text.
		mRollPending = false;
		showCombos();
		// Nine closed bars mean the box is shut; otherwise the player rolls again.
		if (getBarsClosed() == 9) {
			won();
		} else {
			mTGameMessage.setText(R.string.l_nextMove);
		}
	}

	/**
	 * Counts the false entries, the closed bars; this count is the rank stored for both won and
	 * lost games.
	 */
	private int getBarsClosed() {
		int closed = 0;
		for (boolean open : mBarsAll.getBars()) {
			if (!open) closed++;
		}
		return closed;
	}

	private void showCombos() {
		// The combinations show only in help mode and while a roll is waiting for taps.
		mTCombos.setText(mHelpMode && mRollPending ? mCombos : "");
	}

	/**
	 * Passes the start time, the length in milliseconds and the closed-bar count (9 here) to the
	 * signing screen; the rest happens in onActivityResult once it returns.
	 */
	private void won() {
		mGameOver = true;
		mSoundPlayer.playSound(Const.iTada);
		mTGameMessage.setText(R.string.l_congratulations);
		Intent i = new Intent(this, SignTheBoxActivity.class);
		i.putExtra("when", mWhen);
		i.putExtra("time", System.currentTimeMillis() - mWhen);
		i.putExtra("user_rank", getBarsClosed());
		startActivityForResult(i, Const.iRequestSign);
	}

	private void lost() {
		mGameOver = true;
		mTGameMessage.setText(R.string.l_StatusLost);
		// Stored with no user name and no bitmap, as not won, with the closed bars as its rank; it
		// lands both in the game table and in the tmp upload queue.
		MyUtil.saveGameAndBitmap(this, null, false, null, mWhen, System.currentTimeMillis() - mWhen, getBarsClosed());
		// The icon is active only if there is a connection at the moment the game ends.
		setTwitterActive(mITwitter);
		mDLost.setVisibility(View.VISIBLE);
		// No follow-up thread here: the queued games are just sent.
		upload(null);
	}

	/** Uploads the queued games, then starts pNext, if any. */
	private void upload(final Thread pNext) {
		// Passing the application context keeps the thread from holding on to this activity.
		HTTPPostGameThread t = new HTTPPostGameThread(getApplicationContext());
		t.setResultSetter(new ResultSetter() {
			public void setResult(int pScore) {
				if (Const.logging) Log.i(Const.logTag, "Upload done: " + pScore);
				// pNext starts only after the upload reports back, so on the won path the server's
				// count already includes the game just won.
				if (pNext != null) pNext.start();
			}
		});
		t.start();
	}

	private void setTwitterActive(ImageView pTwitter) {
		boolean online = MyUtil.isOnline(this);
		MyUtil.setImageViewActive(pTwitter, online, online ? R.drawable.social_twitter : R.drawable.social_twitter_inactive);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result code from the signing screen, cancel included.
		if (requestCode == Const.iRequestSign) {
			setTwitterActive(mITwitter2);
			mTClosedBox1.setText("");
			mDWon.setVisibility(View.VISIBLE);
			// Asks the server how many boxes have been closed; upload starts it only after the
			// queued games are sent.
			HTTPPostUserCountThread t = new HTTPPostUserCountThread(getApplicationContext());
			t.setResultSetter(new ResultSetter() {
				public void setResult(final int pScore) {
					// Views may only change on the UI thread, so the text is posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							// A count of zero or less leaves the text blank, as it was cleared
							// above.
							if (pScore > 0) mTClosedBox1.setText(Integer.toString(pScore));
						}
					});
				}
			});
			upload(t);
		} else if (requestCode == Const.iRequestTwitter && resultCode == RESULT_OK) {
			// Exchanging the verifier and posting both use the network, so they run on a new
			// thread; this needs the mTwitter and mRequestToken set by the preceding tweet call.
			final String verifier = data.getStringExtra("oauth_verifier");
			new Thread() {
				public void run() {
					try {
						mTwitter.getOAuthAccessToken(mRequestToken, verifier);
						// Posts the text chosen when the icon was tapped.
						mTwitter.updateStatus(getString(mTwitterText));
					} catch (TwitterException e) {
						if (Const.logging) Log.e(Const.logTag, "Twitter: status not posted", e);
					}
				}
			}.start();
		}
	}

	/**
	 * Gets a request token off the UI thread and lets TwitterLogin sign in; the text is posted in
	 * onActivityResult.
	 */
	private void tweet(int pText) {
		mTwitterText = pText;
		new Thread() {
			public void run() {
				try {
					// A new client on each tap, so a token from an earlier attempt is not reused.
					mTwitter = new TwitterFactory().getInstance();
					mTwitter.setOAuthConsumer(Const.sTwitterConsumerKey, Const.sTwitterConsumerSecret);
					// The callback address is what TwitterLogin watches for the verifier.
					mRequestToken = mTwitter.getOAuthRequestToken(Const.sTwitterCallbackURL);
					final Intent i = new Intent(CloseTheBoxActivity.this, TwitterLogin.class);
					i.putExtra("auth_url", mRequestToken.getAuthenticationURL());
					// The login screen is started from the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							startActivityForResult(i, Const.iRequestTwitter);
						}
					});
				} catch (TwitterException e) {
					if (Const.logging) Log.e(Const.logTag, "Twitter: no request token", e);
				}
			}
		}.start();
	}
}
