/*
 * Fills one list row per GameStats entry with the game's date and time, the player's name or rank,
 * the game length in seconds and a won, neutral or lost face. Rows are recycled through a
 * StatsHolder kept in the view tag, so child views are looked up only when a row is first
 * inflated.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsAdapter extends ArrayAdapter<GameStats>
{	
	int layoutResourceId;
	Context context;
	GameStats data[] = null;
	
	public StatsAdapter(Context context, int layoutResourceId, GameStats[] data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		StatsHolder holder = null;
		
		if(row == null)
		{
			// The context given to the constructor must be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new StatsHolder();
			holder.tStatsDate = (TextView) row.findViewById(R.id.t_stats_date);
			holder.tStatsUsername = (TextView) row.findViewById(R.id.t_stats_username);
			holder.tStatsTime = (TextView) row.findViewById(R.id.t_stats_time);
			holder.iStatsWonLost = (ImageView) row.findViewById(R.id.i_stats_wonlost);
			
			row.setTag(holder);
		}
		else
		{
			holder = (StatsHolder)row.getTag();
		}
		
		GameStats ds = data[position];
		
		try
		{
			// Date and time go on two lines, both taken from the millisecond timestamp when: the
			// date in the device's short format and the time in the format from MyUtil.
			holder.tStatsDate.setText(DateFormat.getDateFormat(context).format(new Date(ds.when)) + "\n" + new SimpleDateFormat(MyUtil.getLocalizedTimeFormat()).format(new Date(ds.when)));
			// A name takes precedence over a rank. With no name, a rank of 5 shows as "   (5/9)",
			// and with neither the field is blank.
			if (ds.username == null || ds.username.equals("")) {
				if (ds.userrank == null || ds.userrank.equals("")) {
					holder.tStatsUsername.setText("");
				} else {
					holder.tStatsUsername.setText("   (" + ds.userrank + "/9)");
				}
			} else {
				holder.tStatsUsername.setText(ds.username);
			}
			// glength is in milliseconds, so 12340 becomes 12.34 and is shown as "12.34s".
			float f = ds.glength / 1000f;
			// An empty rank counts as 0; any other rank that is not an integer throws
			// NumberFormatException, which blanks the row below. A lost game with rank above 6 shows the neutral face.
			int r = 0; if (ds.userrank != null && !ds.userrank.equals("")) r = Integer.parseInt(ds.userrank);
			holder.tStatsTime.setText(String.format("%.2f", f) + "s");
			holder.iStatsWonLost.setImageResource(ds.iswon ? R.drawable.smile_won : r > 6 ? R.drawable.smile_neutral : R.drawable.smile_lost);
		}
		catch (Exception e)
		{
			// Any failure while filling blanks every field and shows the empty image, so a
			// recycled row never keeps stale text.
			holder.tStatsDate.setText("");
			holder.tStatsUsername.setText("");
			holder.tStatsTime.setText("");
			holder.iStatsWonLost.setImageResource(R.drawable.empty);
		}
		
        return row;
	} 
	
	static class StatsHolder
	{
		TextView tStatsDate;
		TextView tStatsUsername;
		TextView tStatsTime;
		ImageView iStatsWonLost;
	}
}
