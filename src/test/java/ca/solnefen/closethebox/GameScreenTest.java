/*
 * Drives the game screen under Robolectric through clicks, taps on computed bar positions and fake
 * sensor events, with the dice fixed by replacing MyUtil.mRand. The static helpers start, lose,
 * win and sign a game and count table rows; ServerTest reuses them. Each test gets a freshly
 * started screen whose first measure has already started a game, then checks bars, panels, stored
 * rows or volumes.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	CloseTheBoxActivity mActivity;

	/** Starts the game screen as the launcher does; its first measure starts a game. */
	static CloseTheBoxActivity startGame() {
		CloseTheBoxActivity a = Robolectric.buildActivity(CloseTheBoxActivity.class).setup().get();
		// Running the main looper delivers the bars view's first-measure message, which calls
		// newGame; without it, rolls would still be ignored.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The dice show these values, in order, from the next roll on. */
	static void setDice(final int... pValues) {
		// Each nextInt call returns the next value minus one; a roll uses two values, and rolling
		// past the end of the list throws.
		MyUtil.mRand = new Random() {
			int mNext = 0;
			@Override
			public int nextInt(int pBound) {
				return pValues[mNext++] - 1;
			}
		};
	}

	/** Taps the middle of bar pBar (1..9) on the bars view. */
	static void tapBar(CloseTheBoxActivity pActivity, int pBar) {
		BarsImageView v = pActivity.mBarsAll;
		for (int i = 0; i < 9; i++) {
			if (v.barsD[i].getBarNumber() == pBar - 1) {
				// Scales image coordinates to view coordinates, the reverse of getBarAt, aiming at
				// the centre of the slot.
				float x = (v.barsXCoord[i] + v.barsWidth[i] / 2) * v.getWidth() / v.mEmpty.getWidth();
				float y = (v.barsYCoord[i] + v.barsHeight[i] / 2) * v.getHeight() / v.mEmpty.getHeight();
				// Dispatched to the view, so the activity's touch listener gets it as a real
				// press.
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			}
		}
	}

	static void roll(CloseTheBoxActivity pActivity) {
		// Clicking one die rolls both.
		pActivity.findViewById(R.id.d1).performClick();
	}

	/** Rolls 1+1 twice: bar 2 closes, then no bar is left for 2. */
	static void loseGame(CloseTheBoxActivity pActivity) {
		// The first 1+1 closes bar 2; the second 2 has no open bar and no pair, so the game is
		// lost with one bar closed.
		setDice(1, 1, 1, 1);
		roll(pActivity);
		tapBar(pActivity, 2);
		roll(pActivity);
	}

	/** Closes every bar: 10 = 1+9, then 8, 7, 6, 5, 4, 3, 2 alone; returns the signing intent. */
	static Intent winGame(CloseTheBoxActivity pActivity) {
		// Values in pairs per roll: 5+5=10, then 4+4=8, 3+4=7, 3+3=6, 2+3=5, 2+2=4, 1+2=3 and
		// 1+1=2, sixteen values for eight rolls.
		setDice(5, 5, 4, 4, 3, 4, 3, 3, 2, 3, 2, 2, 1, 2, 1, 1);
		roll(pActivity);
		tapBar(pActivity, 1);
		tapBar(pActivity, 9);
		for (int bar = 8; bar >= 2; bar--) {
			roll(pActivity);
			tapBar(pActivity, bar);
		}
		// The signing screen is only recorded, not run; its intent is handed to signWithCancel.
		return shadowOf(pActivity).getNextStartedActivityForResult().intent;
	}

	/** Cancels the sign screen, which saves the game, and hands its result back. */
	static void signWithCancel(CloseTheBoxActivity pActivity, Intent pSign) {
		SignTheBoxActivity sign = Robolectric.buildActivity(SignTheBoxActivity.class, pSign).setup().get();
		sign.findViewById(R.id.nButtonCancel).performClick();
		// Feeds the signing screen's own result back, which runs the won branch of
		// onActivityResult.
		shadowOf(pActivity).receiveResult(pSign, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
	}

	static int count(Context pContext, String pTable) {
		SQLiteDatabase db = MyUtil.getDB(pContext);
		// pTable may carry a WHERE clause, as wonGameStartsSigning passes one.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + pTable, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Before
	public void setUp() {
		mActivity = startGame();
	}

	@Test
	public void startsWithAllBarsOpenAndNoRoll() {
		assertArrayEquals(BarCombinator.getBarsFromInt(0x1FF), mActivity.mBarsAll.getBars());
		assertEquals(mActivity.getString(R.string.l_nextMove), ((TextView) mActivity.findViewById(R.id.tGameMessage)).getText().toString());
		assertTrue(MyUtil.isTableExists(mActivity, Const.dbGameTable));
		assertTrue(MyUtil.isTableExists(mActivity, Const.dbTmpTable));
	}

	@Test
	public void lostGameIsSavedAndQueuedForUpload() {
		loseGame(mActivity);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.dLost).getVisibility());
		SQLiteDatabase db = MyUtil.getDB(mActivity);
		Cursor c = db.rawQuery(Const.dbSelectFromGameTable, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 1 is iswon, 0 for a lost game; column 4 is userrank, the one closed bar.
		assertEquals(0, c.getLong(1));
		assertEquals("1", c.getString(4));
		c.close();
		db.close();
		// Nothing listens at the server address: the game stays queued.
		assertEquals(1, count(mActivity, Const.dbTmpTable));

		mActivity.findViewById(R.id.bTryAgain).performClick();
		assertEquals(View.GONE, mActivity.findViewById(R.id.dLost).getVisibility());
		assertArrayEquals(BarCombinator.getBarsFromInt(0x1FF), mActivity.mBarsAll.getBars());
	}

	@Test
	public void wonGameStartsSigning() {
		Intent i = winGame(mActivity);
		// All false: every bar is closed.
		assertArrayEquals(new boolean[9], mActivity.mBarsAll.getBars());
		assertEquals(SignTheBoxActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(9, i.getIntExtra("user_rank", 0));
		assertTrue(i.getLongExtra("when", 0) > 0);
		assertTrue(i.getLongExtra("time", -1) >= 0);

		signWithCancel(mActivity, i);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.dWon).getVisibility());
		// Cancelling still stores the win, with -1 as iswon and 9 as rank.
		assertEquals(1, count(mActivity, Const.dbGameTable + " WHERE iswon = -1 AND userrank = 9"));
	}

	@Test
	public void wrongTapsChangeNoBar() {
		tapBar(mActivity, 5); // no roll yet
		setDice(2, 3, 1, 1);
		// 2+3 = 5, and bar 6 is in no combination for 5.
		roll(mActivity);
		tapBar(mActivity, 6); // not in the roll
		assertArrayEquals(BarCombinator.getBarsFromInt(0x1FF), mActivity.mBarsAll.getBars());
		tapBar(mActivity, 1);
		tapBar(mActivity, 2); // 1 was taken: only its partner 4 is allowed
		tapBar(mActivity, 1); // already closed
		assertArrayEquals(BarCombinator.getBarsFromInt(0x1FE), mActivity.mBarsAll.getBars());
		tapBar(mActivity, 4);
		// 0x1FE clears bit 0 (bar 1); 0x1F6 also clears bit 3 (bar 4).
		assertArrayEquals(BarCombinator.getBarsFromInt(0x1F6), mActivity.mBarsAll.getBars());
		// The 1+1 left over from setDice gives 2, and bar 2 is still open, so this roll is valid.
		roll(mActivity); // the roll is done: a new one may start
		assertEquals(2, mActivity.mSum);
	}

	@Test
	public void helpModeShowsTheCombinations() {
		TextView combos = (TextView) mActivity.findViewById(R.id.tCombos);
		mActivity.findViewById(R.id.bHelp).performClick();
		setDice(2, 3);
		roll(mActivity);
		// Help mode was on before the roll, so the combinations for 5 show right away.
		assertEquals("(5) (1,4) (2,3) ", combos.getText().toString());
		mActivity.findViewById(R.id.bHelp).performClick();
		assertEquals("", combos.getText().toString());
	}

	@Test
	public void soundButtonCyclesHighMuteNormal() {
		View sound = mActivity.findViewById(R.id.bSound);
		// mSoundState starts at 1, so the clicks give 2, 0 and 1: high, mute, normal.
		sound.performClick();
		assertEquals(Const.fHighVolume, mActivity.mSoundPlayer.mLeftVolume, 0);
		sound.performClick();
		assertEquals(Const.fNoVolume, mActivity.mSoundPlayer.mLeftVolume, 0);
		sound.performClick();
		assertEquals(Const.fNormalVolume, mActivity.mSoundPlayer.mLeftVolume, 0);
	}

	@Test
	public void shakeRolls() {
		SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		// The listener was registered by onResume during setup.
		assertTrue(shadow.hasListener(mActivity.mShakeListener));
		setDice(6, 6);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// At rest gravity gives z 9.81: that reading and one jolt are no shake yet
		for (float x : new float[] { 0, 10, -10 }) {
			// Checked before each event, so the roll can only come from the third reading.
			assertFalse(mActivity.mRollPending);
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.81f }).build());
		}
		// 12 is the 6+6 from setDice.
		assertEquals(12, mActivity.mSum);
		assertTrue(mActivity.mRollPending);
	}

	@Test
	public void menuOpensRulesAndStats() {
		mActivity.findViewById(R.id.bSettings).performClick();
		assertEquals(View.VISIBLE, mActivity.mDMenu.getVisibility());
		mActivity.findViewById(R.id.tmRules).performClick();
		assertEquals(View.VISIBLE, mActivity.mDRules.getVisibility());
		assertEquals(View.GONE, mActivity.mDMenu.getVisibility());
		mActivity.findViewById(R.id.tRulesBack).performClick();
		assertEquals(View.GONE, mActivity.mDRules.getVisibility());
		((ViewGroup) mActivity.findViewById(R.id.bSound).getParent()).getChildAt(0).performClick();
		// Clicking the first child of the sound button's parent must have started some screen.
		assertNotNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
