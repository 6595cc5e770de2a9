/*
 * Draws nine bars into an off-screen bitmap that this ImageView displays. init scales the base
 * coordinate tables by the box factor, binds the canvas to a box-sized bitmap and draws every bar.
 * setBars compares the new state with a snapshot of the old one. When exactly one bar changed, it
 * clears only that bar's column and redraws the bar and its neighbours; otherwise it redraws the
 * whole strip. invalidateBars makes the view show the bitmap, and onMeasure sends one handler
 * message once an activity is set.
 */
package ca.solnefen.closethebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.Random;

/**
 * Handles the display of the bars. It renders the image of all bars when
 * needed, according to the current state.
 * 
 * All coordinates are scaled by the screen factor of the box.
 * 
 */
public class BarsImageView extends ImageView
{
	/**
	 * Index i holds the image for bar i + 1; the bar numbers stored in barsD index these arrays.
	 */
	int[] mBarsOpenRes = { R.drawable.b1normal, R.drawable.b2normal,
			R.drawable.b3normal, R.drawable.b4normal, R.drawable.b5normal,
			R.drawable.b6normal, R.drawable.b7normal, R.drawable.b8normal,
			R.drawable.b9normal };
	int[] mBarsClosedRes = { R.drawable.b1closed, R.drawable.b2closed,
			R.drawable.b3closed, R.drawable.b4closed, R.drawable.b5closed,
			R.drawable.b6closed, R.drawable.b7closed, R.drawable.b8closed,
			R.drawable.b9closed };

	Bitmap mEmpty;
	Canvas c = new Canvas();
	Handler mHandler;
	CloseTheBoxActivity mCallingActivity;

	boolean[] mBarState = new boolean[9]; // true == open, false == closed. Can
											// be filled with help of
											// BarCombinator).

	// For speed optimization, store old state.
	boolean[] mBarStateOld =
	{ true, true, true, true, true, true, true, true, true };

	/**
	 * Filled by repaintBars in drawing order, not bar order: positions 0 to 3 hold bars 0 to 3,
	 * and positions 4 to 8 hold bars 8 down to 4.
	 */
	BarDescriptor[] barsD = new BarDescriptor[9];
	float[] barsXCoord = new float[9];
	float[] barsYCoord = new float[9];
	float[] barsWidth = new float[9];
	float[] barsHeight = new float[9];

	/**
	 * Base positions and sizes in unscaled box units, multiplied in place by mFactor in init.
	 * Closed bars sit lower (yCoordClosed) and some use slightly different sizes.
	 */
	float[] xCoord =
	{ 22, 124, 226, 328, 430, 524, 618, 710, 806 };
	float[] yCoord =
	{ 4, 4, 4, 4, 4, 4, 4, 4, 4 };
	float[] yCoordClosed =
	{ 88, 88, 88, 88, 89, 88, 88, 88, 88 };
	float[] nWidth =
	{ 131, 126, 116, 108, 101, 108, 116, 126, 131 };
	float[] nHeight =
	{ 175, 174, 173, 174, 172, 174, 173, 174, 175 };
	float[] cWidth =
	{ 131, 126, 116, 108, 101, 108, 116, 126, 132 };
	float[] cHeight =
	{ 175, 175, 174, 174, 172, 174, 174, 175, 175 };

	float mFactor = 1.0f;

	int left = 0;
	int top = 0;
	int right = 0;
	int bottom = 0;

	Random rand = new Random();

	public BarsImageView(Context context)
	{
		super(context);
		init();
	}

	public BarsImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BarsImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void init()
	{
		if (Const.logging)
		{
			Log.i(Const.logTag, "BarImageView init!");
		}

		// Scale factor for the current screen size.
		PointPlusFactor p = MyUtil.getBoxDimensions(getContext());
		mFactor = p.getFactor();

		// Adjust all coordinates:
		for (int i = 0; i < 9; i++)
		{
			xCoord[i] *= mFactor;
			yCoord[i] *= mFactor;
			yCoordClosed[i] *= mFactor;
			nWidth[i] *= mFactor;
			nHeight[i] *= mFactor;
			cWidth[i] *= mFactor;
			cHeight[i] *= mFactor;
		}

		// Clear Bitmap - with dimensions of the box:
		mEmpty =
			Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
		c.setBitmap(mEmpty);
		setImageBitmap(mEmpty);

		repaintBars(-1);
		// Both fields now refer to one array; setBars and setBarsFull take a fresh clone before
		// each change.
		mBarStateOld = mBarState;
	}

