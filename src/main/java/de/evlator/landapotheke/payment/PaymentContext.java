/*
 * Keeps a sorted list of purchased product SKUs, stores it as a JSON array in private shared
 * preferences, and refreshes it from a bound in-app billing service. bind() starts the connection.
 * Once connected, onServiceConnected checks billing support, creates a main-looper handler and a
 * background HandlerThread handler, and queues a purchase query. Service calls for queries and buy
 * intents run on the background handler, which posts results back as messages to the foreground
 * handler; that handler updates state and notifies the registered IPaymentContextListener
 * instances or the per-request OnBuyIntentListener. startPurchase calls the service on the calling
 * thread, and its activity result must be passed to handlePurchaseActivityResult, which verifies
 * the RSA signature before recording the SKU.
 */
package de.evlator.landapotheke.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bind, unbind, the connection callbacks and the two send methods synchronize on this instance,
 * and ServiceConnection locks the same monitor on disconnect; the listener array and the purchase
 * list are read and written outside that lock.
 */
public final class PaymentContext {

    /**
     * Der Listener, der beim Eintreten bestimmter Ereignisse innerhalb des
     * Bezahlkontextes benachrichtigt wird.
     */
    public interface IPaymentContextListener {

        /**
         * Der Listener wird informiert, wenn sich die Liste der gekauften Produkte
         * im Bezahlkontext geändert hat.
         *
         * @param aContext der Bezahlkontext.
         */
        void onPurchasesUpdated(PaymentContext aContext);

        /**
         * Der Listener wird informiert, wenn der Bezahlkontext nicht in der Lage war, die
         * gekauften Produkte abzurufen.
         *
         * @param aContext der Bezahlkontext.
         * @param aMessage die Fehlernachricht.
         */
        void onFetchingPurchasesFailed(PaymentContext aContext, String aMessage);
    }

    /**
     * Carries one buy-intent request from getBuy...Intent through the background handler and back
     * to the foreground handler; the in-fields are set by the caller, outMessage is set on failure
     * and outIntent on success.
     */
    private static final class BuyIntentData {

        public String inSku;
        public String inType;
        /**
         * May be null; both foreground handlers check it before calling back.
         */
        public OnBuyIntentListener inListener;

        public String outMessage;
        public PendingIntent outIntent;
    }

    /**
     * Result of one handleGetPurchases run: outPurchased is set, sorted and trimmed, only on
     * success, and outMessage only on failure.
     */
    private static final class PurchasesData {

        public String[]  outPurchased;
        public String    outMessage;
    }

    /**
     * Bound to the main looper of the application context, so results produced on the background
     * thread reach the listeners on the main thread; unknown message codes fall through and are
     * ignored.
     */
    private static final class ForegroundHandler extends Handler {

        private PaymentContext aContext;

        private ForegroundHandler(PaymentContext aContext) {
            // Reads the outer instance's application Context, so it can only be built after the
            // constructor has set that field.
            super(aContext.aContext.getMainLooper());

            this.aContext = aContext;
        }

        @Override
        public void handleMessage(Message aMessage) {
            switch (aMessage.what) {

                case MSG_GET_PURCHASES_SUCCESS:
                    aContext.handleGetPurchasesSuccess(aMessage);
                    break;

                case MSG_GET_PURCHASES_FAILURE:
                    aContext.handleGetPurchasesFailure(aMessage);
                    break;

                case MSG_GET_BUY_INTENT_FAILURE:
                    aContext.handleBuyIntentFailure(aMessage);
                    break;

                case MSG_GET_BUY_INTENT_SUCCESS:
                    aContext.handleBuyIntentSuccess(aMessage);
                    break;
            }
        }
    }

    /**
     * Bound to the HandlerThread looper created in onServiceConnected, so blocking service calls
     * stay off the main thread; its single looper handles one message at a time in queue order, so
     * a purchase query and buy-intent requests do not run at the same time.
     */
    private static final class BackgroundHandler extends Handler {

        private PaymentContext aContext;

        private BackgroundHandler(PaymentContext aContext, Looper aLooper) {
            super(aLooper);

            this.aContext = aContext;
        }

        @Override
        public void handleMessage(Message aMessage) {
            switch (aMessage.what) {

                case MSG_GET_PURCHASES:
                    aContext.handleGetPurchases(aMessage);
                    break;

                case MSG_GET_BUY_INTENT:
                    aContext.handleBuyIntent(aMessage);
                    break;
            }
        }
    }

    /**
     * Der Listener, der den Aufrufer über das Ergebnis der Anforderung eines
     * Kauf-Intents benachrichtigt.
     */
    public interface OnBuyIntentListener {

