package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * The app's Application as the host starts it (Robolectric takes Test + the manifest's application
 * class name): the install-time permissions the manifest asks for are granted before onCreate, as
 * an install on a device grants them, so that Application.initGoogleBilling reaches
 * PaymentHelper.onAppInit. The runtime one (storage) stays for the app to ask for.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		try {
			for (String lPermission : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
				if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(lPermission)) shadowOf(this).grantPermissions(lPermission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
