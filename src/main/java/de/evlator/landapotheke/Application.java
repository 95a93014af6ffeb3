/*
 * Sets up process-wide services when the app process starts and exposes them through instance
 * getters paired with static lookups that take any Context. onCreate runs in a fixed order: it
 * registers the instance with ContextProvider, starts Google Play billing when the resources
 * enable it, installs Conscrypt with a TLSv1.2 default context, and then initializes Facebook,
 * file storage, the start counter, caches, the database and Firebase. One tracking flag, loaded
 * from SharedPreferences and changed through setTrackingEnabled, gates both screen and event
 * reporting. A lifecycle callback counts started activities and tells PaymentHelper when the app
 * comes up and goes down. Gallery data, a pages adapter and an entity, is held here as shared
 * state that static helpers set, read and clear.
 */
package de.evlator.landapotheke;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.exoplayer.util.VideoTestHandler;
import de.evlator.landapotheke.graphics.BitmapCache;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.model.PagesAdapter;
import de.evlator.landapotheke.payment.PaymentHelper;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.sqlite.DataBaseHandler;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.util.FileManager;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;

public class Application extends android.app.Application {

    static {
        // Runs once when the class loads, before onCreate, so the project Log class is set to
        // warnings and above with debug off from the start of the process.
        Log.LOGLEVEL_MINIMUM = android.util.Log.WARN;
        Log.setDebug(false);
    }

    /**
     * Maximum allowed size of a string for tracking.
     */
    public static final int MAX_ALLOWED_TRACKING_STRING_SIZE = 255;

    /**
     * Name of the {@link SharedPreferences} holding activity specific values.
     */
    final static String PREFERENCES = "activity";

    /**
     * Name of the boolean property within {@link #PREFERENCES} that stores if tracking
     * is enabled or not.
     */
    final static String PROP_TRACKING = "tracking";

    /**
     * Name of the "downAt" property within {@link #PREFERENCES}.
     */
    final static String PROP_DOWN_AT = "downAt";

    /**
     * Name of the "splashFired" property within {@link #PREFERENCES}.
     */
    final static String PROP_SPLASH_FIRED = "splashFired";

    private static final String PREF_SETTINGS = "settings";
    private static final String PROP_RATING_INFO_SHOWN = "property_rating_info_shown";
    private static final String PROP_APP_START = "property_app_start";
    /**
     * Start count that shouldShowRatingInfo requires; with 5, the fifth recorded start is the
     * first one that can show the rating info.
     */
    private static final int MIN_APP_STARTS_RATING_OVERVIEW = 5;

    /**
     * Prefix taken from R.string.ga_page_view_prefix, with a leading slash added and one trailing
     * slash removed, or null when the resource is empty; it is prepended to every page view title.
     */
    private String aGoogleAnalyticsPageViewPrefix;
    /**
     * Title and hint of the last page view that passed the duplicate check; trackPageViewInternal
     * compares new views against them so the same view is not reported twice in a row.
     */
    private String aGoogleAnalyticsLastPageView;
    private String aGoogleAnalyticsLastPageViewHint;
    /**
     * Single switch for screen and event reporting; onCreate loads it with a default of true, and
     * setTrackingEnabled changes and persists it.
     */
    private boolean aTrackingEnabled;
    private DataBaseHandler aDataBaseHandler;
    /**
     * This class only stores and returns this flag through setNetworkDownIsKnown and
     * getNetworkDownIsKnown.
     */
    private boolean aNetworkDownIsKnown = false;
    private PagesAdapter aPagesAdapter;
    private VideoTestHandler aVideoHandler;
    private Entity<?> aGalleryEntity;
    private BitmapCache aBitmapCache;
    private ApoSQLiteHelper aDataBaseHelper;
    private FirebaseAnalytics aFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that getApplication(null) can already resolve this instance during
        // the rest of startup.
        ContextProvider.setApplicationContext(this);