        /**
         * Der Listener wird informiert, wenn der Bezahlkontext einen PendingIntent erhalten hat,
         * mit dem der Bezahlvorgang gestartet werden kann.
         *
         * @param aSku die SKU des Produkts.
         * @param aIntent der PendingIntent für den Bezahlvorgang.
         */
        void onBuyIntentReceived(String aSku, PendingIntent aIntent);

        /**
         * Called on the main thread with the message set by handleBuyIntent when the remote call
         * throws or the response code is not OK.
         */
        void onBuyIntentFailed(String aSku, String aMessage);
    }

    /**
     * Receives the outcome of startPurchase and handlePurchaseActivityResult: at most one callback
     * per call, none when startPurchase launched the flow, and none when the activity result code
     * is neither RESULT_OK nor RESULT_CANCELED.
     */
    public interface OnPurchaseFinishedListener {

        void onPurchaseFinished();

        void onPurchaseAborted();

        void onPurchaseFailed(String aMessage);

        void onPurchaseAlreadyOwned();
    }

    /**
     * Forwards binding events to the owning PaymentContext; on disconnect it clears aService under
     * the owner's lock before the handlers are torn down.
     */
    private static final class ServiceConnection
            implements android.content.ServiceConnection {

        private PaymentContext aContext;

        private ServiceConnection(PaymentContext aContext) {
            this.aContext = aContext;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            aContext.onServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (aContext) {
                aContext.aService = null;
                aContext.onServiceDisconnected();
            }
        }
    }

    /**
     * Passed to every service call; onServiceConnected asks the service whether this version is
     * supported.
     */
    private static final int API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Indexed by response code in getResponseDesc, so code 7 maps to "ITEM_ALREADY_OWNED" and
     * codes outside 0 to 8 get a generic text.
     */
    private static final String[] BILLING_RESPONSE_RESULT_MESSAGES = {
            "OK",
            "USER_CANCELED",
            "UNKNOWN",
            "BILLING_UNAVAILABLE",
            "ITEM_UNAVAILABLE",
            "DEVELOPER_ERROR",
            "ERROR",
            "ITEM_ALREADY_OWNED",
            "ITEM_NOT_OWNED",
    };

    /**
     * Key used in both bundles and intent extras; when it is absent, getResponseCodeFromBundle and
     * getResponseCodeFromIntent treat the response as OK.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * handleGetPurchases repeats getPurchases with this token until the service returns none.
     */
    private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String ITEM_TYPE_IN_APP_PRODUCT = "inapp";
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    /**
     * Codes 1 and 4 are handled by the background handler; codes 2, 3, 5 and 6 by the foreground
     * handler.
     */
    private static final int MSG_GET_PURCHASES = 1;
    private static final int MSG_GET_PURCHASES_SUCCESS = 2;
    private static final int MSG_GET_PURCHASES_FAILURE = 3;

    private static final int MSG_GET_BUY_INTENT = 4;
    private static final int MSG_GET_BUY_INTENT_SUCCESS = 5;
    private static final int MSG_GET_BUY_INTENT_FAILURE = 6;

    /**
     * Set only in onServiceConnected; while false, getBuySubscriptionIntent returns false and
     * startPurchase rejects subscriptions.
     */
    private boolean aSubscriptionsSupported;

    /**
     * Both handlers are non-null only between a successful onServiceConnected and
     * onServiceDisconnected; while null, the send methods return false and the request is dropped.
     */
    private Handler aForegroundHandler;
    private Handler aBackgroundHandler;

    private Context aContext;

    /**
     * RSA public key that every purchase data string must verify against with SHA1withRSA.
     */
    private PublicKey aKey;

    /**
     * True only after the billing support check passed and both handlers exist; startPurchase and
     * handlePurchaseActivityResult refuse to work while it is false.
     */
    private boolean                aServiceIsSetUp;
    private IInAppBillingService   aService;
    private ServiceConnection      aServiceConnection = new ServiceConnection(this);
    /**
     * Live listeners are packed at the front, and removal leaves trailing null slots, so the fire
     * methods stop at the first null and treat a null first slot as no listeners.
     */
    private IPaymentContextListener[] aPaymentContextListeners;

    /* Die Anzahl der Bindungen. */
    private int aBindingCount;

    /**
     * Must stay sorted because isPurchased and addPurchased use binary search; it is only ever
     * replaced, never changed in place, which lets getPurchased hand out a view backed by it.
     */
    private String[] aPurchased = Helper.EMPTY_STRING_ARRAY;

