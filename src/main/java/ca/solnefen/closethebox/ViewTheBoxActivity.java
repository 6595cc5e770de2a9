/*
 * Shows one of two remote score pages, the last 50 or the fastest 50, in a WebView, switched by
 * two buttons. A progress dialog is shown while a page loads and dismissed when it finishes. Until
 * the first page finishes, each page start launches a watchdog thread that closes the screen after
 * 30 seconds. mTimeout marks that window, and mIsLast50 records which button stays highlighted.
 * onDestroy interrupts the last watchdog and clears the view tree's drawables.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ViewTheBoxActivity extends Activity {
	/**
	 * True from onCreate until the first onPageFinished. Watchdog threads also read it, and once
	 * it is false later page loads start no timer.
	 */
	boolean mTimeout = false;
	boolean mPossibleClick = false;
	boolean mIsLast50 = true;
	Thread thread;
	
	WebView myWebView;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_the_box);
        myWebView = (WebView) findViewById(R.id.webview);
        //Need different initial scale for the two webview_size (banner vs tablet)
		boolean isBanner = getResources().getString(R.string.adsize).equalsIgnoreCase("banner");
        // Any adsize other than banner gets a 200 percent starting zoom.
        if (!isBanner) myWebView.setInitialScale(200);

     // Creating the progress dialog
        final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
        Button buttonCancel = (Button) findViewById(R.id.nButtonCancel);  
		final Button buttonLast50 = (Button) findViewById(R.id.nLast50);
		final Button buttonFastest50 = (Button) findViewById(R.id.nFastest50);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	if (Const.logging) Log.i(Const.logTag,"ViewTheBox cancel!");
    			finish();
    			overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_from_middle);
            }
        });
		buttonLast50.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	dialog.show();
            	myWebView.clearView();
            	myWebView.loadUrl(Const.sWebViewBoxLast50);
            	mIsLast50 = true;
            	// The pressed state marks the selected list, and onPageFinished sets it again from
            	// mIsLast50.
            	buttonFastest50.setPressed(false);
            	buttonLast50.setPressed(true);
            }
        });
		buttonLast50.setPressed(true);
		buttonFastest50.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	dialog.show();
            	myWebView.clearView();
            	myWebView.loadUrl(Const.sWebViewBoxFastest50);
            	mIsLast50 = false;
            	buttonLast50.setPressed(false);
            	buttonFastest50.setPressed(true);
            }
        });
		
		// Set before the client is attached, so the initial load below is covered by the watchdog.
		mTimeout = true;

        myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (Const.logging) Log.i(Const.logTag,"onPageStarted");

				  // Close the screen if the first page has not finished loading within 30 seconds
				  if (mTimeout) {
					  // Every page start before the first finish starts its own watchdog. After
					  // 30000 ms it dismisses the dialog and closes the screen on the UI thread,
					  // but only if still unfinished. onDestroy interrupts the last one started, which
					  // then ends.
					  thread = new Thread(new Runnable() {
						    public void run() {
								try {
									Thread.sleep(30000);
								} catch (InterruptedException e) {
									e.printStackTrace();
									return;
								}
							    if (mTimeout) {
									runOnUiThread(new Runnable() {
									    public void run() {
											dialog.dismiss();
											finish();
									    }
								   });
							    }
						    }
						  });
					  thread.start();
                  }
			}

			public void onPageFinished(WebView view, String url) {
                if (Const.logging) Log.i(Const.logTag,"onPageStarted");
            	// Clearing the flag stops new watchdogs from starting, and any watchdog still
            	// sleeping then skips closing the screen.
            	mTimeout = false;
            	dialog.dismiss();
            	view.refreshDrawableState();
            	view.invalidate();
            	if (mIsLast50)
            		buttonLast50.setPressed(true);
            	else
            		buttonFastest50.setPressed(true);
			}
        });

        // The first page is the last-50 list, which matches the button marked pressed above.
        myWebView.loadUrl(Const.sWebViewBoxLast50);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    @Override
	protected void onDestroy() {
		// Interrupting the most recently started watchdog makes it return early instead of later
		// finishing an activity that has been destroyed.
		if (thread != null)	{
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
    	try {
            unbindDrawables(findViewById(R.id.nAll));
    	}
    	catch (Exception e) {
       		System.out.println(e.getMessage());
    	}
        System.gc();
	}

	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	             unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

}