        // initializes the payment library
        initGoogleBilling();
        // Use Conscrypt as preferred security provider and set up TLSv1.2 as default
        try {
            // insertProviderAt returns the position it used, or -1 when Conscrypt is already
            // installed, so the whole TLS setup runs only when Conscrypt has just become the top
            // provider; any failure in the block is printed and startup continues.
            if (Security.insertProviderAt(Conscrypt.newProvider(), 1) == 1) {
                // Points the JSSE socket factory lookups at Conscrypt's implementations.
                Security.setProperty("ssl.SocketFactory.provider", "org.conscrypt.OpenSSLSocketFactoryImpl");
                Security.setProperty("ssl.ServerSocketFactory.provider", "org.conscrypt.OpenSSLServerSocketFactoryImpl");
                // Stays null unless the extra CA set below is built; SSLContext.init treats a null
                // array as the default trust managers.
                TrustManager[] tm = null;
                // Only API 23 and lower merge the extra CA file from res/raw with the system
                // store.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // Load additional certificate for Android API 23 and lower from res/raw
                    InputStream in = null;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        in = getResources().openRawResource(R.raw.additional_ca);
                        // The resource can hold several certificates; each one becomes its own
                        // keystore entry.
                        final Collection<? extends Certificate> caCerts = cf.generateCertificates(in);
                        // Closed here and set to null so that the finally block closes the stream
                        // only when an exception left it open.
                        in.close();
                        in = null;
                        if (caCerts != null && !caCerts.isEmpty()) {
                            // gather system keystore
                            KeyStore systemKeystore = null;
                            try {
                                // AndroidCAStore is the platform's system CA store; if it cannot
                                // be opened, systemKeystore stays null and the trust managers are
                                // built from the bundled certificates alone.
                                systemKeystore = KeyStore.getInstance("AndroidCAStore");
                                if (systemKeystore != null) {
                                    systemKeystore.load(null, null);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                                systemKeystore = null;
                            }

                            // build keystore
                            final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keystore.load(null, null);
                            int i = 0;
                            for (Certificate cert : caCerts) {
                                // Bundled certificates get the aliases ca-0, ca-1 and so on, in
                                // the order the file lists them.
                                keystore.setCertificateEntry("ca-" + i++, cert);
                            }

                            // append system certificates whose alias is not yet present
                            if (systemKeystore != null) {
                                final Enumeration<String> aliases = systemKeystore.aliases();
                                String alias;

                                while (aliases.hasMoreElements()) {
                                    alias = aliases.nextElement();
                                    final Certificate systemCert = systemKeystore.getCertificate(alias);

                                    try {
                                        // System entries are added only under aliases not yet
                                        // taken, so a bundled entry keeps its alias; a failure on
                                        // one alias is printed and the loop moves on.
                                        if (!keystore.containsAlias(alias)) {
                                            keystore.setCertificateEntry(alias, systemCert);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(keystore);

                            // These trust managers accept the bundled CAs plus whichever system
                            // CAs were copied in.
                            tm = tmf.getTrustManagers();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } // fi
                    } // yrt
                } // fi
                // Runs on every API level once Conscrypt is installed: TLSv1.2 with either the
                // merged trust managers or the defaults becomes the process default and is also
                // used by HttpsURLConnection.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, tm, null);
                sc.createSSLEngine();
                SSLContext.setDefault(sc);
                HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

        // initialize FileManager to prepare internal structure
        FileManager.prepareInstance(this);
        // set .nomedia Files
        FileManager.createNoMediaFiles();

        // Write how often app start to {@link SharedPreferences}.
        addAppStartToPreferences();

        aBitmapCache = BitmapCache.getInstance(getResources(), getMainLooper());

        // read if tracking shall be enabled
        aTrackingEnabled = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PROP_TRACKING, true);
        aVideoHandler = new VideoTestHandler(this);
        aDataBaseHandler = new DataBaseHandler(this);
        aDataBaseHelper = ApoSQLiteHelper.GetInstance(this);
        String lDBOpenStatus = aDataBaseHelper.openDataBase();
        // matches needs the whole status to fit the pattern, and this pattern has no special
        // characters, so any other status shows a short toast and is logged while startup
        // continues.
        if (!lDBOpenStatus.matches("Open DataBase OK")) {
            Toast.makeText(this, getString(R.string.database_open_failed), Toast.LENGTH_SHORT).show();
            Log.e(this,".onCreate() " + lDBOpenStatus);
        }

        aFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Firebase collection follows the stored tracking flag from the first launch on, and the
        // flag defaults to enabled.
        aFirebaseAnalytics.setAnalyticsCollectionEnabled(aTrackingEnabled);

        String lPagePrefix = getString(R.string.ga_page_view_prefix);

        // Example: "shop/" gets a leading slash to become "/shop/" and then loses the trailing one
        // to become "/shop"; a null or empty resource leaves the prefix null, so titles are sent
        // without a prefix.
        if ((lPagePrefix != null) && (lPagePrefix.length() > 0)) {
            if (lPagePrefix.charAt(0) != '/') {
                lPagePrefix = "/" + lPagePrefix;
            } // fi
            aGoogleAnalyticsPageViewPrefix = (lPagePrefix.endsWith("/") ? lPagePrefix.substring(0, lPagePrefix.length() - 1) : lPagePrefix);
        } else {
            aGoogleAnalyticsPageViewPrefix = null;
        } // fi
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity arg0, Bundle arg1) {
                // nothing
            }

            @Override
            public void onActivityDestroyed(Activity arg0) {
                // nothing
            }

            @Override
            public void onActivityPaused(Activity arg0) {
                // nothing
            }

            @Override
            public void onActivityResumed(Activity arg0) {
                // nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
                // nothing
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // activityCount counts activities that have started and not yet stopped. The first
                // start after none calls onAppUp, and the stop that brings the count back to zero
                // calls onAppDown. Example: A starts (0 to 1, up), B starts (2), A stops (1), B
                // stops (0, down).
                if (activityCount++ == 0) {
                    PaymentHelper.onAppUp();
                }
            }

            @Override
            public void onActivityStopped(Activity arg0) {
                if (--activityCount == 0) {
                    PaymentHelper.onAppDown();
                }
            }
        });

    }

