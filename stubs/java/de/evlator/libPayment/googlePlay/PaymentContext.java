// Stand-in for the maker's billing library (de.evlator.libPayment.googlePlay), which is not served
// and whose billing (Google Play) is not rebuilt here. It answers unpaid, always: nothing is owned,
// and every purchase ends in onPurchaseFailed, or onPurchaseAbort when there is no live activity to
// show it on. Callbacks are posted on the main thread to the listener passed in and to the
// registered ones. Only test code (same package, src/test/java) may mark SKUs owned, through
// sOwnedSkus.
package de.evlator.libPayment.googlePlay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

public class PaymentContext {
	/** The error a started purchase fails with: there is no billing service. */
	static final String ERROR_BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";

	/** SKUs owned. Empty here; only test code adds to it (then calls updatePurchases()). */
	static final Set<String> sOwnedSkus = new CopyOnWriteArraySet<>();

	/**
	 * One owned purchase and the products it holds.
	 */
	public static class Purchase {
		private final List<String> aProducts;

		Purchase(List<String> pProducts) {
			aProducts = pProducts;
		}

		public List<String> getProducts() {
			return aProducts;
		}
	}

	private final PaymentSettings aSettings;
	private final CopyOnWriteArrayList<IPurchaseActionListener> aListeners = new CopyOnWriteArrayList<>();
	private volatile boolean aReady;
	private volatile boolean aSubscriptionsPulledOnce;

	private PaymentContext(PaymentSettings pSettings) {
		aSettings = pSettings;
	}

	public static PaymentContext buildPaymentContext(Context pContext, PaymentSettings pSettings) {
		return new PaymentContext(pSettings);
	}

	/**
	 * Adds the listener once; adding it again does nothing.
	 */
	public void addPurchaseActionListener(IPurchaseActionListener pListener) {
		aListeners.addIfAbsent(pListener);
	}

	public void removePurchaseActionListener(IPurchaseActionListener pListener) {
		aListeners.remove(pListener);
	}

	/**
	 * Connects: ready at once, and the owned purchases are queried.
	 */
	public void create() {
		aReady = true;
		aSubscriptionsPulledOnce = true;
		updatePurchases();
	}

	public void destroy() {
		aReady = false;
	}

	public boolean isReady() {
		return aReady;
	}

	public boolean getSubscriptionsPulledOnce() {
		return aSubscriptionsPulledOnce;
	}

	/**
	 * Reports onQueryPurchasesDone, and onPurchasesUpdated when anything is owned.
	 */
	public void updatePurchases() {
		final boolean lOwned = !sOwnedSkus.isEmpty();
		post(null, new Callback() {
			@Override
			public void call(IPurchaseActionListener pListener) {
				pListener.onQueryPurchasesDone();
				if (lOwned) pListener.onPurchasesUpdated();
			}
		});
	}

	public void updateDetails() {
		post(null, new Callback() {
			@Override
			public void call(IPurchaseActionListener pListener) {
				pListener.onSkuDetailsUpdated();
			}
		});
	}

	public boolean isPurchased(String pSku) {
		return sOwnedSkus.contains(pSku);
	}

	/**
	 * Returns one purchase for each owned SKU; none while nothing is owned.
	 */
	public List<Purchase> getOwnedInAppProducts() {
		final List<Purchase> lPurchases = new ArrayList<>();
		for (final String lSku : sOwnedSkus) {
			lPurchases.add(new Purchase(Collections.singletonList(lSku)));
		} // rof
		return lPurchases;
	}

	/**
	 * Starts no purchase: returns false and reports the end to pListener and the registered
	 * listeners.
	 */
	public boolean startPurchaseSubscription(Activity pActivity, String pSku, String pExtraData, IPurchaseActionListener pListener) {
		return startPurchase(pActivity, pSku, pListener);
	}

	/**
	 * Starts no purchase: returns false and reports the end to pListener and the registered
	 * listeners.
	 */
	public boolean startPurchaseInAppProduct(Activity pActivity, String pSku, String pExtraData, IPurchaseActionListener pListener) {
		return startPurchase(pActivity, pSku, pListener);
	}

	private boolean startPurchase(final Activity pActivity, final String pSku, IPurchaseActionListener pListener) {
		post(pListener, new Callback() {
			@Override
			public void call(IPurchaseActionListener pTarget) {
				if (sOwnedSkus.contains(pSku)) {
					pTarget.onPurchaseAlreadyOwned();
				} else if ((pActivity == null) || pActivity.isFinishing()) {
					pTarget.onPurchaseAbort();
				} else {
					pTarget.onPurchaseFailed(ERROR_BILLING_UNAVAILABLE);
				} // fi
			}
		});
		return false;
	}

	private interface Callback {
		void call(IPurchaseActionListener pListener);
	}

	/**
	 * Posts pCallback on the main thread for pListener (if any) and each registered listener,
	 * calling each once.
	 */
	private void post(IPurchaseActionListener pListener, final Callback pCallback) {
		final List<IPurchaseActionListener> lTargets = new ArrayList<>(aListeners);
		if ((pListener != null) && !lTargets.contains(pListener)) lTargets.add(0, pListener);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (final IPurchaseActionListener lListener : lTargets) pCallback.call(lListener);
			}
		});
	}
}
