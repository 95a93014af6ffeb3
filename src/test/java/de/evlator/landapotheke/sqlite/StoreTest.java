/*
 * Tests ApoSQLiteHelper's store through SplashActivity and by calling its private update task
 * directly. setUp opens the store for the test's application and lowers the app's log threshold,
 * so the download log lines reach ShadowLog, where downloads() collects the fetched URLs; tearDown
 * restores WARN. The static started, finished, needed and aborted fields are bit masks keyed per
 * update kind and are read and reset by reflection. update() clears a kind's bit in the finished
 * and aborted masks, runs PerformUpdateDB with a body and waits until one of the two masks has the
 * bit again. The tests cover the splash's full update, the offline and the rotated splash, an
 * update limited to kinds changed since a stored time, and how the store replaces kinds, resolves
 * keys and marks entries known.
 */
package de.evlator.landapotheke.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.SplashActivity;
import de.evlator.landapotheke.TestSupport;
import de.evlator.util.Log;

/**
 * J02, the splash screen's store update, and the rules of the native store behind ApoSQLiteHelper.
 * ApoSQLiteHelper is a process-wide singleton with static update state: each test starts it anew
 * on its own Application (and so on a new, empty store file).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Prefix of the app's download log line. downloads() keeps the URL that follows it.
	 */
	private static final String DOWNLOAD = "Downloading JSON from: ";
	private Context aApp;
	private ApoSQLiteHelper aHelper;
	/**
	 * The url_base string. Store lookups must find the same document with or without this prefix.
	 */
	private String aBase;

	@Before
	public void setUp() throws Exception {
		aApp = RuntimeEnvironment.getApplication();
		aBase = aApp.getString(R.string.url_base);
		aHelper = ApoSQLiteHelper.GetInstance(aApp);
		// Opening must succeed, because every test reads or writes the store.
		assertEquals(ApoSQLiteHelper.DB_OPEN_OK, aHelper.openDataBase());
		// the app logs from WARN on; the download lines are DEBUG
		Log.LOGLEVEL_MINIMUM = android.util.Log.VERBOSE;
		// Drops the log lines from opening the store, so downloads() sees only this test's
		// fetches.
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		// LOGLEVEL_MINIMUM is static, so it is reset for the tests that follow.
		Log.LOGLEVEL_MINIMUM = android.util.Log.WARN;
	}

	/**
	 * The splash fills the store from the server and then starts MainActivity. The start page must
	 * then come from the store without another download.
	 */
	@Test
	public void splashFillsStoreAndStartPageReadsIt() throws Exception {
		TestSupport.startServer();
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] lNext = new Intent[1];
		// Up to 60 s, because the splash runs the full update before it starts MainActivity.
		TestSupport.waitFor(() -> (lNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000);
		assertEquals(MainActivity.class.getName(), lNext[0].getComponent().getClassName());
		assertTrue(lSplash.get().isFinishing());
		assertTrue(ApoSQLiteHelper.getDBIsUpToDate());
		// 511 is the mask with the nine lowest bits set.
		assertEquals(511, field("aDataBaseUpdatesNeeded").getInt(null));
		// lastchanges is stored once the update finishes;
		// laterUpdateFetchesOnlyTheKindsChangedSince seeds it by hand.
		assertTrue(aApp.getSharedPreferences("database", 0).getLong("lastchanges", 0) > 0);
		final List<String> lSplashDownloads = downloads();
		// A first run asks for changes since 0.
		assertTrue(lSplashDownloads.toString(), lSplashDownloads.contains(aBase + "getlatestchanges?since=0"));
		assertTrue(lSplashDownloads.contains(aBase + "getstartpagedata"));
		// Exactly ten downloads, so any repeated fetch fails the count.
		assertEquals(lSplashDownloads.toString(), 10, lSplashDownloads.size());

		// the start page as MainActivity asks for it
		final JSONObject lStart = new JSONObject(aHelper.GetDataDB(aBase + "getstartpage"));
		assertEquals(7, lStart.getJSONArray("startpageObj").length());
		assertEquals("Holunderblütensirup", new JSONObject(aHelper.GetDataDB("getrecipe?id=1")).getString("name"));

		// Cleared so that only MainActivity's downloads are checked below.
		ShadowLog.clear();
		// Started with the intent the splash sent.
		final ActivityController<MainActivity> lMain = Robolectric.buildActivity(MainActivity.class, lNext[0]).setup();
		final RecyclerView lGrid = lMain.get().findViewById(R.id.startpage_grid);
		TestSupport.waitFor(() -> lGrid.getAdapter() != null && lGrid.getAdapter().getItemCount() > 0, 20000);
		TestSupport.settle(500);
		// No downloaded URL contains getstartpage, so the grid was filled from the store.
		assertFalse(downloads().toString(), downloads().stream().anyMatch(u -> u.contains("getstartpage")));
	}

	@Test
	public void splashOfflineShowsNoticeAndGoesOn() {
		final ConnectivityManager lManager = (ConnectivityManager) aApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(lManager).setActiveNetworkInfo(null);
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The notice is already showing when setup returns.
		final AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lDialog.isShowing());
		assertTrue(shadowOf(lDialog).getMessage().toString().startsWith("Hinweis: Im Offline-Modus"));
		// the scheduler finishes the splash off the main thread; the dialog's dismissal is posted
		TestSupport.waitFor(() -> lSplash.get().isFinishing() && !lDialog.isShowing(), 20000);
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, downloads().size());
		assertEquals("", aHelper.GetDataDB(aBase + "getstartpage"));
	}

	@Test
	public void splashRotatedOpensMainActivityOnce() {
		// offline the splash goes on after 4 s without downloads; after a rotation only the new instance opens MainActivity
		shadowOf((ConnectivityManager) aApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		// recreate destroys the first instance and builds a new one; only one start of
		// MainActivity may follow.
		lSplash.recreate();
		TestSupport.waitFor(() -> lSplash.get().isFinishing(), 20000);
		// Settling after the finish gives the old instance time to start a second MainActivity if
		// it still would.
		TestSupport.settle(500);
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Null proves that no second start happened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void laterUpdateFetchesOnlyTheKindsChangedSince() throws Exception {
		// between the data's change times: article, recipe and startpage changed later
		aApp.getSharedPreferences("database", 0).edit().putLong("lastchanges", 1717250000L).commit();
		TestSupport.startServer();
		// Runs the update from the stored time, without the splash.
		aHelper.startDataBaseUpdateLastChanges();
		TestSupport.waitFor(ApoSQLiteHelper::getDBIsUpToDate, 30000);
		// 2 + 32 + 128 = 162. update() below uses 32 for recipe and 128 for startpage.
		assertEquals(2 + 32 + 128, field("aDataBaseUpdatesNeeded").getInt(null));
		// Four downloads here, against ten for the full first run.
		assertEquals(4, downloads().size());
		assertNotEquals("", aHelper.GetDataDB("getstartpage"));
		// Magazines did not change after the stored time, so nothing was stored for them.
		assertEquals("", aHelper.GetDataDB("getmagazines"));
		// The stored time moves past the seeded one once the update is done.
		assertTrue(aApp.getSharedPreferences("database", 0).getLong("lastchanges", 0) > 1717250000L);
	}

	@Test
	public void storeReplacesKindsFindsKeysAndMarksKnown() throws Exception {
		// False means the update was not aborted. This recipe update brings a list document and a
		// detail document.
		assertFalse(update("{\"header\":{},\"updatekind\":\"recipe\",\"documents\":["
				+ "{\"request\":\"getrecipes?categoryId=5\",\"body\":{\"header\":{},\"recipes\":[{\"id\":1,\"name\":\"Holunderblütensirup\"},{\"id\":2,\"name\":\"Ingwertee\"}]}},"
				+ "{\"request\":\"getrecipe?id=1\",\"body\":{\"header\":{},\"id\":1,\"name\":\"Holunderblütensirup\"}}]}", 32));
		assertFalse(update("{\"header\":{},\"updatekind\":\"startpage\",\"documents\":[{\"request\":\"getstartpage\",\"body\":{\"header\":{},\"startpageObj\":[]}}]}", 128));

		// The list key finds the same document with and without the base URL; another category id,
		// or the key without its query, finds "".
		final String lList = aHelper.GetDataDB(aBase + "getrecipes?categoryId=5");
		assertTrue(lList.contains("Holunderblütensirup"));
		assertEquals(lList, aHelper.GetDataDB("getrecipes?categoryId=5"));
		assertEquals("", aHelper.GetDataDB(aBase + "getrecipes?categoryId=6"));
		assertEquals("", aHelper.GetDataDB("getrecipe"));

		final JSONObject lEntity = new JSONObject();
		// Marking the detail key sets isKnown on the passed entity, on the list entry with id 1
		// and on the stored detail. It is not set on the other entry or on the list document
		// itself.
		aHelper.setStatusKnown(aBase + "getrecipe?id=1", lEntity);
		assertTrue(lEntity.getBoolean("isKnown"));
		final JSONObject lMarked = new JSONObject(aHelper.GetDataDB("getrecipes?categoryId=5"));
		assertTrue(lMarked.getJSONArray("recipes").getJSONObject(0).optBoolean("isKnown"));
		assertFalse(lMarked.getJSONArray("recipes").getJSONObject(1).has("isKnown"));
		assertTrue(new JSONObject(aHelper.GetDataDB("getrecipe?id=1")).getBoolean("isKnown"));
		assertFalse(lMarked.has("isKnown"));

		// a kind is replaced as a whole; other kinds stay
		assertFalse(update("{\"header\":{},\"updatekind\":\"recipe\",\"documents\":[{\"request\":\"getrecipe?id=2\",\"body\":{\"header\":{},\"id\":2}}]}", 32));
		assertEquals("", aHelper.GetDataDB("getrecipes?categoryId=5"));
		assertEquals("", aHelper.GetDataDB("getrecipe?id=1"));
		assertNotEquals("", aHelper.GetDataDB("getrecipe?id=2"));
		assertNotEquals("", aHelper.GetDataDB("getstartpage"));

		// a failed download (null) and a body that is no update give UPDATE_ERROR: aborted, nothing changed
		assertTrue(update(null, 32));
		assertTrue(update("<html>Fehler</html>", 64));
		// An unknown updatekind also aborts, here on bit 256.
		assertTrue(update("{\"header\":{},\"updatekind\":\"unknown\",\"documents\":[]}", 256));
		// The last good recipe document survives all three failed updates.
		assertNotEquals("", aHelper.GetDataDB("getrecipe?id=2"));
	}

	/**
	 * Hands a download body to the app's update task for the kind's bit, waits for its result and
	 * tells whether the task took it as UPDATE_ERROR (aborted).
	 */
	private boolean update(String pBody, int pKey) throws Exception {
		// Clearing the kind's bit in both masks first lets the wait below see only this call's
		// outcome; a bit left set would end the wait at once.
		field("aDataBaseUpdatesFinished").setInt(null, state("aDataBaseUpdatesFinished") & ~pKey);
		field("aDataBaseUpdatesAborted").setInt(null, state("aDataBaseUpdatesAborted") & ~pKey);
		// PerformUpdateDB is private and takes an Integer, so it is looked up by its exact
		// parameter types and invoked with the boxed key.
		final Method lMethod = ApoSQLiteHelper.class.getDeclaredMethod("PerformUpdateDB", String.class, Integer.class);
		lMethod.setAccessible(true);
		lMethod.invoke(aHelper, pBody, pKey);
		// The task finishes in the background, and its outcome is the bit set in one of the two
		// masks.
		TestSupport.waitFor(() -> ((state("aDataBaseUpdatesFinished") | state("aDataBaseUpdatesAborted")) & pKey) != 0, 10000);
		return (state("aDataBaseUpdatesAborted") & pKey) != 0;
	}

	/**
	 * Wraps field for use inside lambdas, which cannot throw its checked exception.
	 */
	private static int state(String pName) {
		try {
			return field(pName).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Every mask is a private static field of ApoSQLiteHelper, so access is opened and callers
	 * read it with null.
	 */
	private static Field field(String pName) throws NoSuchFieldException {
		final Field lField = ApoSQLiteHelper.class.getDeclaredField(pName);
		lField.setAccessible(true);
		return lField;
	}

	/**
	 * Collects, in log order, the URL of every captured log line that starts with the download
	 * prefix.
	 */
	private static List<String> downloads() {
		final List<String> lUrls = new ArrayList<>();
		for (ShadowLog.LogItem lItem : ShadowLog.getLogs())
			if (lItem.msg.startsWith(DOWNLOAD)) lUrls.add(lItem.msg.substring(DOWNLOAD.length()));
		return lUrls;
	}
}
