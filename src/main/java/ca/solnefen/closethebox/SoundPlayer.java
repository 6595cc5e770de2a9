/*
 * Preloads a fixed set of sound resources into a SoundPool and plays them at one of three volume
 * levels. The constructor loads each sound and maps its resource id to its pool id. playSound
 * looks up that pool id, stores it in mSoundID and posts this object to a Handler, whose run()
 * plays it with the volumes that setSoundState last set.
 */
package ca.solnefen.closethebox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

public class SoundPlayer implements Runnable
{
	float mLeftVolume = 0;
	float mRightVolume = 0;
    
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private int mSoundID;
    private Context mContext;
    
    public SoundPlayer(Context pContext)
    {
            // Load the sounds
            mContext = pContext;
            @SuppressWarnings("deprecation")
			int maxStreams = 10;
            // Up to 10 sounds can play at once on the music stream; 100 is the sample-rate quality
            // argument.
            mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 100);

            mSoundPoolMap = new HashMap<Integer, Integer>();        

            putSound(pContext, mSoundPool, Const.iClose1);
            putSound(pContext, mSoundPool, Const.iClose2);
            putSound(pContext, mSoundPool, Const.iMenu);
            putSound(pContext, mSoundPool, Const.iNewGame);
            putSound(pContext, mSoundPool, Const.iRoll1);
            putSound(pContext, mSoundPool, Const.iRoll2);
            putSound(pContext, mSoundPool, Const.iRoll3);
            putSound(pContext, mSoundPool, Const.iRoll4);
            putSound(pContext, mSoundPool, Const.iRoll5);
            putSound(pContext, mSoundPool, Const.iUndo);
            putSound(pContext, mSoundPool, Const.iError);
            putSound(pContext, mSoundPool, Const.iTada);

            mLeftVolume = Const.fNormalVolume;
            mRightVolume = Const.fNormalVolume;
                        
        	if (Const.logging) 
        		Log.i(Const.logTag,"Volume: " + Float.toString(mLeftVolume));
    }
    
    private void putSound(Context pContext, SoundPool pSP, int pResID)
    {
            int soundID = pSP.load(pContext, pResID,1);
            mSoundPoolMap.put(pResID, soundID);
    }
    
    /**
     * 0 mutes, 1 sets normal and 2 high volume on both channels; any other value leaves the
     * volumes unchanged.
     */
    public void setSoundState (int pSoundState)
    {
            if (pSoundState == 0)
            {
                    mLeftVolume = Const.fNoVolume;
                    mRightVolume = Const.fNoVolume;
            }
            else if (pSoundState == 1)
            {
                    mLeftVolume = Const.fNormalVolume;
                    mRightVolume = Const.fNormalVolume;
            }
            else if (pSoundState == 2)
            {
                    mLeftVolume = Const.fHighVolume;
                    mRightVolume = Const.fHighVolume;
            }
        	if (Const.logging) 
        		Log.i(Const.logTag,"Volume: " + Float.toString(mLeftVolume));
    }
    
    public void playSound (int pResID)
    {
            // Unboxing throws NullPointerException if pResID was not loaded in the constructor.
            mSoundID = mSoundPoolMap.get(pResID);
            // A new Handler binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the UI thread.
            Handler h = new Handler();
            h.postDelayed(this, 0);
    }
    @Override
    public void run() 
    {
           // Priority 1, loop 0 plays once, and rate 1f is normal speed.
           mSoundPool.play(mSoundID, mLeftVolume, mRightVolume, 1, 0, 1f);
    }
}
