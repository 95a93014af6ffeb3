package de.evlator.libPayment.googlePlay;

/**
 * The billing stand-in's paid switch, for tests only: marks SKUs owned, and clears them again.
 */
public final class PaidSwitch {

	private PaidSwitch() {
	}

	public static void own(String... pSkus) {
		for (final String lSku : pSkus) PaymentContext.sOwnedSkus.add(lSku);
	}

	public static void clear() {
		PaymentContext.sOwnedSkus.clear();
	}
}
