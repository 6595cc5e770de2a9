/*
 * Shows the stored game history as a list and closes with an animation when Back is pressed.
 * onCreate asks getCurrentStats for every game, newest first. That method queries the game table,
 * copies at most Const.iMaxStatsRows rows into GameStats objects and returns the array for a
 * StatsAdapter. With no rows the list gets no adapter. onDestroy walks the view tree, detaching
 * background drawables and removing children.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

public class StatsTheBoxActivity extends Activity
{       
		Button mBBack;
		ListView mStatsList;
	   
        @Override
        protected void onCreate ( Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.stats_the_box);
                mBBack = (Button) findViewById(R.id.bBack);
                mStatsList = (ListView) findViewById(R.id.statslist);
                
                //Set the listadapter.
                GameStats[] data = getCurrentStats(this,0,0);
                // A null result means no rows or no cursor, and the list stays empty.
                if (data != null)
                {
                    StatsAdapter adapter = new StatsAdapter(this, R.layout.stats_listview_adapter, data);
                    mStatsList.setAdapter(adapter);
                }
                
                mBBack.setOnClickListener(new View.OnClickListener()
                {
	                 @Override
	                 public void onClick(View viewParam)
	                 {
	                         finish();
	         				 overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_from_middle);
	                 }
                });
        }
        
        private GameStats[] getCurrentStats(Context context, int order, int filter) 
        {
            GameStats[] statsList = null;
        	// filter 0 adds no condition, 1 adds the lost filter and any other value the won
        	// filter. order 0 sorts by time descending and any other value by game length.
        	String sql = Const.dbSelectFromGameTable + (filter == 0 ? "" : filter == 1 ? Const.dbSelectFromGameFilterLost : Const.dbSelectFromGameFilterWon) + (order == 0 ? Const.dbSelectFromGameOrderTimeDesc : Const.dbSelectFromGameOrderLength);
			SQLiteDatabase db = MyUtil.getDB(context);
        	Cursor cursor = db.rawQuery(sql, null);
        	
        	if(cursor != null)
			{
				if (cursor.getCount() > 0)
				{
		            int i = cursor.getCount();
		            // For example, with 120 rows and a cap of 100 the array holds 100 entries.
		            if (i > Const.iMaxStatsRows) i=Const.iMaxStatsRows;
	                statsList = new GameStats[i];
	                cursor.moveToFirst();
	                
					while(true) 
					{
		        		int pos = cursor.getPosition();
			        	
		        		GameStats gs = new GameStats();
		        		// Entries are indexed by cursor position, which starts at 0, so the array
		        		// fills in query order.
		        		statsList[pos] = gs;
		        		gs.id = cursor.getLong(0);
		        		// A game counts as won only when column 1 holds -1.
		        		gs.iswon = cursor.getLong(1) == -1;
		        		gs.when = cursor.getLong(2);
		        		gs.glength = cursor.getLong(3);
		        		gs.userrank = cursor.getString(4);
		        		gs.username = cursor.getString(5);
		        		if (gs.username == null) gs.username = "";
		        		
						// The loop stops after the last row or as soon as the position reaches the
						// cap. With a cap of 100, position 100 ends the loop before it is read, so
						// the array index stays in range.
						if(cursor.moveToNext())
						{
							if (cursor.getPosition() >= Const.iMaxStatsRows) break;
						}
						else break;
					}
				}
				else
				{
					if (Const.logging)
						Log.i(Const.logTag,"Game stats: no rows retrieved.");
				}

				cursor.close();
			}
			else
			{
				if (Const.logging)
					Log.w(Const.logTag,"Game stats: error retrieving cursor!");
			}
			db.close();
        	return statsList;
        }
        
        @Override
		protected void onDestroy() 
		{
        	super.onDestroy();
        	try
        	{
	            // If there is no view with id nAll, unbindDrawables throws NullPointerException;
	            // it is printed rather than rethrown, so teardown continues.
	            unbindDrawables(findViewById(R.id.nAll));
        	}
        	catch (Exception e)
        	{
           		System.out.println(e.getMessage());
        	}
            System.gc();
		}

		/**
		 * Recursively clears each background drawable's callback, visiting children before their
		 * parent empties itself, so no drawable keeps pointing back at a removed view.
		 */
		private void unbindDrawables(View view)
		{
		    if (view.getBackground() != null)
		    {
		    	view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup)
		    {
		         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
		        {
		             unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        ((ViewGroup) view).removeAllViews();
		    }
		}
}
