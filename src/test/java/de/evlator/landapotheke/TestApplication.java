package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.Collection;

import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.payment.PaymentHelper;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.util.FileManager;

/**
 * The app's Application as the host starts it (Robolectric takes Test + the manifest's application
 * class name). Each test is a new start of the app's process: the static state an earlier test's
 * process left (listeners of its activities and stores, downloads still pooled for its main looper,
 * the store and file root on its files dir, the store's update counters) is dropped first. Then the
 * install-time permissions the manifest asks for are granted before onCreate, as an install on a
 * device grants them, so that Application.initGoogleBilling reaches PaymentHelper.onAppInit. The
 * runtime one (storage) stays for the app to ask for.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		try {
			final SparseArray<?> lPools = (SparseArray<?>) field(NetworkManager.class, "pools").get(null);
			for (int i = 0; i < lPools.size(); i++) {
				((SparseArray<?>) field(lPools.valueAt(i).getClass(), "tasks").get(lPools.valueAt(i))).clear();
			}
			((Collection<?>) field(CartInfoStore.class, "updateListener").get(null)).clear();
			((Collection<?>) field(PaymentHelper.class, "paymentHelperListeners").get(PaymentHelper.INSTANCE)).clear();
			field(FileManager.class, "instance").set(null, null);
			field(ApoSQLiteHelper.class, "m_pInstance").set(null, null);
			for (String lCounter : new String[] { "aDataBaseUpdatesStarted", "aDataBaseUpdatesFinished", "aDataBaseUpdatesNeeded", "aDataBaseUpdatesAborted" }) {
				field(ApoSQLiteHelper.class, lCounter).setInt(null, 0);
			}
			for (String lPermission : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
				if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(lPermission)) shadowOf(this).grantPermissions(lPermission);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	private static Field field(Class<?> pClass, String pName) throws NoSuchFieldException {
		final Field lField = pClass.getDeclaredField(pName);
		lField.setAccessible(true);
		return lField;
	}
}
