/*
 * Shows one topic (a Special) with its related articles, recipes and tip groups, all from one
 * "gettopiccontents" response. The adapter holds the topic itself, taken from the "topic" array,
 * while three sub-adapters take the other arrays. connectToView binds the topic item and the three
 * section views. showSpecialDetail sets an id filter, starts the sync, then shows
 * view_special_detail and connects it. update later fills all four adapters and renames the
 * history label after the topic. Tapping a topic that is not free opens a payment dialog.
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
import de.evlator.landapotheke.data.Special;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.PaymentDialog;
import de.evlator.landapotheke.ui.support.SpecialDetailItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter, welcher die Inhalte eines Themas verwaltet.
 */
public final class SpecialDetailAdapter extends BaseAdapter<Special> {

	/**
	 * Static listeners, one per section, each tied to that section's label id in the detail
	 * layout.
	 */
	private static final LabelVisibilityStateAdapter	articlesStateListener	= new LabelVisibilityStateAdapter(R.id.special_detail_articles_label);
	private static final LabelVisibilityStateAdapter	recipesStateListener	= new LabelVisibilityStateAdapter(R.id.special_detail_recipes_label);
	private static final LabelVisibilityStateAdapter	tipGroupsStateListener	= new LabelVisibilityStateAdapter(R.id.special_detail_tipgroups_label);

	private final ArticlesAdapter						articlesAdapter;
	private final TipGroupsAdapter						tipGroupsAdapter;
	private final RecipesAdapter						recipesAdapter;


	// ---------------------------------------------------------------------------------------------------
	// constructor

	public SpecialDetailAdapter(final CartInfoStore cartInfoStore, final ArticlesAdapter articlesAdapter,
			final TipGroupsAdapter tipGroupsAdapter, final RecipesAdapter recipesAdapter) {
		super(cartInfoStore);

		this.articlesAdapter = articlesAdapter;
		this.tipGroupsAdapter = tipGroupsAdapter;
		this.recipesAdapter = recipesAdapter;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// this method needs not to be implemented...
		// we just have a custom layout that handle some information
		// to populate the dynamic subviews
		return null;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		return builder.appendEncodedPath("gettopiccontents");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		if (json == null) {
			// nothing to do
		} else {
			// The "topic" array fills this adapter's own items; the topic is read back below as
			// item 0.
			update(json.optJSONArray("topic"), header);

			// Each sub-adapter is switched to list mode before its array arrives, so the sections
			// show rows and not tiles. A missing array reaches the sub-adapter as null.
			articlesAdapter.setImageMode(false);
			articlesAdapter.update(json.optJSONArray("articles"), header);

			recipesAdapter.setImageMode(false);
			recipesAdapter.update(json.optJSONArray("recipes"), header);

			tipGroupsAdapter.setImageMode(false);
			tipGroupsAdapter.update(json.optJSONArray("tipgroups"), header);

			// When the response holds at least one topic, the first topic's name becomes the label
			// of the current history entry; otherwise the label stays unchanged.
			if (getCount() > 0) {
				final Special special = getItem(0);
				if (special != null) {
					((MainActivity) context).updateHistoryStartDetailLabel(special.name);
				}
			}
		}
	}

	@Override
	protected Special createEntity(final JSONObject jsonObject, final Header header) {
		return new Special(jsonObject, header);
	}

	@Override
	protected Special[] createEntityArray(final int length) {
		return new Special[length];
	}

	public void connectToView(final View parentView) {
		// la vista principal
		final SpecialDetailItem specialDetailItem = (SpecialDetailItem) parentView
				.findViewById(R.id.special_detail_item);
		// The tapped view's tag must hold a Special. Free topics do nothing, and the others open
		// PaymentDialog with this adapter's cart store.
		specialDetailItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Special special = (Special) v.getTag();
				if (!special.isFree(v.getContext(), SpecialDetailAdapter.this)) {
					PaymentDialog.show(v.getContext(), cartInfoStore, SpecialDetailAdapter.this, special);
				}
			}
		});
		// The topic item takes this adapter itself as its data source.
		specialDetailItem.setAdapter(this);

		final AbstractAdapterEntityView articlesView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.special_detail_articles);
		articlesView.setOnAdapterEntityViewStateListener(articlesStateListener);
		articlesView.setAdapter(articlesAdapter);

		// la vista de grupos de sugerencias
		final AbstractAdapterEntityView tipsView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.special_detail_tipgroups);
		tipsView.setOnAdapterEntityViewStateListener(tipGroupsStateListener);
		tipsView.setAdapter(tipGroupsAdapter);

		// la vista de listas de recetas
		final AbstractAdapterEntityView recipesView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.special_detail_recipes);
		recipesView.setOnAdapterEntityViewStateListener(recipesStateListener);
		// Each section gets its label listener before its adapter.
		recipesView.setAdapter(recipesAdapter);
	}

	@Override
	public void clear() {
		// clear all underlaying adapter
		super.clear();

		// Clearing cascades to all three sub-adapters as well as the topic itself.
		articlesAdapter.clear();
		recipesAdapter.clear();
		tipGroupsAdapter.clear();
	}


	// static (quick) lookups

	/**
	 * navigates from everywhere to this view
	 */
	public static final void showSpecialDetail(final Context context, final int specialId) {
		// The context has to be the MainActivity.
		final MainActivity mainActivity = (MainActivity) context;

		// For example, id 42 is tracked as "TopicContentById/42".
		Application.trackPageView(mainActivity, "TopicContentById/" + Integer.toString(specialId), null);

		final SpecialDetailAdapter adapter = AdapterFactory.getInstance(context).getSpecialDetailAdapter();
		adapter.setFilter(EntityFilter.createIdFilter(specialId));
		// Unlike the search view, the sync starts here before the layout is shown and the adapters
		// are connected.
		adapter.triggerSync(context, false);

		mainActivity.showView(R.layout.view_special_detail);
		adapter.connectToView(mainActivity.getContentArea());
	}

	@Override
	protected int getEntityCodePrefix() {
		// Prefix 13 differs from those of the other adapters here.
		return 13;
	}

}