    /**
     * aKey must be the X.509 encoding of an RSA public key; any failure while decoding it is
     * rethrown as IllegalArgumentException before anything else is set up.
     */
    public PaymentContext(Context aContext, byte[] aKey) {
        try {
            KeyFactory aFactory = KeyFactory.getInstance("RSA");

            this.aKey = aFactory.generatePublic(new X509EncodedKeySpec(aKey));
        } catch (Throwable aThrowable) {
            throw new IllegalArgumentException(aThrowable);
        }

        // Keeps the application context rather than the passed one, so the instance does not hold
        // on to an activity; the foreground handler later takes its main looper from it.
        this.aContext = aContext.getApplicationContext();

        // No listener can be registered yet, so a change found here updates the list without any
        // notification.
        loadData();
    }

    /**
     * Rebuilds the list from the "data" entry: e.g. ["b","","a"] gives i = 3 and j = 2, is trimmed
     * to ["b","a"], and sorted to ["a","b"].
     */
    private void loadData() {
        String aData = aContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", null);
        String[] aPurchased;

        if (aData != null) {
            try {
                JSONArray aArray = new JSONArray(aData);
                String[] aPurchasedNew = new String[aArray.length()];
                String aSku;
                int i, j;

                /* Jede gespeicherte, nicht leere SKU übernehmen. */
                for (i = 0, j = 0; i < aPurchasedNew.length; i++) {
                    // Entries that yield an empty string are skipped, so only [0, j) of
                    // aPurchasedNew holds kept SKUs.
                    aSku = aArray.optString(i);
                    if (aSku == null || aSku.isEmpty()) continue;
                    else                                aPurchasedNew[j++] = aSku;
                }

                /* Jetzt alles zurecht schneiden. */
                if (j == 0)            aPurchasedNew = Helper.EMPTY_STRING_ARRAY;
                // Java evaluates the source argument before the nested assignment replaces the
                // variable, so the first j kept SKUs are copied out of the old array into the new
                // one of length j.
                if (j != i)
                    System.arraycopy(aPurchasedNew, 0, aPurchasedNew = new String[j], 0, j);

                /* Dann sortieren. */
                Arrays.sort(aPurchasedNew);

                aPurchased = aPurchasedNew;
            } catch (JSONException aException) {
                // A value that is not a JSON array is removed at once with commit, so the next
                // load starts empty instead of failing again.
                aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().remove("data").commit();
                aPurchased = Helper.EMPTY_STRING_ARRAY;
                Log.e(this, aException);
            }
        } else {
            aPurchased = Helper.EMPTY_STRING_ARRAY;
        }

        // Listeners are notified only when the loaded list differs from the current one.
        if (!Arrays.equals(this.aPurchased, aPurchased)) {
            this.aPurchased = aPurchased;
            fireOnPurchasesUpdated();
        }
    }

    /**
     * An empty list removes the entry instead of storing "[]"; otherwise the sorted SKUs are
     * written as a JSON array in the format loadData reads, and apply writes asynchronously.
     */
    private void saveData() {
        if (aPurchased.length == 0)
            aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().remove("data").apply();
        else {
            JSONArray aArray = new JSONArray(Arrays.asList(aPurchased));
            aContext.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("data", aArray.toString()).apply();
        }
    }

    /**
     * Reference counted: only the call that raises the count from 0 binds. For example bind, bind,
     * unbind keeps the connection, and a second unbind releases it.
     */
    public synchronized void bind() {
        if (aBindingCount++ == 0) {
            Intent aIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            List<ResolveInfo> aServices;

            // Limits the intent to the store package; bindService rejects intents without a
            // package or component on newer Android versions.
            aIntent.setPackage("com.android.vending");

            aServices = aContext.getPackageManager().queryIntentServices(aIntent, 0);

            // When no service resolves or binding fails, the count is taken back so the next bind
            // tries again, and listeners learn of the failure.
            if (aServices == null || aServices.isEmpty() || !aContext.bindService(aIntent, aServiceConnection, Context.BIND_AUTO_CREATE)) {
                aBindingCount -= 1;

                fireOnFetchingPurchasesFailed("Billing Service konnte nicht verbunden werden");
            }
        }
    }

    /**
     * Calls while the count is already 0 are ignored; the service is unbound only when the last
     * binding is released.
     */
    public synchronized void unbind() {
        if (aBindingCount > 0) {
            if (--aBindingCount == 0) {
                aContext.unbindService(aServiceConnection);
            }
        }
    }