	public void randomizeBars()
	{
		mBarState = new boolean[9];
		for (int i = 0; i < 9; i++)
		{
			mBarState[i] = rand.nextBoolean();
		}
		repaintBars(-1);
	}

	public void setBars(boolean[] pBarState)
	{
		// Snapshot taken before the swap so isOnlyOneDifference compares against the previous
		// state. pBarState itself is kept by reference, not copied.
		mBarStateOld = mBarState.clone();
		mBarState = pBarState;
		// Example: if all bars were open and now only index 2 is closed, this gives 2 and a
		// partial repaint. No change gives -2 and two or more changes give -1; both negative
		// values repaint everything.
		repaintBars(isOnlyOneDifference());
	}

	public void setBarsFull(boolean[] pBarState)
	{
		mBarStateOld = mBarState.clone();
		mBarState = pBarState;
		repaintBars(-1);
	}

	public boolean[] getBars()
	{
		return mBarState;
	}

	/**
	 * @return -1 for >1 differences (must be redrawn), -2 for no differences
	 *         otherwise the one difference (ranges from 0 to 8)
	 */
	private int isOnlyOneDifference()
	{
		int pos = -1;
		int count = 0;
		for (int i = 0; i < 9; i++)
		{
			if (mBarState[i] != mBarStateOld[i])
			{
				count++;
				pos = i;
			}
		}
		if (count == 0)
		{
			pos = -2;
		}
		else if (count != 1)
		{
			pos = -1;
		}
		return pos;
	}

