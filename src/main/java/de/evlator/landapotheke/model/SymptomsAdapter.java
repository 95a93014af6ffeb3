/*
 * Lists symptoms alphabetically, with a letter header at the start of each chapter, and routes a
 * tap either to a filtered recipe list or to the symptom's detail view. update takes the
 * "symptoms" array from the overview data and the base class builds Symptom entities from it.
 * markChapterFirst then flags the first entry of each letter, and getView reads that flag to show
 * or hide the header. The setIsRecipeOrderbySymptoms flag chooses the request path that
 * getUrlSuffix appends.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.AlphabetSupportEntity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.ui.navigation.Navigation;

import dalvodex.landapotheke.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SymptomsAdapter extends BaseAdapter<Symptom>
{
	/**
	 * One static listener serves every row. It reads the Symptom from the view tag set in getView
	 * and needs the view's context to be a MainActivity. In RECIPES navigation it opens recipes
	 * filtered by the symptom's id as categoryId.
	 */
	private static final View.OnClickListener	ON_SYMPTOM_CLICK_LISTENER	= new View.OnClickListener()
																	{
		@Override
		public void onClick(View aView)
		{
			MainActivity lActivity = (MainActivity)aView.getContext();
			Symptom lSymptom = (Symptom)aView.getTag();
			if (lActivity.getNavigation() == Navigation.RECIPES)
			{
				EntityFilter lFilter = new EntityFilter("categoryId", Integer.toString(lSymptom.id));
				RecipesAdapter.showRecipes(lActivity, lFilter, lActivity.getString(R.string.history_recipe_filter, lSymptom.name));
			}
			else
			{
				lActivity.showDetailView(lSymptom);
			}
		}
	};

	/**
	 * False by default, so the path carries "?type=both" until the flag is set.
	 */
	private boolean aIsRecipesOrderBySymptoms = false;

	public SymptomsAdapter(CartInfoStore aCartInfoStore)
	{
		super(aCartInfoStore);
	}

	public void setIsRecipeOrderbySymptoms(boolean aIsRecipesOrderBySymptoms)
	{
		this.aIsRecipesOrderBySymptoms = aIsRecipesOrderBySymptoms;
	}

	@Override
	protected Symptom createEntity(JSONObject aObject, Header aHeader)
	{
		return new Symptom(aObject, aHeader);
	}

	@Override
	protected Symptom[] createEntityArray(int aSize)
	{
		return new Symptom[aSize];
	}

	@Override
	protected int getEntityCodePrefix()
	{
		return 17;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View lConvertView = aConvertView;
		if (lConvertView == null)
		{
			// The listener is attached only on inflation, and recycled rows keep it; the tag is
			// reset on every bind so a click sees the current symptom.
			lConvertView = View.inflate(aParent.getContext(), R.layout.item_list_entity_alphabet, null);
			lConvertView.setOnClickListener(ON_SYMPTOM_CLICK_LISTENER);
		}

		AlphabetSupportEntity lItem = getItem(aPosition);
		lConvertView.setTag(lItem);

		TextView lHeader = (TextView)lConvertView.findViewById(R.id.entity_header);
		if (lHeader != null)
		{
			if (lItem.alphabetChapterFirst)
			{
				lHeader.setVisibility(View.VISIBLE);
				// The header shows the first character of the name, e.g. "Fieber" gives "F"; an
				// empty name would make charAt throw.
				lHeader.setText(Character.toString(lItem.name.charAt(0)));
			}
			else
			{
				lHeader.setVisibility(View.GONE);
			}
		}

		TextView lText = (TextView)lConvertView.findViewById(R.id.entity_text);
		if (lText != null)
		{
			lText.setText(lItem.name);
			// Both branches set a colour because a recycled row may still carry the colour of a
			// previous symptom.
			if (((Symptom)lItem).isKnown)
				lText.setTextColor(aParent.getContext().getResources().getColor(R.color.textcolor_item_known));
			else
				lText.setTextColor(aParent.getContext().getResources().getColor(R.color.text_dark));
		}

		return lConvertView;
	}

	@Override
	public void update(Context aContext, JSONObject aOverviewData, Header aHeader)
	{
		if (aOverviewData != null)
			update(aOverviewData.optJSONArray("symptoms"), aHeader);
	}

	@Override
	protected Entity[] update(Entity[] aData, JSONArray aArray, Header aHeader)
	{
		// Chapter flags are computed on the result of the base update, so they reflect the full
		// merged array.
		return AlphabetSupportEntity.markChapterFirst(super.update(aData, aArray, aHeader));
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder aBuilder)
	{
		Uri.Builder lBuilder = null;
		if (aIsRecipesOrderBySymptoms)
		{
			// appendEncodedPath adds the text unescaped, so in the other branch "?" and "=" stay
			// as written.
			lBuilder = aBuilder.appendEncodedPath("getsymptoms");
		}
		else
		{
			lBuilder = aBuilder.appendEncodedPath("getsymptoms?type=both");
		}
		return lBuilder;
	}
}
