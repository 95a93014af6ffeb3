package de.evlator.landapotheke.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one CartInfoStore of the application and every adapter the screens take. Composite
 * adapters (favourites, search, magazine, topic and symptom details) get sub-adapters of their
 * own, because they clear them, switch their image mode and set their filters; only the booktips
 * of an OrdersAdapter are shared with the detail that shows them beside it.
 */
public final class AdapterFactory {

	private static AdapterFactory aInstance;

	/**
	 * Returns the factory of the application the context belongs to, creating it on first use.
	 */
	public static synchronized AdapterFactory getInstance(final Context pContext) {
		final Context lApplicationContext = pContext.getApplicationContext();

		if (aInstance == null || aInstance.aContext != lApplicationContext) {
			aInstance = new AdapterFactory(lApplicationContext);
		}
		return aInstance;
	}

	private final Context aContext;
	/**
	 * Every adapter created here, in creation order, for pulseAdapters; a pulse posted while the
	 * constructor still adds (on another thread) walks it safely.
	 */
	private final List<android.widget.BaseAdapter> aAdapters = new CopyOnWriteArrayList<android.widget.BaseAdapter>();

	private final CartInfoStore aCartInfoStore;
	private final ArticlesAdapter aArticlesAdapter;
	private final ArticleDetailAdapter aArticleDetailAdapter;
	private final ArticleSectionsAdapter aArticleSectionAdapter;
	private final CureSectionsAdapter aCureSectionsAdapter;
	private final ExpertsAdapter aExpertAdapter;
	private final ExpertDetailAdapter aExpertDetailAdapter;
	private final FavoritesAdapter aFavoritesAdapter;
	private final IngredientsAdapter aIngredientAdapter;
	private final MagazinesAdapter aMagazineAdapter;
	private final MagazineDetailAdapter aMagazineDetailAdapter;
	private final MagazineFreeAdapter aMagazineFreeContentAdapter;
	private final NaturalCosmeticsAdapter aNaturalCosmeticsAdapter;
	private final OrdersAdapter aOrderAdapter;
	private final OrderDetailAdapter aOrderDetailAdapter;
	private final RecipeDetailAdapter aRecipeDetailAdapter;
	private final RecipesAdapter aRecipesAdapter;
	private final SearchResultAdapter aSearchResultAdapter;
	private final SpecialsAdapter aSpecialAdapter;
	private final SpecialDetailAdapter aSpecialDetailAdapter;
	private final StartPageAdapter aStartPageAdapter;
	private final SymptomsAdapter aSymptomAdapter;
	private final SymptomDetailAdapter aSymptomDetailAdapter;
	private final TipAdapter aTipAdapter;
	private final TipGroupsAdapter aTipGroupAdapter;
	private final VideosAdapter aVideosAdapter;

	private AdapterFactory(final Context pContext) {
		aContext = pContext;
		// Known before the store's first refresh, whose started listeners ask for this factory again.
		aInstance = this;
		aCartInfoStore = new CartInfoStore(pContext);
		final CartInfoStore lStore = aCartInfoStore;

		aArticlesAdapter = add(new ArticlesAdapter(lStore));
		aArticleDetailAdapter = add(new ArticleDetailAdapter(lStore));
		aArticleSectionAdapter = add(new ArticleSectionsAdapter(lStore));
		aCureSectionsAdapter = add(new CureSectionsAdapter(lStore));
		aExpertAdapter = add(new ExpertsAdapter(lStore));
		aExpertDetailAdapter = add(new ExpertDetailAdapter(lStore));
		aIngredientAdapter = add(new IngredientsAdapter(lStore));
		aMagazineAdapter = add(new MagazinesAdapter(lStore));
		aMagazineFreeContentAdapter = add(new MagazineFreeAdapter(lStore));
		aNaturalCosmeticsAdapter = add(new NaturalCosmeticsAdapter(lStore));
		aOrderAdapter = add(new OrdersAdapter(lStore, add(new BooktipsAdapter(lStore))));
		aOrderDetailAdapter = add(new OrderDetailAdapter(lStore));
		aRecipeDetailAdapter = add(new RecipeDetailAdapter(lStore));
		aRecipesAdapter = add(new RecipesAdapter(lStore));
		aSpecialAdapter = add(new SpecialsAdapter(lStore));
		aStartPageAdapter = add(new StartPageAdapter(lStore));
		aSymptomAdapter = add(new SymptomsAdapter(lStore));
		aTipAdapter = add(new TipAdapter(lStore));
		aTipGroupAdapter = add(new TipGroupsAdapter(lStore));
		aVideosAdapter = add(new VideosAdapter(lStore));

		// The magazine detail fills its booktips list through its OrdersAdapter's update, so both
		// get the same BooktipsAdapter.
		final BooktipsAdapter lMagazineBooktips = add(new BooktipsAdapter(lStore));
		aMagazineDetailAdapter = add(new MagazineDetailAdapter(lStore, add(new ArticlesAdapter(lStore)),
				add(new TipGroupsAdapter(lStore)), add(new RecipesAdapter(lStore)),
				add(new OrdersAdapter(lStore, lMagazineBooktips)), lMagazineBooktips, add(new ExpertsAdapter(lStore))));

		final BooktipsAdapter lFavoriteBooktips = add(new BooktipsAdapter(lStore));
		aFavoritesAdapter = add(new FavoritesAdapter(pContext, lStore, add(new ArticlesAdapter(lStore)),
				add(new TipGroupsAdapter(lStore)), add(new TipAdapter(lStore)), add(new RecipesAdapter(lStore)),
				add(new ExpertsAdapter(lStore)), add(new OrdersAdapter(lStore, lFavoriteBooktips)), lFavoriteBooktips));

		aSearchResultAdapter = add(new SearchResultAdapter(lStore, add(new ArticlesAdapter(lStore)),
				add(new TipGroupsAdapter(lStore)), add(new TipAdapter(lStore)), add(new RecipesAdapter(lStore))));

		aSpecialDetailAdapter = add(new SpecialDetailAdapter(lStore, add(new ArticlesAdapter(lStore)),
				add(new TipGroupsAdapter(lStore)), add(new RecipesAdapter(lStore))));

		aSymptomDetailAdapter = add(new SymptomDetailAdapter(lStore, add(new ArticlesAdapter(lStore)),
				add(new RecipesAdapter(lStore)), add(new TipGroupsAdapter(lStore))));
	}