    /**
     * Stores how often the app was started to {@link SharedPreferences}.
     */
    private void addAppStartToPreferences() {
        // Called from onCreate, which runs once per process start, so this counts process starts
        // rather than activity launches; commit writes synchronously before shouldShowRatingInfo
        // can read the value.
        SharedPreferences lPreferences = getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

        if (lPreferences != null) {
            SharedPreferences.Editor editor = lPreferences.edit();
            int appStarts = lPreferences.getInt(PROP_APP_START, 0);
            appStarts++;
            editor.putInt(PROP_APP_START, appStarts).commit();
        }
    }

    /**
     * Returns true, if rating info has not been shown yet and the user has started our app at least n times.
     */
    public static boolean shouldShowRatingInfo(Context pContext) {
        SharedPreferences lPreferences = pContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        // Example: after the fifth start the count is 5, so this returns true until
        // setRatingInfoShown stores the flag; the start count itself is never reset here.
        return lPreferences != null && !lPreferences.getBoolean(PROP_RATING_INFO_SHOWN, false) && lPreferences.getInt(PROP_APP_START, 0) >= MIN_APP_STARTS_RATING_OVERVIEW;
    }

    /**
     * Stores to {@link SharedPreferences} that rating info has been shown.
     */
    public static void setRatingInfoShown(Context pContext) {
        SharedPreferences lPreferences = pContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

        if (lPreferences != null) {
            // commit writes the flag before returning, so a following shouldShowRatingInfo call
            // already sees it.
            lPreferences.edit().putBoolean(PROP_RATING_INFO_SHOWN, true).commit();
        }
    }

    /**
     * Changed only by the lifecycle callbacks registered in onCreate, which the platform calls on
     * the main thread.
     */
    private int activityCount = 0;


    /**
     * Returns the DER encoded public key for google billing api.
     */
    protected byte[] getPaymentData() {
        return new byte[]{ /* LICENSE_PUBLIC_KEY_BYTES */ };
    }

    /**
     * Initializes the library for Google Play payment.
     */
    private void initGoogleBilling() {
        // only if the app has Google Play payment enabled
        if (!getResources().getBoolean(R.bool.hasGooglePlayPayment)) {
            return;
        } //fi

        // In-app SKUs are generated: pit_topic_0 to pit_topic_100 and pit_magazine_0 to
        // pit_magazine_100, because the loop includes 100, which gives 202 entries.
        ArrayList<String> googleInappSkus = new ArrayList<>();
        ArrayList<PaymentSettings.Subscription> googleSubSkus = new ArrayList<>();
        googleSubSkus.add(new PaymentSettings.Subscription(CartInfoStore.getSubscriptionSku(), 365));
        googleSubSkus.add(new PaymentSettings.Subscription(CartInfoStore.getSubscriptionDiscountedSku(), 365));

        for (int idx = 0; idx <= 100; idx++) {
            googleInappSkus.add("pit_topic_" + idx);
            googleInappSkus.add("pit_magazine_" + idx);
        } //rof

        // Without the billing permission the lists are built but onAppInit is not called; the
        // lifecycle callbacks still call onAppUp and onAppDown.
        if (checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED) {
            PaymentSettings paymentSettings = new PaymentSettings.Builder()
                    .setPaymentData(getPaymentData())
                    .setInAppProductsSkus(googleInappSkus)
                    .setSubscriptionsInformation(googleSubSkus)
                    .setFeatureSubscriptionEnabled(true)
                    .build();
            PaymentHelper.onAppInit(this, paymentSettings);
        } //fi
    }