	private void repaintBars(int pDifference)
	{
		// Optimization: Draw only if actually needed.
		if (pDifference >= 0)
		{
			if (Const.logging)
			{
				Log.i(Const.logTag,
						"Bars: Only one Difference: " + Integer.toString(pDifference));
			}
		}

		// Draw bars, according to mBarState
		int pos = 0;
		// Bars 0 to 3 are drawn left to right, then bars 8 down to 4. Later bars paint over
		// earlier ones where they overlap, so bar 4 ends on top.
		for (int i = 0; i < 4; i++)
		{
			if (!mBarState[i])
			{
				barsD[pos] = new BarDescriptor(i, false);
				barsXCoord[pos] = xCoord[i];
				barsYCoord[pos] = yCoordClosed[i];
				barsWidth[pos] = cWidth[i];
				barsHeight[pos] = cHeight[i];
			} else
			{
				barsD[pos] = new BarDescriptor(i, true);
				barsXCoord[pos] = xCoord[i];
				barsYCoord[pos] = yCoord[i];
				barsWidth[pos] = nWidth[i];
				barsHeight[pos] = nHeight[i];
			}
			pos++;
		}
		for (int i = 8; i > 3; i--)
		{
			if (!mBarState[i])
			{
				barsD[pos] = new BarDescriptor(i, false);
				barsXCoord[pos] = xCoord[i];
				barsYCoord[pos] = yCoordClosed[i];
				barsWidth[pos] = cWidth[i];
				barsHeight[pos] = cHeight[i];
			} else
			{
				barsD[pos] = new BarDescriptor(i, true);
				barsXCoord[pos] = xCoord[i];
				barsYCoord[pos] = yCoord[i];
				barsWidth[pos] = nWidth[i];
				barsHeight[pos] = nHeight[i];
			}
			pos++;
		}

		int cw = c.getWidth();
		int ch = c.getHeight();
		if (Const.logging)
		{
			Log.i(Const.logTag, "Canvas dimensions: " + Integer.toString(cw) +
					"x" + Integer.toString(ch));
		}
		Point p = MyUtil.getBoxDimensions(getContext());
		// Ratio of canvas pixels to box dimensions; it is 1 when the canvas bitmap has the box
		// size, as created in init.
		double scaleX = (double) cw / p.x;
		double scaleY = (double) ch / p.y;

		Rect rClear = new Rect();
		if (pDifference < 0)
		{
			// A full repaint clears the whole width, down to 263 box units scaled by mFactor.
			rClear.set(0, 0, (int) ((cw - 1) * scaleX),
					(int) (263 * scaleY * mFactor));
		} else
		{
			// A partial repaint clears only the changed bar's column, as wide as the wider of its
			// open and closed images. For example, bar 4 at factor 1 and scale 1 clears x 430 to
			// 531.
			int left = (int) (xCoord[pDifference] * scaleX);
			int top = 0;
			int right = left +
					(int) (Math.max(nWidth[pDifference], cWidth[pDifference]) * scaleX);
			int bottom = top + (int) (263 * scaleY * mFactor);
			rClear.set(left, top, right, bottom);
		}

		// The clip is saved and restored so the CLEAR fill, which makes pixels transparent, stays
		// inside rClear.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rClear);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.restore();

		for (int i = 0; i < 9; i++) // All bars.
		{
			Rect rDest = new Rect();

			int left = (int) (barsXCoord[i] * scaleX);
			int top = (int) (barsYCoord[i] * scaleY);
			int right = left + (int) (barsWidth[i] * scaleX);
			int bottom = top + (int) ((barsHeight[i]) * scaleY);

			rDest.set(left, top, right, bottom);

			c.save(Canvas.CLIP_SAVE_FLAG);

			// Special case: A bar to the left or right of the bar to be drawn
			// is considered - left/right connections!
			if (pDifference >= 0 && pDifference <= 3 &&
					barsD[i].getBarNumber() == pDifference + 1)
			{
				// For a changed bar 0 to 3, its right neighbour is redrawn only in its left half.
				// For example, if bar 2 changes at factor 1, an open bar 3 is drawn only from x
				// 328 to 382.
				Rect rDestCorr = new Rect();
				rDestCorr.set(left, top, right - (right - left) / 2, bottom);
				c.clipRect(rDestCorr);
			} else if (pDifference <= 8 && pDifference >= 4 &&
					barsD[i].getBarNumber() == pDifference - 1)
			{
				// For a changed bar 4 to 8, its left neighbour is redrawn only in its right half.
				Rect rDestCorr = new Rect();
				rDestCorr.set(left + (right - left) / 2, top, right, bottom);
				c.clipRect(rDestCorr);
			}
			// A full repaint draws all bars; a partial one draws only the changed bar and its two
			// neighbours and leaves the rest of the bitmap as it was.
			if (pDifference < 0 || (barsD[i].getBarNumber() == pDifference ||
					(barsD[i].getBarNumber() == pDifference - 1 && pDifference - 1 >= 0) ||
					(barsD[i].getBarNumber() == pDifference + 1 && pDifference + 1 <= 8)))
			{ // Draw if needed.
				if (barsD[i].getBarState())
				{
					Paint p1 = new Paint();
					p1.setFilterBitmap(true);
					c.drawBitmap(((BitmapDrawable) getResources()
							.getDrawable(mBarsOpenRes[barsD[i].getBarNumber()])).getBitmap(),
							null, rDest, p1);
				} else
				{
					Paint p2 = new Paint();
					p2.setFilterBitmap(true);
					c.drawBitmap(((BitmapDrawable) getResources()
							.getDrawable(mBarsClosedRes[barsD[i].getBarNumber()])).getBitmap(),
							null, rDest, p2);
				}
			}
			c.restore();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (Const.logging)
		{
			Log.i(Const.logTag, "Dimensions: onMeasure");
		}

		// The message is sent only once, because mCallingActivity is cleared after sending. If no
		// handler is set yet, the activity stays and the next measure tries again.
		if (mCallingActivity != null) // Only first time - see if-block below.
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(0);
				if (Const.logging)
				{
					Log.i(Const.logTag, "Init-Handler called.");
				}
				mCallingActivity = null;
			}
		}
	}

	public void invalidateBars()
	{
		int cw = c.getWidth();
		int ch = c.getHeight();
		Point p = MyUtil.getBoxDimensions(getContext());
		double scaleX = (double) cw / p.x;
		double scaleY = (double) ch / p.y;

		// repaintBars only changes the bitmap, so callers use this to have the same strip redrawn
		// on screen.
		invalidate(0, 0, (int) ((cw - 1) * scaleX),
				(int) (263 * scaleY * mFactor));
	}

	public void setHandler(Handler pHandler)
	{
		this.mHandler = pHandler;
	}

	/**
	 * Arms the one-time handler message sent from onMeasure.
	 */
	protected void setCallingActivity(CloseTheBoxActivity pActivity)
	{
		this.mCallingActivity = pActivity;
	}
}
