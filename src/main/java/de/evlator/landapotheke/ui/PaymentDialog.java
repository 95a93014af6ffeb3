/*
 * Shows a payment dialog that offers the ways to unlock an entity: buying a single special or
 * magazine issue, a subscription, a discounted subscription after a server check of a subscription
 * number, or redeeming a coupon. Each static entry point builds one PaymentCartInfoCallback that
 * owns the main dialog and at most one input dialog at a time. The callback asks the CartInfoStore
 * for cart info, builds buttons and a title from the reply, and hands purchases to PaymentHelper
 * with itself as listener. Coupon results are stored in the "data" shared preferences and followed
 * by a store refresh, after which the adapter shows the entity again.
 */
package de.evlator.landapotheke.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.landapotheke.AbstractActivity;
import de.evlator.landapotheke.ContextProvider;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.model.CartInfoStore.CartInfo;
import de.evlator.landapotheke.model.CartInfoStore.CartInfoCallback;
import de.evlator.landapotheke.model.CartInfoStore.ICartInfoStoreCallback;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.payment.PaymentHelper;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentDialog {
	
	/**
	 * Resolves the detail type from the entity itself and uses its id, then opens the full dialog
	 * with a cart info query.
	 */
	public static void show(Context pContext, CartInfoStore pCartInfoStore, BaseAdapter<?> pBaseAdapter, Entity<?> pEntity) {
		new PaymentCartInfoCallback(pContext, pCartInfoStore, pBaseAdapter, EntityDetailType.byEntity(pEntity), pEntity.id).start();
	}

	public static void show(Context pContext, CartInfoStore pCartInfoStore, BaseAdapter<?> pBaseAdapter, EntityDetailType pEntityType, int pEntityId) {
		new PaymentCartInfoCallback(pContext, pCartInfoStore, pBaseAdapter, pEntityType, pEntityId).start();
	}
	
	/**
	 * Opens the subscription-only layout; no store, adapter or entity is kept, so no cart info is
	 * queried and the store update callbacks do nothing.
	 */
	public static void show(Context pContext) {
		new PaymentCartInfoCallback(pContext).start(true);
	}

	/**
	 * One instance per shown dialog; it is both the cart info callback and the purchase listener,
	 * so every reply from the store or PaymentHelper lands on the dialog that started it.
	 */
	private static class PaymentCartInfoCallback implements CartInfoCallback, IPurchaseActionListener, ICartInfoStoreCallback {
		
		private CartInfoStore aCartInfoStore;
		private EntityDetailType aEntityType;
		private int aEntityId;
		private final Dialog aDialog;
		private Dialog aInputDialog;
		/**
		 * Set only once onCartInfoReceived gets a non-empty, non-free reply; the special and
		 * magazine buy buttons read its ids and stay hidden until then.
		 */
		private CartInfo aCartInfo;
		private BaseAdapter<?> aBaseAdapter;
		/**
		 * Set while a redeemed coupon has unlocked an entity other than the one on screen; it
		 * makes the next onCartInfoReceived fill the redirect view instead of the main dialog.
		 * Reset when the coupon dialog is dismissed.
		 */
		private boolean aRedirection;
		/**
		 * The ids of the entity a coupon unlocked; -1 means none. Only one of the two is set per
		 * redemption.
		 */
		private int aRedirectionTopicId = -1;
		private int aRedirectionMagazineId = -1;

		public PaymentCartInfoCallback(Context pContext) {
			aDialog = new Dialog(pContext, R.style.Theme_Dialog_Payment);
			aDialog.setContentView(R.layout.popup_payment_abo_only);
			aDialog.findViewById(R.id.payment_button_buy_subscription).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuySubscriptionClicked(pView);
				}
			});
			aDialog.findViewById(R.id.payment_button_buy_discounted_subscription).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuyDiscountedSubscriptionClicked(pView);
				}
			});
			
			// Null adapter and store mark this instance as subscription-only;
			// onCartInfoStoreUpdated and onPurchasesUpdated check the adapter before showing
			// anything.
			aCartInfoStore = null;
			aBaseAdapter = null;
			aEntityType = null;
			aEntityId = -1;
			
			if (pContext instanceof MainActivity) ((MainActivity) pContext).showProgress(false);
			
			// The store keeps this instance as an update listener only while the dialog is open;
			// dismissing removes it so closed dialogs get no further updates.
			aDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface pDialog) {
					CartInfoStore.removeUpdateListener(PaymentCartInfoCallback.this);
				}
			});
			CartInfoStore.addUpdateListener(this);
		}

		public PaymentCartInfoCallback(Context pContext, CartInfoStore pCartInfoStore, BaseAdapter<?> pBaseAdapter, EntityDetailType pEntityType, int pEntityId) {
			aDialog = new Dialog(pContext, R.style.Theme_Dialog_Payment);
			aDialog.setContentView(R.layout.popup_payment);
			aDialog.findViewById(R.id.payment_button_redeem_coupon).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onRedeemCouponClicked(pView);
				}
			});
			aDialog.findViewById(R.id.payment_button_buy_magazine).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuyMagazineClicked(pView);
				}
			});
			aDialog.findViewById(R.id.payment_button_buy_subscription).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuySubscriptionClicked(pView);
				}
			});
			aDialog.findViewById(R.id.payment_button_buy_discounted_subscription).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuyDiscountedSubscriptionClicked(pView);
				}
			});
			aDialog.findViewById(R.id.payment_button_buy_special).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuySpecialClicked(pView);
				}
			});
			
			// These identify the entity that start() queries cart info for and that the adapter
			// shows again once it is unlocked.
			aCartInfoStore = pCartInfoStore;
			aBaseAdapter = pBaseAdapter;
			aEntityType = pEntityType;
			aEntityId = pEntityId;
			
			if (pContext instanceof MainActivity) ((MainActivity) pContext).showProgress(false);
			
			aDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface pDialog) {
					CartInfoStore.removeUpdateListener(PaymentCartInfoCallback.this);
				}
			});
			CartInfoStore.addUpdateListener(this);
		}
		
		protected void onBuySpecialClicked(View pView) {			
			// The purchase starts from the activity returned by ContextProvider, not from the
			// dialog context, and reports back to this instance; the sku comes from the topic id
			// of the cart info.
			PaymentHelper.startPurchaseInAppProduct((Activity) ContextProvider.getContext(), CartInfoStore.getSpecialSku(aCartInfo.topicId), null, this);
		}

		protected void onBuyDiscountedSubscriptionClicked(View pView) {
			// A new input dialog replaces the field; its dismiss listener clears the field so late
			// network replies can tell it is gone.
			aInputDialog = new Dialog(pView.getContext(), R.style.Theme_Dialog_Payment_Input);
			aInputDialog.setContentView(R.layout.popup_input);
			aInputDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface pDialog) {
					aInputDialog = null;
				}
			});
			((TextView) aInputDialog.findViewById(R.id.input_title)).setText("Bitte geben Sie Ihre Abo-Nummer ein:");
			((EditText) aInputDialog.findViewById(R.id.input_text)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			aInputDialog.findViewById(R.id.input_button_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onBuyDiscountedSubscriptionInputSubmitClicked(pView);
				}
			});
			aInputDialog.show();
		}
		
		/**
		 * Checks the entered subscription number with the server and starts the discounted
		 * subscription purchase only when the server answers true.
		 */
		protected void onBuyDiscountedSubscriptionInputSubmitClicked(final View pView) {
			String aSubscriptionNumber = ((TextView) aInputDialog.findViewById(R.id.input_text)).getText().toString().trim();
			// Only whitespace counts as empty after trim, so "  " shows the invalid input toast
			// and sends no request.
			if (aSubscriptionNumber.isEmpty()) {
				Toast.makeText(pView.getContext(), "Eingabe ungültig. Bitte überprüfen Sie ihre Abo-Nummer", Toast.LENGTH_SHORT).show();
			} else {
				// While the check runs the input is hidden, a progress view is shown and the
				// dialog cannot be cancelled; every reply path below undoes this unless the dialog
				// is closed.
				aInputDialog.setCancelable(false);
				aInputDialog.findViewById(R.id.input_container).setVisibility(View.GONE);
				aInputDialog.findViewById(R.id.input_progress).setVisibility(View.VISIBLE);
				
				// The request is the base url with query parameters option, task and snr;
				// appendQueryParameter encodes the entered number.
				Uri.Builder aCheckSubscriptionUriBuilder = Uri.parse(pView.getContext().getString(R.string.url_base)).buildUpon();
				aCheckSubscriptionUriBuilder.appendQueryParameter("option", "com_pituser");
				aCheckSubscriptionUriBuilder.appendQueryParameter("task", "checkSubscription");
				aCheckSubscriptionUriBuilder.appendQueryParameter("snr", aSubscriptionNumber);
				
				NetworkManager.downloadJson(getAbstractActivity(pView.getContext()), aCheckSubscriptionUriBuilder.toString(), new NetworkCallback<String>() {
					// The identity of the input dialog when the request was sent; onResult acts on
					// the dialog only if the field still holds that same object, so a reply for a
					// dismissed dialog only shows its toast.
					final int			dialogHash	= System.identityHashCode(aInputDialog);
					// The toast uses the application context taken when the request was sent, not
					// the dialog.
					final Context	context			= pView.getContext().getApplicationContext();

					@Override
					public void onNetworkDown(Context pContext) {
						getAbstractActivity(pContext).onNetworkDown();
						aInputDialog.findViewById(R.id.input_container).setVisibility(View.VISIBLE);
						aInputDialog.findViewById(R.id.input_progress).setVisibility(View.GONE);
						aInputDialog.setCancelable(true);
					}

					@Override
					public void onResult(String pResult, boolean pHttpError) {
						String aToastText = null;
						boolean aSuccess = false;

						if (pResult != null) {
							// Only a body that reads exactly true after trimming is success; any
							// other text is an invalid number, and a null result is a check error.
							aSuccess = pResult.trim().equals("true");
							if (!aSuccess) aToastText = "Eingabe ungültig. Bitte überprüfen Sie ihre Abo-Nummer";
						} else {
							aToastText = "Es ist ein Fehler bei der Überprüfung aufgetreten";
						}
						if (aToastText != null) Toast.makeText(context, aToastText, Toast.LENGTH_SHORT).show();

						if ((aInputDialog != null) && (System.identityHashCode(aInputDialog) == dialogHash)) {
							if (aSuccess) {
								// The input dialog is dismissed after the purchase starts; the
								// main dialog stays open until a purchase callback cancels it.
								PaymentHelper.startPurchaseSub((Activity) ContextProvider.getContext(), CartInfoStore.getSubscriptionDiscountedSku(), null, PaymentCartInfoCallback.this);
								aInputDialog.dismiss();
								aInputDialog = null;
							} else {
								aInputDialog.setCancelable(true);
								aInputDialog.findViewById(R.id.input_container).setVisibility(View.VISIBLE);
								aInputDialog.findViewById(R.id.input_progress).setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}

		protected void onBuySubscriptionClicked(View pView) {
			PaymentHelper.startPurchaseSub((Activity) ContextProvider.getContext(), CartInfoStore.getSubscriptionSku(), null, this);
		}

		protected void onBuyMagazineClicked(View pView) {			
			PaymentHelper.startPurchaseInAppProduct((Activity) ContextProvider.getContext(), CartInfoStore.getMagazineSku(aCartInfo.magazineId), null, this);
		}

		/**
		 * Builds the coupon input dialog, which holds both the entry view and a redirect view; the
		 * redirect view is shown only after a coupon unlocked some other entity.
		 */
		protected void onRedeemCouponClicked(View pView) {
			aInputDialog = new Dialog(pView.getContext(), R.style.Theme_Dialog_Payment_Input);
			aInputDialog.setContentView(R.layout.popup_input);
			// Dismissing clears all redirect state together with the field, so a later coupon
			// dialog starts without an old target.
			aInputDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface pDialog) {
					aRedirection = false;
					aRedirectionMagazineId = -1;
					aRedirectionTopicId = -1;
					aInputDialog = null;
				}
			});
			((TextView) aInputDialog.findViewById(R.id.input_title)).setText("Bitte geben Sie Ihre Coupon-Nummer ein:");
			aInputDialog.findViewById(R.id.input_button_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onRedeemCouponInputSubmitClicked(pView);
				}
			});
			aInputDialog.findViewById(R.id.input_button_redirect).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					onRedeemCouponRedirectClicked(pView);
				}
			});
			aInputDialog.findViewById(R.id.input_button_back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					aInputDialog.dismiss();
				}
			});
			aInputDialog.show();
		}
		
		/**
		 * A magazine target takes priority; the topic id is used otherwise. Both dialogs close
		 * after the detail view is opened.
		 */
		protected void onRedeemCouponRedirectClicked(View pView) {
			if (aRedirectionMagazineId > 0) getAbstractActivity(aDialog.getContext()).showDetailView(EntityDetailType.MAGAZINE, aRedirectionMagazineId);
			else getAbstractActivity(aDialog.getContext()).showDetailView(EntityDetailType.SPECIAL, aRedirectionTopicId);

			aInputDialog.dismiss();
			aDialog.cancel();
		}

		/**
		 * Sends the coupon number to the server and applies the reply: a test period, a free
		 * special or a free magazine, each stored in the "data" preferences.
		 */
		protected void onRedeemCouponInputSubmitClicked(final View pView) {
			String aCouponNumber = ((TextView) aInputDialog.findViewById(R.id.input_text)).getText().toString().trim();
			if (aCouponNumber.isEmpty()) {
				Toast.makeText(pView.getContext(), "Ihre Eingabe ist ungültig", Toast.LENGTH_SHORT).show();
			} else {
				aInputDialog.setCancelable(false);
				aInputDialog.findViewById(R.id.input_container).setVisibility(View.GONE);
				aInputDialog.findViewById(R.id.input_progress).setVisibility(View.VISIBLE);
				
				// Unlike the subscription check, this appends the path segment checkCoupon and
				// sends the number as cnr with version 2.
				Uri.Builder builder = Uri.parse(pView.getContext().getString(R.string.url_base)).buildUpon();
				builder.appendEncodedPath("checkCoupon");
				builder.appendQueryParameter("cnr", aCouponNumber);
				builder.appendQueryParameter("version", "2");

				NetworkManager.downloadJson(getAbstractActivity(pView.getContext()), builder.toString(), new NetworkCallback<String>() {
					final int dialogHash = System.identityHashCode(aInputDialog);
					// The activity found from the view's context; it is used both for the
					// preferences and for the toast.
					final Context context = getAbstractActivity(pView.getContext());

					@Override
					public void onNetworkDown(Context pContext) {
						((MainActivity) pContext).onNetworkDown();
						aInputDialog.findViewById(R.id.input_container).setVisibility(View.VISIBLE);
						aInputDialog.findViewById(R.id.input_progress).setVisibility(View.GONE);
						aInputDialog.setCancelable(true);
					}

					@Override
					public void onResult(String pResult, boolean pHttpError) {
						String aToastText = null;
						boolean aSuccess = false;
						int aTestPeriodDays = -1;
						int aTopicId = -1;
						int aMagazineId = -1;
						
						// A JSON array whose first element decides success. A parse error, a
						// missing element or an unknown coupon type leaves aSuccess false with no
						// text, so the generic error toast further down is shown.
						if (pResult != null) {
							try {
								JSONArray aResult = new JSONArray(pResult);
								aSuccess = aResult.getBoolean(0);
								if (aSuccess) {
									// aResult => 0: boolean(true), 1: String(couponType), 2: int(days or id)
									String aCouponType = aResult.getString(1);
									// Type names are compared ignoring case; exactly one of the
									// three values gets set from element 2, the others stay -1.
									if ("customtestperiod".equalsIgnoreCase(aCouponType)) {
										aTestPeriodDays = aResult.getInt(2);
									} else if ("freetopic".equalsIgnoreCase(aCouponType)) {
										aTopicId = aResult.getInt(2);
									} else if ("freemagazine".equalsIgnoreCase(aCouponType)) {
										aMagazineId = aResult.getInt(2);
									} else {
										aSuccess = false;
									}
								} else {
									// aResult => 0: boolean(false), 1: String(error message)
									aToastText = aResult.getString(1);
								}
							} catch (Throwable e) {
								Log.e(PaymentDialog.class, e);
								aSuccess = false;
							}
						} else {
							aToastText = "Es ist ein Fehler bei der Überprüfung aufgetreten";
						}
						// The first positive value wins; a success with a value of 0 or less falls
						// to the last branch and becomes a failure.
						if (aSuccess) {
							if (aTestPeriodDays > 0) {
								// The end of the test period is the store's server time plus the
								// given days. For example 30 days add 30 × 86,400,000 ms, and the
								// result is stored as whole seconds cast to int under the key
								// "coupon".
								Calendar aCalendar = Calendar.getInstance();
								aCalendar.clear();
								aCalendar.setTimeInMillis(CartInfoStore.getServerTime());
								aCalendar.add(Calendar.DAY_OF_YEAR, aTestPeriodDays);
								context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("coupon", (int) (aCalendar.getTimeInMillis() / 1000L)).commit();
								aCartInfoStore.triggerRefresh();
							} else if (aTopicId > 0) {
								// Free specials are kept as a sorted JSON array of ids under
								// "topics"; unreadable JSON is treated as an empty list.
								SharedPreferences aPrefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
								int[] aFreeSpecials = Helper.EMPTY_INT_ARRAY;
								try {
									aFreeSpecials = JSONUtils.toIntArray(new JSONArray(aPrefs.getString("topics", "[]"))); 
								} catch (JSONException e) {
									// ignore
								}
								// binarySearch needs a sorted array, so the id is appended and the
								// array sorted again before saving; for example [3, 7] plus 5
								// becomes [3, 7, 5] and then [3, 5, 7]. An id already present is
								// neither written again nor followed by a refresh.
								if (Arrays.binarySearch(aFreeSpecials, aTopicId) < 0) {
									aFreeSpecials = Helper.resize(aFreeSpecials, aFreeSpecials.length+1);
									aFreeSpecials[aFreeSpecials.length-1] = aTopicId;
									Arrays.sort(aFreeSpecials);
									aPrefs.edit().putString("topics", JSONUtils.toJSONArray(aFreeSpecials).toString()).commit();
									aCartInfoStore.triggerRefresh();
								}
							} else if (aMagazineId > 0) {
								// Same sorted-list handling as for specials, stored under
								// "magazines".
								SharedPreferences aPrefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
								int[] aFreeMagazines = Helper.EMPTY_INT_ARRAY;
								try {
									aFreeMagazines = JSONUtils.toIntArray(new JSONArray(aPrefs.getString("magazines", "[]"))); 
								} catch (JSONException e) {
									// ignore
								}
								if (Arrays.binarySearch(aFreeMagazines, aMagazineId) < 0) {
									aFreeMagazines = Helper.resize(aFreeMagazines, aFreeMagazines.length+1);
									aFreeMagazines[aFreeMagazines.length-1] = aMagazineId;
									Arrays.sort(aFreeMagazines);
									aPrefs.edit().putString("magazines", JSONUtils.toJSONArray(aFreeMagazines).toString()).commit();
									aCartInfoStore.triggerRefresh();
								}
							} else {
								aSuccess = false;
							}
						}
						// Any failure without a server message gets the generic error text, so
						// every failed attempt shows exactly one toast.
						if (!aSuccess && (aToastText == null)) aToastText = "Es ist ein Fehler bei der Überprüfung aufgetreten";
						if (aToastText != null) Toast.makeText(context, aToastText, Toast.LENGTH_SHORT).show();

						if ((aInputDialog != null) && (System.identityHashCode(aInputDialog) == dialogHash)) {
							if (aSuccess) {
								// A test period, or a freed special or magazine that matches the
								// entity on screen, unlocks what the user asked for, so the
								// adapter shows it and both dialogs close.
								if ((aTestPeriodDays > 0) || ((aTopicId > 0) && (aCartInfo.topicId == aTopicId)) || ((aMagazineId > 0) && (aCartInfo.magazineId == aMagazineId))) {
									aBaseAdapter.show(getAbstractActivity(aDialog.getContext()), aEntityType, aEntityId);
									aInputDialog.dismiss();
									aInputDialog = null;
									aDialog.cancel();
								} else if ((aTopicId > 0) || (aMagazineId > 0)) {
									aRedirection = true;
									if (aMagazineId > 0) {
										aRedirectionMagazineId = aMagazineId;
										aInputDialog.findViewById(R.id.input_container).setVisibility(View.GONE);
										aInputDialog.findViewById(R.id.input_progress).setVisibility(View.VISIBLE);
										aInputDialog.setCancelable(false);
										aCartInfoStore.getMagazineInfo(context, aMagazineId, null, PaymentCartInfoCallback.this);
									} else {
										aRedirectionTopicId = aTopicId;
										aInputDialog.findViewById(R.id.input_container).setVisibility(View.GONE);
										aInputDialog.findViewById(R.id.input_progress).setVisibility(View.VISIBLE);
										aInputDialog.setCancelable(false);
										aCartInfoStore.getSpecialInfo(context, aTopicId, null, PaymentCartInfoCallback.this);
									}
								}
							} else {
								aInputDialog.setCancelable(true);
								aInputDialog.findViewById(R.id.input_container).setVisibility(View.VISIBLE);
								aInputDialog.findViewById(R.id.input_progress).setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}

		@Override
		public void onCartInfoReceived(CartInfoStore pCartInfoStore, CartInfo pCartInfo) {
			// EMPTY is compared by reference and is handled like a failed load, which cancels the
			// dialog.
			if (pCartInfo == CartInfo.EMPTY) {
				onCartInfoFailed(pCartInfoStore);
			} else if (aRedirection) {
				aInputDialog.findViewById(R.id.input_container).setVisibility(View.VISIBLE);
				aInputDialog.findViewById(R.id.input_input).setVisibility(View.GONE);
				aInputDialog.findViewById(R.id.input_redirect).setVisibility(View.VISIBLE);
				aInputDialog.findViewById(R.id.input_progress).setVisibility(View.GONE);
				if (aRedirectionMagazineId > 0) ((TextView) aInputDialog.findViewById(R.id.input_title)).setText("Das Coupon hat die Ausgabe " + pCartInfo.magazineName + " freigeschalten. Klicken Sie auf Weiter, um zu der Ausgabe zu gelangen.");
				else if (aRedirectionTopicId > 0) ((TextView) aInputDialog.findViewById(R.id.input_title)).setText("Das Coupon hat das Special " + pCartInfo.topicName + " freigeschalten. Klicken Sie auf Weiter, um zu dem Special zu gelangen.");
				aInputDialog.setCancelable(true);
			} else {
				boolean freeEntity = false;
				
				freeEntity = pCartInfo.isFree;
				
				AbstractActivity aActivity = getAbstractActivity(aDialog.getContext());
				
				// The entity counts as free if the cart info says so, if its magazine is free, or,
				// as the condition below adds, if its special is free. For example isFree false,
				// magazineId 0 and topicId 5 make the result that of isFreeSpecial for 5.
				if (!freeEntity && pCartInfo.magazineId != 0) freeEntity = pCartInfoStore.isFreeMagazine(aActivity, pCartInfo.magazineId, null, null);
				
				// A free entity needs no purchase, so the adapter shows it and the dialog closes
				// before any button is set up.
				if ((!freeEntity && pCartInfo.topicId != 0) ? pCartInfoStore.isFreeSpecial(aActivity, pCartInfo.topicId, null, null) : freeEntity) {
					aBaseAdapter.show(getAbstractActivity(aDialog.getContext()), aEntityType, aEntityId);
					aDialog.cancel();
					return;
				}
				
				aCartInfo = pCartInfo;
				// Builds the title from the parts present. For example id 12 named X, topic T and
				// magazine M give "X ist Teil des Specials T und der Ausgabe M". With id 0 and
				// only a magazine the title stays empty and hidden.
				StringBuilder aTitle = new StringBuilder();
				StringBuilder aButtonText = new StringBuilder();
				if (pCartInfo.id != 0) {
					if (pCartInfo.name != null) aTitle.append(pCartInfo.name);
					if (pCartInfo.topicId != 0 || pCartInfo.magazineId != 0) {
						aTitle.append(" ist Teil ");
					}
				}
				if (pCartInfo.topicId != 0) {
					// The button text is cleared for each section so the special and magazine
					// buttons each get only their own label.
					aButtonText.setLength(0);
					if (pCartInfo.id == 0) aTitle.append("Special ");
					else aTitle.append("des Specials ");
					aButtonText.append("Special ");
					if (pCartInfo.topicName != null) {
						aTitle.append(pCartInfo.topicName);
						aButtonText.append(pCartInfo.topicName);
					}
					aButtonText.append(" für 0,89 €" + " kaufen");
					TextView aButton = (TextView) aDialog.findViewById(R.id.payment_button_buy_special);
					aButton.setVisibility(View.VISIBLE);
					aButton.setText(aButtonText);
					if (pCartInfo.magazineId != 0) {
						aTitle.append(" und ");
					} else {
						aTitle.append(' ');
					}
				}
				if (pCartInfo.magazineId != 0) {
					aButtonText.setLength(0);
					// The magazine part is added to the title only when something precedes it, so
					// a title never starts with the article.
					if (aTitle.length() > 0) aTitle.append("der Ausgabe ");
					aButtonText.append("Ausgabe ");
					if (pCartInfo.magazineName != null) {
						if (aTitle.length() > 0) aTitle.append(pCartInfo.magazineName);
						aButtonText.append(pCartInfo.magazineName);
					}
					aButtonText.append(" für 4,49 €" + " kaufen");
					TextView aButton = (TextView) aDialog.findViewById(R.id.payment_button_buy_magazine);
					aButton.setVisibility(View.VISIBLE);
					aButton.setText(aButtonText);
				}
				
				// Replaces the progress view with the buttons that every loaded entity offers; the
				// special and magazine buttons were made visible above only when their ids are
				// set.
				aDialog.findViewById(R.id.payment_progress).setVisibility(View.GONE);
				aDialog.findViewById(R.id.payment_button_buy_subscription).setVisibility(View.VISIBLE);
				aDialog.findViewById(R.id.payment_button_buy_discounted_subscription).setVisibility(View.VISIBLE);
				aDialog.findViewById(R.id.payment_button_redeem_coupon).setVisibility(View.VISIBLE);
				if (aTitle.length() > 0) {
					TextView aText = ((TextView) aDialog.findViewById(R.id.payment_title));
					aText.setText(aTitle);
					aText.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onCartInfoFailed(CartInfoStore pCartInfoStore) {
			if (aDialog != null) {
				aDialog.cancel();
				Toast.makeText(aDialog.getContext(), "Informationen konnten nicht geladen werden", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Hides every button and the title and shows only the progress view until the cart info
		 * reply arrives.
		 */
		private void showProgress() {
			aDialog.findViewById(R.id.payment_progress).setVisibility(View.VISIBLE);
			aDialog.findViewById(R.id.payment_title).setVisibility(View.GONE);
			aDialog.findViewById(R.id.payment_button_buy_special).setVisibility(View.GONE);
			aDialog.findViewById(R.id.payment_button_buy_magazine).setVisibility(View.GONE);
			aDialog.findViewById(R.id.payment_button_buy_subscription).setVisibility(View.GONE);
			aDialog.findViewById(R.id.payment_button_buy_discounted_subscription).setVisibility(View.GONE);
			aDialog.findViewById(R.id.payment_button_redeem_coupon).setVisibility(View.GONE);
		}

		private void start() {
			start(false);
		}
		
		/**
		 * Does nothing while the dialog is already showing, so repeated calls on one instance send
		 * no second query. Only the full layout shows progress and requests cart info, answered
		 * through onCartInfoReceived or onCartInfoFailed.
		 */
		private void start(boolean pAboOnly) {
			if (!aDialog.isShowing()) {
				if (!pAboOnly) showProgress();
				aDialog.show();
				if (!pAboOnly) {
					aCartInfoStore.getCartInfo(getAbstractActivity(aDialog.getContext()), aEntityType, aEntityId, null, this);
				}
			}
		}
		
		/**
		 * Walks the ContextWrapper chain through each base context until it finds an
		 * AbstractActivity; it returns null for a non-wrapper context or for a wrapper whose base
		 * is itself.
		 */
		private static AbstractActivity getAbstractActivity(Context pContext) {
			while (pContext != null) {
				if (pContext instanceof AbstractActivity) return (AbstractActivity) pContext;
				if (!(pContext instanceof ContextWrapper)) return null;
				Context aOldContext = pContext;
				pContext = ((ContextWrapper) pContext).getBaseContext();
				if (pContext == aOldContext) break; // Safeguard
			}
			return null;
		}

		@Override
		public void onPurchaseFailed(String pDeveloperPayload) {
			// The developer payload, when not empty, is appended to the failure text as the error
			// detail.
			Toast.makeText(aDialog.getContext(), "Der Kaufvorgang ist fehlgeschlagen" + (!TextUtils.isEmpty(pDeveloperPayload) ? (". Fehler: " + pDeveloperPayload) : ""), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPurchaseFinished(String pItemSku, String pOrderId, String pAppPackageName, String pSignature, Object pUserData) {
			// A finished purchase closes the main dialog; the dismiss listener then removes this
			// instance from the store's listeners.
			if (aDialog != null) aDialog.cancel();
		}
		
		@Override
		public void onCartInfoStoreUpdated() {
			// Store updates show the entity again through the adapter, so a purchase or coupon
			// that unlocked it becomes visible; subscription-only dialogs have no adapter and skip
			// this.
			if ((aBaseAdapter != null) && (aDialog != null)) aBaseAdapter.show(getAbstractActivity(aDialog.getContext()), aEntityType, aEntityId);
		}
		
		@Override
		public void onPurchasesDone() {
			// Closes the dialog once the purchase flow reports it is done.
			if (aDialog != null) aDialog.cancel();
		}
		
		@Override
		public void onPurchasesUpdated() {
			// Handled like a store update: the adapter shows the entity again when one is set.
			if ((aBaseAdapter != null) && (aDialog != null)) aBaseAdapter.show(getAbstractActivity(aDialog.getContext()), aEntityType, aEntityId);
		}

		@Override
		public void onPurchaseAbort() {
			// ignore
		}

		@Override
		public void onPurchaseAlreadyOwned() {
			// ignore
		}

		@Override
		public void onSkuDetailsUpdated() {
			// ignore
		}

		@Override
		public void onPurchasesFailed() {
			// ignore
		}

		@Override
		public void onQueryPurchasesDone() {
			// ignore
		}

		@Override
		public void onConsumeItemFinished() {
			// ignore
		}

		@Override
		public void onConsumeItemFailed(String pDeveloperPayload) {
			// ignore
		}

		@Override
		public void onCrossDeviceCouponFinished(CrossDeviceCoupon pCoupon) {
			// ignore
		}

		@Override
		public void onCrossDeviceCouponFailed(String pDeveloperPayload) {
			// ignore
		}

		@Override
		public void onTrackPurchaseDone(String pOrderId) {
			// ignore
		}		
	}
}
