/*
 * Static helpers shared by the game: date arithmetic, a database opener with single-value query
 * helpers, saving a finished game into a temporary table and a game table, alert dialogs, screen
 * and box sizing, a 12/24-hour clock test and stripping of URL-significant characters. The query
 * helpers and saveGameAndBitmap() each open their own handle through getDB() and close it before
 * returning, so callers hold no database handle.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class MyUtil {

	/**
	 * Shared by getRandomIntBetween().
	 */
	static Random mRand = new Random();

	public static Date getMonday(Date today, boolean forceNextWeek) {
		Calendar now = Calendar.getInstance();
		int weekday = now.get(Calendar.DAY_OF_WEEK);
		if (weekday != Calendar.MONDAY) {
			//Move to next Monday if today is not Monday
			int days = (7 - weekday + 2) % 7;
			now.add(Calendar.DAY_OF_YEAR, days);
		} else {
			if (forceNextWeek) {
				// If today IS Monday, move to NEXT Monday.
				now.add(Calendar.DAY_OF_YEAR, 7);
			}
		}
		// The date is then cut to midnight using a fresh Calendar in the default time zone.
		now.setTime(getStartOfDay(now.getTime(), Calendar.getInstance()));
		return now.getTime();
	}

	public static Date getStartOfDay(Date day, Calendar cal) {
		// A null day means now; the passed Calendar is modified, with each time field set to its
		// minimum, i.e. midnight at the start of that day.
		cal.setTime(day == null ? new Date() : day);
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		return cal.getTime();
	}

	public static String getSignatureDate(long pWhen) {
		//return date signature string for file saving, eg.: "1995+03+04+09:10:00++"

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'+'MM'+'dd'+'HH':'mm':'ss");
		Calendar c = Calendar.getInstance();
		// SimpleDateFormat uses the default time zone, so the same timestamp can give different
		// names on devices set to different zones.
		c.setTimeInMillis(pWhen);
		return sdf.format(c.getTime()) + "++";
	}

	public static SQLiteDatabase getDB(Context c) {
		// Version 1 with empty onCreate and onUpgrade: the database file and its tables must
		// already exist, because nothing here creates or migrates them. Each call builds a new
		// helper and returns an open handle that the caller must close.
		SQLiteOpenHelper h = new SQLiteOpenHelper(c, Const.dbName, null, 1) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				//Not supported.
			}
			@Override
			public void onCreate(SQLiteDatabase db) {
				//Not used.
			}
		};
		return h.getWritableDatabase();
	}

	public static boolean isTableExists(Context c, String tableName) {
		boolean ret = false;
		try {
			SQLiteDatabase db= getDB(c);
			// Looks the name up in sqlite_master with a bound parameter; any exception is printed
			// and reported as false.
			Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					ret = true;
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return ret;
	}

	public static String getLanguageExtension() {
		// Any language other than French maps to "EN".
		return !Locale.getDefault().getLanguage().toUpperCase().equals("FR") ? "EN" : "FR";
	}

	/**
	 * Returns "" when the query yields no rows.
	 */
	public static String getQueryString(Context c, String sql) {
		String ret = "";
		SQLiteDatabase db= getDB(c);
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getString(0);
			}
			cursor.close();
		}
		db.close();
		return ret;
	}

	public static int getQueryInt(Context c, String sql) {
		// -1 stands for no row, so it can't be told apart from a stored -1; the same holds for
		// getQueryLong().
		int ret = -1;
		SQLiteDatabase db= getDB(c);
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return ret;
	}

	public static long getQueryLong(Context c, String sql) {
		long ret = -1;
		SQLiteDatabase db= getDB(c);
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		db.close();
		return ret;
	}

	public static long getNextGameID(Context c) {
		// COALESCE turns an empty table's NULL maximum into -1, so the first id is 0; with ids up
		// to 7 the next is 8. A result of -1 means the query returned no row.
		final String sql = "SELECT COALESCE(MAX(id), -1) + 1 FROM " + Const.dbGameTable + "";
		long l = getQueryLong(c, sql);
		if (l == -1) {
			if (Const.logging) Log.w(Const.logTag, "Get next ID: error in statement!");
		}
		return l;
	}

	public static int getRandomIntBetween(int first, int second) {
		// Both ends are inclusive and their order doesn't matter: (5, 2) gives 2 + nextInt(4),
		// i.e. 2 to 5.
		return (Math.min(first, second) + mRand.nextInt(Math.abs(second - first) + 1));
	}

	public static int getStatusbarHeight(Activity activity)  {
		//Status bar height in px, estimated from the screen density
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int statusBarHeight = 0;

		// Only three densities are mapped; any other density, higher ones included, falls back to
		// 25 px.
		switch (displayMetrics.densityDpi) {
		case 120: statusBarHeight = 19; break;  //ldpi
		case 160: statusBarHeight = 25; break;  //mdpi
		case 240: statusBarHeight = 38; break;  //hdpi
		default: statusBarHeight = 25; break;
		}
		return statusBarHeight;

	}

	public static HashMap<String, String> getQueryMap(String query)  {
		String[] params = query.split("&");
		HashMap<String, String> map = new HashMap<String, String>();
		for (String param : params)
		{
			// Each pair is split at "="; a repeated name keeps its last value.
			String name = param.split("=")[0];
			String value = param.split("=")[1];
			map.put(name, value);
		}
		return map;
	}

	public static void msg(Context context, String pMsg, String pOK, int pResIcon) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
		alert_box.setIcon(pResIcon);	
		alert_box.setMessage(pMsg );   
		// The OK button has an empty listener, so pressing it just dismisses the dialog.
		alert_box.setPositiveButton(pOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_box.show();	
	}

	public static void msg(Context context, String pMsg, String pOK) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
		alert_box.setMessage(pMsg );
		alert_box.setPositiveButton(pOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_box.show();
	}

	public static void saveGameAndBitmap(Context c, String pUsername, boolean pSuccess, Bitmap pBitmap, long pWhen, long pGameLength, int pUserRank) {
		// The same id keys the temporary row and the game row, so the two can be matched later.
		long id = MyUtil.getNextGameID(c);
		SQLiteDatabase db = MyUtil.getDB(c);
		SQLiteStatement insertStmt;
		
		//Insert bitmap and game data into tmp table
		insertStmt = db.compileStatement(Const.dbInsertIntoTmpTable);
		insertStmt.clearBindings();
		insertStmt.bindLong(1, id);
		if (pUsername != null) insertStmt.bindString(2, pUsername); else insertStmt.bindNull(2);
		// The bitmap is stored as PNG bytes, or as NULL when none is given.
		if (pBitmap != null) insertStmt.bindBlob(3, MyUtil.getBitmapAsBytes(pBitmap)); else insertStmt.bindNull(3);
		// A closed box is stored as -1 and a lost game as 0, the encoding the upload thread tests
		// with == -1.
		insertStmt.bindLong(4, (pSuccess ? -1 : 0));
		insertStmt.bindLong(5, pWhen);
		insertStmt.bindLong(6, pGameLength);
		insertStmt.executeInsert();
		insertStmt.close();
		
		// insert id and game stats into the game table
		insertStmt = db.compileStatement(Const.dbInsertIntoGameTable);
		insertStmt.clearBindings();
		insertStmt.bindLong(1, id);
		insertStmt.bindLong(2, (pSuccess ? -1 : 0));
		insertStmt.bindLong(3, pWhen);
		insertStmt.bindLong(4, pGameLength);
		// A rank of 0 is stored as NULL.
		if (pUserRank != 0) insertStmt.bindLong(5, pUserRank); else insertStmt.bindNull(5);
		if (pUsername != null) insertStmt.bindString(6, pUsername); else insertStmt.bindNull(6);
		insertStmt.executeInsert();
		insertStmt.close();

		db.close();
	}
	
	private static byte[] getBitmapAsBytes(Bitmap b) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}
	
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = 
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	public static void setImageViewActive(ImageView pImageView, boolean pActive, int pImageResId) {
		pImageView.setClickable(pActive);
		pImageView.setImageResource(pImageResId);
	}

	static Point getScreenDimensions(Context ctx) {
		Point size = new Point();
		try {
			// Any failure while reading the display falls back to the configured default size.
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			
			Display display = wm.getDefaultDisplay();
			size.x = display.getWidth();
			size.y = display.getHeight();
		} catch (Exception e) {
			//Assume normal dimensions for our box
			size.x = Const.origWidth;
			size.y = Const.origHeight;
		}
		return size;
	}

	static PointPlusFactor getBoxDimensions(Context ctx) {
		PointPlusFactor ret = new PointPlusFactor();
		Point size = getScreenDimensions(ctx);
		// Screen width picks one of three box sizes and scale factors: up to origWidthL gives 0.5,
		// up to origWidthM gives 1.0, anything wider 1.5. The height comes from the same tier, not
		// from the screen.
		if (size.x <= Const.origWidthL) {
			ret.x = Const.origWidthL;
			ret.y = Const.origHeightL;
			ret.setFactor(0.5F);
		} else if (size.x <= Const.origWidthM) {
			ret.x = Const.origWidthM;
			ret.y = Const.origHeightM;
			ret.setFactor(1.0F);
		} else {
			ret.x = Const.origWidthH;
			ret.y = Const.origHeightH;
			ret.setFactor(1.5F);
		}
		if (Const.logging) Log.i(Const.logTag, "BarImageView internal dimensions: " + Integer.toString(ret.x) + "x" + Integer.toString(ret.y));
		return ret;
	}

	private static boolean hasAmPmClock(Locale locale) {
		DateFormat stdFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US); 
		DateFormat localeFormat = DateFormat.getTimeInstance(DateFormat.LONG, locale);
		String midnight = "";
		try {
			// Midnight is parsed in US short form and reformatted in the locale's long form: a
			// 12-hour locale shows "12", while a 24-hour one shows 0 or 00. A parse failure leaves
			// the string empty and the result false.
			midnight = localeFormat.format(stdFormat.parse("12:00 AM"));
		} catch (ParseException e) {
			//Do nothing
		}
		return midnight.contains("12");
	}

	public static String getLocalizedTimeFormat() {
		// Examples: "h:mm a" renders 3:05 PM and "H:mm'h'" renders 15:05h.
		return (hasAmPmClock(Locale.getDefault())? "h:mm a" : "H:mm'h'");
	}

	public static String removeUnsafeChars(String s) {
		StringBuilder o = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (!isUnsafe(ch)) {
				o.append(ch);
			}
		}
		return o.toString();
	}

	private static boolean isUnsafe(char ch) {
		// Drops space and characters with special meaning in URLs and query strings, e.g. "a b&c"
		// becomes "abc".
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}
}
