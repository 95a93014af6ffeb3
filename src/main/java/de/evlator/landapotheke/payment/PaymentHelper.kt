/*
 * Wraps a single shared PaymentContext for Google Play purchases and fans its results out to app
 * listeners. onAppInit creates the context once, and only when the hasGooglePlayPayment resource
 * is true and settings are given; onAppUp and onAppDown then attach the internal callback and
 * create or destroy the context. The callback notifies registered IPaymentHelperListeners and
 * shows short toasts, while the query and purchase methods answer false or an empty list whenever
 * no context exists.
 */
package de.evlator.landapotheke.payment

import android.app.Activity
import android.content.Context
import android.widget.Toast
import de.evlator.landapotheke.ContextProvider
import de.evlator.libPayment.googlePlay.PaymentContext
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import dalvodex.landapotheke.R
import kotlin.jvm.JvmStatic

object PaymentHelper {
    private const val TAG = "PaymentHelper"
    private const val DEBUG = false

    /**
     * Volatile so the unlocked early check in onAppInit and the unlocked readers see a context
     * published inside the synchronized block.
     */
    @Volatile private var paymentContext: PaymentContext? = null

    /**
     * Registered in onAppUp and removed in onAppDown; it turns library events into
     * IPaymentHelperListener calls, and most events are ignored.
     */
    private val paymentCallback = object: IPurchaseActionListener {
        override fun onQueryPurchasesDone() {
            // nothing to do
        }

        override fun onPurchaseFinished(
            sku: String,
            extraData: String?,
            orderId: String,
            token: String,
            purchase: Any?,
        ) {
            triggerPurchasesFinished()

            val anchor = ContextProvider.getContext()
            Toast.makeText(anchor, "Der Kaufvorgang ist abgeschlossen", Toast.LENGTH_SHORT).show()
        }

        override fun onPurchasesUpdated() {
            triggerPurchasesUpdated()
        }

        // An already-owned item is reported to listeners as done, like a finished purchase, but
        // without a toast.
        override fun onPurchaseAlreadyOwned() {
            triggerPurchasesFinished()
        }

        override fun onPurchaseFailed(error: String?) {
            triggerPurchasesFailed()

            // append the error, if any, to the message shown to the user
            val hintStr = if (error.isNullOrEmpty()) "" else " ($error)"
            // Example: error "timeout" gives a message ending in " (timeout)"; null or empty adds
            // nothing.
            val anchor = ContextProvider.getContext()
            Toast.makeText(anchor, "Der Kaufvorgang ist fehlgeschlagen$hintStr", Toast.LENGTH_SHORT).show()
        }
        override fun onConsumeItemFailed(error: String?) {
        }
        override fun onConsumeItemFinished() {
        }
        override fun onPurchaseAbort() {
        }

        override fun onSkuDetailsUpdated() {
        }
        override fun onTrackPurchaseDone(sku: String) {
        }

        override fun onCrossDeviceCouponFailed(error: String?) {
        }
        override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
        }

    }
    /**
     * A plain ArrayList without locking, unlike paymentContext.
     */
    private val paymentHelperListeners : MutableList<IPaymentHelperListener> = ArrayList()


    interface IPaymentHelperListener{
        fun onPurchasesUpdated()
        fun onPurchasesDone()
        fun onPurchasesFailed()
    }

    @JvmStatic fun onAppInit(ctx: Context, settings: PaymentSettings?){
        if (paymentContext != null) return

        // Double-checked: the re-check inside the lock stops two threads from both building a
        // context.
        synchronized(this){
            if (paymentContext == null){

                // check if payment is enabled
                if (ctx.resources.getBoolean(R.bool.hasGooglePlayPayment)){
                    // This return leaves the function; with no settings, or with the flag false,
                    // the context stays null and a later call can try again.
                    if (settings == null) return
                    paymentContext = PaymentContext.buildPaymentContext(ctx, settings)
                }
            }
        }
    }

    @JvmStatic fun onAppUp(){
        synchronized(this){
            // The callback is attached before create() and detached before destroy(), so the two
            // methods mirror each other.
            paymentContext?.addPurchaseActionListener(paymentCallback)
            paymentContext?.create()
        }
    }

    @JvmStatic fun onAppDown(){
        synchronized(this){
            paymentContext?.removePurchaseActionListener(paymentCallback)
            paymentContext?.destroy()
        }
    }


    @JvmStatic fun addPaymentHelperListener(listener: IPaymentHelperListener){
        // Duplicates, judged by equals, are skipped.
        if (!paymentHelperListeners.contains(listener)) paymentHelperListeners.add(listener)
    }

    @JvmStatic fun removePaymentHelperListener(listener: IPaymentHelperListener){
        paymentHelperListeners.remove(listener)
    }

    private fun triggerPurchasesUpdated(){
        // Walking indices from the end lets a listener remove itself during the call without
        // skipping the others.
        for (i in paymentHelperListeners.indices.reversed()) paymentHelperListeners[i].onPurchasesUpdated()
    }

    private fun triggerPurchasesFinished(){
        for (i in paymentHelperListeners.indices.reversed()) paymentHelperListeners[i].onPurchasesDone()
    }

    private fun triggerPurchasesFailed(){
        for (i in paymentHelperListeners.indices.reversed()) paymentHelperListeners[i].onPurchasesFailed()
    }

    @JvmStatic fun isPaymentReady() : Boolean {
        return paymentContext?.isReady ?: false
    }

    @JvmStatic fun hasSubscriptionPulledOnce() : Boolean {
        return paymentContext?.subscriptionsPulledOnce ?: false
    }

    @JvmStatic fun triggerRefreshData(){
        paymentContext?.updatePurchases()
        paymentContext?.updateDetails()
    }

    @JvmStatic
    fun startPurchaseSub(activity : Activity, sku : String, extraData : String ? = null, l:IPurchaseActionListener? = null) : Boolean {
        return paymentContext?.startPurchaseSubscription(activity, sku,extraData, l) ?: false;
    }

    @JvmStatic
    fun startPurchaseInAppProduct(activity : Activity, sku : String, extraData : String ? = null, l:IPurchaseActionListener? = null) : Boolean {
        return paymentContext?.startPurchaseInAppProduct(activity, sku,extraData, l) ?: false;
    }

    @JvmStatic fun hasSubscription(sku: String): Boolean {
        return paymentContext?.isPurchased(sku) ?: false
    }

    /**
     * Flattens the product ids of every owned purchase into a new list; with no context it is
     * empty.
     */
    @JvmStatic fun getOwnedInAppProducts(): List<String> {
        val skuList: MutableList<String> = ArrayList()
        val inappproducts = paymentContext?.ownedInAppProducts
        if (inappproducts != null) {
            for (p in inappproducts) if (p.products.size > 0) {
                val sl = p.products
                skuList.addAll(sl)
            }
        }
        return skuList
    }

    @JvmStatic fun hasItem(sku: String): Boolean {
        return paymentContext?.isPurchased(sku) ?: false
    }

    @JvmStatic
    fun isAnyPaymentMethodEnabled():Boolean{
        val ctx = ContextProvider.getAnyContext()
        // Reads the resource flag directly, so it answers even before onAppInit; getAnyContext
        // throws when no Context was ever set.
        return ctx.resources.getBoolean(R.bool.hasGooglePlayPayment)
    }

}
