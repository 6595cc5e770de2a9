/*
 * Checks the stats screen's list against games that MyUtil.saveGameAndBitmap writes straight into
 * the database. Each test starts a game screen, saves its rows and opens the stats screen from the
 * intent that the game screen's menu fires. It then reads the rows that the list adapter builds:
 * the name, the time in seconds and the won, neutral or lost smiley.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	CloseTheBoxActivity mGame;

	@Before
	public void setUp() {
		mGame = GameScreenTest.startGame();
	}

	/** Opens the stats screen from the game screen's menu. */
	StatsTheBoxActivity openStats() {
		((ViewGroup) mGame.findViewById(R.id.bSound).getParent()).getChildAt(0).performClick();
		return Robolectric.buildActivity(StatsTheBoxActivity.class, shadowOf(mGame).getNextStartedActivity()).setup().get();
	}

	static String text(View pRow, int pId) {
		return ((TextView) pRow.findViewById(pId)).getText().toString();
	}

	static int smile(View pRow) {
		// getCreatedFromResId gives the drawable resource that the ImageView was set from, so rows
		// can be compared by resource id.
		return shadowOf(((ImageView) pRow.findViewById(R.id.i_stats_wonlost)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsGamesNewestFirst() {
		// The rows are saved with when 1000, 3000, 2000, so the expected order 3000, 2000, 1000
		// shows the list sorts by when and not by insertion.
		MyUtil.saveGameAndBitmap(mGame, null, false, null, 1000, 5000, 3);
		MyUtil.saveGameAndBitmap(mGame, "Alice", true, null, 3000, 12340, 9);
		MyUtil.saveGameAndBitmap(mGame, null, false, null, 2000, 8000, 7);
		StatsTheBoxActivity stats = openStats();
		ListView list = (ListView) stats.findViewById(R.id.statslist);
		assertEquals(3, list.getAdapter().getCount());

		View won = list.getAdapter().getView(0, null, list);
		assertEquals("Alice", text(won, R.id.t_stats_username));
		// 12340 ms shows as 12.34 plus s; String.format builds the expected text in the same
		// default locale.
		assertEquals(String.format("%.2f", 12.34f) + "s", text(won, R.id.t_stats_time));
		assertEquals(R.drawable.smile_won, smile(won));

		View seven = list.getAdapter().getView(1, null, list);
		// The lost game of rank 7 shows "(7/9)" after its name and the neutral smiley, while the
		// rank 3 game below it gets the lost smiley.
		assertTrue(text(seven, R.id.t_stats_username).endsWith("(7/9)"));
		assertEquals(R.drawable.smile_neutral, smile(seven));

		assertEquals(R.drawable.smile_lost, smile(list.getAdapter().getView(2, null, list)));
	}

	@Test
	public void gameWithEmptyRankKeepsItsRow() {
		MyUtil.saveGameAndBitmap(mGame, null, false, null, 1000, 5000, 3);
		SQLiteDatabase db = MyUtil.getDB(mGame);
		// An empty userrank must not drop the row: it still shows 5000 ms as 5.00s and counts as
		// lost.
		db.execSQL("UPDATE " + Const.dbGameTable + " SET userrank = ''");
		db.close();
		ListView list = (ListView) openStats().findViewById(R.id.statslist);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(String.format("%.2f", 5f) + "s", text(row, R.id.t_stats_time));
		assertEquals(R.drawable.smile_lost, smile(row));
	}

	@Test
	public void opensWithNoGamesAndBackFinishes() {
		StatsTheBoxActivity stats = openStats();
		// With no games the list gets no adapter at all, rather than an empty one.
		assertNull(((ListView) stats.findViewById(R.id.statslist)).getAdapter());
		stats.findViewById(R.id.bBack).performClick();
		assertTrue(stats.isFinishing());
	}
}
