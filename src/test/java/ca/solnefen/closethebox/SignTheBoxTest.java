/*
 * Drives the signing screen under Robolectric, with strokes drawn through touch events and results
 * read back from the database. Each test builds SignTheBoxActivity from an intent that carries
 * when, time and user_rank, and then draws strokes or skips them on its DrawView. It then presses
 * OK, Cancel or Clear and answers the name dialog where one opens. savedGame joins the game table
 * to the tmp table by id, checks the stored iswon and rank, and decodes the stored signature so
 * countInk can count its black pixels.
 */
package ca.solnefen.closethebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * NATIVE graphics mode lets Bitmap pixels be drawn and read back, which countInk needs in order to
 * find stroke pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTheBoxTest {
	Intent mIntent;

	@Before
	public void setUp() {
		// The game screen creates the tables and starts signing for a won game.
		CloseTheBoxActivity game = GameScreenTest.startGame();
		mIntent = new Intent(game, SignTheBoxActivity.class);
		mIntent.putExtra("when", 1000L);
		mIntent.putExtra("time", 12340L);
		// savedGame checks the user_rank of 9 against the saved row's userrank.
		mIntent.putExtra("user_rank", 9);
	}

	SignTheBoxActivity startSigning() {
		// setup() takes the activity through to visible, so the draw area is laid out before tests
		// read its width and height.
		return Robolectric.buildActivity(SignTheBoxActivity.class, mIntent).setup().get();
	}

	/**
	 * Sends a down, move and up sequence along the line pY, with the move at the midpoint: 10 to
	 * 60 at 20 moves through (35, 20).
	 */
	static void stroke(DrawView pView, float pX1, float pX2, float pY) {
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pX1, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (pX1 + pX2) / 2, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pX2, pY, 0));
	}

	/** Answers the name dialog with pName and OK. */
	static void answerName(String pName) {
		// The latest dialog is the name prompt that the OK button opened, and its custom view is
		// the EditText that takes the name.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(pName);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work that the click queued, so the save is done before
		// the caller reads the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The saved game's name in the game table and its signature from the upload table. */
	static Object[] savedGame(Activity pActivity) {
		SQLiteDatabase db = MyUtil.getDB(pActivity);
		// The join gives a row only where a game and its signature share an id, so the count of 1
		// also proves that the signature row exists.
		Cursor c = db.rawQuery("SELECT g.username, t.bitmap, g.iswon, g.userrank FROM game g JOIN tmp t ON g.id = t.id", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(-1, c.getInt(2));
		assertEquals(9, c.getInt(3));
		// decodeByteArray turns the stored blob back into a Bitmap so that its width and pixels
		// can be checked.
		Object[] res = { c.getString(0), BitmapFactory.decodeByteArray(c.getBlob(1), 0, c.getBlob(1).length) };
		c.close();
		// The handle is closed here, so each call opens its own handle through MyUtil.getDB.
		db.close();
		return res;
	}

	static int countInk(Bitmap pBitmap) {
		int ink = 0;
		for (int x = 0; x < pBitmap.getWidth(); x++) {
			for (int y = 0; y < pBitmap.getHeight(); y++) {
				// Only pixels that are exactly opaque black count, so grey edge pixels of a stroke
				// are left out.
				if (pBitmap.getPixel(x, y) == 0xFF000000) ink++;
			}
		}
		return ink;
	}

	@Test
	public void signedGameIsSavedWithNameAndStrokes() {
		SignTheBoxActivity a = startSigning();
		DrawView draw = (DrawView) a.findViewById(R.id.nDrawArea);
		// The stroke spans the middle half of the draw area: in a 400-wide view it runs from 100
		// to 300 at half the height.
		stroke(draw, draw.getWidth() / 4, draw.getWidth() * 3 / 4, draw.getHeight() / 2);
		a.findViewById(R.id.nButtonOK).performClick();
		answerName("Alice");

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Object[] game = savedGame(a);
		assertEquals("Alice", game[0]);
		Bitmap signature = (Bitmap) game[1];
		assertEquals(Const.drawSignatureWidth, signature.getWidth());
		assertTrue(countInk(signature) > 0);

		// The name is offered again.
		SignTheBoxActivity next = startSigning();
		assertEquals("Alice", ((TextView) next.findViewById(R.id.tUsername)).getText().toString());
	}

	@Test
	public void cancelSavesUnderDefaultNameWithEmptySignature() {
		SignTheBoxActivity a = startSigning();
		// Cancel still gives RESULT_OK and a saved game; only the name and the strokes are left
		// out.
		a.findViewById(R.id.nButtonCancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Object[] game = savedGame(a);
		assertEquals(Const.sDefaultUsername, game[0]);
		// No stroke was drawn, so the stored bitmap must hold no black pixel.
		assertEquals(0, countInk((Bitmap) game[1]));
	}

	@Test
	public void emptyNameSavesUnderDefaultName() {
		SignTheBoxActivity a = startSigning();
		a.findViewById(R.id.nButtonOK).performClick();
		// A name of only spaces counts as empty and falls back to Const.sDefaultUsername.
		answerName("  ");
		assertEquals(Const.sDefaultUsername, savedGame(a)[0]);
	}

	@Test
	public void clearTapUndoesOneStrokeAndLongPressClearsAll() {
		SignTheBoxActivity a = startSigning();
		DrawView draw = (DrawView) a.findViewById(R.id.nDrawArea);
		stroke(draw, 10, 60, 20);
		// mPoints grows with each stroke, and its size after one stroke is the point that a single
		// undo must return to.
		int one = draw.mPoints.size();
		stroke(draw, 10, 60, 40);
		// A tap on Clear removes only the last stroke.
		a.findViewById(R.id.nButtonClear).performClick();
		assertEquals(one, draw.mPoints.size());
		stroke(draw, 10, 60, 40);
		// A long press empties mPoints, so both strokes go.
		a.findViewById(R.id.nButtonClear).performLongClick();
		assertEquals(0, draw.mPoints.size());
	}
}
