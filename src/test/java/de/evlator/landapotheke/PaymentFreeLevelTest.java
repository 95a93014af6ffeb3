package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.model.CartInfoStore.FreeLevel;
import de.evlator.libPayment.googlePlay.PaidSwitch;

/**
 * The rules of CartInfoStore.getFreeLevel against the content stand-in's cart infos: the item's
 * own flag, its magazine and topic, owned topics and magazines, a subscription and a coupon
 * checked against the server time.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFreeLevelTest {

	private static final CartInfoStore.CartInfoIsFreeCallback NONE = new CartInfoStore.CartInfoIsFreeCallback() {
		@Override
		public void onCartInfoFreeReceived(CartInfoStore pCartInfoStore, FreeLevel pFreeLevel) {
		}

		@Override
		public void onCartInfoFreeFailed(CartInfoStore pCartInfoStore) {
		}
	};

	private CartInfoStore aStore;
	private SharedPreferences aData;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		PaymentJobsTest.startApp();
		aStore = AdapterFactory.getInstance(RuntimeEnvironment.getApplication()).getCartInfoStore();
		aData = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		PaidSwitch.clear();
	}

	/** Asks until the cart infos it needs have arrived. */
	private FreeLevel article(int pId) {
		final FreeLevel[] lLevel = new FreeLevel[1];
		TestSupport.waitFor(() -> (lLevel[0] = aStore.getArticleFreeLevel(pId, NONE)) != FreeLevel.UNDETERMINED, 90000);
		return lLevel[0];
	}

	@Test
	public void serverFlags() {
		assertEquals(FreeLevel.UNDETERMINED, aStore.getArticleFreeLevel(0, NONE));
		// article 3: own flag, though its magazine 2 and topic 2 are not free
		assertEquals(FreeLevel.FREE, article(3));
		// article 2: magazine 2 not free, topic 1 free
		assertEquals(FreeLevel.FREE, article(2));
		// article 4: magazine 3 and topic 2 not free; the decision is kept
		assertEquals(FreeLevel.NOT_FREE, article(4));
		assertEquals(FreeLevel.NOT_FREE, aStore.getArticleFreeLevel(4, null));
	}

	@Test
	public void ownedTopicMagazineSubscriptionAndCoupon() {
		assertEquals(FreeLevel.NOT_FREE, article(4));
		assertEquals(FreeLevel.NOT_FREE, article(5));

		// a topic coupon kept in the prefs frees the topic's items (article 4: topic 2)
		aData.edit().putString("topics", "[2]").commit();
		aStore.triggerRefresh();
		assertEquals(FreeLevel.FREE, article(4));
		assertEquals(FreeLevel.NOT_FREE, article(5));
		aData.edit().remove("topics").commit();

		// an owned magazine frees the magazine's items (article 5: magazine 2, no topic)
		PaidSwitch.own(CartInfoStore.getMagazineSku(2));
		aStore.triggerRefresh();
		assertEquals(FreeLevel.FREE, article(5));
		assertEquals(FreeLevel.NOT_FREE, article(4));
		PaidSwitch.clear();

		// a subscription frees everything
		PaidSwitch.own(CartInfoStore.getSubscriptionDiscountedSku());
		aStore.triggerRefresh();
		assertEquals(FreeLevel.FREE, article(4));
		PaidSwitch.clear();

		// a test period coupon counts until the server time passes it, then it is dropped
		final int lNow = (int) (CartInfoStore.getServerTime() / 1000L);
		aData.edit().putInt("coupon", lNow + 86400).commit();
		aStore.triggerRefresh();
		assertEquals(FreeLevel.FREE, article(4));
		aData.edit().putInt("coupon", lNow - 60).commit();
		aStore.triggerRefresh();
		assertEquals(FreeLevel.NOT_FREE, article(4));
		assertFalse(aData.contains("coupon"));
	}
}
