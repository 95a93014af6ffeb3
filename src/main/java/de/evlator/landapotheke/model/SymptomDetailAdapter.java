/*
 * Drives the symptom detail screen by handing the work to three child adapters for articles,
 * recipes and tip groups, rather than loading entities itself. showSymptomDetail is the entry
 * point: it applies one shared symptom filter to all three and starts their syncs. It then shows
 * the detail layout and binds each list view in it to its adapter. Its own endpoint, entity and
 * row hooks return the builder unchanged or null, and update does nothing.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public final class SymptomDetailAdapter extends BaseAdapter<Symptom>
{
	/**
	 * Child adapters are supplied at construction; this class only filters, syncs and attaches
	 * them.
	 */
	private final ArticlesAdapter			articlesAdapter;
	private final RecipesAdapter			recipesAdapter;
	private final TipGroupsAdapter			tipGroupsAdapter;
	/**
	 * Static, so every instance shares the same three listeners; each one is tied to the label id
	 * of one section.
	 */
	private static final LabelVisibilityStateAdapter	articlesStateListener	= new LabelVisibilityStateAdapter(R.id.symptom_detail_articles_label);
	private static final LabelVisibilityStateAdapter	recipesStateListener	= new LabelVisibilityStateAdapter(R.id.symptom_detail_recipes_label);
	private static final LabelVisibilityStateAdapter	tipGroupsStateListener	= new LabelVisibilityStateAdapter(R.id.symptom_detail_tipgroups_label);

	public SymptomDetailAdapter(final CartInfoStore aCartInfoStore, final ArticlesAdapter articlesAdapter, final RecipesAdapter recipesAdapter, final TipGroupsAdapter tipGroupsAdapter)
	{
		super(aCartInfoStore);

		this.articlesAdapter = articlesAdapter;
		this.recipesAdapter = recipesAdapter;
		this.tipGroupsAdapter = tipGroupsAdapter;
	}

	@Override
	public void update(Context aContext, JSONObject aOverviewData, Header aHeader)
	{
		// auf diesen Endpunkt nicht erforderlich
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder aBuilder)
	{
		// es wird kein Endpunkt verwendet (nur Dummy)
		return aBuilder;
	}

	@Override
	protected Symptom createEntity(JSONObject aObject, Header aHeader)
	{
		// es wird kein Endpunkt verwendet (nur Dummy)
		return null;
	}

	@Override
	protected Symptom[] createEntityArray(int aSize)
	{
		// es wird kein Endpunkt verwendet (nur Dummy)
		return null;
	}

	@Override
	protected int getEntityCodePrefix()
	{
		return 16;
	}

	/**
	 * One filter object is shared by all three adapters and keyed by "categoryId"; for symptom 42
	 * each adapter gets categoryId = "42".
	 */
	public void setSymptomId(final int symptomId)
	{
		EntityFilter lFilter = new EntityFilter("categoryId", Integer.toString(symptomId));
		articlesAdapter.setFilter(lFilter);
		recipesAdapter.setFilter(lFilter);
		tipGroupsAdapter.setFilter(lFilter);
	}

	/**
	 * aImageMode is ignored: articles and recipes always sync in image mode, tip groups never.
	 */
	@Override
	public void triggerSync(final Context aContext, boolean aImageMode)
	{
		articlesAdapter.triggerSync(aContext,true);
		recipesAdapter.triggerSync(aContext,true);
		tipGroupsAdapter.triggerSync(aContext,false);
	}

	/**
	 * Looks up the three list views inside aContainer and casts them, so the container must hold
	 * all three ids; a missing id yields null and the next call on it throws.
	 */
	public void connectToView(final View aContainer)
	{
		AbstractAdapterEntityView lList;

		lList = (AbstractAdapterEntityView)aContainer.findViewById(R.id.symptom_detail_articles);
		lList.setOnAdapterEntityViewStateListener(articlesStateListener);
		lList.setAdapter(articlesAdapter);

		lList = (AbstractAdapterEntityView)aContainer.findViewById(R.id.symptom_detail_recipes);
		lList.setOnAdapterEntityViewStateListener(recipesStateListener);
		lList.setAdapter(recipesAdapter);

		lList = (AbstractAdapterEntityView)aContainer.findViewById(R.id.symptom_detail_tipgroups);
		lList.setOnAdapterEntityViewStateListener(tipGroupsStateListener);
		lList.setAdapter(tipGroupsAdapter);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		// es wird kein Endpunkt verwendet (nur Dummy)
		return null;
	}

	public static final void showSymptomDetail(final Context aContext, final int aSymptomId)
	{
		// aContext must be the MainActivity, or the cast throws ClassCastException; the page view
		// is tracked as "MultiList/" plus the id.
		MainActivity lActivity = (MainActivity)aContext;
		Application.trackPageView(lActivity, "MultiList/" + Integer.toString(aSymptomId), null);

		AdapterFactory lFactory = AdapterFactory.getInstance(aContext);
		SymptomDetailAdapter lAdapter = lFactory.getSymptomDetailAdapter();

		// The filter is set before triggerSync so the child syncs run against this symptom.
		lAdapter.setSymptomId(aSymptomId);
		lAdapter.triggerSync(aContext, false);
		lActivity.showView(R.layout.view_symptom_detail);

		// Binding comes last, after showView, because connectToView searches the content area for
		// the list views.
		lAdapter.connectToView(lActivity.getContentArea());
	}
}
