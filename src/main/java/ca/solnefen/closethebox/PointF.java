/*
 * Mutable float x,y pair, zero by default, printed as "x, y".
 */
package ca.solnefen.closethebox;

class PointF {
	float x = 0;
	float y = 0;

	public PointF() {
		
	}
    public boolean isEmpty() {
        return (int)(x + y) == 0;
    }
    public String toString() {
    	return x + ", " + y;
    }	
}
