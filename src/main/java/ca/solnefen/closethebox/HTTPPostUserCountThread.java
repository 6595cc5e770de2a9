/*
 * Fetches one count from the server on a background thread, and run() stores it in result.
 * getUserCountFromServer() sends a form POST with an empty body, reads the response body as text
 * and parses it as an integer.
 */
package ca.solnefen.closethebox;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPPostUserCountThread extends ThreadWithResult {
	Context mContext;  //No need, but keep anyway
	long mUserCountResult = 0;  //No need, but keep anyway
	
	public HTTPPostUserCountThread(Context pContext) {
		super();
		mContext = pContext;
	}

	@Override
	public void run() {
		result = getUserCountFromServer();
		
		super.run();
	}

	private int getUserCountFromServer() {
		String sRes = "";
		String parameterline = "";
		int res;

		//open a URL connection to the Servlet
		String sStep = "url";
		//Create HttpURLConnection Object
		try {
			URL url = new URL(Const.sHTTPCountBoxClosed);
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
			// The body is empty, so Content-Length is 0.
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
					// Bytes are appended one per char, so any whitespace or newline the server
					// sends stays in the text that is parsed below.
					sRes = sRes + (char)ch;
					ch = is.read();
				}
				is.close();
				if (Const.logging) Log.i(Const.logTag, "HTTP UserCount server returns: " + sRes);
			} else {
				sRes = "HTTP UserCount POST result error: server returns nothing.";
				if (Const.logging) Log.i(Const.logTag, sRes);
			}
			if (Const.logging) Log.i(Const.logTag, "HTTP UserCount server response: " + serverResponseMessage);
		} catch (Exception e) {
			String msg = e.getMessage();
			sRes = "HTTP UserCount error: (step '" + sStep +"')" + msg;
			if (Const.logging) Log.e(Const.logTag, sRes, e);
		}
			res = 0;
			try {
				// Returns -1 when the response or the exception text contains "error". Otherwise
				// the text must be a bare integer: "37" gives 37, while "", " 37" or "37\n" fail
				// to parse and leave 0.
				if ((sRes.toLowerCase().indexOf("error") != -1)) res = -1; else res = Integer.valueOf(sRes);
			} catch (NumberFormatException e) {
				if (Const.logging) Log.v(Const.logTag, "HTTP UserCount: Could not read number from string!");
			}
		return res;
	}
}