    /**
     * A context that is not this class is swapped for its application context, a null context for
     * the one this class keeps in ContextProvider. The result is then cast to this class.
     */
    private static Application getApplication(Context pContext) {
        if (pContext == null) {
            pContext = ContextProvider.getApplicationContext();
        } // fi
        if (!(pContext instanceof Application)) {
            pContext = pContext.getApplicationContext();
            if (pContext instanceof Application) {
                return (Application)pContext;
            } // fi
        } // fi

        return ((Application)pContext);
    }

    /**
     * synchronized because the last-view fields are read and written together; setTrackingEnabled
     * locks the same instance.
     */
    private synchronized void trackPageViewInternal(final Activity pActivity, String pTitle, String pHint) {
        // only fire if tracking is enabled
        if (!aTrackingEnabled) {
            return;
        }
        String title = pTitle;
        String titleHint = pHint;

        // event logging
        if ((title != null) && (title.length() > 0)) {
            // Example with the prefix "/shop": the title "home" becomes "/home" and then
            // "/shop/home".
            if (title.charAt(0) != '/') {
                title = "/" + title;
            } // fi
            if (aGoogleAnalyticsPageViewPrefix != null) {
                title = aGoogleAnalyticsPageViewPrefix + title;
            } // fi

            // Distinct: Hint can be either null or a valid text, but no same page view twice in sequence
            final boolean isDuplicate =
                // title same...
                title.equals(aGoogleAnalyticsLastPageView)
                // ... and hint is also same or last one not set ...
                && ((aGoogleAnalyticsLastPageViewHint == null) || aGoogleAnalyticsLastPageViewHint.equals(titleHint))
                // ... where a missing last hint only matches a missing current hint
                && ((aGoogleAnalyticsLastPageViewHint != null) || (titleHint == null));

            // Worked cases: after "/shop/home" with no hint, the same title with no hint is a
            // duplicate, but with hint "x" it is not. After last hint "a", hint "a" is a duplicate
            // and a missing hint is not.
            if (isDuplicate) {
                // page view already issued, don't duplicate it
                Log.w(this, ".trackPageView(" + title + ", " + titleHint + ") [DUPLICATE]");

                return;
            } // fi
            // The last view is recorded before the activity and length checks, so a view rejected
            // below still counts as the last one, and an immediate repeat of it is dropped as a
            // duplicate.
            aGoogleAnalyticsLastPageView = title;
            aGoogleAnalyticsLastPageViewHint = titleHint;

            String titleForTracking = title;

            // The hint is appended after a comma and a space, for example "/shop/home, x", and the
            // 255-character limit applies to this combined string.
            if (titleHint != null) {
                titleForTracking += (", " + titleHint);
            } // fi

            if (aFirebaseAnalytics != null) {

                if(pActivity == null){
                    Log.e(this, "Error missing activity to use FirebaseAnalytics");
                }else if(titleForTracking.length() > MAX_ALLOWED_TRACKING_STRING_SIZE){
                    Log.e(this, "Error, tracking string length exceeds max allowed length of " + String.valueOf(MAX_ALLOWED_TRACKING_STRING_SIZE));
                }else{
                    // setCurrentScreen needs the activity; the class override is left null.
                    aFirebaseAnalytics.setCurrentScreen(pActivity, titleForTracking, null /* class override */);
                    Log.d(this, ".trackPageView(" + title + ", " + titleHint + ")");
                }

            } // fi
        } else if (title == null) {
            // A null or empty title only logs a warning and leaves the last page view unchanged.
            Log.w(this, ".trackPageView(null, " + titleHint + ")");
        } else {
            Log.w(this, ".trackPageView(<empty>, " + titleHint + ")");
        } // fi
    }


    public static void trackPageView(final Activity pActivity, String pTitle, String pHint) {
        // Static entry point: it resolves this class from the activity, or from ContextProvider
        // when the activity is null, and delegates; a view with a null activity is then only
        // logged.
        final Application lApplication = getApplication(pActivity);
        if (lApplication != null) {
            lApplication.trackPageViewInternal(pActivity, pTitle, pHint);
        } // fi
    }

    /**
     * Tracks an event with given category, action and label via Firebase Analytics.
     *
     * @param pCategory
     *            The category of the event
     * @param pAction
     *            The action of the event
     * @param pLabel
     *            The label of the event. Can be null
     */
    public void trackEvent(String pCategory, String pAction, String pLabel) {
        if (!aTrackingEnabled) {
            // tracking disabled. Do nothing
            return;
        } //fi

        if (aFirebaseAnalytics != null) {
            // Sent as one GA_Event Firebase event whose parameters carry the action and category;
            // the label key is left out when the label is null or empty.
            Bundle params = new Bundle();
            params.putString("pit_ga_action", pAction);
            params.putString("pit_ga_category", pCategory);

            if (!TextUtils.isEmpty(pLabel)) {
                params.putString("pit_ga_label", pLabel);
            } //fi

            aFirebaseAnalytics.logEvent("GA_Event", params);
        }
    }

