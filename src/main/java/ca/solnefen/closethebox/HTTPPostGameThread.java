/*
 * Uploads locally queued games to a server on a background thread. run() opens the database and
 * walks every row of the temporary table, copying each row's columns into the instance fields. It
 * then calls sendGame() and, only for games where the box was closed, sendBitmap(); both read
 * those fields rather than taking parameters. A row is deleted only when each request it needed
 * returned 0, so failed rows stay queued for a later run. Both senders judge success by searching
 * the response text for a keyword, not by HTTP status.
 */
package ca.solnefen.closethebox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HTTPPostGameThread extends ThreadWithResult {
	Context mContext;
	/**
	 * Per-row state: run() overwrites these fields before each sendGame()/sendBitmap() call, so
	 * the senders only ever see the current row's values.
	 */
	boolean mSuccess;
	String mUsername;
	long mWhen = 0;
	long mGLength = 0;
	byte[] mBitmap = null;

	public HTTPPostGameThread(Context pContext) {
		super();
		mContext = pContext;
	}

	@Override
	public void run() {
		result = 0;
		SQLiteDatabase db = MyUtil.getDB(mContext);

		final Cursor cursor = db.rawQuery(Const.dbSelectFromTmpTable, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					final long id = cursor.getLong(0);
					mUsername = cursor.getString(1);
					// A NULL name is replaced by the default so the URL encoding and the form
					// field never receive null.
					if (mUsername == null) mUsername = Const.sDefaultUsername;
					mBitmap = cursor.getBlob(2);
					// The success column holds -1 for a closed box and 0 otherwise, the same
					// encoding saveGameAndBitmap() writes.
					mSuccess = (cursor.getLong(3) == -1);
					mWhen = cursor.getLong(4);
					mGLength = cursor.getLong(5);
					
					//Send Game
					if (result == 0) result = sendGame();

					//Send Bitmap
					if ((result == 0) && (mSuccess)) result = sendBitmap();

					//on success: remove tmp row
					if (result == 0) deleteTmpRow(db, id); 

					// Clearing result after each row means a failed upload neither stops the loop
					// nor carries into the next row; the failed row just stays in the table, and
					// result is 0 when super.run() is reached.
					result = 0;
				} while ((cursor.moveToNext()) && (result == 0));
			} else {
				if (Const.logging) Log.i(Const.logTag, "HTTP Upload: no rows to upload.");
			}
			cursor.close();
		} else {
			if (Const.logging) Log.w(Const.logTag, "HTTP Upload: error retrieving cursor!");
		}
		// Closed only after the cursor, which reads from this database.
		db.close();

		super.run();
	}

	private void deleteTmpRow(SQLiteDatabase db, long pID) {
		// Deletes by the row's id; a count other than 1 means no row or several rows matched, and
		// this is only logged, not reported as a failure.
		int iCount = db.delete(Const.dbTmpTable, "id = " + Long.toString(pID), null);
		if (iCount != 1) {
			if (Const.logging) Log.w(Const.logTag, "HTTP Delete tmp row: Something went TERRIBLY WRONG! id " + Long.toString(pID) + " isn't unique! (" + Integer.toString(iCount) + " rows affected)");
		}
	}

	private int sendGame() {
		//params: closedBox (TRUE/FALSE), name

		//open a URL connection to the Servlet
		String sRes = "";  //variable to hold the entire resultset.
		// sStep names the phase in progress so an exception's log text tells where the request
		// failed.
		String sStep = "url";
		String sURL = Const.sHTTPServerGame;
		String username = mUsername;

		try {
			// If encoding throws, the raw name is sent unchanged.
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Example: a closed box by user "a b" gives "closedBox=TRUE&name=a+b".
		String parameterline = "closedBox=" + (mSuccess ? "TRUE" : "FALSE") + "&name=" + username;
		if (Const.logging) Log.i(Const.logTag, "HTTP Game parameter line: " + parameterline);

		//Create HttpURLConnection Object
		try {
			URL url = new URL(sURL);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			sStep = "connection settings";
			urlConn.setDoInput (true);
			urlConn.setDoOutput (true);
			urlConn.setUseCaches (false);

			//set request method to post
			sStep = "set request properties";
			urlConn.setRequestMethod("POST");
			//set request headers
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("User-Agent", Const.sHTTPUserAgent);
			// The encoded body is ASCII only, so its byte count equals its character count and
			// matches what writeBytes() sends, one byte per char.
			urlConn.setRequestProperty("Content-Length", Integer.toString(parameterline.getBytes().length));
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


			//send data to server as an output stream
			sStep = "write output stream";
			DataOutputStream dos = new DataOutputStream (urlConn.getOutputStream());
			dos.writeBytes(parameterline);
			dos.flush();
			dos.close();

			//get the Server's response, if any.
			sStep = "server response";
			String serverResponseMessage = urlConn.getResponseMessage();
			if (serverResponseMessage == null) serverResponseMessage = "";
			InputStream is = urlConn.getInputStream();
			if (is != null) {
				int ch = is.read();
				while(ch != -1) {
					// Each byte is appended as one char, so only single-byte text comes through
					// unchanged.
					sRes = sRes + (char)ch;
					ch = is.read();
				}
				is.close();
				if (Const.logging) Log.i(Const.logTag, "HTTP Game server returns: " + sRes);
			} else {
				sRes = "HTTP Game POST result error: server returns nothing.";
				if (Const.logging) Log.i(Const.logTag, sRes);
			}
			if (Const.logging) Log.i(Const.logTag, "HTTP Game server response: " + serverResponseMessage);
		} catch (Exception e) {
			String msg = e.getMessage();
			sRes = "HTTP Game error: (step '" + sStep +"')" + msg;
			if (Const.logging) Log.e(Const.logTag, sRes, e);
		}
		// Any response containing "success" in any letter case yields 0; otherwise the code is -1
		// for a closed-box game and -2 for a lost one. An exception's text is judged the same way.
		return (sRes.toLowerCase().indexOf("success") != -1 ? 0 : ((mSuccess) ? -1 : -2));
	}

	private int sendBitmap() {
		//post: userfile (multipart upload of the signature PNG)

		//open a URL connection to the Servlet
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "---------------------------14737809831466499882746641449";
		String username = mUsername;

		try {
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Example: game length 42 by user "bob" gives the signature date followed by "42-bob.png",
		// as in "...:ss++42-bob.png".
		String pathToOurFile = MyUtil.getSignatureDate(mWhen) + Long.toString(mGLength)
				+ "-" + username + ".png";
		if (Const.logging) Log.i(Const.logTag, "HTTP Signature file name: " + pathToOurFile);

		String sRes = "";  //variable to hold the entire resultset.
		String sStep = "url";
		String sURL = Const.sHTTPServerSignature;
		try {
			URL url = new URL(sURL);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			sStep = "connection settings";
			urlConn.setDoInput (true);
			urlConn.setDoOutput (true);
			urlConn.setUseCaches (false);

			//set request method to post
			sStep = "set request properties";
			urlConn.setRequestMethod("POST");
			//set request headers
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);


			//send data to server as an output stream
			sStep = "write output stream";
			DataOutputStream dos = new DataOutputStream (urlConn.getOutputStream());
			// Multipart body: opening boundary, the part header naming field userfile and the
			// file, a blank line, the raw PNG bytes, CRLF, then the closing boundary with trailing
			// "--". The boundary must match the one in the Content-Type header.
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\""
					+ pathToOurFile +"\"" + lineEnd);
			dos.writeBytes(lineEnd);
			// A NULL blob makes write() throw; the catch turns that into error text, so the method
			// returns -1 and the row stays queued.
			dos.write(mBitmap);
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			dos.close();

			//get the Server's response, if any.
			sStep = "server response";
			String serverResponseMessage = urlConn.getResponseMessage();
			if (serverResponseMessage == null) serverResponseMessage = "";
			InputStream is = urlConn.getInputStream();
			if (is != null) {
				int ch = is.read();
				while(ch != -1) {
					sRes = sRes + (char)ch;
					ch = is.read();
				}
				is.close();
				if (Const.logging) Log.i(Const.logTag, "HTTP Signature Server returns: " + sRes);
			} else {
				sRes = "HTTP Signature POST result error: Server returns nothing.";
				if (Const.logging) Log.i(Const.logTag, sRes);
			}
			if (Const.logging) Log.i(Const.logTag, "HTTP Signature Server response: " + serverResponseMessage);
		} catch (Exception e) {
			String msg = e.getMessage();
			sRes = "HTTP Signature error: (step '" + sStep +"')" + msg;
			if (Const.logging) Log.e(Const.logTag, sRes, e);
		}

		// Only the word "error" marks failure here, so an empty or unrelated response returns 0;
		// the text built in the catch always contains "error".
		return (sRes.toLowerCase().indexOf("error") != -1 ? -1 : 0);
	}
}
