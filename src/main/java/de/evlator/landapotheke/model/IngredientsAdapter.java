/*
 * Shows ingredients as an alphabetical list in which the first entry of each letter gets a letter
 * heading, and opens the recipes of an ingredient when it is tapped. Data comes from the
 * "getingredients" path and is read from the "categories" array of the reply. After the base class
 * builds the entity array, AlphabetSupportEntity.markChapterFirst marks which entries begin a
 * letter, and getView reads that mark. Known ingredients get a different text colour.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.landapotheke.data.AlphabetSupportEntity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Ingredient;

import dalvodex.landapotheke.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IngredientsAdapter extends BaseAdapter<Ingredient> {

	public IngredientsAdapter(CartInfoStore cart) {
		super(cart);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Inflated views get the shared click listener once; recycled views keep it.
		if (view == null) {
			view = View.inflate(parent.getContext(), R.layout.item_list_entity_alphabet, null);
			view.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
		}

		AlphabetSupportEntity item = getItem(position);
		// Set on every bind, so a recycled view's click reaches the item now shown rather than an
		// earlier one.
		view.setTag(item);

		TextView tv = (TextView) view.findViewById(R.id.entity_header);
		if (tv != null) {
			if (item.alphabetChapterFirst) {
				tv.setVisibility(View.VISIBLE);
				// The heading is the first character of the name, shown only on entries flagged as
				// the first of their chapter.
				tv.setText(Character.toString(item.name.charAt(0)));
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		tv = (TextView) view.findViewById(R.id.entity_text);
		if (tv != null) {
			tv.setText(item.name);
			// Both colour branches set the colour explicitly, so a recycled row never keeps the
			// colour of the item it showed before.
			if (((Ingredient) item).isKnown) {
				tv.setTextColor(parent.getContext().getResources().getColor(R.color.textcolor_item_known));
			} else {
				tv.setTextColor(parent.getContext().getResources().getColor(R.color.text_dark));
			}
		}

		return view;
	}

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder url) {
        return url.appendEncodedPath("getingredients");
    }

	@Override
	public void update(Context context, JSONObject json, Header header) {
		// A null reply is ignored and the current list stays.
		if (json != null) {
			update(json.optJSONArray("categories"), header);
		}
	}

	@Override
	protected Entity[] update(Entity[] arr, JSONArray data, Header header) {
		arr = super.update(arr, data, header);
		// Runs after the base update so the chapter marks match the final order and contents of
		// the array.
		arr = AlphabetSupportEntity.markChapterFirst(arr);
		return arr;
	}

	@Override
	protected Ingredient createEntity(JSONObject json, Header header) {
		return new Ingredient(json, header);
	}

	@Override
	protected Ingredient[] createEntityArray(int length) {
		return new Ingredient[length];
	}

	@Override
	protected void onShow(Context context, Entity<Ingredient> item) {
		// Filters recipes by the key "categoryId" set to this ingredient's id, and uses a label
		// built from its name.
		RecipesAdapter.showRecipes(context
			, new EntityFilter("categoryId", Integer.toString(item.id))
			, context.getString(R.string.history_recipe_filter, item.name)
			);
	}

	@Override
	protected int getEntityCodePrefix() {
		return 7;
	}


}
