package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.net.NetworkManager;

import org.json.JSONObject;

/**
 * Loads a single article. The article page itself is shown in the web view; this adapter syncs
 * the article's data for the history label, the tabs and the top-bar menu. showArticleDetail
 * creates a new PagesAdapter for each article, the web view's tag, which loads the article's pages
 * for the gallery.
 */
public final class ArticleDetailAdapter extends BaseAdapter<Article> {

	public ArticleDetailAdapter(CartInfoStore pCartInfoStore) {
		super(pCartInfoStore);
	}

	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder pRequestUrlBuilder) {
		return pRequestUrlBuilder.appendEncodedPath("getarticle.json");
	}

	/**
	 * Takes the synced article: sets it as the label of the top history entry, shows the tabs for
	 * what belongs to it and the top-bar menu for it.
	 */
	@Override
	public void update(Context pContext, JSONObject pJson, Header pHeader) {
		if (pJson != null) {
			// The context must be a MainActivity.
			MainActivity lMainActivity = (MainActivity) pContext;

			Article lArticle = createEntity(pJson, pHeader);
			// The id is read back from the filter that showArticleDetail sets.
			lArticle.id = Integer.parseInt(filter.value);
			lMainActivity.updateHistoryStartDetailLabel(lArticle.name);
			// The article itself is shown, so its own tab stays hidden.
			lMainActivity.showTabs(new EntityFilter("articleId", Integer.toString(lArticle.id)), 0, false, lArticle.hasRecipes, lArticle.hasBooktips, lArticle.hasOrders, lArticle.hasExpert);

			lMainActivity.showMenu(lArticle);
		}
	}

	@Override
	protected Article createEntity(JSONObject pJson, Header pHeader) {
		return new Article(pJson, pHeader);
	}

	@Override
	protected Article[] createEntityArray(int pSize) {
		return new Article[pSize];
	}

	@Override
	protected int getEntityCodePrefix() {
		return 1;
	}

	/**
	 * Shows the article page in the web view: the whole page while the article is free, otherwise
	 * its preview. Then syncs the article's pages and its data.
	 */
	static public void showArticleDetail(Context pContext, int pArticleId) {
		CartInfoStore lCartInfoStore = AdapterFactory.getInstance(pContext).getCartInfoStore();

		MainActivity lMainActivity = (MainActivity) pContext;
		ArticleDetailAdapter lArticleDetailAdapter = AdapterFactory.getInstance(pContext).getArticleDetailAdapter();

		// A new PagesAdapter per article also starts with empty preview page slots. The web view
		// and the gallery read the article id from its articleId filter.
		PagesAdapter lPagesAdapter = new PagesAdapter(pArticleId);
		lPagesAdapter.setFilter(new EntityFilter("articleId", Integer.toString(pArticleId)));
		lPagesAdapter.setEntityDetailTypeAndId(EntityDetailType.ARTICLE, pArticleId);

		String lArticleUrl = NetworkManager.getUrl(pContext, "article", pArticleId);

		if (lCartInfoStore.isFreeArticle(pContext, pArticleId, lArticleDetailAdapter, null)) {
			Application.trackPageView(lMainActivity, "Article/" + Integer.toString(pArticleId), null);
			lPagesAdapter.setIsFreeArticle(true);
		} else {
			Application.trackPageView(lMainActivity, "ArticlePreview/" + Integer.toString(pArticleId), null);
			lPagesAdapter.setIsFreeArticle(false);

			//baue Url für die Vorschau
			lArticleUrl += "&preview=true";
		}

		lMainActivity.showWebView(lArticleUrl, lPagesAdapter);

		// getarticleimages?id= fills the pages the gallery shows.
		lPagesAdapter.triggerSync(pContext, false);

		// The filter is set before the sync so the sync loads this article.
		lArticleDetailAdapter.setFilter(EntityFilter.createIdFilter(pArticleId));
		lArticleDetailAdapter.triggerSync(pContext, false);
	}

	/**
	 * Builds the entity code from the filter hash code and the
	 * entity code prefix only, without the additional prefix.
	 * It names the cache directory of the article's web content.
	 */
	@Override
	public final String buildEntityCodeFromFilter(EntityFilter pFilter) {
		String lEntityCodePrefix = Integer.toString(getEntityCodePrefix(), Character.MAX_RADIX);

		return Integer.toString(pFilter.hashCode(), Character.MAX_RADIX)
				+ "_" + lEntityCodePrefix;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		// not needed here
		return null;
	}

}
