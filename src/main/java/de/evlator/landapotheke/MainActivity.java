/*
 * Hosts the app's single main screen: it swaps layouts into one content area, keeps a
 * back-navigation stack of HistoryItem entries, and sends navigation bar, guidepost and tab clicks
 * to the adapters that fill that area. Most screen changes raise the progress indicator, clear the
 * content area (which also releases image bitmaps and schedules a bitmap-cache purge), push a
 * history item, and then inflate and bind the new view. Back presses pop the stack and ask the new
 * top item to rebuild its screen. Sharing builds a link and an optional composed image for the
 * entity tagged on the top-bar share button, and runs a storage-permission round trip that parks
 * the chosen share type in shared preferences. Lifecycle callbacks forward to the share adapter
 * and re-run onRefresh, which opens HOME or a deep-linked detail.
 */
package de.evlator.landapotheke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.CureSection;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.data.Video;
import de.evlator.landapotheke.exoplayer.util.VideoTestHandler;
import de.evlator.landapotheke.graphics.BitmapCache;
import de.evlator.landapotheke.graphics.OverrideInstrinctSizeDrawable;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.ArticleDetailAdapter;
import de.evlator.landapotheke.model.ArticlesAdapter;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.BaseAdapterBridgeRecyclerAdapter;
import de.evlator.landapotheke.model.ExpertDetailAdapter;
import de.evlator.landapotheke.model.FavoritesAdapter;
import de.evlator.landapotheke.model.MagazineDetailAdapter;
import de.evlator.landapotheke.model.OrderDetailAdapter;
import de.evlator.landapotheke.model.OrdersAdapter;
import de.evlator.landapotheke.model.PagesAdapter;
import de.evlator.landapotheke.model.RecipeDetailAdapter;
import de.evlator.landapotheke.model.RecipesAdapter;
import de.evlator.landapotheke.model.SearchResultAdapter;
import de.evlator.landapotheke.model.SpecialDetailAdapter;
import de.evlator.landapotheke.model.SymptomDetailAdapter;
import de.evlator.landapotheke.model.SymptomsAdapter;
import de.evlator.landapotheke.model.TipAdapter;
import de.evlator.landapotheke.model.TipGroupsAdapter;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.GuidePostV2;
import de.evlator.landapotheke.ui.Guidepost;
import de.evlator.landapotheke.ui.PaymentDialog;
import de.evlator.landapotheke.ui.PrivacyWebViewHelper;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.ShareView;
import de.evlator.landapotheke.ui.TextView;
import de.evlator.landapotheke.ui.VerticalListView;
import de.evlator.landapotheke.ui.WebView;
import de.evlator.landapotheke.ui.YesNoDialog;
import de.evlator.landapotheke.ui.animation.AnimationAdapter;
import de.evlator.landapotheke.ui.animation.TranslateAnimationUtils;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.navigation.Navigation;
import de.evlator.landapotheke.ui.navigation.NavigationBar;
import de.evlator.landapotheke.ui.navigation.NavigationTopBar;
import de.evlator.landapotheke.ui.util.CharacterOnClickListener;
import de.evlator.landapotheke.ui.util.MetricUtil;
import de.evlator.landapotheke.ui.util.OnSwipeTouchListener;
import de.evlator.landapotheke.ui.util.SoftInputUtil;
import de.evlator.landapotheke.ui.util.TypefaceCache;
import de.evlator.landapotheke.ui.util.ViewUtil;
import de.evlator.share.ShareAdapter;
import de.evlator.share.ShareContext;
import de.evlator.share.ShareType;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guidepost item clicks arrive through onGuidePostItemClick(Guidepost, Type, int), and test-video
 * file creation reports back through the three onCreateVideoFile callbacks near the end of the
 * class.
 */
public final class MainActivity extends AbstractActivity implements Guidepost.OnGuidepostClickListener, VideoTestHandler.VideoFileCreatorListener {

	/**
	 * Name of the private preferences file that holds the pending share type while a permission
	 * request is open.
	 */
	private static final String PREF_SHARE_VALUES = "share_values";
	/**
	 * Key under which setShareTypePrefs stores the ShareType enum name and getShareTypePrefs reads
	 * it back.
	 */
	private static final String PROP_SHARE_TYPE = "share_type";
	/**
	 * Passed to requestPermissions in doShare and matched in onRequestPermissionsResult to resume
	 * the share.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Created in onCreate and told about create, start, stop and destroy so it follows the
	 * activity lifecycle; doShare builds share contexts with it.
	 */
	private ShareAdapter aShareAdapter;
	/**
	 * Constant for android.permission.WRITE_EXTERNAL_STORAGE
	 */
	private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Every screen is inflated into this group, and clearContentArea empties it first; the top
	 * bar, tabs and web view are looked up inside it.
	 */
	private ViewGroup contentArea;
	private NavigationBar navigationBar;
	/**
	 * Set by setNavigation only for non-guidepost entries, and by guidepost item clicks that
	 * produce a history entry.
	 */
	private Navigation currentView;
	/**
	 * After setNavigation resets it, HOME sits at the bottom; doHistoryBack refuses to pop when
	 * only one item is left, so the bottom entry stays.
	 */
	public Stack<HistoryItem<?,?>> historyStack;
	/**
	 * At most one overlay exists at a time: showFullscreenOverlay removes the old one first and
	 * hideOverlay sets this back to null.
	 */
	private View aViewOverlay;
	private Guidepost guidepost;
	/**
	 * Guards connectToLogo so the logo padding and animation are set up once per start page;
	 * disconnectFromLogo resets it.
	 */
	private boolean aLogoConnected;
	/**
	 * Posted by clearContentArea 15 seconds after each clear, so bitmaps released from removed
	 * views are purged only once the screen has settled.
	 */
	private Runnable aTriggerBitmapCachePurge = new Runnable() {
		@Override
		public void run() {
			BitmapCache.getInstance(null, null).purge(true);
		}
	};

	/**
	 * Builds the share adapter and the history stack before any layout work, because later steps
	 * (guidepost clicks, onResume's refresh) may already use them; the first screen itself is
	 * chosen by onRefresh from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Share callbacks toggle the progress indicator and report results as toasts.
		aShareAdapter = new ShareAdapter(this) {
			@Override
			public void onShareProgressStarted() {
				de.evlator.util.Log.d(aActivity.getApplicationContext(), ".onShareProgressStarted()");
				showProgress(true);
			}

			@Override
			public void onShareProgressFinished(final String message) {
				de.evlator.util.Log.d(aActivity, ".onShareProgressFinished(" + message + ")");
				// remove overlay after a successful native share action
				hideOverlay(null);

				showProgress(false);
				if (message != null) {
					// Posts the toast to the UI thread, so it works whichever thread delivers the
					// finished callback.
					runOnUiThread(new Runnable() {
						@Override public void run() {
							Toast.makeText(aActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			@Override
			public void onShareFailed(final String message, final boolean isNetworkError) {
				de.evlator.util.Log.d(aActivity, ".onShareFailed(" + message + ", " + isNetworkError + ")");
				if (message != null)
					Toast.makeText(aActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

				// remove overlay after a failed native share action
				if (!isNetworkError)
					hideOverlay(null);

				showProgress(false);
			}
		};
		aShareAdapter.onActivityCreate(savedInstanceState);

		// create ui
		setContentView(R.layout.activity_main);

		historyStack = new Stack<HistoryItem<?,?>>();

		// progress indicator
		View.inflate(this, R.layout.progress, (ViewGroup) findViewById(android.R.id.content));

		// get ui elements
		contentArea = (ViewGroup) findViewById(R.id.content_area);
		navigationBar = (NavigationBar) findViewById(R.id.navigation);
		guidepost = (Guidepost) findViewById(R.id.guidepost);
		guidepost.setOnGuidepostClickListener(this);
		// A downward swipe on the guidepost closes it through the same path as a second menu tap.
		guidepost.setOnTouchListener(new OnSwipeTouchListener(this, false, true) {
			@Override
			public void onSwipeDown() {
				showGuidepost(null);
			}
		});

		// show rating popup?
		if (Application.shouldShowRatingInfo(this))
			// launch rating activity
			RatingInvitationActivity.startActivity(this);
	}

	/**
	 * doShare stores the chosen share type before asking for the storage permission; on a grant it
	 * is read back here and the share is retried, on a denial or a cancel (empty result arrays)
	 * only the progress indicator left running by doShare is hidden.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted, try again to do to share
				de.evlator.share.ShareType shareType = getShareTypePrefs();
				if (shareType != null)
					doShare(shareType);
			} else {
				// permission denied
				showProgress(false);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		aShareAdapter.onActivityDestroy();
	}

	public ViewGroup getContentArea() {
		return contentArea;
	}

	/**
	 * Closes any open guidepost, then opens the screen for the tapped group and index. A history
	 * entry holding the (group, index) pair is pushed only when nav was set. The payment dialog
	 * and unknown INFO indexes return before that, while CURE and RECIPE entries are pushed even
	 * when the index matched nothing, then with a null title.
	 */
	@Override
	public void onGuidePostItemClick(Guidepost aView, Guidepost.Type aNavigationGroup, int aIndex) {
		Navigation nav = null;
		String title = null;
		showGuidepost(null);
		
		switch (aNavigationGroup) {
		case CURE:
			nav = Navigation.CURES;
				// Guards against an index past the loaded cure sections; for example, with 4
				// sections loaded, index 4 shows nothing.
				if (AdapterFactory.getInstance(this).getCureSectionsAdapter().getCount() > aIndex) {
					CureSection cs = AdapterFactory.getInstance(this).getCureSectionsAdapter().getItem(aIndex);
					title = cs.name;
					// Lists the articles whose categoryId equals the tapped section's id, titled
					// with the section name.
					ArticlesAdapter.showArticleList(this, new EntityFilter("categoryId", Integer.toString(cs.id)), title);
				}
			break;
		case INFO:
			nav = Navigation.INFO;
			switch (aIndex) {
			case 0:
				title = getString(R.string.history_info_price);
				trackPageView("Prices");
				// The string resource is a format that takes the asset file name and yields its
				// local path.
				showWebView(getString(R.string.path_to_html_assets, "preise.html"), null);
				break;
			case 1:
				PaymentDialog.show(aView.getContext());
				trackPageView("Abo bestellen");
				// the payment dialog is not put onto the history
				return;
			case 2:
				title = getString(R.string.history_info_impressum);
				trackPageView("Imprint");
				showWebView(getString(R.string.path_to_html_assets, "impressum.html"), null);
				break;
			case 3:
				title = getString(R.string.history_info_privacy);
				trackPageView("Privacy");
				// Loads the privacy page as a remote URL; the web view looked up next is the one
				// just inflated by showWebViewEx, so the listener must be set after this call and
				// not before it.
				showWebViewEx(getString(R.string.url_privacy), null, true);
				( (WebView) contentArea.findViewById(R.id.web_view)).setSecondaryEventListener( new PrivacyWebViewHelper());
				break;
			default:
				return;
			}
			break;
		case RECIPE:
			nav = Navigation.RECIPES;
			switch (aIndex) {
				case 0:
					title = getString(R.string.history_recipe_symptom);
					SymptomsAdapter a = AdapterFactory.getInstance(this).getSymptomAdapter();
					// The symptom adapter is shared with the SYMPTOMS menu, so the recipe-order
					// flag is set here and reset there before each use.
					a.setIsRecipeOrderbySymptoms(true);
					showAlphabetList(a);
					trackPageView("SymptomListForRecipes");
					break;
				case 1:
					title = getString(R.string.history_recipe_ingredients);
					showAlphabetList(AdapterFactory.getInstance(this).getIngredientAdapter());
					trackPageView("IngredientListForRecipes");
					break;
				case 2:
					title = getString(R.string.history_recipe_cosmetics);
					showAlphabetList(AdapterFactory.getInstance(this).getNaturalCosmeticsAdapter());
					trackPageView("NaturalCosmeticRecipes");
					break;
				case 3:
					title = getString(R.string.history_recipe_alphabet);
					showRecipeAlphabetMatrix();
					trackPageView("AlphabeticalGrid");
					break;
				case 4:
					title = getString(R.string.history_recipe_newest);
					RecipesAdapter.showRecipes(this, new EntityFilter("isNewestFirst", "true"), null);
					trackPageView("RecipesByNewest");
					break;
			}
			break;
		}

		// Records the guidepost choice so back navigation can reopen it, then refreshes the top
		// bar so it shows the new title.
		if (nav != null) {
			Pair<Guidepost.Type, Integer> params = new Pair<Guidepost.Type, Integer>(aNavigationGroup, aIndex);
			HistoryItem<Pair<Guidepost.Type, Integer>, Void> item = new HistoryItem<Pair<Guidepost.Type, Integer>, Void>(HistoryItem.HistoryType.LIST_GUIDEPOST, params, title);
			this.pushHistoryItem(item);
			currentView = nav;
			this.updateNavigationTopBar();
		}
	}

