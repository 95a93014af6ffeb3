/*
 * Popup that invites the user to rate the app. onCreate makes the window focusable, tries to close
 * it on touches outside and wires the yes and no buttons. onResume records that the hint was shown
 * and sends a page view and an open event. Yes opens the store link from resources and no just
 * closes; each sends a click event first, and both finish the popup. The static startActivity
 * launches it from any thread by reposting to the main looper.
 */
package de.evlator.landapotheke;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.lang.reflect.Method;

public class RatingInvitationActivity extends Activity {

	private static final String TRACK_EVENT_ACTION_OPEN = "Show_Rating_Hint";
	private static final String TRACK_EVENT_ACTION_CLICK = "Click";

	private static final String TRACK_EVENT_LABEL_LAYER = "Layer";
	private static final String TRACK_EVENT_LABEL_SHOW = "Yes_Rate_App";
	private static final String TRACK_EVENT_LABEL_CLOSE = "No_Thanks";

	private static final String TRACK_EVENT_CATEGORY = "Rating";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// Clearing this flag lets the popup window take focus and input.
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );

		// close the popup on touches outside, where the window supports it
		final Window w = getWindow();
		if( w != null ){
			try {
				// Looked up by reflection, so a window class without this method keeps its default
				// and the failure is ignored.
				Method m = w.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
				m.invoke(w, true);
			}
			catch( Throwable t ){
				// ignore
			}
		}

		setContentView( R.layout.popup_rating_invitation );

		View button = findViewById(R.id.popupdialog_button_yes);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					onRedirect(v);
				}
			});
		}
		button = findViewById(R.id.popupdialog_button_no);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					onClose(v);
				}
			});
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Recorded on every resume, not only the first one.
		Application.setRatingInfoShown( this );
		
		final Application app = (Application) getApplication();

		app.trackPageView(this, "RatingInfoView", null);
        ((Application) getApplication()).trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER);
    }

	private void onRedirect( View v ){
        ((Application) getApplication()).trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_SHOW);

		final String url = getResources().getString( R.string.play_store_link );
		// An empty store link skips the launch, but the popup still closes.
		if( url != null && url.length() > 0 ){
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// EXTRA_APPLICATION_ID lets a browser reuse one window for links coming from this
				// app.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// When no app can open the link, it is logged and the popup closes anyway.
				Log.e(this, e);
			}
		}
		finish();
	}
	
	public void onClose( View v ){
        ((Application) getApplication()).trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE);
		finish();
	}
	
	public static boolean startActivity( final Context ctx ){
		if( ctx != null ){
			// Launching is skipped when the caller is this popup itself, so it does not stack on
			// itself. That case still returns true; false means only a null context.
			if( ctx == ctx.getApplicationContext() || !(ctx instanceof RatingInvitationActivity) ){
				// Off the main thread, the call reposts itself to the main looper and runs again
				// there.
				if( ctx.getMainLooper().getThread() != Thread.currentThread() ){
					new Handler(ctx.getMainLooper()).post(new Runnable(){
						@Override
						public void run() {
							RatingInvitationActivity.startActivity( ctx );
						}
					});
				}
				else {
					final Intent intent = new Intent(ctx, RatingInvitationActivity.class);
					// Only an activity can start another in its own task.
					if( !(ctx instanceof Activity) ){
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					ctx.startActivity(intent);
				}
				return true;
			}
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	private static boolean isDestroyed_JellyBeanMR1(Activity activity) {
		// isDestroyed exists only from API level 17; the annotation silences the lint check, so
		// this must only run on API 17 or later.
		return activity.isDestroyed();
	}
}
