package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's Application as the host starts it (Robolectric takes Test + the manifest's application
 * class name): the permissions the manifest asks for are granted before onCreate, as an install on a
 * device grants them, so that Application.initGoogleBilling reaches PaymentHelper.onAppInit.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		try {
			final PackageInfo lInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(this).grantPermissions(lInfo.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