	/**
	 * The clicked menu view carries its Navigation in the menuItemTag tag; a view without one
	 * throws rather than navigating nowhere.
	 */
	public void onNavigationItemClick(View aView) {
		Navigation aNavigation = (Navigation) aView.getTag(R.id.menuItemTag);
		if (aNavigation == null)
			throw new IllegalStateException("MenuItem with NULL navigation has been clicked: " + aView);
		navigationBar.hideMoreView();
		setNavigation(aNavigation);
	}

	public Navigation getNavigation() {
		return this.currentView;
	}

	/**
	 * Guidepost-type entries only slide in their guidepost, with no progress indicator, leaving
	 * the content, history and currentView as they are. Every other entry closes the guidepost,
	 * clears the content and resets history to HOME followed by the chosen entry; for HOME itself,
	 * pushHistoryItem may collapse the two pushes into one when they compare equal or share a
	 * label.
	 */
	public void setNavigation(Navigation aNavigation) {
		showProgress(!aNavigation.guidepost);
		if (!aNavigation.guidepost) {
			showGuidepost(null);

			clearContentArea();
			historyStack.clear();
			HistoryItem<Navigation, Void> item = new HistoryItem<Navigation, Void>(HistoryItem.HistoryType.NAVIGATION, Navigation.HOME);
			pushHistoryItem(item);
			item = new HistoryItem<Navigation, Void>(HistoryItem.HistoryType.NAVIGATION, aNavigation);
			pushHistoryItem(item);
			currentView = aNavigation;
		}

		switch (aNavigation) {

		case HOME:
			showAdapterView(R.layout.view_startpage, R.id.startpage_grid, AdapterFactory.getInstance(this).getStartPageAdapter(), true);
			trackPageView("StartPage");
			connectToLogo();
			break;
		case SPECIALS:
			showListView(AdapterFactory.getInstance(this).getSpecialAdapter(), true);
			trackPageView("TopicList");
			break;
		case ARTICLES:
			// Relabels the ARTICLES entry pushed just above, so the top bar and back history show
			// the sections title.
			this.historyStack.peek().setItemLabel(getString(R.string.history_article_sections));
			showAdapterView(R.layout.view_articlesections, R.id.articlesections_grid, AdapterFactory.getInstance(this).getArticleSectionAdapter(), true);
			trackPageView("ArticleCategories");
			break;
		case FREE_CONTENT:
			View aMagazineFreeContentView = showAdapterView(R.layout.view_entitylist, R.id.list_view, AdapterFactory.getInstance(this).getMagazineFreeContentAdapter(), true);
			((VerticalListView) aMagazineFreeContentView).setDividerHeight(MetricUtil.dpToPx(30, this));
			trackPageView("FreeStuff");
			break;
		case MAGAZINES:
			this.historyStack.peek().setItemLabel(getString(R.string.history_magazines));
			View aMagazineView = showAdapterView(R.layout.view_entitylist, R.id.list_view, AdapterFactory.getInstance(this).getMagazineAdapter(), true);
			((View) aMagazineView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
			((VerticalListView) aMagazineView).setDividerHeight(MetricUtil.dpToPx(30, this));
			trackPageView("MagazineList");
			break;
		case TIPS:
			// Clears any filter left from an earlier tip screen so the full group list is shown.
			AdapterFactory.getInstance(this).getTipGroupAdapter().setFilter(null);
			showListView(AdapterFactory.getInstance(this).getTipGroupAdapter(), false);
			trackPageView("TipgroupList");
			break;
		case EXPERTS:
			showListView(AdapterFactory.getInstance(this).getExpertAdapter(), false);
			trackPageView("ExpertList");
			break;
		case PLAYER:
			showAdapterView(R.layout.view_test_player_list, R.id.list_view, AdapterFactory.getInstance(this).getVideosAdapter(), true);
			// This screen hides the progress indicator itself right after binding.
			showProgress(false);
			break;
		case FAVOURITES:
			FavoritesAdapter.show(this);
			break;
		case ORDERS:
			OrdersAdapter.showList(this, null, null);
			trackPageView("OrderList");
			break;
		case SYMPTOMS:
			SymptomsAdapter a = AdapterFactory.getInstance(this).getSymptomAdapter();
			a.setIsRecipeOrderbySymptoms(false);
			showAlphabetList(a);
			trackPageView("DiscomfortList");
			break;
		case CURES:
			showGuidepost(Guidepost.Type.CURE);
			break;
		case RECIPES:
			showGuidepost(Guidepost.Type.RECIPE);
			break;
		case INFO:
			showGuidepost(Guidepost.Type.INFO);
			break;
		case SEARCH:
			// Offline, the search screen is replaced by a bundled offline page; in both cases the
			// progress indicator is hidden right away.
			if (NetworkManager.isNetworkUp(this)) {
				showView(R.layout.view_search);
				// Finds the search input anywhere in the new content and opens the keyboard on it.
				EditText editText = ViewUtil.findViewByClass(findViewById(R.id.content_area), EditText.class);
				SoftInputUtil.showSoftKeyboard(editText);
			} 
			else 
				showWebView(getString(R.string.path_to_html_assets, "offline_search.html"), null);
			showProgress(false);
			break;
		default:
			throw new IllegalArgumentException("Unknown navigation item: " + aNavigation);
		}

		// Each navigation ends by purging the bitmap cache.
		Application.getBitmapCache(this).purge();
	}

	/**
	 * @param aDetailType
	 * @param aUrl
	 */
	public void showDetailView(EntityDetailType aDetailType, String aUrl) {
		// The detail entry takes its label from the current top entry, so it keeps the title of
		// the screen it was opened from.
		showProgress(true);
		pushHistoryItem(new HistoryItem<EntityDetailType, String>(HistoryItem.HistoryType.DETAIL, aDetailType, this.historyStack.peek().getItemLabel(this), aUrl));
		showWebView(aUrl, null);
		Application.getBitmapCache(this).purge();
	}

	/**
	 * show Detailview for Entity with given filter and label
	 * @param aDetailType
	 * @param aEntityFilter
	 * @param title
	 */
	public void showDetailView(EntityDetailType aDetailType, EntityFilter aEntityFilter, String title) {
		// Only the BOOKTIP, EXPERT and ORDER types have a filter-based detail view; the history
		// entry is pushed first so the detail screen can read and relabel it.
		showProgress(true);
		pushHistoryItem(new HistoryItem<EntityDetailType, EntityFilter>(HistoryItem.HistoryType.DETAIL, aDetailType, title, aEntityFilter));

		switch (aDetailType) {
		case BOOKTIP:
			OrderDetailAdapter.showDetail(this, Order.Type.BOOKTIP, aEntityFilter, null);
			break;
		case EXPERT:
			ExpertDetailAdapter.showDetail(this, aEntityFilter, null);
			break;
		case ORDER:
			OrderDetailAdapter.showDetail(this, Order.Type.ORDER, aEntityFilter, null);
			break;
		}
	}

	/**
	 * Opens a detail by type and id without pushing a history entry; onRefresh and
	 * redirectPitLinkTo open deep links through this method.
	 */
	@Override
	public void showDetailView(final EntityDetailType aDetailType, int aId) {
		showProgress(true);
		switch (aDetailType) {
			case BOOKTIP:
				OrderDetailAdapter.showDetail(this, Order.Type.BOOKTIP, aId);
				break;
			case EXPERT:
				ExpertDetailAdapter.showDetail(this, aId);
				break;
			case MAGAZINE:
				MagazineDetailAdapter.showMagazineDetail(this, aId);
				break;
			case ARTICLE:
				ArticleDetailAdapter.showArticleDetail(this, aId);
				break;
			case ORDER:
				OrderDetailAdapter.showDetail(this, Order.Type.ORDER, aId);
				break;
			case RECIPE:
				RecipeDetailAdapter.showRecipeDetail(this, aId);
				break;
			case SPECIAL:
				SpecialDetailAdapter.showSpecialDetail(this, aId);
				break;
			case SYMPTOM:
				SymptomDetailAdapter.showSymptomDetail(this, aId);
				break;
			case TIPGROUP:
				TipGroupsAdapter.showTipGroupDetail(this, aId, null);
				break;
			case TIP:
				TipAdapter.showDetail(this, aId);
				break;
		}
		Application.getBitmapCache(this).purge();
	}

	/**
	 * An id of 0 is treated as no entity, and nothing is shown.
	 */
	public void showDetailView(Entity<?> aEntity) {
		if (aEntity.id == 0)
			return;

		showProgress(true);
		pushHistoryItem(new HistoryItem<Entity<?>, Void>(HistoryItem.HistoryType.DETAIL, aEntity));
		// The entity's class and type decide which detail adapter renders it.
		final EntityDetailType aDetailType = EntityDetailType.byEntity(aEntity);
		switch (aDetailType) {
		case ARTICLE:
			ArticleDetailAdapter.showArticleDetail(this, aEntity.id);
			break;
		case SPECIAL:
		case TOPIC:
			SpecialDetailAdapter.showSpecialDetail(this, aEntity.id);
			break;
		case SYMPTOM:
			SymptomDetailAdapter.showSymptomDetail(this, aEntity.id);
			break;
		case TIPGROUP:
			TipGroupsAdapter.showTipGroupDetail(this, aEntity.id, null);
			break;
		case RECIPE:
			RecipeDetailAdapter.showRecipeDetail(this, aEntity.id);
			break;
		case ORDER:
			// An Order whose type is not ORDER falls through into the BOOKTIP case and is shown as
			// a booktip.
			if (((Order) aEntity).type == Order.Type.ORDER) {
				OrderDetailAdapter.showDetail(this, Order.Type.ORDER, aEntity.id);
				break;
			}
		case BOOKTIP:
			OrderDetailAdapter.showDetail(this, Order.Type.BOOKTIP, aEntity.id);
			break;
		case EXPERT:
			ExpertDetailAdapter.showDetail(this, aEntity.id);
			break;
		case MAGAZINE:
			MagazineDetailAdapter.showMagazineDetail(this, aEntity.id);
			break;
			case OTHER:
				// Entities without a dedicated detail screen are shown in the web view at the URL
				// NetworkManager derives for them.
				showWebView(NetworkManager.getUrl(this, aEntity), null);
				break;
		}
		Application.getBitmapCache(this).purge();
	}

	public void showWebView(String aUrl, Object aTag) {
		showWebViewEx(aUrl, aTag, false);
	}

	/**
	 * Clears the content area, inflates a fresh web view and tags it. Remote URLs and the four
	 * bundled pages are loaded as they are; other URLs go through loadLocalUrl, after expert and
	 * order article links are rewritten to ids, for example a URL ending getexpert?articleId=12
	 * becomes one ending getexpert?id=<expertId>.
	 */
	public void showWebViewEx(String aUrl, Object aTag, boolean aRemote) {
		showProgress(true);
		clearContentArea();
		View.inflate(this, R.layout.view_webview, contentArea);
		putScrollBackground();

		WebView webView = (WebView) contentArea.findViewById(R.id.web_view);
		webView.setTag(aTag);
		
		de.evlator.util.Log.i(WebView.class, "loading url: " + aUrl);

		if (aRemote || aUrl.contains("preise.html") || aUrl.contains("impressum.html") || aUrl.contains("privacy.html") || aUrl.contains("offline_search.html"))
			webView.loadUrl(aUrl);
		else{
			if(aUrl.contains("getexpert?articleId=")){
				aUrl = redirectExpertDetailView(aUrl);
			}

			else if (aUrl.contains("getorder?articleId=")){
				aUrl = redirectBooktipDetailView(aUrl);
			}
			webView.loadLocalUrl(aUrl);
		}
	}

	/**
	 * Looks up the expert linked to an article in the local database and rewrites the query to
	 * that expert's id. Example: "…/getexpert?articleId=12": the index of "articleId=" plus its 10
	 * characters points at "12", the database is queried with "getexpertfromarticle?id=12", and if
	 * that JSON holds expert.expertId "7" the result is "…/getexpert?id=7". Everything after
	 * "articleId=" is parsed as the number, and a JSON error returns the URL unchanged.
	 */
	public String redirectExpertDetailView(String aUrl){

		int indexOfArticleId = aUrl.indexOf("articleId=");

		if (indexOfArticleId != -1){

			indexOfArticleId += 10; //"articleId=" length

			int articleId = Integer.parseInt(aUrl.substring(indexOfArticleId));

			String json = ApoSQLiteHelper.GetInstance().GetDataDB("getexpertfromarticle?id=" + articleId);

			try {
				JSONObject jsonObjectOverAll = new JSONObject(json);

				JSONObject jsonObject = jsonObjectOverAll.getJSONObject("expert");

				String expertId = jsonObject.getString("expertId");

				return aUrl.substring(0, aUrl.indexOf("?") + 1) + "id=" +expertId;

			} catch (JSONException e) {

				de.evlator.util.Log.e(this, "ERROR in redirectBDetailView!");

				return aUrl;
			}
		}else
			return aUrl;
	}


	/**
	 * Same rewrite for booktips, but the JSON's "booktip" array must hold exactly one entry; with
	 * none or several, or on a JSON error, the URL comes back unchanged.
	 */
	public String redirectBooktipDetailView(String aUrl){

		int indexOfArticleId = aUrl.indexOf("articleId=");

		if (indexOfArticleId != -1) {

			indexOfArticleId += 10; //"articleId=" length

			int articleId = Integer.parseInt(aUrl.substring(indexOfArticleId));

			String json = ApoSQLiteHelper.GetInstance().GetDataDB("getbooktipfromarticle?id=" + articleId);

			try {
				JSONObject jsonObjectOverAll = new JSONObject(json);

				JSONArray jsonArrayBooktips = jsonObjectOverAll.getJSONArray("booktip");

				if (jsonArrayBooktips.length() == 1) {

					JSONObject jsonObjectBooktip = jsonArrayBooktips.getJSONObject(0);

					String booktipId = jsonObjectBooktip.getString("id");

					aUrl = aUrl.substring(0, aUrl.indexOf("?") + 1) + "id=" + booktipId;
				}

			} catch (JSONException e) {

				e.printStackTrace();

				de.evlator.util.Log.e(this, "ERROR in redirectBooktipDetailView!");
			}
		}
		return aUrl;
	}

	public void showListView(final BaseAdapter<?> aAdapter, boolean aTriggerSync) {
		showAdapterView(R.layout.view_entitylist, R.id.list_view, aAdapter, aTriggerSync);
	}

	/**
	 * Clears the content area, inflates the layout and clears the adapter before binding, so the
	 * new view starts empty. The view found by aContentId is bound according to its type, and
	 * triggerSync runs last so fresh data reaches a view that is already bound. The returned view
	 * is the one found by aContentId, so callers can adjust dividers or backgrounds.
	 */
	public View showAdapterView(int aLayoutId, int aContentId, final BaseAdapter<?> aAdapter, boolean aTriggerSync) {
		showProgress(true);
		clearContentArea();
		View.inflate(this, aLayoutId, contentArea);
		
		// The test player list keeps its own background; every other layout gets the scroll
		// background.
		if (aLayoutId != R.layout.view_test_player_list)
			putScrollBackground();
		
		aAdapter.clear();

		View aView = contentArea.findViewById(aContentId);
		if (aView instanceof AbstractAdapterEntityView) {
			((AbstractAdapterEntityView) aView).setAdapter(aAdapter);
		} else if (aView instanceof AdapterView) {
			((AdapterView) aView).setAdapter(aAdapter);
		} else if (aView instanceof RecyclerView) {
			final RecyclerView rv = (RecyclerView) aView;
			// RecyclerViews cannot take a BaseAdapter directly, so a bridge adapter wraps it.
			rv.setAdapter(new BaseAdapterBridgeRecyclerAdapter(aAdapter));
			rv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v) {}
				// Unbinds the adapter when the list leaves the window, so the detached view no
				// longer holds the bridge or the adapter.
				public void onViewDetachedFromWindow(View v) {
					((RecyclerView) v).setAdapter(null);
				}
			});
		}
		
		aAdapter.triggerSync(this, aTriggerSync);
		
		return aView;
	}

	public void showView(int aLayoutId) {
		clearContentArea();
		View.inflate(this, aLayoutId, contentArea);
		putScrollBackground();
	}

	public void showView(View aView, int aIndex, int aStyleId) {
		clearContentArea();
		contentArea.addView(aView, aIndex, aStyleId);
	}

	/**
	 * Slides the container (the content area when null) out to the left, runs aLogic while it is
	 * off screen, then slides it back in from the right and relayouts the whole window once the
	 * slide ends; swipeContentRight mirrors the directions.
	 */
	public void swipeContentLeft(View aContainer, final Runnable aLogic) {
		final View aView = (aContainer != null ? aContainer : contentArea);
		TranslateAnimationUtils.moveOutToWest(aView, TranslateAnimationUtils.NONE, new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				aLogic.run();
				TranslateAnimationUtils.moveInFromEast(aView, TranslateAnimationUtils.NONE, new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						aView.getRootView().requestLayout();
					}
				});
			}
		});
	}

	public void swipeContentRight(View aContainer, final Runnable aLogic) {
		final View aView = (aContainer != null ? aContainer : contentArea);
		TranslateAnimationUtils.moveOutToEast(aView, TranslateAnimationUtils.NONE, new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				aLogic.run();
				TranslateAnimationUtils.moveInFromWest(aView, TranslateAnimationUtils.NONE, new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						aView.getRootView().requestLayout();
					}
				});
			}
		});
	}

	/**
	 * 
	 * @param aGroup
	 *            - null to close or any group to display that group
	 */
	private void showGuidepost(final Guidepost.Type aGroup) {
		// The animation moves the guidepost's parent container, not the guidepost itself.
		final View aView = (View) guidepost.getParent();
		// If a guidepost is showing, it slides out first and the new type is applied only when the
		// slide has ended; isShowMe then decides whether it slides back in or hides. A null group
		// makes this a plain close.
		if (aView.getVisibility() == View.VISIBLE) {
			TranslateAnimationUtils.moveOutToSouth(aView, TranslateAnimationUtils.NONE, new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					guidepost.setType(aGroup);
					if (guidepost.isShowMe())
						// unhide with slide in animation:
						TranslateAnimationUtils.moveInFromSouth(aView, TranslateAnimationUtils.NONE, null);
					else
						// set hidden as previously in xml:
						aView.setVisibility(View.GONE);
				}
			});
		} else {
			guidepost.setType(aGroup);
			// When hidden, the view is first made INVISIBLE so it gets measured, and the slide-in
			// starts 100 ms later from its measured place.
			if (guidepost.isShowMe()) {
				// for animation unhide with setting invisible so it will be measured somehow to retrieve the correct layout:
				aView.setVisibility(View.INVISIBLE);
				// make viewing delayed to prevent it shown first on default place
				new Handler(getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// ok, the view has been measured and can now be visible with slide-in animation:
						aView.setVisibility(View.VISIBLE);
						TranslateAnimationUtils.moveInFromSouth(aView, TranslateAnimationUtils.NONE, null);
					}
				}, 100);
			}
		}
	}

	/**
	 * Adds one bold white letter view per letter from A to Z, 26 in all, to the container; each
	 * view's tag is its own letter text, which the shared click listener reads.
	 */
	private void initializeAlphabetContainer(ViewGroup aContainer, View.OnClickListener aOnClickListener) {
		for (char i = 'A'; i <= 'Z'; i++) {
			TextView aTextView = new TextView(this);
			aTextView.setText(Character.toString(i));
			aTextView.setTag(aTextView.getText());
			aTextView.setTextColor(getResources().getColor(android.R.color.white));
			aTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			aTextView.setTypeface(Typeface.DEFAULT_BOLD);
			aTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			aTextView.setOnClickListener(aOnClickListener);
			ViewUtil.enableShadow(aTextView);
			ViewUtil.setFont(aTextView, "arial_bold");
			aContainer.addView(aTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** Show an adapter list with an alphabet index, user clicks the characters to jump to */
	private void showAlphabetList(BaseAdapter<?> aAdapter) {
		// Binds without forcing a sync; the letter column then scrolls the list's scroll view to
		// the tapped letter through CharacterOnClickListener.
		ViewGroup aListView = (ViewGroup) showAdapterView(R.layout.view_alphabet_list, R.id.list_view, aAdapter, false);
		initializeAlphabetContainer((ViewGroup) contentArea.findViewById(R.id.alphabet_list),
		                            new CharacterOnClickListener(aListView, (ScrollView) this.contentArea.findViewById(R.id.list_view_scrollview)));
	}

	/** Show a alphabet matrix with active or inactive buttons depending on
	 *  result or empty result for each character combination. A recipe for these
	 *  characters exists or not.
	 */
	private void showRecipeAlphabetMatrix() {

		showProgress(true);

		clearContentArea();

		String json = ApoSQLiteHelper.GetInstance().GetDataDB("getrecipecharactermap");

		if (!json.isEmpty()) {

			TreeMap<String, Boolean> aCharMap = new TreeMap<String, Boolean>();

			try {

				JSONObject aJSONObject = new JSONObject(json);

				// Remove unused header entry from dictionary, because the
				// remaining entries can be pushed onto the grid
				aJSONObject.remove("header");

				// Go over all characters and compute buttons
				JSONArray aArray = aJSONObject.names();
				// names() lists the keys left after "header" was removed; parse errors are logged
				// and leave whatever entries were already read.
				int l = aArray.length();

				for (int i = 0; i < l; i++) {
					String aKey = aArray.optString(i);
					aCharMap.put(aKey, aJSONObject.optBoolean(aKey, false));
				}

			} catch (JSONException e) {

				de.evlator.util.Log.e(MainActivity.class, "Cannot parse JSON of recipe character map.", e);

			}

			// An empty map leaves the content area blank, since it was cleared above.
			if (!aCharMap.isEmpty() ) {

				showView(R.layout.view_alphabet_matrix);

				// button dimensions
				int nButtonLength = MetricUtil.dpToPx(getResources().getConfiguration().screenWidthDp / 5, this);

				// grid layout
				GridLayout aMatrixLayout = (GridLayout) contentArea.findViewById(R.id.alphabet_matrix);

				int nCount = 1;

				for (Map.Entry<String, Boolean> aEntry : aCharMap.entrySet()) {
					// create single character-tile in a matrix
					aMatrixLayout.addView(ViewUtil.creatematrixButton(this, aEntry.getKey(), Integer.toString(nCount), aEntry.getValue(),
					                                                  new View.OnClickListener() {
						                                                  public void onClick(View view) {
							                                                  // A tile click lists recipes filtered by its tag as
							                                                  // characterId, with the tile's text in the history
							                                                  // label.
							                                                  RecipesAdapter.showRecipes(view.getContext(), new EntityFilter(
									                                                  "characterId", (String) view.getTag()), getString(R.string
									                                                                                                        .history_recipe_char,
							                                                                                                    ((android.widget.TextView) view)
									                                                                                                    .getText
											                                                                                                     ()));
						                                                  }
					                                                  }), nButtonLength, nButtonLength);
					nCount++;
				}
			}

			showProgress(false);

		} else {

			// No local copy: download the same map and build the grid in the callback.
			NetworkManager.downloadJson(this, getString(R.string.url_base) + "getrecipecharactermap", new NetworkCallback<String>() {
				@Override
				public void onResult(String aJSONString, boolean aForceReload) {

					// A null or empty download still hides the progress indicator below, leaving
					// the content area empty.
					if (aJSONString != null && !aJSONString.isEmpty()) {

						TreeMap<String, Boolean> aCharMap = new TreeMap<String, Boolean>();

						try {

							JSONObject aJSONObject = new JSONObject(aJSONString);

							// Remove unused header entry from dictionary, because the
							// remaining entries can be pushed onto the grid
							aJSONObject.remove("header");

							// Go over all characters and compute buttons
							JSONArray aArray = aJSONObject.names();
							int l = aArray.length();

							for (int i = 0; i < l; i++) {
								String aKey = aArray.optString(i);
								aCharMap.put(aKey, aJSONObject.optBoolean(aKey, false));
							}

						} catch (JSONException e) {

							de.evlator.util.Log.e(MainActivity.class, "Cannot parse JSON of recipe character map.", e);

						}

						if (!aCharMap.isEmpty() ) {

							showView(R.layout.view_alphabet_matrix);

							// button dimensions
							int nButtonLength = MetricUtil.dpToPx(getResources().getConfiguration().screenWidthDp / 5, MainActivity.this);

							// grid layout
							GridLayout aMatrixLayout = (GridLayout) contentArea.findViewById(R.id.alphabet_matrix);

							int nCount = 1;

							for (Map.Entry<String, Boolean> aEntry : aCharMap.entrySet()) {
								// create single character-tile in a matrix
								aMatrixLayout.addView(ViewUtil.creatematrixButton(MainActivity.this, aEntry.getKey(), Integer.toString(nCount), aEntry
										.getValue(), new View.OnClickListener() {
									public void onClick(View view) {
										RecipesAdapter.showRecipes(view.getContext(), new EntityFilter("characterId", (String) view.getTag()),
										                           getString(R.string.history_recipe_char, ((android.widget.TextView) view).getText()));
									}
								}), nButtonLength, nButtonLength);
								nCount++;
							}
						}
					}

					showProgress(false);

				}

				// Offline: hide progress and show the activity's network-down handling.
				@Override
				public void onNetworkDown(Context context) {

					showProgress(false);
					MainActivity.this.onNetworkDown();

				}

			});

		}

	}

	@Override
	public void onBackPressed() {
		// When history has nothing to go back to, the default back behaviour runs.
		if (!doHistoryBack(null))
			super.onBackPressed();
	}

	/**
	 * Pops the top entry and asks the new top to rebuild its screen through execute; it returns
	 * false and changes nothing when one or no entry is left. Example: [HOME, ARTICLES, DETAIL]
	 * becomes [HOME, ARTICLES] and the articles screen is rebuilt. Leaving the search entry also
	 * hides the keyboard it opened.
	 */
	public boolean doHistoryBack(View aView) {
		if (historyStack.size() <= 1)
			return false;

		HistoryItem<?, ?> aItem = historyStack.pop();
		if (aItem.type == HistoryItem.HistoryType.NAVIGATION && aItem.parameter == Navigation.SEARCH)
			SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.content_area));

		Log.i("HISTORY", "remove item: " + aItem.getItemLabel(this) + " new topitem: " + historyStack.peek().getItemLabel(this) + " Stacksize: "
		                 + Integer.toString(historyStack.size()));

		historyStack.peek().execute(this);
		return true;
	}

	/**
	 * The top entry is replaced instead of stacked when it equals the new item or has the same
	 * non-null label, so repeated opens of one screen do not pile up back steps. Items with a null
	 * label are still pushed, and only logged.
	 */
	public void pushHistoryItem(HistoryItem<?, ?> aItem) {
		if (!historyStack.isEmpty() && (historyStack.peek().equals(aItem) || ((historyStack.peek().getItemLabel(this) != null) && historyStack.peek()
				.getItemLabel(this).equals(aItem.getItemLabel(this)))))
			historyStack.pop();

		if (aItem.getItemLabel(this) == null)
			Log.i("HISTORY", "item to push == null");

		historyStack.push(aItem);
		Log.i("HISTORY", "push item: " + aItem.getItemLabel(this) + " Stacksize: " + Integer.toString(historyStack.size()));
	}

	/**
	 * Renames the top entry, for example once a detail's real title is known, and redraws the top
	 * bar; with an empty stack nothing happens.
	 */
	public void updateHistoryStartDetailLabel(String newLabel) {
		// update top item
		if (!historyStack.isEmpty()) {
			HistoryItem<?, ?> aItem = historyStack.peek();
			Log.i("HISTORY", "update item old: " + aItem.getItemLabel(this) + " with: " + newLabel + " Stacksize: " + Integer.toString(historyStack.size()));
			aItem.setItemLabel(newLabel);
			this.updateNavigationTopBar();
		}
	}

	/**
	 * The top bar belongs to the inflated content layout, so layouts without one are skipped.
	 */
	private void updateNavigationTopBar() {
		NavigationTopBar aBar = (NavigationTopBar) contentArea.findViewById(R.id.navigation_top);
		if (aBar != null)
			aBar.updateUI();
	}

	private void putScrollBackground() {
		putScrollBackground(contentArea.findViewById(R.id.scrollcontainer));
	}
	
	/**
	 * Sets the scroll background only if the view lacks one, wrapping the drawable so it reports a
	 * 100 dp by 100 dp intrinsic size.
	 */
	public void putScrollBackground(View aView) {
		if (aView != null && !(aView.getBackground() instanceof OverrideInstrinctSizeDrawable))
			aView.setBackground(new OverrideInstrinctSizeDrawable(getResources().getDrawable(R.drawable.scroll_bg), MetricUtil.dpToPx(100, this),
					MetricUtil.dpToPx(100, this)));
	}

	/**
	 * Moves the start-page grid down to the logo's height less 60 dp, so the grid starts 60 dp
	 * into the logo, then slides the logo in over 1500 ms. Example: a 300 px logo on a 3x screen
	 * (60 dp is 180 px) gives a 120 px top padding. An already measured logo is handled at once; a
	 * logo still awaiting layout is handled after its next layout pass.
	 */
	private void connectToLogo() {
		if (aLogoConnected)
			return;
		View aLogoView = contentArea.findViewById(R.id.startpage_logo);
		if (aLogoView == null)
			return;
		aLogoConnected = true;
		if (aLogoView.getHeight() > 0) {
			View aScrollableView = contentArea.findViewById(R.id.startpage_grid);
			if (aScrollableView != null)
				aScrollableView.setPadding(aScrollableView.getPaddingLeft(), aLogoView.getHeight() - MetricUtil.dpToPx(60, this), aScrollableView.getPaddingRight(), aScrollableView.getPaddingBottom());
			TranslateAnimationUtils.moveInToSouth(aLogoView, 0, TranslateAnimationUtils.NONE, null, 1500);
		}
		// The listener removes itself on its first call, so the padding and slide-in happen once
		// per layout request.
		if (aLogoView.isLayoutRequested())
			aLogoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(final View aLogoView, int aLeft, int aTop, int aRight, int aBottom, int aOldLeft, int aOldTop, int aOldRight, int aOldBottom) {
					aLogoView.removeOnLayoutChangeListener(this);
					final View aScrollableView = contentArea.findViewById(R.id.startpage_grid);
					if (aScrollableView != null) {
						aLogoView.post(new Runnable() {
							@Override
							public void run() {
								// aFix is the old padding minus the new one; scrolling a
								// RecyclerView by it keeps the visible items in place, for example
								// padding falling from 200 to 120 scrolls by 80.
								int aFix = aScrollableView.getPaddingTop() - (aLogoView.getHeight() - MetricUtil.dpToPx(60, MainActivity.this));
								aScrollableView.setPadding(aScrollableView.getPaddingLeft(), aLogoView.getHeight() - MetricUtil.dpToPx(60, MainActivity.this), aScrollableView.getPaddingRight(), aScrollableView.getPaddingBottom());
								if (aScrollableView instanceof RecyclerView)
									((RecyclerView) aScrollableView).scrollBy(0, aFix);
							}
						});
					}
					TranslateAnimationUtils.moveInToSouth(aLogoView, 0, TranslateAnimationUtils.NONE, null, 1500);
				}
			});
	}
	/**
	 * Stops the logo animation and clears the flag, so the next start-page show connects again.
	 */
	private void disconnectFromLogo() {
		View aLogoView = contentArea.findViewById(R.id.startpage_logo);
		if (aLogoView != null) {
			aLogoView.clearAnimation();
		}
		aLogoConnected = false;
	}

	/**
	 * Returning to the activity reconnects the logo if the start page is showing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		aShareAdapter.onActivityStart();

		connectToLogo();
	}

	/**
	 * Logo and share adapter are stopped before super.onStop, the reverse of their order in
	 * onStart.
	 */
	@Override
	protected void onStop() {
		disconnectFromLogo();

		aShareAdapter.onActivityStop();

		super.onStop();
	}

	protected void trackPageView(String aPageView) {
		trackPageView(aPageView, null);
	}

	protected void trackPageView(String aPageView, String aSource) {
		Application.trackPageView(this, aPageView, aSource);
	}

	/**
	 * Only a MainActivity context forwards the event; any other context makes this a no-op.
	 */
	public static void trackEvent(Context aActivity, String category, String action, String label) {
		if (aActivity instanceof MainActivity)
			((MainActivity) aActivity).trackEvent(category, action, label);
	}
	
	protected void trackEvent(String category, String action, String label) {
		final Application aApplication = (Application) getApplication();
		aApplication.trackEvent(category, action, label);
	}

	/** Remove all views from @contentArea */
	public void clearContentArea() {
		// The logo view is about to be removed, so its animation and flag are dropped first.
		disconnectFromLogo();
		// recycle bitmaps:
		Collection<ScaleFitImageView> aLikelyBitmapOwner = ViewUtil.findViewsByClass(contentArea, ScaleFitImageView.class);
		if (aLikelyBitmapOwner != null && aLikelyBitmapOwner.size() > 0)
			for (ScaleFitImageView v : aLikelyBitmapOwner) {
				Drawable aOldDrawable = v.getDrawable();
				if (aOldDrawable != null) {
					v.setImageDrawable(null);
					Application.getBitmapCache(this).release(aOldDrawable);
				}
			}
		// clear shown controls
		contentArea.removeAllViews();
		// trigger airing at a good time, e.g. have some seconds pass
		contentArea.removeCallbacks(aTriggerBitmapCachePurge);
		contentArea.postDelayed(aTriggerBitmapCachePurge, 15000);
	}

	/**
	 * Sets up the detail tabs that exist in the current layout. The article tab is hidden when
	 * aArticleId is 0 and the tab is not enabled; with id 0 and the tab enabled it is shown and
	 * tagged with the filter, and with a real id it is tagged with the Integer id. The recipe,
	 * expert, order and booktip tabs follow their flags and all carry the filter; the click
	 * handlers below read these tags.
	 */
	public void showTabs(EntityFilter aEntityFilter, int aArticleId, boolean aEnableShowArticlesTab, boolean showRecipes, boolean showBooktip, boolean showOrder, boolean showExpert) {
		View aShowArticlesTabView = findViewById(R.id.detail_tab_article);
		if (aShowArticlesTabView != null) {
			// if for some reason the main article will not direct-be shown, only
			// tabs should be displayed when some article exist from filter
			if (aArticleId == 0 && aEnableShowArticlesTab) {
				aShowArticlesTabView.setVisibility(View.VISIBLE);
				aShowArticlesTabView.setTag(aEntityFilter);
			} else if (aArticleId == 0)
				aShowArticlesTabView.setVisibility(View.GONE);
			else {
				aShowArticlesTabView.setVisibility(View.VISIBLE);
				// else show with the current article id so that the tab leads to its detail
				aShowArticlesTabView.setTag(Integer.valueOf(aArticleId));
			}
		}
		// show list of recipe-, expert-, order title if more than 0 of them exist:
		View aShowRecipesTabView = findViewById(R.id.detail_tab_recipe);
		if (aShowRecipesTabView != null) {
			aShowRecipesTabView.setVisibility(showRecipes ? View.VISIBLE : View.GONE);
			aShowRecipesTabView.setTag(aEntityFilter);
		}
		View aShowExpertsTabView = findViewById(R.id.detail_tab_expert);
		if (aShowExpertsTabView != null) {
			aShowExpertsTabView.setVisibility(showExpert ? View.VISIBLE : View.GONE);
			aShowExpertsTabView.setTag(aEntityFilter);
		}
		View aShowOrdersTabView = findViewById(R.id.detail_tab_order);
		if (aShowOrdersTabView != null) {
			aShowOrdersTabView.setVisibility(showOrder ? View.VISIBLE : View.GONE);
			aShowOrdersTabView.setTag(aEntityFilter);
		}
		View aShowBooktipTabView = findViewById(R.id.detail_tab_booktip);
		if (aShowBooktipTabView != null) {
			aShowBooktipTabView.setVisibility(showBooktip ? View.VISIBLE : View.GONE);
			aShowBooktipTabView.setTag(aEntityFilter);
		}
	}

	public void onShowArticleTabClicked(View aView) {

		// A filter tag opens the article list, and an Integer tag opens that article's detail.
		if (aView.getTag() instanceof EntityFilter) {
			ArticlesAdapter.showArticleList(aView.getContext(), (EntityFilter) aView.getTag(), historyStack.peek().getItemLabel(aView.getContext()));
		} else {
			showDetailView(EntityDetailType.ARTICLE, (Integer) aView.getTag());
		}
	}

	public void onShowRecipesTabClicked(View aView) {

		// Each tab handler titles the new screen with the label of the current top history entry.
		RecipesAdapter.showRecipes(aView.getContext(), ((EntityFilter) aView.getTag()), historyStack.peek().getItemLabel(aView.getContext()));

	}

	public void onShowExpertsTabClicked(View aView) {

		showDetailView(EntityDetailType.EXPERT, ((EntityFilter) aView.getTag()), historyStack.peek().getItemLabel(aView.getContext()));

	}

	public void onShowOrdersTabClicked(View aView) {

		OrdersAdapter.showList(aView.getContext(), ((EntityFilter) aView.getTag()), historyStack.peek().getItemLabel(aView.getContext()));

	}

	public void onShowBooktipTabClicked(View aView) {

		showDetailView(EntityDetailType.BOOKTIP, ((EntityFilter) aView.getTag()), historyStack.peek().getItemLabel(aView.getContext()));

	}

	/**
	 * Opens the gallery only for a non-empty PagesAdapter. The entity is taken from the favourite
	 * button's tag, or the share button's when that tag is null. Both are handed over through
	 * Application.setGalleryData before GalleryActivity starts, and a null intent starts nothing.
	 */
	public void showGalleryNG(int aInfoBoxId, final int aPosition, Object data) {
		de.evlator.util.Log.d(this, ".showGalleryNG(" + aInfoBoxId + ", " + aPosition + ", " + data + ")");

		if (!(data instanceof PagesAdapter))
			return;
		PagesAdapter aGalleryAdapter = (PagesAdapter) data;
		if (aGalleryAdapter.isEmpty())
			return;

		View aTitleView = findViewById(R.id.navigation_top_favourite);
		if (aTitleView == null || aTitleView.getTag() == null)
			aTitleView = findViewById(R.id.navigation_top_share);
		// entity for favorite toggling
		final Entity<?> aEntity = aTitleView != null && aTitleView.getTag() instanceof Entity<?> ? (Entity<?>) aTitleView.getTag() : null;
		// start static for other activity to consume
		Application.setGalleryData(this, aGalleryAdapter, aEntity);

		Intent aIntent = GalleryActivity.createGalleryIntent(this, aPosition, historyStack.peek().getItemLabel(this));
		if (aIntent != null)
			startActivity(aIntent);
	}

	public void onReceivedError() {
		onNetworkDown();

	}

	/**
	 * The button's tag holds the entity; toggle returns the new saved state, which sets the
	 * button's selected look, picks the toast and gives a page path like
	 * "Favoriten/Speichern/<name>".
	 */
	public void onToggleFavoriteClicked(View aView) {
		Entity aEntity = (Entity) aView.getTag();
		FavoritesAdapter aFavorites = AdapterFactory.getInstance(this).getFavoritesAdapter();
		final boolean aToggleStatus = aFavorites.toggle(this, aEntity, false);
		if (aView != null)
			aView.setSelected(aToggleStatus);
		String aTrackPrefix = "Favoriten/";
		if (aToggleStatus) {
			Toast.makeText(this, "\"" + aEntity.name + "\" wurde in den Favoriten gespeichert.", Toast.LENGTH_SHORT).show();
			aTrackPrefix += "Speichern/";
		} else {
			Toast.makeText(this, "\"" + aEntity.name + "\" wurde aus den Favoriten entfernt.", Toast.LENGTH_SHORT).show();
			aTrackPrefix += "Entfernen/";
		}
		trackPageView(aTrackPrefix + (aEntity.name != null ? aEntity.name : ""), null);

		aFavorites.notifyDataSetChanged();
	}

	/**
	 * Called for a shown detail: tags the favourite and share buttons with the entity, which
	 * onToggleFavoriteClicked, showGalleryNG and doShare read back. The share button is shown only
	 * for entities that report a type.
	 */
	public void showMenu(Entity<?> aEntity) {
		View aFavoriteView = findViewById(R.id.navigation_top_favourite);
		if (aFavoriteView != null) {
			aFavoriteView.setSelected(AdapterFactory.getInstance(this).getFavoritesAdapter().has(aEntity));
			aFavoriteView.setTag(aEntity);
			aFavoriteView.setVisibility(View.VISIBLE);
		}

		View aShareView = findViewById(R.id.navigation_top_share);
		if (aShareView != null) {
			// only entities with a type can be shared
			if (aEntity.getType() != null) {
				aShareView.setTag(aEntity);
				aShareView.setVisibility(View.VISIBLE);
			} else {
				aShareView.setVisibility(View.GONE);
			}
		}
	}

	public void onSearch(View aView) {
		// The typed text is normalised by Helper.mangleSearchString; if nothing is left, a toast
		// reports empty input and no search runs.
		String aSearchString = Helper.mangleSearchString(((android.widget.TextView) aView).getText().toString(), false);
		if (aSearchString.length() == 0) {
			Toast.makeText(this, "Eingabe ist leer", Toast.LENGTH_SHORT).show();
			return;
		}
		
		SoftInputUtil.hideSoftKeyboard(aView);
		SearchResultAdapter.show(this, aSearchString);
	}

	public void removeFavoritesAsk(final Entity<?> aEntity) {
		// Asks only when the entity is a favourite; "Ja" removes it through toggle with its flag
		// set to true.
		if (!AdapterFactory.getInstance(this).getFavoritesAdapter().has(aEntity))
			return;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Bestätigung")
		.setMessage("Wollen Sie wirklich den Favoriten \"" + aEntity.name + "\" löschen?")
		.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDialog, int aWhich) {
				AdapterFactory.getInstance(MainActivity.this).getFavoritesAdapter().toggle(MainActivity.this, aEntity, true);
				Toast.makeText(MainActivity.this, "\"" + aEntity.name + "\" wurde aus den Favoriten entfernt.", Toast.LENGTH_SHORT).show();
			}
		}).setNegativeButton("Nein", null)
		.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-runs onRefresh, which handles a pending deep link or shows HOME when
		// history is empty.
		onRefresh();
	}

	/**
	 * Shows a layout over the whole window and hides the content and navigation until hideOverlay
	 * runs. Any previous overlay is removed first, so only one exists.
	 */
	public View showFullscreenOverlay(int aLayoutId) {
		ViewGroup aTarget = (ViewGroup) findViewById(android.R.id.content);
		
		if (aViewOverlay != null) {
			// clean up
			aTarget.removeView(aViewOverlay);
			aViewOverlay = null;
		}
		
		// Inflated without a parent and then added to the window root at full size; the content
		// area and navigation are hidden beneath until hideOverlay.
		View aView = View.inflate(this, aLayoutId, null);
		contentArea.setVisibility(View.GONE);
		findViewById(R.id.navigation).setVisibility(View.GONE);
		aTarget.addView(aView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		aViewOverlay = aView;
		
		return aView;
	}

	/**
	 * Shares the entity tagged on the share button. If its image is not cached yet, the download
	 * callback reruns this method on the UI thread and this call stops. The FACEBOOK type gets a
	 * title and detail text; other types either need the storage permission first or get a
	 * composed image shared directly or in an overlay.
	 */
	void doShare(final ShareType aShareType) {
		final String aSubject = "Das habe ich interessantes bei der Kräuterstube gefunden.";
		String aText = "Diesen lesenswerten Artikel aus der Kräuterstube möchte ich gerne mit euch teilen!";
		String aUrl = null;
		String aImageUrl = null;

		showProgress(true);

		// Reset previous stored share values
		setShareTypePrefs(null);

		final Entity<?> aEntity;
		View aShareView = findViewById(R.id.navigation_top_share);
		if (aShareView != null && aShareView.getTag() instanceof Entity) {
			aEntity = (Entity<?>) aShareView.getTag();
		} else {
			showProgress(false);
			return;
		}

		String aEntityType = aEntity.getType();

		if (aEntityType == null) {
			showProgress(false);
			return;
		}

		File aImageFile = null;

		if (aEntity.hasImage()) {
			// A null result means the image is still being fetched; the callback later drops the
			// entity's imageUrl if no file arrived, then reruns the whole share.
			aImageFile = FileCache.getImage(this, aEntity, new NetworkCallback<File>() {
				@Override
				public void onResult(File aResult, boolean aForceReload) {
					if (aResult == null || !aResult.exists())
						aEntity.imageUrl = null;
					// restart sharing request
					// run on ui so that it can show modal dialogs
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							doShare(aShareType);
						}
					});
				}

				@Override
				public void onNetworkDown(Context context) {
					MainActivity.this.onNetworkDown();
				}
			}
			);
			if (aImageFile == null) {
				// callback called or done when image received
				return;
			}
		}

		// The share link is built from the entity type and id.
		aUrl = "http://mobile.app-share.example/show/" + aEntityType + "/" + aEntity.id;
		aImageUrl = aEntity.getImageUrlExpanded();

		if (!ShareAdapter.isShareTypeAvailable(this, aShareType)) {
			showProgress(false);
			return;
		}

		String aEntityName;

		if (aShareType == ShareType.FACEBOOK) {

			String aEntityDetailString = null;

			// Picks the name and detail text by detail type; other types leave the name null so
			// the fixed subject is used as title.
			switch (EntityDetailType.byEntity(aEntity)) {
			case ORDER:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Order) aEntity).detailText;
				break;
			case BOOKTIP:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Order) aEntity).detailText;
				break;
			case EXPERT:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Expert) aEntity).detailText;
				break;
			case RECIPE:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Recipe) aEntity).detailText;
				break;
			case ARTICLE:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Article) aEntity).detailText;
				break;
			case TIP:
				aEntityName = aEntity.name;
				aEntityDetailString = ((Tip) aEntity).text;
				break;
			default:
				aEntityName = null;
			}

			String aTitle = aSubject;
			if (aEntityName != null && aEntityName.length() != 0)
				aTitle = aEntityName;

			// Empty detail text becomes null, and text over 300 characters is cut: a 450-character
			// text becomes its first 300 characters plus "...".
			if (aEntityDetailString != null && aEntityDetailString.length() == 0) {
				aEntityDetailString = null;
			} else if (aEntityDetailString != null && aEntityDetailString.length() > 300) {
				aEntityDetailString = aEntityDetailString.substring(0, 300) + "...";
			}

			ShareContext aShareContext = aShareAdapter.createShareContext(this, aShareType, aTitle, aText, aEntityDetailString, null, aImageUrl, aUrl, true);
			aShareAdapter.share(this, aShareContext);
			return;
		}

		// Runtime permission requests exist only from API 23, so older devices go straight to
		// sharing even without the permission.
		if (ShareAdapter.isExternal(aShareType)
				// runtime permission requests exist since API level 23
				&& checkCallingOrSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// When Android asks for a rationale, a yes/no dialog explains first and only Yes
			// requests; in both request paths the share type is saved first so
			// onRequestPermissionsResult can resume it.
			if (shouldShowRequestPermissionRationale(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
				YesNoDialog aYesNo = new YesNoDialog(this) {
					@Override
					public void onYesPressed() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							MainActivity.this.setShareTypePrefs(aShareType);
							MainActivity.this.requestPermissions(new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
						}
					}
					@Override
					public void onNoPressed() {
						MainActivity.this.showProgress(false);
					}
				};
				aYesNo.setMessage(getString(R.string.textExplanationNeedPermissionWriteStorage));
				aYesNo.show();
			} else {
				setShareTypePrefs(aShareType);
				requestPermissions(new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}

		} else {
			// A composed image is made only when an image file is at hand.
			Bitmap aBitmap = (aImageFile != null) ? createShareImage(aEntity, aImageFile) : null;

			if (ShareAdapter.isExternal(aShareType)) {
				// External share types get the link appended to the text, two line breaks after
				// it.
				aText += "\n\n" + aUrl;
				// show without overlay:
				ShareContext aShareContext = aShareAdapter.createShareContext(this, aShareType, aSubject, aText, null, aBitmap, aImageUrl, aUrl, true);
				aShareAdapter.share(this, aShareContext);
			} else {
				// show with overlay:
				View aView = showFullscreenOverlay(R.layout.overlay_share);
				ShareView aOverlayShareView = ViewUtil.findViewByClass(aView, ShareView.class);

				aOverlayShareView.configure(aShareAdapter, aShareType, ShareAdapter.getShareTypeDrawable(this, aShareType),
				                      aSubject,
				                      aText,
				                      null,
				                      aUrl,
				                      aBitmap,
				                      null);
				showProgress(false);
			}
		}
	}

	/**
	 * Returns null when no share type was stored; otherwise the stored name goes through
	 * ShareType.byString.
	 */
	private ShareType getShareTypePrefs() {
		SharedPreferences aPreferences = getSharedPreferences(PREF_SHARE_VALUES, Context.MODE_PRIVATE);
		if (aPreferences != null && aPreferences.contains(PROP_SHARE_TYPE)) {
			String aShareType = aPreferences.getString(PROP_SHARE_TYPE, null);
			return ShareType.byString(aShareType);
		}
		return null;
	}

	/**
	 * commit writes synchronously, so the value is stored before the permission dialog appears.
	 */
	private void setShareTypePrefs(ShareType aShareType) {
		SharedPreferences aPreferences = getSharedPreferences(PREF_SHARE_VALUES, Context.MODE_PRIVATE);
		if (aPreferences != null) {
			SharedPreferences.Editor aEdit = aPreferences.edit();
			if (aShareType == null) {
				aEdit.remove(PROP_SHARE_TYPE).commit();
			} else {
				aEdit.putString(PROP_SHARE_TYPE, aShareType.name()).commit();
			}
		}
	}

	/**
	 * Draws the entity image scaled to 640 px width, with the name and description laid out
	 * beneath it on white, and returns the new bitmap; the decoded source bitmap is recycled. Text
	 * wraps at 640 − 2 × 15 = 610 px, the title is set in 56 px type and the description in 20 px
	 * type, the description's first line is indented 20 px, and lines get 15 px extra spacing.
	 */
	private Bitmap createShareImage(Entity<?> aEntity, File aImageFile) {
		String aEntityName = null;
		String aShareDescription = null;

		switch (EntityDetailType.byEntity(aEntity)) {
		case ORDER:
			aEntityName = aEntity.name;
			aShareDescription = ((Order) aEntity).detailText;
			break;
		case BOOKTIP:
			aEntityName = aEntity.name;
			aShareDescription = ((Order) aEntity).detailText;
			break;
		case EXPERT:
			aEntityName = aEntity.name;
			aShareDescription = ((Expert) aEntity).detailText;
			break;
		case RECIPE:
			aEntityName = aEntity.name;
			aShareDescription = ((Recipe) aEntity).detailText;
			break;
		case ARTICLE:
			aEntityName = aEntity.name;
			aShareDescription = ((Article) aEntity).detailText;
			break;
		case TIP:
			aEntityName = aEntity.name;
			aShareDescription = ((Tip) aEntity).text;
			break;
		}

		//follow geometry: Normalize Bitmap to 640px width
		final int BITMAP_WIDTH = 640;
		//define sides margin and top margin for description text, so we do not have to calc it twice
		final int SIDES_PADDING = 15;
		final int SIDE_PADDING_TEXT = 20;
		final int TOP_PADDING = 15;

		DynamicLayout aTextLayout = null;
		if (aEntityName != null || aShareDescription != null) {
			// create fitbox for text:
			SpannableStringBuilder aDescription = null;

			TextPaint aTextPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			aTextPaintTitle.setTypeface(TypefaceCache.getAssetTypeface(this, "ambiance_bt_light", Typeface.NORMAL));
			aTextPaintTitle.setTextSize(56f);
			aTextPaintTitle.setColor(0xFF678534);


			TextPaint aTextPaintDescription = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			aTextPaintDescription.setTypeface(TypefaceCache.getAssetTypeface(this, "arial", Typeface.NORMAL));
			aTextPaintDescription.setTextSize(20f);
			aTextPaintDescription.setColor(0xFF6E6E6E);


			aDescription = new SpannableStringBuilder();

			if (aEntityName != null) {
				aDescription.append(aEntityName);
				aDescription.setSpan(new TypefaceSpan(aTextPaintTitle), 0, aEntityName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			int aStartDetail = aDescription.length();

			if (aShareDescription != null) {
				if (aEntityName != null)
					aDescription.append('\n');
				aStartDetail = aDescription.length();
				aDescription.append(aShareDescription);
				aDescription.setSpan(new LeadingMarginSpan.Standard(SIDE_PADDING_TEXT, 0), aStartDetail, aDescription.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			// DynamicLayout follows edits to the SpannableStringBuilder, so the line count below
			// reflects each deletion or replacement.
			aTextLayout = new DynamicLayout(aDescription, aTextPaintDescription, BITMAP_WIDTH - 2 * SIDES_PADDING, Layout.Alignment.ALIGN_NORMAL, 1, 15f, false);

			// limit the text to 9 lines and end it with an ellipsis
			if (aTextLayout.getLineCount() > 9) {
				// Text after the end of the line at index 9 is cut and an ellipsis added; while
				// the layout still has more than 9 lines, the tail from two characters before that
				// line's end is replaced with an ellipsis again.
				aDescription.delete(aTextLayout.getLineEnd(9), aDescription.length());
				aDescription.append('…');
				while (aTextLayout.getLineCount() > 9)
					aDescription.replace(aTextLayout.getLineEnd(9) - 2, aDescription.length(), "…");
			}
		}

		Bitmap aImageBitmap = BitmapFactory.decodeFile(aImageFile.toString());
		// Scale factor maps the source width to 640; an 800×600 image gives 0.8 and an image
		// height of 480 px.
		float aRescaleFactor = (float) BITMAP_WIDTH / aImageBitmap.getWidth();
		// Total height is the scaled image height plus, when there is text, the text height and 15
		// px above and below it; in the 800×600 example with 200 px of text that is 480 + 200 + 30
		// = 710 px.
		Bitmap b = Bitmap.createBitmap(BITMAP_WIDTH, (int)(aImageBitmap.getHeight() * aRescaleFactor
		                               + (aTextLayout != null ?
		                                  //title:
		                                  aTextLayout.getHeight() + TOP_PADDING + TOP_PADDING
		                                  : 0)), Bitmap.Config.ARGB_8888);

		Canvas aCanvas = new Canvas(b);
		aCanvas.drawColor(Color.WHITE);
		aCanvas.save();

		// The scale applies only to the image; restore undoes it before the text is drawn at its
		// own size.
		aCanvas.scale(aRescaleFactor, aRescaleFactor);
		aCanvas.drawBitmap(aImageBitmap, 0, 0, null);
		aCanvas.restore();

		if (aTextLayout != null) {
			// The text starts 15 px from the left and 15 px below the bottom of the scaled image.
			aCanvas.translate(SIDES_PADDING, (aImageBitmap.getHeight() * aRescaleFactor + TOP_PADDING));
			aTextLayout.draw(aCanvas);

		}

		aImageBitmap.recycle();

		return b;
	}

	public void onToggleShareClicked(View aView) {
		// Offline, the share menu is not opened and the network-down share handling runs instead.
		if (!NetworkManager.isNetworkUp(this)) {
			onNetworkDownShare();
			return;
		}

		View aGuidePostView = findViewById(R.id.navigation_top_share_guidepost);
		if (aGuidePostView instanceof GuidePostV2)
			((GuidePostV2) aGuidePostView).scrollToggle();
	}

	/**
	 * Maps the tapped share item's string tag to a ShareType; unknown or null tags share nothing,
	 * but the floating menu is closed in every case.
	 */
	public void onGuidePostItemClick(View aView) {
		String aTag = (String) aView.getTag();
		if (aTag != null) {
			if ("share_facebook".equals(aTag)) { // share to facebook
				doShare(ShareType.FACEBOOK);
			} else if ("share_twitter".equals(aTag)) { // share to twitter
				doShare(ShareType.TWITTER);
			} else if ("share_email".equals(aTag)) { // share by e-mail
				doShare(ShareType.EMAIL);
			}
		}
		hideFloating();
	}

	public void hideFloating() {
		View aGuidePostView = findViewById(R.id.navigation_top_share_guidepost);
		if (aGuidePostView instanceof GuidePostV2)
			((GuidePostV2) aGuidePostView).scrollOut();
	}

	/**
	 * Removes the overlay, hides any keyboard open inside it, and shows the content area and
	 * navigation again; with no overlay it does nothing.
	 */
	public void hideOverlay(View aView) {
		if (aViewOverlay != null) {
			SoftInputUtil.hideSoftKeyboardRecursive(aViewOverlay);
			
			// clean up
			ViewGroup aTarget = (ViewGroup) findViewById(android.R.id.content);
			aTarget.removeView(aViewOverlay);
			aViewOverlay = null;
			
			contentArea.setVisibility(View.VISIBLE);
			findViewById(R.id.navigation).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Intent extras saved in onSaveInstanceState are put back into the intent, so a pending
		// deep link survives recreation and onRefresh still sees it.
		Intent aIntent = getIntent();
		// replace all extra data from saved state into intent so refresh will just work fine
		if (savedInstanceState != null && savedInstanceState.containsKey("_intent_extras")) {
			Bundle aExtras = savedInstanceState.getParcelable("_intent_extras");
			if (aExtras != null) {
				aIntent.putExtras(aExtras);
			} else {
				// A null saved bundle adds Bundle.EMPTY instead.
				aIntent.putExtras(Bundle.EMPTY);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// keep the intent extras so they can be restored into the intent
		outState.putParcelable("_intent_extras", getIntent().getExtras());
	}

	/**
	 * Runs onRefresh on the UI thread, so it can be called from any thread.
	 */
	protected final void doRefresh() {
		runOnUiThread(aRefresh);
	}
	private final Runnable aRefresh = new Runnable() {
		@Override public void run() {
			onRefresh();
		}
	};

	/**
	 * A deep link in the extras is read once: detailType is an ordinal of EntityDetailType, and
	 * both keys are removed so later resumes do not reopen it. An empty stack first gets HOME so
	 * back returns there. Without a deep link, HOME is shown only when history is empty, so an
	 * open screen is kept.
	 */
	protected void onRefresh() {
		Intent aIntent = getIntent();
		Bundle aExtras = aIntent.getExtras();
		if (aExtras != null && aExtras.containsKey("detailType") && aExtras.containsKey("detailId")) {
			final EntityDetailType aDetailType = EntityDetailType.values()[aExtras.getInt("detailType")];
			final int aDetailId = aExtras.getInt("detailId");

			aIntent.removeExtra("detailType");
			aIntent.removeExtra("detailId");

			if (historyStack.isEmpty())
				pushHistoryItem(new HistoryItem<Navigation, Void>(HistoryItem.HistoryType.NAVIGATION, Navigation.HOME));

			showDetailView(aDetailType, aDetailId);
		} else if (historyStack.isEmpty())
			setNavigation(Navigation.HOME);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the current one, so the onResume that follows hands its extras
		// to onRefresh.
		setIntent(intent);
	}

	/**
	 * Marks the video as known in the local database (a JSON error is only logged), records the
	 * page view, and streams it in VideoPlayerActivity, with the intent limited to this app's
	 * package.
	 */
	public void onShowVideoClicked(Video aVideo) {
		showProgress(false);

		if (aVideo == null)
			return;

		try {
			ApoSQLiteHelper.GetInstance().setStatusKnown("video?id=" + aVideo.id, null);
		} catch (JSONException e) {
			de.evlator.util.Log.e(this, "Error adding video to table known, id: " + aVideo.id);
		}

		trackPageView("Video/" + aVideo.name);

		Intent aIntent = VideoPlayerActivity.createStreamIntent(this, aVideo.streamUrl, aVideo.name);
		aIntent.setPackage(getPackageName());
		startActivity(aIntent);
	}

	private void onVideoError() {
		Toast.makeText(this, "Fehler beim Verarbeiten des Testvideos.", Toast.LENGTH_LONG).show();
	}

	private void onPlayVideo(final File aSrc) {
		de.evlator.util.Log.d(this, "onPlayVideo(...) -> File: " + aSrc.getAbsolutePath());
	}

	@Override
	public void onCreateVideoFileUpdate(int percent) {
		return;
	}

	/**
	 * A created file is only logged through onPlayVideo, and only when it exists.
	 */
	@Override
	public void onCreateVideoFileSuccess(File newVideoFile) {

		showProgress(false);

		if (newVideoFile != null && newVideoFile.exists()) {
			onPlayVideo(newVideoFile);
		}
	}

	@Override
	public void onCreateVideoFileFailed() {

		// Failure hides the progress indicator and shows an error toast.
		showProgress(false);

		onVideoError();

	}

	/**
	 * Opens the detail named by a link's type and id query parameters. Example: a link with
	 * type=recipe&id=42 becomes RECIPE and 42, then showDetailView(RECIPE, 42), which adds no
	 * history entry. An empty link, a missing parameter, a non-numeric id or a type with no
	 * matching enum constant is logged or ignored, and nothing opens.
	 */
	public void redirectPitLinkTo(String uri){

		if(uri == null || uri.isEmpty()){
			return;
		}

		String type = Uri.parse(uri).getQueryParameter("type");
		String id = Uri.parse(uri).getQueryParameter("id");

		if(type == null || type.isEmpty() ||
				id == null || id.isEmpty()){
			return;
		}

		int detailId;

		try{
			detailId = Integer.parseInt(id);
		}catch (NumberFormatException e){
			de.evlator.util.Log.e(this, "Cannot parse string to int, String: " + id);
			return;
		}

		EntityDetailType entityDetailType = EntityDetailType.OTHER;

		try{
			entityDetailType = EntityDetailType.valueOf(type.toUpperCase(Locale.US));

		}catch (Exception e){
			de.evlator.util.Log.e(this, e.getMessage());
			return;
		}

		// OTHER types and an id of -1 are not opened.
		if(entityDetailType != EntityDetailType.OTHER && detailId != -1){
			showDetailView(entityDetailType, detailId);
		}

		return;
	}
}
