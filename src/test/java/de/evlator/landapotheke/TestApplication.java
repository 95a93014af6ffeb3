package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application as the tests run it: Robolectric takes a class named Test&lt;name&gt; beside
 * the manifest's Application in its place. On a device the store grants the manifest's BILLING
 * permission at install; under Robolectric no package grants it, and Application.onCreate runs
 * before a test could. This grants it first, so initGoogleBilling reaches PaymentHelper.onAppInit.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions("com.android.vending.BILLING");
		super.onCreate();
	}
}
