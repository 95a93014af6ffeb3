// Stand-in for the maker's billing library (de.evlator.libPayment.googlePlay), which is not served
// and whose billing is not rebuilt here. The settings Application.initGoogleBilling hands to
// PaymentContext; the stand-in keeps them and checks nothing against them.
package de.evlator.libPayment.googlePlay.model;

import java.util.ArrayList;
import java.util.List;

public class PaymentSettings {
	final byte[] aPaymentData;
	final List<String> aInAppProductsSkus;
	final List<Subscription> aSubscriptions;
	final boolean aFeatureSubscriptionEnabled;

	private PaymentSettings(Builder pBuilder) {
		aPaymentData = pBuilder.aPaymentData;
		aInAppProductsSkus = pBuilder.aInAppProductsSkus;
		aSubscriptions = pBuilder.aSubscriptions;
		aFeatureSubscriptionEnabled = pBuilder.aFeatureSubscriptionEnabled;
	}

	/**
	 * A subscription SKU with its period in days.
	 */
	public static class Subscription {
		final String aSku;
		final int aDays;

		public Subscription(String pSku, int pDays) {
			aSku = pSku;
			aDays = pDays;
		}
	}

	public static class Builder {
		private byte[] aPaymentData = new byte[0];
		private List<String> aInAppProductsSkus = new ArrayList<>();
		private List<Subscription> aSubscriptions = new ArrayList<>();
		private boolean aFeatureSubscriptionEnabled;

		/**
		 * Sets the public key that purchases are checked against.
		 */
		public Builder setPaymentData(byte[] pPaymentData) {
			aPaymentData = pPaymentData;
			return this;
		}

		public Builder setInAppProductsSkus(List<String> pSkus) {
			aInAppProductsSkus = new ArrayList<>(pSkus);
			return this;
		}

		public Builder setSubscriptionsInformation(List<Subscription> pSubscriptions) {
			aSubscriptions = new ArrayList<>(pSubscriptions);
			return this;
		}

		public Builder setFeatureSubscriptionEnabled(boolean pEnabled) {
			aFeatureSubscriptionEnabled = pEnabled;
			return this;
		}

		public PaymentSettings build() {
			return new PaymentSettings(this);
		}
	}
}
