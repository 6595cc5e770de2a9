/*
 * Android Point with an added scale factor, 1.0 unless setFactor() changes it.
 */
package ca.solnefen.closethebox;

import android.graphics.Point;

public class PointPlusFactor extends Point {
	private float factor = 1.0f;
	public void setFactor(float factor) {
		this.factor = factor;
	}
	public float getFactor() {
		return factor;
	}
}