	private <T extends android.widget.BaseAdapter> T add(final T pAdapter) {
		aAdapters.add(pAdapter);
		return pAdapter;
	}

	/**
	 * Redraws every adapter created here, e.g. after the cart info changed. Runs on the main
	 * thread; called from another thread, it is posted there.
	 */
	public void pulseAdapters() {
		final Runnable lPulse = new Runnable() {

			@Override
			public void run() {
				for (final android.widget.BaseAdapter lAdapter : aAdapters) {
					lAdapter.notifyDataSetChanged();
				} // rof
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {
			lPulse.run();
		} else {
			new Handler(Looper.getMainLooper()).post(lPulse);
		} // fi
	}

	public CartInfoStore getCartInfoStore() {
		return aCartInfoStore;
	}

	/**
	 * The article list of showArticleList.
	 */
	public ArticlesAdapter getArticlesAdapter() {
		return aArticlesAdapter;
	}

	public ArticleDetailAdapter getArticleDetailAdapter() {
		return aArticleDetailAdapter;
	}

	public ArticleSectionsAdapter getArticleSectionAdapter() {
		return aArticleSectionAdapter;
	}

	public CureSectionsAdapter getCureSectionsAdapter() {
		return aCureSectionsAdapter;
	}

	public ExpertsAdapter getExpertAdapter() {
		return aExpertAdapter;
	}

	public ExpertDetailAdapter getExpertDetailAdapter() {
		return aExpertDetailAdapter;
	}

	public FavoritesAdapter getFavoritesAdapter() {
		return aFavoritesAdapter;
	}

	public IngredientsAdapter getIngredientAdapter() {
		return aIngredientAdapter;
	}

	public MagazinesAdapter getMagazineAdapter() {
		return aMagazineAdapter;
	}

	public MagazineDetailAdapter getMagazineDetailAdapter() {
		return aMagazineDetailAdapter;
	}

	public MagazineFreeAdapter getMagazineFreeContentAdapter() {
		return aMagazineFreeContentAdapter;
	}

	public NaturalCosmeticsAdapter getNaturalCosmeticsAdapter() {
		return aNaturalCosmeticsAdapter;
	}

	public OrdersAdapter getOrderAdapter() {
		return aOrderAdapter;
	}

	public OrderDetailAdapter getOrderDetailAdapter() {
		return aOrderDetailAdapter;
	}

	public RecipeDetailAdapter getRecipeDetailAdapter() {
		return aRecipeDetailAdapter;
	}

	public RecipesAdapter getRecipesAdapter() {
		return aRecipesAdapter;
	}

	public SearchResultAdapter getSearchResultAdapter() {
		return aSearchResultAdapter;
	}

	public SpecialsAdapter getSpecialAdapter() {
		return aSpecialAdapter;
	}

	public SpecialDetailAdapter getSpecialDetailAdapter() {
		return aSpecialDetailAdapter;
	}

	public StartPageAdapter getStartPageAdapter() {
		return aStartPageAdapter;
	}

	public SymptomsAdapter getSymptomAdapter() {
		return aSymptomAdapter;
	}

	public SymptomDetailAdapter getSymptomDetailAdapter() {
		return aSymptomDetailAdapter;
	}

	public TipAdapter getTipAdapter() {
		return aTipAdapter;
	}

	public TipGroupsAdapter getTipGroupAdapter() {
		return aTipGroupAdapter;
	}

	public VideosAdapter getVideosAdapter() {
		return aVideosAdapter;
	}
}
