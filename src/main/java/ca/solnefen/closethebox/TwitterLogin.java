/*
 * Runs the Twitter sign-in page in a WebView and returns the OAuth result to the caller. The page
 * address comes from the auth_url extra, which must be present. Page starts, load errors and
 * resource loads are each checked for a URL that begins with the callback address. A matching URL
 * is parsed: a denied parameter finishes the activity with RESULT_CANCELED, and otherwise it
 * finishes with RESULT_OK plus oauth_token and oauth_verifier extras.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterLogin extends Activity {
    public static final String TAG = TwitterLogin.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		WebView twitterLogin = (WebView) findViewById(R.id.twitterlogin);
		twitterLogin.getSettings().setJavaScriptEnabled(true);
		
		twitterLogin.setWebViewClient(new WebViewClient(){
			
			// For example, a callback ending in ?oauth_token=a&oauth_verifier=b returns "a" and
			// "b"; a missing parameter is returned as null.
			public void retrieveOauthInfosAndFinish(String url) {
                if (Const.logging) Log.i(Const.logTag,"Twitter web url: "+url);
                Uri uri = Uri.parse(url);
                if (Const.logging) Log.v(TAG, url);

                //Twitter auth is denied 
                if (uri.getQueryParameter("denied") != null) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                //Twitter auth is accepted
                else {
                    String oauthToken = uri.getQueryParameter("oauth_token");
                    String oauthVerifier = uri.getQueryParameter("oauth_verifier");

                    // The result extras are added to the intent that started this activity and
                    // sent back in it.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("oauth_token", oauthToken);
                    returnIntent.putExtra("oauth_verifier", oauthVerifier);

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url,Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                if (Const.logging) Log.i(Const.logTag,"Twitter: onPageStarted fired. Url= "+url);
                if (url != null && url.startsWith(Const.sTwitterCallbackURL)) {
                    retrieveOauthInfosAndFinish(url);
                }
            }
		    @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
                if (Const.logging) Log.i(Const.logTag,"Twitter: onReceivedError fired. Url= "+failingUrl);
		        // An error on the callback URL still carries the query parameters, so it is parsed
		        // like a normal callback; an error on any other page cancels the login.
		        if (failingUrl != null && failingUrl.startsWith(Const.sTwitterCallbackURL)) {
                    retrieveOauthInfosAndFinish(failingUrl);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
			@Override
			public void onLoadResource(WebView view, String url) {
				if (Const.logging) Log.i(Const.logTag,"Twitter web url: "+url);
		         if(url != null && url.startsWith(Const.sTwitterCallbackURL)) {
		        	 retrieveOauthInfosAndFinish(url);
		        	 
		         } else {
		           super.shouldOverrideUrlLoading(view, url);
		         }
			}
			
		});
		if (Const.logging) Log.i(Const.logTag,"Twitter auth_url: "+getIntent().getExtras().getString("auth_url"));
		twitterLogin.loadUrl(getIntent().getExtras().getString("auth_url"));
	}
}
