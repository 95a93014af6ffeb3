// Stand-in for the maker's billing library (de.evlator.libPayment.googlePlay), which is not served
// and whose billing is not rebuilt here. The callbacks of PaymentContext, exactly those the app's
// listeners (payment/PaymentHelper.kt, ui/PaymentDialog.java) implement.
package de.evlator.libPayment.googlePlay.model;

public interface IPurchaseActionListener {
	void onQueryPurchasesDone();

	void onPurchaseFinished(String pSku, String pExtraData, String pOrderId, String pToken, Object pPurchase);

	void onPurchasesUpdated();

	void onPurchaseAlreadyOwned();

	void onPurchaseFailed(String pError);

	void onConsumeItemFailed(String pError);

	void onConsumeItemFinished();

	void onPurchaseAbort();

	void onSkuDetailsUpdated();

	void onTrackPurchaseDone(String pSku);

	void onCrossDeviceCouponFailed(String pError);

	void onCrossDeviceCouponFinished(CrossDeviceCoupon pCoupon);
}
