package ca.solnefen.closethebox;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

/**
 * Counts strong sensor changes that follow each other closely and reports a shake when enough of
 * them fall inside a short total window.
 */
public class ShakeEventListener implements SensorEventListener { 
    
    /** Minimum movement force to consider. */ 
    private static final int MIN_FORCE = 7; 

    /** 
     * Minimum times in a shake gesture that the direction of movement needs to 
     * change. 
     */ 
    private static final int MIN_DIRECTION_CHANGE = 2; 

    /** Maximum pause between movements. */ 
    private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200; 

    /** Maximum allowed time for shake gesture. */ 
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;    
    
    /** Time when the gesture started. */ 
    private long mFirstDirectionChangeTime = 0; 

    /** Time when the direction last changed. */ 
    private long mLastDirectionChangeTime; 

    /** How many directions changes we found. */ 
    private int mDirectionChangeCount = 0; 

    
    // Last accepted sensor values
    private float lastX = Float.NaN, lastY = Float.NaN, lastZ = Float.NaN;     
    
    /** The listener that wants to be notified. */ 
    private OnShakeListener mShakeListener; 
    
    /** 
     *  The listener that will be notified when a shake is detected. 
     */ 
    public interface OnShakeListener { 
        /** 
         * Called when shake is detected. 
         */ 
        public void onShake(); 
    } 
    
    public void setOnShakeListener(OnShakeListener listener) { 
        this.mShakeListener = listener; 
    } 
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) { 
        // ignore 
    }     
    
    /**
     * Movement is the change in the sum of the three axes since the last accepted reading, not
     * per-axis distance. Opposite swings on two axes can cancel and go unnoticed.
     */
    public void onSensorChanged(SensorEvent se) { 
        // get sensor data
        float x = se.values[0]; 
        float y = se.values[1]; 
        float z = se.values[2];     
        if (Const.logging) Log.i(Const.logTag, "Sensor x,y,z: "+Float.toString(x)+", "+Float.toString(y)+", "+Float.toString(z));
        
        // After startup or a reset there is no baseline, so the first reading becomes it and counts
        // as no movement.
        if (Float.isNaN(lastX)) {
            lastX = x;
            lastY = y;
            lastZ = z;
        }
        double totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
        
        if (totalMovement > MIN_FORCE) { 
            // get time 
            long now = System.currentTimeMillis(); 
            // store first movement time 
            if (mFirstDirectionChangeTime == 0) { 
                // On the first strong movement both timestamps equal now. The pause check below
                // therefore passes and counts it as change 1.
                mFirstDirectionChangeTime = now; 
                mLastDirectionChangeTime = now; 
            } 
            // check if the last movement was not long ago 
            long lastChangeWasAgo = now - mLastDirectionChangeTime; 
            // Example: strong readings at 0 and 150 ms give count 2 with a total of 150 ms, which
            // fires. A second reading at 250 ms instead resets everything. A reset drops that
            // reading too, so it does not start a new gesture.
            if (lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {
                //store movement data 
                mLastDirectionChangeTime = now; 
                mDirectionChangeCount++; 
                
                // The baseline only moves on accepted readings, so weak readings in between do not
                // shift the reference.
                lastX = x;
                lastY = y;
                lastZ = z; 
                // check how many movements are so far 
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) { 
                    // check total duration 
                    long totalDuration = now - mFirstDirectionChangeTime; 
                    // Once the count reaches the minimum but the total duration is too long,
                    // nothing resets here. The count keeps growing until a pause longer than the
                    // limit clears it.
                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        mShakeListener.onShake(); 
                        resetShakeParameters(); 
                    }
                } 
            } else { 
                resetShakeParameters(); 
            } 
        } 
    } 
    
    /**
     * Zero in the first-change time marks "no gesture in progress" for the next strong reading.
     */
    private void resetShakeParameters() { 
        mFirstDirectionChangeTime = 0; 
        mDirectionChangeCount = 0; 
        mLastDirectionChangeTime = 0; 
        lastX = Float.NaN;
        lastY = Float.NaN;
        lastZ = Float.NaN;  
    }     
    
}