    /**
     * Runs on the main thread as a connection callback. If in-app billing is not supported at
     * API_VERSION, it returns before creating handlers, so aServiceIsSetUp stays false and no
     * purchases are fetched; subscription support is optional.
     */
    private synchronized void onServiceConnected(IBinder aBinder) {
        Log.d(this, ".onServiceConnected(...)");

        aService = IInAppBillingService.Stub.asInterface(aBinder);

        try {
            /* Prüfen, ob In-App-Billing in der verwendeten API-Version unterstützt wird. */
            if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_IN_APP_PRODUCT) != BILLING_RESPONSE_RESULT_OK) {
                aSubscriptionsSupported = false;

                return;
            }

            /* Prüfen, ob Subscriptions unterstützt werden. */
            if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_SUBSCRIPTION) == BILLING_RESPONSE_RESULT_OK)
                aSubscriptionsSupported = true;
        } catch (RemoteException aException) {
            Log.e(this, aException);

            return;
        }

        // The handlers are created only after the support checks have passed, and the remote
        // exception path above leaves them unset.
        aForegroundHandler = new ForegroundHandler(this);

        /* Hintergrund-Thread für die Service-Aufrufe starten. */
        HandlerThread aThread = new HandlerThread("");

        // The thread must be started before getLooper, which waits until the looper has been
        // prepared.
        aThread.start();

        aBackgroundHandler = new BackgroundHandler(this, aThread.getLooper());
        aServiceIsSetUp = true;

        // Queues the first purchase query once everything is set up.
        sendToBackground(MSG_GET_PURCHASES, null);
    }

    /**
     * Drops pending messages on both handlers so no result is delivered after the disconnect, then
     * quits the looper, which ends the background thread.
     */
    private synchronized void onServiceDisconnected() {
        Log.d(this, ".onServiceDisconnected(...)");

        if (aForegroundHandler != null) {
            aForegroundHandler.removeCallbacksAndMessages(null);
            aForegroundHandler = null;
        }

        if (aBackgroundHandler != null) {
            aBackgroundHandler.removeCallbacksAndMessages(null);
            aBackgroundHandler.getLooper().quit();
            aBackgroundHandler = null;
        }

        aService = null;
        aServiceIsSetUp = false;
    }

    /**
     * Returns false once the handler is gone, so a result finished on the background thread after
     * a disconnect is discarded; the lock keeps the null check and the send on the same handler.
     */
    private synchronized boolean sendToForeground(int aCode, Object aObject) {
        if (aForegroundHandler != null) {
            Message aMessage = Message.obtain();

            aMessage.what = aCode;
            aMessage.obj = aObject;

            return aForegroundHandler.sendMessage(aMessage);
        }

        return false;
    }

    /**
     * Its return value is what getBuy...Intent passes back to the caller: false while the service
     * is not set up.
     */
    private synchronized boolean sendToBackground(int aCode, Object aObject) {
        if (aBackgroundHandler != null) {
            Message aMessage = Message.obtain();

            aMessage.what = aCode;
            aMessage.obj = aObject;

            return aBackgroundHandler.sendMessage(aMessage);
        }

        return false;
    }

    /**
     * Runs on the background thread. The first pass asks for subscriptions (i == 0), the second
     * for in-app products, each paged by the continuation token. Any remote error, bad response,
     * missing list, failed signature or parse error aborts the whole run with one failure message,
     * and the current list stays unchanged.
     */
    private void handleGetPurchases(Message aMessage) {
        Log.d(this, ".handleGetPurchases(...)");

        int i, j, k, aLength = 0;
        PurchasesData    aData = new PurchasesData();
        String[]         aPurchased = Helper.EMPTY_STRING_ARRAY;
        String           aPackage = aContext.getPackageName();
        String           aSkuString, aData1String, aData2String, aContinuationToken = null;

        Bundle         aBundle;
        Signature      aSignature = null;

        /* Zuerst Subs und danach InAppProducts prüfen. */
        for (i = 0; i < 2; i++) {
            /* Alle gekauften Produkte erfragen. */
            do {
                try {
                    // After the first pass the do-while has left the token null, so the second
                    // pass starts at the first page.
                    aBundle = aService.getPurchases(API_VERSION, aPackage, i == 0 ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_IN_APP_PRODUCT, aContinuationToken);
                } catch (RemoteException aException) {
                    Log.e(this, aException);

                    aData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, aData);
                    return;
                }

                if (BILLING_RESPONSE_RESULT_OK != getResponseCodeFromBundle(aBundle)) {
                    aData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, aData);
                    return;
                }

                // All three lists must be present; the loop below reads them by the same index.
                if (!(aBundle.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST) && aBundle.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) && aBundle.containsKey(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST))) {
                    aData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, aData);
                    return;
                }

                try {
                    ArrayList<String> aItemIdList = aBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
                    ArrayList<String> aItemDetailsList = aBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> aItemSignatureList = aBundle.getStringArrayList(RESPONSE_INAPP_PURCHASE_SIGNATURE_LIST);

                    /* Den Puffer erhöhen. */
                    if ((k = aItemDetailsList.size()) > 0 && aLength + k > aPurchased.length) {
                        // Grows the buffer to exactly aLength + k: e.g. a first page of 3 entries
                        // gives size 3; if 2 were active, a second page of 4 needs 6 > 3, so 2
                        // entries are copied into a new array of 6.
                        String[] aPurchasedNew = new String[aLength + k];

                        if (aLength > 0)
                            System.arraycopy(aPurchased, 0, aPurchasedNew, 0, aLength);

                        aPurchased = aPurchasedNew;
                    }

                    // The three lists are read as index-aligned, and their length is taken from
                    // the data list.
                    for (j = 0, k = aItemDetailsList.size(); j < k; j++) {
                        /* Details und Signatur extrahieren. */
                        aSkuString = aItemIdList.get(j);
                        aData1String = aItemDetailsList.get(j);
                        aData2String = aItemSignatureList.get(j);

                        /* Und verifizieren. */
                        if (aSignature == null)
                            aSignature = Signature.getInstance("SHA1withRSA");

                        // initVerify resets the object, so the one Signature instance can be
                        // reused for every entry.
                        aSignature.initVerify(aKey);
                        aSignature.update(aData1String.getBytes());

                        // The signature arrives as Base64 text; one mismatch fails the whole query
                        // rather than skipping that entry.
                        if (!aSignature.verify(Base64.decode(aData2String, Base64.DEFAULT))) {
                            aData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                            sendToForeground(MSG_GET_PURCHASES_FAILURE, aData);
                            return;
                        }

                        /* Dann den Kaufstatus überprüfen. */
                        if (0 != JSONUtils.getInt(new JSONObject(aData1String), "purchaseState"))
                            continue;

                        // The buffer was sized for every entry on the page, so aLength cannot pass
                        // its length even if all entries are active.
                        aPurchased[aLength++] = aSkuString;
                    }
                } catch (Throwable aThrowable) {
                    // Catches everything from JSON parsing, Base64 decoding, null lists and the
                    // signature API, and reports it as the same failure.
                    Log.e(this, aThrowable);

                    aData.outMessage = "Fehler beim Abrufen der gekauften Produkte";
                    sendToForeground(MSG_GET_PURCHASES_FAILURE, aData);
                    return;
                }

                // A missing token ends the page loop for the current item type.
                aContinuationToken = aBundle.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
            } while (aContinuationToken != null);
        }

        /* Die Liste entsprechend anpassen. */
        if (aLength == 0) aPurchased = Helper.EMPTY_STRING_ARRAY;
        // Trims the buffer to the active count, e.g. size 6 with aLength 4 copies 4 entries, and
        // then sorts the result for binary search.
        if (aLength != aPurchased.length)
            System.arraycopy(aPurchased, 0, aPurchased = new String[aLength], 0, aLength);

        Arrays.sort(aPurchased);

        aData.outPurchased = aPurchased;
        sendToForeground(MSG_GET_PURCHASES_SUCCESS, aData);
    }

    /**
     * Runs on the main thread; only a changed list is stored, saved and announced, so a repeated
     * identical fetch does nothing.
     */
    private void handleGetPurchasesSuccess(Message aMessage) {
        Log.d(this, ".handleGetPurchasesSuccess(...)");

        PurchasesData aData = (PurchasesData) aMessage.obj;

        if (!Arrays.equals(aData.outPurchased, this.aPurchased)) {
            this.aPurchased = aData.outPurchased;
            saveData();
            fireOnPurchasesUpdated();
        }
    }

    /**
     * Only notifies listeners; the cached list from before the failed query is kept.
     */
    private void handleGetPurchasesFailure(Message aMessage) {
        Log.d(this, ".handleGetPurchasesFailure(...)");

        PurchasesData aData = (PurchasesData) aMessage.obj;

        fireOnFetchingPurchasesFailed(aData.outMessage);
    }

    /**
     * Compares by identity and returns false for a duplicate. The first null slot left by a
     * removal is reused, e.g. [A,B,null] plus C gives [A,B,C]; with no free slot the array grows
     * by one.
     */
    public boolean addPaymentContextListener(IPaymentContextListener aListener) {
        if (aListener == null) throw new NullPointerException("listener == null");

        /* Falls gar keiner angeheftet ist. */
        if (aPaymentContextListeners == null) {
            aPaymentContextListeners = new IPaymentContextListener[]{ aListener };
            return true;
        }

        /* Prüfen, ob der schon registriert wurde, sonst einen freien Platz belegen. */
        for (int i = 0; i < aPaymentContextListeners.length; i++) {
            if (aPaymentContextListeners[i] == aListener)
                return false;
            if (aPaymentContextListeners[i] == null) {
                aPaymentContextListeners[i] = aListener;
                return true;
            }
        }

        /* Ein neues Array anfordern. */
        IPaymentContextListener[] aListeners = new IPaymentContextListener[aPaymentContextListeners.length + 1];

        System.arraycopy(aPaymentContextListeners, 0, aListeners, 0, aPaymentContextListeners.length);

        aListeners[aPaymentContextListeners.length] = aListener;

        aPaymentContextListeners = aListeners;

        return true;
    }

    /**
     * Shifts later entries left and nulls the last slot so live entries stay packed at the front,
     * e.g. removing A from [A,B,C] gives [B,C,null]; the array never shrinks.
     */
    public boolean removePaymentContextListener(IPaymentContextListener aListener) {
        if (aListener == null) throw new NullPointerException("listener == null");
        if (aPaymentContextListeners == null) return false;

        for (int i = 0; i < aPaymentContextListeners.length; i++) {
            if (aPaymentContextListeners[i] != aListener) continue;

            if (i + 1 == aPaymentContextListeners.length)
                aPaymentContextListeners[i] = null; // Letztes Element wird einfach rausgeschmissen.
            else {                                  // Elemente nachrücken.
                System.arraycopy(aPaymentContextListeners, i + 1, aPaymentContextListeners, i, aPaymentContextListeners.length - i - 1);
                aPaymentContextListeners[aPaymentContextListeners.length - 1] = null;
            }

            return true;
        }

        return false;
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners during the callback without
     * affecting this round.
     */
    private void fireOnPurchasesUpdated() {
        if (aPaymentContextListeners == null || aPaymentContextListeners[0] == null)
            return;

        /* Ein Klon des ursprünglichen Arrays anlegen. */
        IPaymentContextListener[] aListeners = aPaymentContextListeners.clone();

        for (int i = 0; i < aListeners.length && aListeners[i] != null; i++)
            aListeners[i].onPurchasesUpdated(this);
    }

    private void fireOnFetchingPurchasesFailed(String aMessage) {
        if (aPaymentContextListeners == null || aPaymentContextListeners[0] == null)
            return;

        /* Ein Klon des ursprünglichen Arrays anlegen. */
        IPaymentContextListener[] aListeners = aPaymentContextListeners.clone();

        for (int i = 0; i < aListeners.length && aListeners[i] != null; i++)
            aListeners[i].onFetchingPurchasesFailed(this, aMessage);
    }

    /**
     * Returns false, without calling the listener, when subscriptions are unsupported or the
     * service is not set up; true only means the request was queued, and the listener is called
     * later on the main thread.
     */
    public boolean getBuySubscriptionIntent(String aSku, OnBuyIntentListener aListener) {
        Log.d(this, ".getBuySubscriptionIntent(" + aSku + ", ...)");

        if (aSubscriptionsSupported) {
            BuyIntentData aData = new BuyIntentData();

            aData.inSku = aSku;
            aData.inType = ITEM_TYPE_SUBSCRIPTION;
            aData.inListener = aListener;

            return sendToBackground(MSG_GET_BUY_INTENT, aData);
        }

        return false;
    }

    /**
     * Needs no support check of its own because the background handler only exists when in-app
     * billing was reported as supported.
     */
    public boolean getBuyInAppProductIntent(String aSku, OnBuyIntentListener aListener) {
        Log.d(this, ".getBuyInAppProductIntent(" + aSku + ", ...)");

        BuyIntentData aData = new BuyIntentData();

        aData.inSku = aSku;
        aData.inType = ITEM_TYPE_IN_APP_PRODUCT;
        aData.inListener = aListener;

        return sendToBackground(MSG_GET_BUY_INTENT, aData);
    }

    /**
     * Runs on the background thread and passes no developer payload, unlike startPurchase.
     */
    private void handleBuyIntent(Message aMessage) {
        Log.d(this, ".handleBuyIntent(...)");

        BuyIntentData aData = (BuyIntentData) aMessage.obj;
        Bundle         aBundle;

        try {
            aBundle = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), aData.inSku, aData.inType, null);
        } catch (RemoteException aException) {
            Log.e(this, aException);

            aData.outMessage = "Fehler beim Abrufen der Produktinformationen";
            sendToForeground(MSG_GET_BUY_INTENT_FAILURE, aData);
            return;
        }

        if (BILLING_RESPONSE_RESULT_OK != getResponseCodeFromBundle(aBundle)) {
            aData.outMessage = "Fehler beim Abrufen der Produktinformationen";
            sendToForeground(MSG_GET_BUY_INTENT_FAILURE, aData);
            return;
        }

        // outIntent is null if the bundle has no buy intent, and the listener receives it as it
        // is.
        aData.outIntent = aBundle.getParcelable(RESPONSE_BUY_INTENT);
        sendToForeground(MSG_GET_BUY_INTENT_SUCCESS, aData);
    }

    /**
     * Delivered on the main thread; a null listener silently drops the result.
     */
    private void handleBuyIntentSuccess(Message aMessage) {
        Log.d(this, ".handleBuyIntentSuccess(...)");

        BuyIntentData aData = (BuyIntentData) aMessage.obj;

        if (aData.inListener != null)
            aData.inListener.onBuyIntentReceived(aData.inSku, aData.outIntent);
    }

    private void handleBuyIntentFailure(Message aMessage) {
        Log.d(this, ".handleBuyIntentFailure(...)");

        BuyIntentData aData = (BuyIntentData) aMessage.obj;

        if (aData.inListener != null)
            aData.inListener.onBuyIntentFailed(aData.inSku, aData.outMessage);
    }

    /**
     * The token is sent as the developer payload of getBuyIntent.
     */
    public boolean startPurchaseSubscription(Activity aActivity, String aSku, int aNextCode, OnPurchaseFinishedListener aListener,
                                             String token) {
        return startPurchase(aActivity, aSku, ITEM_TYPE_SUBSCRIPTION, aNextCode, aListener, token);
    }

    public boolean startPurchaseInAppProduct(Activity aActivity, String aSku, int aNextCode, OnPurchaseFinishedListener aListener, String token) {
        return startPurchase(aActivity, aSku, ITEM_TYPE_IN_APP_PRODUCT, aNextCode, aListener, token);
    }

    /**
     * Calls the service on the caller's thread. On success it starts the pending intent with
     * request code aNextCode and returns true without calling the listener; the caller must pass
     * the activity result to handlePurchaseActivityResult. Every false return calls
     * onPurchaseFailed or onPurchaseAlreadyOwned.
     */
    private boolean startPurchase(Activity aActivity, String aSku, String aType, int aNextCode, OnPurchaseFinishedListener aListener,
                                  String token) {
        /* Prüfen, ob der Service momentan überhaupt läuft. */
        if (!aServiceIsSetUp) {
            if (aListener != null) aListener.onPurchaseFailed("Bezahlservice l\u00e4uft momentan nicht.");
            return false;
        }

        /* Im Falle eines Abo muss es auch aktiviert sein. */
        if (ITEM_TYPE_SUBSCRIPTION.equals(aType) && !aSubscriptionsSupported) {
            if (aListener != null) aListener.onPurchaseFailed("Abonnements sind momentan nicht verf\u00fcgbar");
            return false;
        }

        Log.d(this, ".startPurchase(...) - " + aType + ": " + aSku);

        try {
            Bundle aBundle = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), aSku, aType, token);
            int    aResult = getResponseCodeFromBundle(aBundle);

            if (BILLING_RESPONSE_RESULT_OK != aResult) {
                if (aListener != null) {
                    // Code 7 gets its own callback; other codes go through getResponseDesc, e.g. 1
                    // becomes "USER_CANCELED".
                    if (BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED == aResult)
                        aListener.onPurchaseAlreadyOwned();
                    else
                        aListener.onPurchaseFailed(getResponseDesc(aResult));
                }

                return false;
            }

            aActivity.startIntentSenderForResult(((PendingIntent) aBundle.getParcelable("BUY_INTENT")).getIntentSender(),
                    aNextCode, new Intent(), 0, 0, 0);

            return true;
        } catch (RemoteException aException) {
            Log.e(this, aException);
        } catch (IntentSender.SendIntentException aException) {
            Log.e(this, aException);
        }

        if (aListener != null) aListener.onPurchaseFailed("Kaufvorgang konnte nicht gestartet werden");

        return false;
    }

    /**
     * Completes startPurchase from the activity result. The SKU is recorded only when the result
     * code is RESULT_OK, the billing code is OK, the signature matches and purchaseState is 0. A
     * RESULT_OK with a billing error reports its description, RESULT_CANCELED reports an abort,
     * and any other result code calls nothing.
     */
    public void handlePurchaseActivityResult(int aResultCode, Intent aIntent, OnPurchaseFinishedListener aListener) {
        /* Prüfen, ob der Service momentan überhaupt läuft. */
        if (!aServiceIsSetUp) {
            if (aListener != null) aListener.onPurchaseFailed("Bezahlservice l\u00e4uft momentan nicht.");
            return;
        }

        if (aIntent == null) {
            if (aListener != null) aListener.onPurchaseFailed("Keine Daten erhalten.");
            return;
        }

        // A missing response code extra counts as OK.
        int aResult = getResponseCodeFromIntent(aIntent);
        String aData = aIntent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String aSignature = aIntent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA_SIGNATURE);

        if (aResultCode == Activity.RESULT_OK && aResult == BILLING_RESPONSE_RESULT_OK) {
            if (aData == null || aSignature == null) {
                if (aListener != null) aListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                return;
            }

            try {
                // A fresh Signature instance is created here because this runs on the caller's
                // thread, separate from the background query.
                Signature    aSignatureObject = Signature.getInstance("SHA1withRSA");

                aSignatureObject.initVerify(aKey);
                aSignatureObject.update(aData.getBytes());

                if (!aSignatureObject.verify(Base64.decode(aSignature, Base64.DEFAULT))) {
                    if (aListener != null) aListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                    return;
                }

                JSONObject aJson = new JSONObject(aData);

                if (0 != JSONUtils.getInt(aJson, "purchaseState")) {
                    if (aListener != null) aListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                    return;
                }

                // After verification aData is reused to hold the product id, which is what gets
                // recorded.
                aData = aJson.getString("productId");
            } catch (Throwable aThrowable) {
                Log.e(this, aThrowable);

                if (aListener != null) aListener.onPurchaseFailed("Unerwartete Daten erhalten.");
                return;
            }

            // Records the purchase immediately, without waiting for the next service query.
            addPurchased(aData);

            if (aListener != null) aListener.onPurchaseFinished();
        } else if (aResultCode == Activity.RESULT_OK) {
            if (aListener != null) aListener.onPurchaseFailed(getResponseDesc(aResult));
        } else if (aResultCode == Activity.RESULT_CANCELED) {
            if (aListener != null) aListener.onPurchaseAborted();
        }
    }

    /**
     * A null or empty SKU is never reported as purchased; other SKUs are found by binary search on
     * the sorted list.
     */
    public boolean isPurchased(String aSku) {
        return aSku != null && !aSku.isEmpty() && Arrays.binarySearch(aPurchased, aSku) >= 0;
    }

    /**
     * Ignores empty and already known SKUs; otherwise appends and re-sorts, e.g. ["a","c"] plus
     * "b" gives ["a","b","c"], then saves and notifies.
     */
    private void addPurchased(String aSku) {
        if (aSku == null || aSku.isEmpty() || Arrays.binarySearch(aPurchased, aSku) >= 0)
            return;

        String[] aPurchasedNew = new String[aPurchased.length + 1];

        System.arraycopy(aPurchased, 0, aPurchasedNew, 0, aPurchased.length);

        aPurchasedNew[aPurchased.length] = aSku;

        Arrays.sort(aPurchasedNew);

        aPurchased = aPurchasedNew;

        saveData();
        fireOnPurchasesUpdated();
    }

    /**
     * A missing code counts as OK; any Number, such as Integer or Long, is narrowed with intValue,
     * and any other type throws RuntimeException.
     */
    private static int getResponseCodeFromBundle(Bundle aBundle) {
        Object o = aBundle.get(RESPONSE_CODE);

        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;

        if (!(o instanceof Number))
            throw new RuntimeException("unexpected type for response code (" + o.getClass().getName() + ")");

        return ((Number) o).intValue();
    }

    private static int getResponseCodeFromIntent(Intent aIntent) {
        // Checks for the extra first, so an intent without it counts as OK before its extras are
        // read.
        if (aIntent.hasExtra(RESPONSE_CODE) == false)
            return BILLING_RESPONSE_RESULT_OK;

        return getResponseCodeFromBundle(aIntent.getExtras());
    }

    /**
     * Codes 0 to 8 map to the table, e.g. 12 gives "Unbekannter Fehler (12)".
     */
    private static String getResponseDesc(int aCode) {
        if (aCode >= 0 && aCode < BILLING_RESPONSE_RESULT_MESSAGES.length)
            return BILLING_RESPONSE_RESULT_MESSAGES[aCode];

        return "Unbekannter Fehler (" + aCode + ")";
    }

    /**
     * Returns a read-only view; because the list is replaced rather than changed, the returned
     * collection keeps the SKUs as they were at the time of the call.
     */
    public Collection<String> getPurchased() {
        if (aPurchased.length == 0)
            return Collections.emptyList();

        return Collections.unmodifiableCollection(Arrays.asList(aPurchased));
    }
}