    public boolean isTrackingEnabled() {
        return aTrackingEnabled;
    }

    public static boolean isTrackingEnabled(Context pContext) {
        final Application lApplication = getApplication(pContext);
        if (lApplication != null) {
            return (lApplication.isTrackingEnabled());
        } // fi
        return false;
    }

    /**
     * Returns true only when the value changed; in that case the flag is persisted with a
     * synchronous commit and Firebase collection is switched to match. Setting the current value
     * again writes nothing.
     */
    public synchronized boolean setTrackingEnabled(boolean pIsEnabled) {
        // recording really needed? not needed if not changed at all
        if (aTrackingEnabled != pIsEnabled) {
            aTrackingEnabled = pIsEnabled;
            // save settings
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PROP_TRACKING, aTrackingEnabled).commit();

            if (aFirebaseAnalytics != null) {
                aFirebaseAnalytics.setAnalyticsCollectionEnabled(aTrackingEnabled);
            } // fi

            return true;
        } // fi
        return false;
    }

    public static boolean setTrackingEnabled(Context pContext, boolean pIsEnabled) {
        final Application lApplication = getApplication(pContext);
        if (lApplication != null) {
            return (lApplication.setTrackingEnabled(pIsEnabled));
        } // fi
        return false;
    }

    /**
     * Each static Context accessor below resolves through getApplicationContext, so any context of
     * this app works; pContext must not be null, and the result is null when the application
     * context is not this class.
     */
    public static DataBaseHandler getDataBaseHandler(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            return ((Application)lApplicationContext).getDataBaseHandler();
        } // fi
        return null;
    }

    public DataBaseHandler getDataBaseHandler() {
        return aDataBaseHandler;
    }

    public void setNetworkDownIsKnown(boolean pIsKnown) {
        aNetworkDownIsKnown = pIsKnown;
    }

    public boolean getNetworkDownIsKnown() {
        return aNetworkDownIsKnown;
    }

    public static VideoTestHandler getVideoHandler(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            return ((Application)lApplicationContext).getVideoHandler();
        } // fi
        return null;
    }

    public VideoTestHandler getVideoHandler() {
        return aVideoHandler;
    }

    public PagesAdapter getPagesAdapter() {
        return aPagesAdapter;
    }

    public static PagesAdapter getPagesAdapter(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            return ((Application)lApplicationContext).getPagesAdapter();
        } // fi
        return null;
    }

    /**
     * Sets both pieces of gallery state in this order; they stay until clearGalleryData or another
     * set call and are shared by every caller in the process.
     */
    public static void setGalleryData(final Context pContext, final PagesAdapter pPagesAdapter, final Entity<?> pEntity) {
        setPagesAdapter(pContext, pPagesAdapter);
        setGalleryEntity(pContext, pEntity);
    }

    public void setPagesAdapter(final PagesAdapter pPagesAdapter) {
        aPagesAdapter = pPagesAdapter;
    }

    public static void setPagesAdapter(final Context pContext, final PagesAdapter pPagesAdapter) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            ((Application)lApplicationContext).setPagesAdapter(pPagesAdapter);
        } // fi
    }

    public void setGalleryEntity(final Entity<?> pEntity) {
        aGalleryEntity = pEntity;
    }

    public static void setGalleryEntity(final Context pContext, final Entity<?> pEntity) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            ((Application)lApplicationContext).setGalleryEntity(pEntity);
        } // fi
    }

    public Entity<?> getGalleryEntity() {
        return aGalleryEntity;
    }

    public static Entity<?> getGalleryEntity(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            return ((Application)lApplicationContext).getGalleryEntity();
        } // fi
        return null;
    }

    /**
     * Drops both references together, so getPagesAdapter and getGalleryEntity return null
     * afterwards.
     */
    public void clearGalleryData() {
        aGalleryEntity = null;
        aPagesAdapter = null;
    }

    public static void clearGalleryData(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            ((Application)lApplicationContext).clearGalleryData();
        } // fi
    }

    /**
     * Returns the cache obtained in onCreate; the field is null before onCreate has run.
     */
    public BitmapCache getBitmapCache() {
        return aBitmapCache;
    }

    public static BitmapCache getBitmapCache(final Context pContext) {
        final Context lApplicationContext = pContext.getApplicationContext();
        if (lApplicationContext instanceof Application) {
            return ((Application)lApplicationContext).getBitmapCache();
        } // fi
        return null;
    }

}
