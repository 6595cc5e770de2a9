/*
 * Collects a drawn signature and a username for a finished game and saves them together. onCreate
 * reads the game values from the launching intent and the last username from this activity's
 * preferences. It then pads the root view so the play area is exactly 3:2 and sizes the drawing
 * area, buttons and name field as fractions of that area. Cancel, OK and the username prompt each
 * save through MyUtil.saveGameAndBitmap and then call setResultAndFinish. setResultAndFinish
 * stores a nonblank name, returns RESULT_OK and closes the screen.
 */
package ca.solnefen.closethebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SignTheBoxActivity extends Activity {

	ImageView mBoxAll;
	Button mOK;
	Button mClear;
	Button mCancel;
	DrawView mDrawArea;
	TextView mTSignHere;
	TextView mTUsername;
	
	// handle arguments
	long mWhen = 0;
	/**
	 * Intent extras, each 0 if absent, passed unchanged to every saveGameAndBitmap call.
	 */
	long mTime = 0;
	int mUserRank = 0;
	/**
	 * Blank until preferences or the dialog supply a name; setResultAndFinish writes it back to
	 * the same preference store when nonblank.
	 */
	String mUsername = "";
	
	boolean mFinishedProperly = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_the_box);
		
		// retrieve arguments
		Intent i = getIntent();
		mWhen = i.getLongExtra("when", 0);
		mTime = i.getLongExtra("time", 0);
		mUserRank = i.getIntExtra("user_rank", 0);
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		mUsername = settings.getString("username", "");
		
		mBoxAll = (ImageView) findViewById(R.id.nBoxAll);
		mOK = (Button) findViewById(R.id.nButtonOK);
		mClear = (Button) findViewById(R.id.nButtonClear);
		mCancel = (Button) findViewById(R.id.nButtonCancel);
		mDrawArea = (DrawView) findViewById(R.id.nDrawArea);
		mDrawArea.setActivity(this);
		mTSignHere = (TextView) findViewById(R.id.tSignHere);
		mTUsername = (TextView) findViewById(R.id.tUsername);
		
		mTUsername.setText(mUsername);

		final int dX;
		final int dY;
		
		// Adjust box size to screen dimensions and padding
		View nAll = findViewById(R.id.nAll);
		Display display = getWindowManager().getDefaultDisplay();
		dX = display.getWidth();
		// accounts for the status bar that is "seen" but unusable
		dY = display.getHeight() - MyUtil.getStatusbarHeight(SignTheBoxActivity.this);
		// Set padding to make the background box of the activity the correct ratio
		// determine by the smaller of vertical or horizontal dimension;
		// determines new play dimension
		int padX = 0;
		int padY = 0;
		// Example: 800x480 gives 1600 against 1440, so it is not 3:2; the ratio is 1.67, so padX =
		// (800-720)/2 = 40, leaving a 720x480 box. A 480x800 screen gives padY = 400-160 = 240,
		// leaving a 480x320 box.
		if (!(dX * 2 == dY * 3)){ // integer check for an exact 3:2 ratio
			if((1f*dX)/dY > 1.5) {
				// horizontal too wide relative to vertical
				// measure left to right
				padX = (int) (((float) (dX - (1.5 * dY)))/2f);
				padY = 0;
			} else if ((1f*dX)/dY < 1.5) {
				// vertical too big
				// measured top to bottom
				padX = 0;
				padY = (int) ((1f * dY)/2 - (1f * dX)/3);
			}
		}
		if(Const.logging) Log.i(Const.logTag,"determined box padding. left+right: "+Integer.toString(padX)+". top+bottom: "+Integer.toString(padY)+".");
		nAll.setPadding(padX, padY, padX, padY);
		// determine new play space and define absolutes accross the bottom and right and margins accordingly in xml
		final int boxWidth = dX-(padX*2);
		final int boxHeight = dY-(padY*2);
		//Change all the width and heights of areas
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDrawArea.getLayoutParams();
		// The drawing area is inset 1/12 at the sides and 1/30 at the top, and it leaves the
		// bottom 1/3.3 of the box for the buttons and the name.
		lp.setMargins(boxWidth/12,boxHeight/30,boxWidth/12,(int)(boxHeight/3.3f));
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTSignHere.getLayoutParams();
		lp2.setMargins(0,boxHeight/4,0,0);
		mOK.getLayoutParams().width = boxWidth/4;
		mOK.getLayoutParams().height = (int)(boxHeight/8f);
		mCancel.getLayoutParams().width = boxWidth/4;
		mCancel.getLayoutParams().height = (int)(boxHeight/8f);
		mClear.getLayoutParams().width = boxWidth/4;
		mClear.getLayoutParams().height = (int)(boxHeight/8f);
		//username textview height
		int uHeight = (int) ((boxHeight/3.3f - boxHeight/8) - ((RelativeLayout.LayoutParams)mOK.getLayoutParams()).bottomMargin);
		mTUsername.getLayoutParams().height = uHeight<0?0:uHeight;
		
		mClear.setLongClickable(true); 
		
		mClear.setClickable(true);
		
		mClear.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(Const.logging) Log.i(Const.logTag,"undo!");
				mDrawArea.undo();
			}	
		});
		
		// Returning true consumes the long press, so the tap listener's undo does not also run
		// after a full clear.
		mClear.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				if(Const.logging) Log.i(Const.logTag,"clear!");
				mDrawArea.clear();
				return true;
			}
		});
		
		mCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(Const.logging) Log.i(Const.logTag,"cancel!");
				// save the game with an empty signature
				Bitmap b = getEmptyBitmap();
				// Cancel still saves the game, using the default name and a fully transparent
				// image of the normal signature size.
				MyUtil.saveGameAndBitmap(getApplicationContext(), Const.sDefaultUsername, true, b, mWhen, mTime, mUserRank);
				setResultAndFinish();
			}	
		});
		
		mOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(Const.logging) Log.i(Const.logTag,"save!");
				promptForUsernameAndSaveSignature(true);
			}	
		});
		
		mTUsername.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(Const.logging) Log.i(Const.logTag,"username!");
				promptForUsernameAndSaveSignature(false);
			}	
		}); 	
		
		mFinishedProperly = false;
		
	}
	
	/**
	 * With pIsDone true the signature is saved, directly if a nonblank name is known and otherwise
	 * after the dialog. With pIsDone false the dialog only edits the name and nothing is saved.
	 */
	private void promptForUsernameAndSaveSignature(final boolean pIsDone) {
		// remove background, for aesthetics
		if(pIsDone) mDrawArea.setBackgroundColor(Color.TRANSPARENT);
		if (!mUsername.trim().equals("") && pIsDone){
			// The drawing is scaled to the fixed signature size, so every saved image has the same
			// dimensions.
			Bitmap b = Bitmap.createScaledBitmap(mDrawArea.getDrawingCache(false), Const.drawSignatureWidth, Const.drawSignatureHeight, true);
			MyUtil.saveGameAndBitmap(getApplicationContext(), mUsername.trim(), true, b, mWhen, mTime, mUserRank);			
			setResultAndFinish();					
		} else {
			// alert dialog to set username
			AlertDialog.Builder alert = new AlertDialog.Builder(SignTheBoxActivity.this);
			alert.setMessage(R.string.whatsyourname);
			final EditText input = new EditText(SignTheBoxActivity.this);                             
			input.setText(mUsername.trim());
			alert.setView(input);
			alert.setPositiveButton(getResources().getString(R.string.l_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					mUsername = input.getText().toString();
					if(mUsername==null) mUsername="";
					try {
						mUsername = mUsername.replaceAll("(\\r|\\n)", " ");
						mUsername = mUsername.replace("-", "_").trim(); // no dashes allowed in user name
						// For input shorter than 42 characters, substring throws. The empty catch
						// then keeps the already cleaned name, so only longer names are cut.
						mUsername = mUsername.substring(0,42); // cut to 42 characters
					} catch (Exception e) {
					}
					mTUsername.setText(mUsername);
					dialog.dismiss();
					if(pIsDone) {
						Bitmap b = Bitmap.createScaledBitmap(mDrawArea.getDrawingCache(false), Const.drawSignatureWidth, Const.drawSignatureHeight, true);
						// A blank entry falls back to the default name, so a saved game never has
						// an empty username.
						MyUtil.saveGameAndBitmap(getApplicationContext(), mUsername.trim().equals("")?Const.sDefaultUsername : mUsername, true, b, mWhen, mTime, mUserRank);
						setResultAndFinish();
					}
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.l_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// This branch runs with pIsDone only when no name was known, so the default
					// name is used.
					if(pIsDone) {
						Bitmap b = Bitmap.createScaledBitmap(mDrawArea.getDrawingCache(false), Const.drawSignatureWidth, Const.drawSignatureHeight, true);
						MyUtil.saveGameAndBitmap(getApplicationContext(), Const.sDefaultUsername, true, b, mWhen, mTime, mUserRank);
						setResultAndFinish();
					}
				}
			});
			alert.show();
		}
	}

	/**
	 * Every save path ends here, so the result is set and the name is stored only after the game
	 * has been written.
	 */
	private void setResultAndFinish() {
		mFinishedProperly = true;
		// username
		if(!mUsername.trim().equals("")){
			SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("username", mUsername.trim());
			// Commit the edits!
			editor.commit();
		}
		Intent res = new Intent();
		setResult(RESULT_OK, res);		
		finish();
		// Called right after finish so that the exit uses these animations instead of the default
		// transition.
		overridePendingTransition(R.anim.grow_from_middle,R.anim.shrink_from_middle);
	}
	
	private Bitmap getEmptyBitmap() {
    	Bitmap b = Bitmap.createBitmap(Const.drawSignatureWidth, Const.drawSignatureHeight, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.TRANSPARENT);
		return b;
	}
	
	/**
	 * Back is ignored, so the screen can only be left through a path that saves the game.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	    try {
			// Exceptions from the teardown are only printed, so onDestroy always completes.
			unbindDrawables(findViewById(R.id.nAll));
	    } catch (Exception e){
	    	System.out.println(e.getMessage());
	    }
	    System.gc();
	}

	/**
	 * Works depth first: each background's callback is cleared, each child is handled, and then
	 * the group's children are removed, so the view tree keeps no hold on the drawables.
	 */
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
