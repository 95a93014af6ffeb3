/*
 * Decides whether items of seven kinds (magazines, topics, articles, tip groups, orders, recipes,
 * tips) count as free, and caches per-item cart data fetched from a getcartinfo endpoint. A bought
 * subscription or an unexpired coupon is checked first. Next come the free id lists and owned
 * in-app products loaded by refreshBoughtInfos. Last comes the item's own cart info, or that of
 * its parent magazine or topic. Missing cart info is requested through FileCache by one
 * CartInfoTask per URL, which stores the result and then notifies the adapters and callbacks
 * waiting on it. Purchase events from PaymentHelper rebuild the free state and are relayed to
 * static update listeners.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;

import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.payment.PaymentHelper;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CartInfoStore implements PaymentHelper.IPaymentHelperListener {
	/**
	 * Marker type for the two callback kinds; every dispatch point treats anything that is not a
	 * CartInfoCallback as a CartInfoIsFreeCallback.
	 */
	public interface Callback { }

	public interface CartInfoCallback extends Callback {
		public void onCartInfoReceived(final CartInfoStore pCartInfoStore, final CartInfo pCartInfo);
		public void onCartInfoFailed(final CartInfoStore pCartInfoStore);
	}

	public interface CartInfoIsFreeCallback extends Callback {
		public void onCartInfoFreeReceived(final CartInfoStore pCartInfoStore, final FreeLevel pFreeLevel);
		public void onCartInfoFreeFailed(final CartInfoStore pCartInfoStore);
	}

	/**
	 * Store-wide listener reached through the static listener list, after every refreshBoughtInfos
	 * and when PaymentHelper reports a purchase result.
	 */
	public interface ICartInfoStoreCallback {
		public void onCartInfoStoreUpdated();
		public void onPurchasesDone();
		public void onPurchasesFailed();
	}

	/**
	 * Cart data of one item, parsed from the first element of the response's cartInfo array; a
	 * magazineId or topicId of 0 means no parent of that kind, and getFreeLevel then skips that
	 * parent.
	 */
	public static class CartInfo {
		public final int id;
		public final String name;
		public final int magazineId;
		public final String magazineName;
		public final int topicId;
		public final String topicName;
		public final boolean isFree;

		private CartInfo() {
			id = 0;
			name = null;
			magazineId = 0;
			magazineName = null;
			topicId = 0;
			topicName = null;
			isFree = false;
		}

		/**
		 * Absent numeric keys fall back to 0, so a response without magazineId or topicId yields
		 * an item with no parent to check.
		 */
		private CartInfo(final JSONObject pJSONObject) {
			id = JSONUtils.getInt(pJSONObject, "id", 0);
			name = JSONUtils.optString(pJSONObject, "name");
			magazineId = JSONUtils.getInt(pJSONObject, "magazineId", 0);
			magazineName = JSONUtils.optString(pJSONObject, "magazineName");
			topicId = JSONUtils.getInt(pJSONObject, "topicId", 0);
			topicName = JSONUtils.optString(pJSONObject, "topicName");
			isFree = JSONUtils.optBoolean(pJSONObject, "isFree");
		}

		/**
		 * Stored when the server returns an empty cartInfo array, so the item is cached as not
		 * free with no parents and is not requested again.
		 */
		public static final CartInfo EMPTY = new CartInfo();
	}

	/**
	 * UNDETERMINED is returned while data is missing or a fetch is pending; the other two values
	 * are definite.
	 */
	public static enum FreeLevel { UNDETERMINED, NOT_FREE, FREE }

	/**
	 * Task types index aCartInfos, aItemsFree and TASK_PARAMATER, so their values must stay within
	 * 0 to TASK_TYPE_COUNT - 1 and match the order of the parameter names.
	 */
	private static final int TASK_TYPE_MAGAZINE = 0;
	private static final int TASK_TYPE_SPECIAL = 1;
	private static final int TASK_TYPE_ARTICLE = 2;
	private static final int TASK_TYPE_TIP_GROUP = 3;
	private static final int TASK_TYPE_ORDER = 4;
	private static final int TASK_TYPE_RECIPE = 5;
	private static final int TASK_TYPE_TIP = 6;

	/**
	 * Query parameter name per task type; e.g. type 2 with id 100 adds articleId=100 to the
	 * getcartinfo URL.
	 */
	private static final String TASK_PARAMATER[] = { "magazineId", "topicId", "articleId", "tipgroupId", "orderId", "recipeId", "tipId" };

	private static final int TASK_TYPE_COUNT = 7;

	/**
	 * Elapsed-realtime reading taken when the server time was last set; with aServerTime it lets
	 * getServerTime advance without relying on the wall clock.
	 */
	private static long aServerTimeRealClock;
	private static long aServerTime;
	/**
	 * Shared by all store instances; addUpdateListener ignores duplicates.
	 */
	private static final ArrayList<ICartInfoStoreCallback> updateListener = new ArrayList<ICartInfoStoreCallback>();

	private final Uri aBaseUri;
	private final Context aContext;

	/**
	 * Pending fetches keyed by the request URL's hashCode, so repeated requests for the same item
	 * join one task instead of fetching twice.
	 */
	private final SparseArray<CartInfoTask> aCartInfoTasks = new SparseArray<>();
	private final SparseArray<CartInfo> aCartInfos[] = new SparseArray[TASK_TYPE_COUNT];
	/**
	 * Per task type, maps id to a free flag: a present false entry means determined not free, an
	 * absent key means unknown. Cleared on every refreshBoughtInfos.
	 */
	private final SparseBooleanArray aItemsFree[] = new SparseBooleanArray[TASK_TYPE_COUNT];

	private boolean aPaymentSubscriptionBought;
	/**
	 * Coupon expiry in milliseconds of server time, or 0 when there is none.
	 */
	private long aCouponTimeout;

	/**
	 * The per-type maps are filled before refreshBoughtInfos runs, and aContext is set before it,
	 * because that method reads shared preferences through aContext and writes into aItemsFree.
	 */
	public CartInfoStore(final Context pContext) {
		aBaseUri = Uri.parse(pContext.getString(R.string.url_base)).buildUpon().appendPath("getcartinfo").build();

		for (int i = 0; i < aCartInfos.length; ++i) aCartInfos[i] = new SparseArray<CartInfo>();
		for (int i = 0; i < aItemsFree.length; ++i) aItemsFree[i] = new SparseBooleanArray();

		PaymentHelper.addPaymentHelperListener(this);
		aContext = pContext.getApplicationContext();
		refreshBoughtInfos();
	}

	/**
	 * Rebuilds the free state: the subscription flag, the coupon expiry and the free id sets, then
	 * notifies listeners. Every cached verdict is dropped, including those derived from parents.
	 * Fetched CartInfo entries stay, so verdicts can be rebuilt without network.
	 */
	private void refreshBoughtInfos() {
		final SharedPreferences sp = aContext.getSharedPreferences("data", Context.MODE_PRIVATE);

		aPaymentSubscriptionBought = PaymentHelper.hasSubscription(getSubscriptionSku()) || PaymentHelper.hasSubscription(getSubscriptionDiscountedSku());

		for (int i = 0; i < aItemsFree.length; ++i) {
			if (aItemsFree[i] != null) aItemsFree[i].clear();
		}

		// The preference holds seconds, so 5000 becomes 5,000,000 ms. Expiry is compared with
		// server time; while none is set, getServerTime returns 0, so a stored coupon is never
		// removed here.
		aCouponTimeout = sp.getInt("coupon", 0) * 1000L;
		if ((aCouponTimeout != 0) && (aCouponTimeout < getServerTime())) {
			sp.edit().remove("coupon").apply();
			aCouponTimeout = 0;
		}

		// With a subscription or a coupon, getFreeLevel answers FREE before consulting these sets,
		// so they are only filled otherwise.
		if (!aPaymentSubscriptionBought && aCouponTimeout == 0) {
			int items[];
			SparseBooleanArray freeItems;
			items = Helper.EMPTY_INT_ARRAY;
			try {
				// Unparseable JSON leaves the empty array, so a bad stored list contributes no
				// ids.
				items = JSONUtils.toIntArray(new JSONArray(sp.getString("magazines", "[]")));
			} catch (JSONException e) { }
			freeItems = aItemsFree[TASK_TYPE_MAGAZINE];
			for (int i = 0; i < items.length; ++i) {
				freeItems.put(items[i], true);
			}
			items = Helper.EMPTY_INT_ARRAY;
			try {
				items = JSONUtils.toIntArray(new JSONArray(sp.getString("topics", "[]")));
			} catch (JSONException e) { }
			freeItems = aItemsFree[TASK_TYPE_SPECIAL];
			for (int i = 0; i < items.length; ++i) {
				freeItems.put(items[i], true);
			}

			int id;
			// Owned product ids carry the item id after the prefix, as built by getMagazineSku and
			// getSpecialSku; e.g. pit_topic_42 marks topic 42 free, and a suffix that is not a
			// number is skipped.
			for (final String sku : PaymentHelper.getOwnedInAppProducts()) {
				if (sku.startsWith("pit_topic_")) {
					try {
						id = Integer.parseInt(sku.substring("pit_topic_".length()));
					} catch (NumberFormatException e) {
						continue;
					}
					aItemsFree[TASK_TYPE_SPECIAL].put(id, true);
				} else if (sku.startsWith("pit_magazine_")) {
					try {
						id = Integer.parseInt(sku.substring("pit_magazine_".length()));
					} catch (NumberFormatException e) {
						continue;
					}
					aItemsFree[TASK_TYPE_MAGAZINE].put(id, true);
				}
			}
		}
		triggerUpdate();
	}

	/**
	 * Maps a type name to a task type, or to -1 for an unknown or null name; callers treat a
	 * negative value as not free or no info.
	 */
	public static int getTaskType(final String pTypeString) {
		if ("magazine".equals(pTypeString)) return TASK_TYPE_MAGAZINE;
		if ("article".equals(pTypeString)) return TASK_TYPE_ARTICLE;
		if ("topic".equals(pTypeString)) return TASK_TYPE_SPECIAL;
		if ("tipGroup".equals(pTypeString)) return TASK_TYPE_TIP_GROUP;
		if ("order".equals(pTypeString)) return TASK_TYPE_ORDER;
		if ("recipe".equals(pTypeString)) return TASK_TYPE_RECIPE;
		if ("tip".equals(pTypeString)) return TASK_TYPE_TIP;
		return -1;
	}

	public static int getTaskType(final EntityDetailType pType) {
		switch (pType) {
			case MAGAZINE:
				return TASK_TYPE_MAGAZINE;
			case SPECIAL:
				return TASK_TYPE_SPECIAL;
			case ARTICLE:
				return TASK_TYPE_ARTICLE;
			case TIPGROUP:
				return TASK_TYPE_TIP_GROUP;
			case ORDER:
			// BOOKTIP shares the order task type, so both use orderId and the same caches.
			case BOOKTIP:
				return TASK_TYPE_ORDER;
			case RECIPE:
				return TASK_TYPE_RECIPE;
			case TIP:
				return TASK_TYPE_TIP;
			default:
				return -1;
		}
	}

	/**
	 * Returns true only for a definite FREE; UNDETERMINED reads as false, and a fetch may be
	 * started whose result reaches pAdapter or pCallback later.
	 */
	public boolean isFree(final Context pContext, final EntityDetailType pType, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		final int taskType = getTaskType(pType);
		if (taskType < 0) return false;

		return getFreeLevel(pContext, taskType, pId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public boolean isFree(final Context pContext, final String pTypeString, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		final int taskType = getTaskType(pTypeString);
		if (taskType < 0) return false;

		return getFreeLevel(pContext, taskType, pId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public CartInfo getCartInfo(final Context pContext, final String pTypeString, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		final int taskType = getTaskType(pTypeString);
		if (taskType < 0) return null;

		return getCartInfo(pContext, taskType, pId, pAdapter, pCallback);
	}

	public CartInfo getCartInfo(final Context pContext, final EntityDetailType pType, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		final int taskType = getTaskType(pType);
		if (taskType < 0) return null;

		return getCartInfo(pContext, taskType, pId, pAdapter, pCallback);
	}

	public boolean isFreeMagazine(final Context pContext, final int pMagazineId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_MAGAZINE, pMagazineId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	/**
	 * Without an adapter, a fetch starts only if pCallback is non-null; with both null this only
	 * reads the caches.
	 */
	public FreeLevel getMagazineFreeLevel(final int pMagazineId, final Callback pCallback) {
		return getFreeLevel(null, TASK_TYPE_MAGAZINE, pMagazineId, null, pCallback);
	}

	public CartInfo getMagazineInfo(final Context pContext, final int pMagazineId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_MAGAZINE, pMagazineId, pAdapter, pCallback);
	}

	public boolean isFreeArticle(final Context pContext, final int pArticleId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_ARTICLE, pArticleId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public FreeLevel getArticleFreeLevel(final int pArticleId, final Callback pCallback) {
		return getFreeLevel(null, TASK_TYPE_ARTICLE, pArticleId, null, pCallback);
	}

	public CartInfo getArticleInfo(final Context pContext, final int pArticleId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_ARTICLE, pArticleId, pAdapter, pCallback);
	}

	public boolean isFreeSpecial(final Context pContext, final int pTopicId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_SPECIAL, pTopicId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public FreeLevel getSpecialFreeLevel(final int pTopicId, final Callback pCallback) {
		return getFreeLevel(null, TASK_TYPE_SPECIAL, pTopicId, null, pCallback);
	}

	public CartInfo getSpecialInfo(final Context pContext, final int pTopicId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_SPECIAL, pTopicId, pAdapter, pCallback);
	}

	public boolean isFreeTipGroup(final Context pContext, final int pTipGroupId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_TIP_GROUP, pTipGroupId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public FreeLevel getTipGroupFreeLevel(final int pTipGroupId, final Callback pCallback) {
		return getFreeLevel(null, TASK_TYPE_TIP_GROUP, pTipGroupId, null, pCallback);
	}

	public CartInfo getTipGroupInfo(final Context pContext, final int pTipGroupId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_TIP_GROUP, pTipGroupId, pAdapter, pCallback);
	}

	public boolean isFreeTip(final Context pContext, final int pTipId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_TIP, pTipId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public FreeLevel getTipFreeLevel(final int pTipId, final Callback pCallback) {
		return getFreeLevel(null, TASK_TYPE_TIP, pTipId, null, pCallback);
	}

	public CartInfo getTipInfo(final Context pContext, final int pTipId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_TIP, pTipId, pAdapter, pCallback);
	}

	public boolean isFreeOrder(final Context pContext, final int pOrderId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_ORDER, pOrderId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public CartInfo getOrderInfo(final Context pContext, final int pOrderId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_ORDER, pOrderId, pAdapter, pCallback);
	}

	public boolean isFreeRecipe(final Context pContext, final int pRecipeId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getFreeLevel(pContext, TASK_TYPE_RECIPE, pRecipeId, pAdapter, pCallback) == FreeLevel.FREE;
	}

	public CartInfo getRecipeInfo(final Context pContext, final int pRecipeId, final BaseAdapter pAdapter, final Callback pCallback) {
		return getCartInfo(pContext, TASK_TYPE_RECIPE, pRecipeId, pAdapter, pCallback);
	}

	/**
	 * Resolves free status in this order: id 0, subscription, live coupon, cached verdict, then
	 * the item's cart info and its parent magazine and topic. Each definite answer is written into
	 * aItemsFree, so later calls stop at the cache check.
	 */
	private FreeLevel getFreeLevel(final Context pContext, final int pTaskType, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		if (pId == 0) return FreeLevel.UNDETERMINED;
		if (aPaymentSubscriptionBought) return FreeLevel.FREE;
		if (aCouponTimeout != 0) {
			if (aCouponTimeout > getServerTime()) return FreeLevel.FREE;
			// The coupon has run out by server time, so the free state is rebuilt without it
			// before the cached verdicts are read.
			refreshBoughtInfos();
		}
		if (aItemsFree[pTaskType].indexOfKey(pId) >= 0) return aItemsFree[pTaskType].get(pId) ? FreeLevel.FREE : FreeLevel.NOT_FREE;

		// Null means no cart info is cached yet; a fetch may now be pending, and the adapter or
		// callback is told when it arrives.
		final CartInfo cartInfo = getCartInfo(pContext, pTaskType, pId, pAdapter, pCallback);
		if (cartInfo == null) return FreeLevel.UNDETERMINED;
		if (cartInfo.isFree) {
			aItemsFree[pTaskType].put(pId, true);
			return FreeLevel.FREE;
		}

		// bit 1: magazine state still unknown, bit 2: topic state still unknown
		int checkItems = 0;
		// A type is never checked against its own kind of parent. E.g. an article with magazineId
		// 5 and topicId 9, neither cached, gets checkItems 1 | 2 = 3. If magazine 5 loads as not
		// free, bit 1 is cleared, leaving 2; if topic 9 is still pending, the article stays
		// UNDETERMINED and uncached.
		if ((pTaskType != TASK_TYPE_MAGAZINE) && (cartInfo.magazineId != 0)) {
			if (aItemsFree[TASK_TYPE_MAGAZINE].indexOfKey(cartInfo.magazineId) < 0) {
				checkItems |= 1;
			} else if (aItemsFree[TASK_TYPE_MAGAZINE].get(cartInfo.magazineId)) {
				aItemsFree[pTaskType].put(pId, true);
				return FreeLevel.FREE;
			}
		}

		if ((pTaskType != TASK_TYPE_SPECIAL) && (cartInfo.topicId != 0)) {
			if (aItemsFree[TASK_TYPE_SPECIAL].indexOfKey(cartInfo.topicId) < 0) {
				checkItems |= 2;
			} else if (aItemsFree[TASK_TYPE_SPECIAL].get(cartInfo.topicId)) {
				aItemsFree[pTaskType].put(pId, true);
				return FreeLevel.FREE;
			}
		}

		// Parents are requested with the same adapter and callback, so these may also be notified
		// when the parent's own result arrives.
		if (checkItems != 0) {
			if ((checkItems & 1) != 0) {
				final CartInfo cartInfo2 = getCartInfo(pContext, TASK_TYPE_MAGAZINE, cartInfo.magazineId, pAdapter, pCallback);
				if (cartInfo2 != null) {
					aItemsFree[TASK_TYPE_MAGAZINE].put(cartInfo.magazineId, cartInfo2.isFree);
					if (cartInfo2.isFree) {
						aItemsFree[pTaskType].put(pId, true);
						return FreeLevel.FREE;
					}
					checkItems &= ~0x01;
				}
			}
			if ((checkItems & 2) != 0) {
				final CartInfo cartInfo2 = getCartInfo(pContext, TASK_TYPE_SPECIAL, cartInfo.topicId, pAdapter, pCallback);
				if (cartInfo2 != null) {
					aItemsFree[TASK_TYPE_SPECIAL].put(cartInfo.topicId, cartInfo2.isFree);
					if (cartInfo2.isFree) {
						aItemsFree[pTaskType].put(pId, true);
						return FreeLevel.FREE;
					}
					checkItems &= ~0x02;
				}
			}
		}
		// The item is cached as NOT_FREE only once every parent that needed checking came back not
		// free; a pending parent keeps it undetermined, so it is evaluated again on the next call.
		if (checkItems == 0) {
			aItemsFree[pTaskType].put(pId, false);
			return FreeLevel.NOT_FREE;
		}
		return FreeLevel.UNDETERMINED;
	}

	/**
	 * Returns cached cart info, or starts or joins a fetch when there is an adapter or callback to
	 * notify; with neither, a cache miss returns null. A cache hit with a callback calls it at
	 * once, so callbacks fire either here or later from CartInfoTask.onResult.
	 */
	private CartInfo getCartInfo(final Context pContext, final int pType, final int pId, final BaseAdapter pAdapter, final Callback pCallback) {
		CartInfo cartInfo = aCartInfos[pType].get(pId);
		if ((cartInfo == null) && ((pAdapter != null) || (pCallback != null))) {
			final String url = aBaseUri.buildUpon().appendQueryParameter(TASK_PARAMATER[pType], Integer.toString(pId)).toString();
			final int taskKey = url.hashCode();
			CartInfoTask cartInfoTask = aCartInfoTasks.get(taskKey);
			boolean fetched = false;
			if (cartInfoTask == null) {
				cartInfoTask = new CartInfoTask(this, pType, pId, taskKey);
				if (pAdapter != null) cartInfoTask.addAdapter(pAdapter);
				if (pCallback != null) cartInfoTask.addCallback(pCallback);
				aCartInfoTasks.put(taskKey, cartInfoTask);
				// The cache key is id, type and the constant 20, each written in base 36; e.g.
				// article 100 gives 2s_2_k. Helper.selectNotNull receives the caller's context
				// ahead of the application context.
				fetched = FileCache.getJSONData(Helper.selectNotNull(new Context[] { pContext, aContext }), url, Integer.toString(pId, 36) + '_' + Integer.toString(pType, 36) + '_' + Integer.toString(20, 36), cartInfoTask);
			} else {
				// Joining an existing task leaves fetched false, so this call returns null and
				// waits for that task's result.
				if (pAdapter != null) cartInfoTask.addAdapter(pAdapter);
				if (pCallback != null) cartInfoTask.addCallback(pCallback);
			}
			// When FileCache reports true, the map is read again, so a result stored during that
			// call is returned directly. The other adapters waiting on the task are refreshed;
			// pAdapter is skipped because its caller gets the value from this return.
			if (fetched) {
				cartInfo = aCartInfos[pType].get(pId);
				if (cartInfoTask.aAdapters != null) {
					for (final BaseAdapter adapter : cartInfoTask.aAdapters) {
						if (adapter == pAdapter) continue;

						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (pCallback != null) {
			if (pCallback instanceof CartInfoCallback) {
				((CartInfoCallback) pCallback).onCartInfoReceived(this, cartInfo);
			} else {
				((CartInfoIsFreeCallback) pCallback).onCartInfoFreeReceived(this, cartInfo.isFree ? FreeLevel.FREE : FreeLevel.NOT_FREE);
			}
		}
		return cartInfo;
	}

	/**
	 * Builds the product ids that refreshBoughtInfos parses back; e.g. id 12 gives
	 * pit_magazine_12.
	 */
	public static String getMagazineSku(final int pMagazineId) {
		return "pit_magazine_" + pMagazineId;
	}
	public static String getSpecialSku(final int pTopicId) {
		return "pit_topic_" + pTopicId;
	}

	public void triggerRefresh() {
		refreshBoughtInfos();
	}

	/**
	 * Records server time together with the current elapsed realtime so later reads can advance
	 * it. E.g. set 1,000,000 at elapsed 50,000; at elapsed 53,000, getServerTime returns
	 * 1,003,000.
	 */
	public static void setServerTime(final long pServerTime) {
		aServerTimeRealClock = SystemClock.elapsedRealtime();
		aServerTime = pServerTime;
	}

	/**
	 * Returns 0 while no positive server time has been set; coupon checks then treat the time as
	 * unknown.
	 */
	public synchronized static long getServerTime() {
		final long serverTime = aServerTime;
		if (serverTime <= 0) return 0;

		return serverTime + SystemClock.elapsedRealtime() - aServerTimeRealClock;
	}

	/**
	 * PaymentHelper calls these because the constructor registered this store; a purchase change
	 * rebuilds the free state, while done and failed are only relayed to listeners.
	 */
	@Override
	public void onPurchasesUpdated() {
		refreshBoughtInfos();
	}

	@Override
	public void onPurchasesDone() {
		triggerPurchaseDone();
	}

	@Override
	public void onPurchasesFailed() {
		triggerPurchaseFailed();
	}

	/**
	 * Iterates backwards so a listener that removes itself during its callback does not make the
	 * loop skip another listener.
	 */
	private void triggerUpdate() {
		ICartInfoStoreCallback listener;
		for (int i = updateListener.size() - 1; i >= 0; --i) {
			listener = updateListener.get(i);
			listener.onCartInfoStoreUpdated();
		}
	}

	private void triggerPurchaseDone() {
		ICartInfoStoreCallback listener;
		for (int i = updateListener.size() - 1; i >= 0; --i) {
			listener = updateListener.get(i);
			listener.onPurchasesDone();
		}
	}

	private void triggerPurchaseFailed() {
		ICartInfoStoreCallback listener;
		for (int i = updateListener.size() - 1; i >= 0; --i) {
			listener = updateListener.get(i);
			listener.onPurchasesFailed();
		}
	}

	/**
	 * The list is static, so a listener receives events from every store instance until it is
	 * removed.
	 */
	public static void addUpdateListener(final ICartInfoStoreCallback pListener) {
		if (!updateListener.contains(pListener)) updateListener.add(pListener);
	}

	public static void removeUpdateListener(final ICartInfoStoreCallback pListener) {
		updateListener.remove(pListener);
	}

	public static String getSubscriptionDiscountedSku() {
		return "pit_landapotheke_subscription_discount_1year";
	}

	public static String getSubscriptionSku() {
		return "pit_landapotheke_subscription_1year";
	}

	/**
	 * One fetch for one type and id. It collects the adapters and callbacks that asked while it
	 * was pending, in sets, so each is notified once.
	 */
	private static class CartInfoTask implements NetworkCallback<JSONObject> {
		private final int aType;
		private final int aId;
		private final int aTaskKey;
		private HashSet<BaseAdapter> aAdapters;
		private HashSet<Callback> aCallbacks;
		private final CartInfoStore aCartInfoStore;

		private CartInfoTask(final CartInfoStore pCartInfoStore, final int pType, final int pId, final int pTaskKey) {
			aCartInfoStore = pCartInfoStore;
			aType = pType;
			aId = pId;
			aTaskKey = pTaskKey;
		}

		private boolean addAdapter(final BaseAdapter pAdapter) {
			if (aAdapters == null) aAdapters = new HashSet<>();
			return aAdapters.add(pAdapter);
		}

		private boolean addCallback(final Callback pCallback) {
			if (aCallbacks == null) aCallbacks = new HashSet<>();
			return aCallbacks.add(pCallback);
		}

		/**
		 * Every path removes the task from aCartInfoTasks before notifying, so after a failure the
		 * next request for the item starts a new fetch instead of joining this finished one.
		 */
		@Override
		public void onResult(JSONObject pPayload, boolean pUpdated) {
			if (pPayload == null) {
				aCartInfoStore.aCartInfoTasks.remove(aTaskKey);
				if (aCallbacks != null) {
					for (final Callback callback : aCallbacks) {
						if (callback instanceof CartInfoCallback) {
							((CartInfoCallback) callback).onCartInfoFailed(aCartInfoStore);
						} else {
							((CartInfoIsFreeCallback) callback).onCartInfoFreeFailed(aCartInfoStore);
						}
					}
				}
				return;
			}

			// A JSON error leaves cartInfo null: nothing is cached, and the callbacks take the
			// failure path.
			CartInfo cartInfo = null;
			try {
				final JSONArray cartInfoArray = pPayload.getJSONArray("cartInfo");
				if (cartInfoArray.length() > 0) {
					cartInfo = new CartInfo(cartInfoArray.getJSONObject(0));
				} else {
					cartInfo = CartInfo.EMPTY;
				}
				aCartInfoStore.aCartInfos[aType].put(aId, cartInfo);
			} catch (JSONException e) {
				Log.e(this, "id: " + aId + "\ntype:" + aType, e);
			}
			aCartInfoStore.aCartInfoTasks.remove(aTaskKey);

			if (cartInfo != null) {
				// Adapters are refreshed only when the data was updated and the item turned out
				// free; callbacks are told in every success case.
				if (pUpdated && cartInfo.isFree) {
					if (aAdapters != null) {
						for (final BaseAdapter adapter : aAdapters) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				if (aCallbacks != null) {
					for (final Callback callback : aCallbacks) {
						if (callback instanceof CartInfoCallback) {
							((CartInfoCallback) callback).onCartInfoReceived(aCartInfoStore, cartInfo);
						} else {
							((CartInfoIsFreeCallback) callback).onCartInfoFreeReceived(aCartInfoStore, cartInfo.isFree ? FreeLevel.FREE : FreeLevel.NOT_FREE);
						}
					}
				}
			} else {
				if (aCallbacks != null) {
					for (final Callback callback : aCallbacks) {
						if (callback instanceof CartInfoCallback) {
							((CartInfoCallback) callback).onCartInfoFailed(aCartInfoStore);
						} else {
							((CartInfoIsFreeCallback) callback).onCartInfoFreeFailed(aCartInfoStore);
						}
					}
				}
			}
		}

		/**
		 * Treats the given context as a MainActivity and forwards the notice to it.
		 */
		@Override
		public void onNetworkDown(final Context pContext) {
			((MainActivity) pContext).onNetworkDown();
		}
	}
}
