/*
 * Turns incoming links into a detail view. A custom-scheme link, or an https link on the app's
 * host, yields a type name and a numeric id; when both are valid, MainActivity is started with the
 * type's ordinal and the id. The activity finishes in every case and never stays on screen.
 */
package de.evlator.landapotheke;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.evlator.landapotheke.data.EntityDetailType;

import java.util.List;
import java.util.Locale;

public class LinkReceiverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null discards any saved state; this activity keeps none.
		super.onCreate(null);

		int id = 0;
		EntityDetailType detailType = null;

		Intent intent = getIntent();
		if( intent != null ){
			Uri uri = intent.getData();
			if( uri != null ){
				String scheme = uri.getScheme();
				List<String> pathParts = null;
				String strId = null;
				String sType = null;
				if("pitlandapotheke".equalsIgnoreCase(scheme)){
					// Example: pitlandapotheke://article/111319
					pathParts = uri.getPathSegments();
					sType = uri.getHost();
					// Custom scheme: the host names the type and exactly one path segment holds
					// the id.
					if(sType != null && pathParts.size() == 1 ){
						strId = pathParts.get(0);
					}
				}
				else if("https".equalsIgnoreCase(scheme) && "mobile.app.example".equalsIgnoreCase(uri.getHost())){
					// Example: https://mobile.app.example/show/article/111319
					pathParts = uri.getPathSegments();
					// Web form: exactly three segments, the first being "show".
					if( pathParts.size() == 3 && pathParts.get(0).equals("show")){
						sType = pathParts.get(1);
						strId = pathParts.get(2);
					}
				}

				if( strId != null && sType != null ){
					try{
						id = Integer.parseInt( strId );
						// Ids of zero or below are ignored.
						if( id > 0 ){
							// Upper-casing with an English locale makes "article" become "ARTICLE"
							// whatever the device locale; an unknown name throws and is swallowed
							// below.
							detailType = EntityDetailType.valueOf(sType.toUpperCase(Locale.ENGLISH));
							if ( detailType != EntityDetailType.OTHER){
								startActivity( new Intent(this, MainActivity.class)
								.putExtra("detailType", detailType.ordinal())
								.putExtra("detailId", id)
								.setPackage(getPackageName())
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
							}
						}
					}
					catch (Throwable t) {
						// nothing to do
					}
				}

			}
		}
		setResult( RESULT_OK );
		finish();
	}
}
