package ca.solnefen.closethebox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The area the winner signs in. Points are kept in order; an empty PointF ends each stroke.
 */
public class DrawView extends View {
	/**
	 * Every touch event adds a point, and the empty PointF added after an ACTION_UP keeps strokes
	 * apart.
	 */
	ArrayList<PointF> mPoints = new ArrayList<PointF>();
	Paint mPaint = new Paint();
	Activity mActivity;

	public DrawView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(6);
		mPaint.setAntiAlias(true);
		// SignTheBoxActivity takes the signature from the drawing cache.
		setDrawingCacheEnabled(true);
	}

	public void setActivity(Activity pActivity) {
		mActivity = pActivity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		PointF p = new PointF();
		p.x = pEvent.getX();
		p.y = pEvent.getY();
		mPoints.add(p);
		if (pEvent.getAction() == MotionEvent.ACTION_UP) {
			// Without this marker the next stroke's first point would be joined to this stroke's
			// last one.
			mPoints.add(new PointF());
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);
		// Lines join neighbouring non-empty points only, so a one-point stroke draws nothing.
		for (int i = 1; i < mPoints.size(); i++) {
			PointF from = mPoints.get(i - 1);
			PointF to = mPoints.get(i);
			if (!from.isEmpty() && !to.isEmpty()) {
				pCanvas.drawLine(from.x, from.y, to.x, to.y, mPaint);
			}
		}
	}

	/**
	 * Removes the last stroke: the points back to the empty PointF that ends the stroke before it.
	 */
	public void undo() {
		int i = mPoints.size() - 1;
		// A trailing marker is skipped first, then the points back to the previous marker are
		// removed, and that marker stays. [a, b, E, c, d, E] becomes [a, b, E]; with no earlier
		// marker, everything goes.
		if (i >= 0 && mPoints.get(i).isEmpty()) i--;
		while (i >= 0 && !mPoints.get(i).isEmpty()) i--;
		mPoints.subList(i + 1, mPoints.size()).clear();
		invalidate();
	}

	public void clear() {
		mPoints.clear();
		invalidate();
	}
}
