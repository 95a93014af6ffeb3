/*
 * Full-screen gallery that pages through images held by a PagesAdapter kept in Application.
 * onResume fetches that adapter, connects it to the gallery view at the image id from the intent
 * and shows an optional title. It finishes at once when either the adapter or the view is missing.
 * Every back path runs through onBackPressed, which disconnects the adapter and clears the shared
 * gallery data before leaving.
 */
package de.evlator.landapotheke;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.model.PagesAdapter;
import de.evlator.landapotheke.ui.TextView;

import dalvodex.landapotheke.R;

public class GalleryActivity extends AbstractActivity {

    private static final String PROP_IMAGE_ID = "image_id";

    private static final String PROP_TITLE_NAV_TOP = "title_nav_top";

    private View aGallery;

    private PagesAdapter aPagesAdapter;

    private TextView aTopBarText;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
        aTopBarText = (TextView) findViewById(R.id.navigation_top_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // -1 when the intent carries no image id; connectToView receives it unchanged.
        int imageId = getIntent().getIntExtra(PROP_IMAGE_ID, -1);

        aPagesAdapter = Application.getPagesAdapter( this );
        aGallery = findViewById( R.id.gallery );
        if( aPagesAdapter != null && aGallery != null ){
            // Stores the adapter on the view as its tag before connecting the two.
            aGallery.setTag(aPagesAdapter);
            aPagesAdapter.connectToView( aGallery, imageId );
        }
        else {
            // Without an adapter or a gallery view there is nothing to show, so the activity
            // closes.
            finish();
        }

        String title = getIntent().getStringExtra(PROP_TITLE_NAV_TOP);
        if ((title != null) && !title.isEmpty()){
            if (aTopBarText != null){
                aTopBarText.setText(title);
            }
        }
	}

	@Override
    public void showDetailView(EntityDetailType entityType, int detailId) {
        // Intentionally empty
    }

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
	}

    public static Intent createGalleryIntent( final Context ctx, final int imageId, final String topBarText ){
        Intent intent = new Intent( ctx, GalleryActivity.class );
        // Limiting the intent to this app's package keeps it from resolving to another app.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra( PROP_IMAGE_ID, imageId);
        // An empty title is left out, matching the check in onResume.
        if (topBarText != null && !topBarText.isEmpty()){
            intent.putExtra(PROP_TITLE_NAV_TOP, topBarText);
        }
        return intent;
    }

	@Override
	public void onBackPressed() {
		// Clearing comes before super, so the adapter is released while the activity still exists.
		clearData();
		super.onBackPressed();
	} 
	
	/**
	 * Both view handlers leave through onBackPressed, so each one clears the gallery data.
	 */
	public void hideGallery( View v ){
		onBackPressed();
	}
	
	public void doHistoryBack( View v) {
		onBackPressed();
	}

	private void clearData(){
		if( aPagesAdapter != null ){
			aPagesAdapter.disconnect();
		}
		Application.clearGalleryData( this );
	}

}
