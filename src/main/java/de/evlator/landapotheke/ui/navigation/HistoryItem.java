/*
 * Records one navigation step: a HistoryType, a parameter whose runtime class depends on that
 * type, and an optional second value, numeric id and display label. execute replays the step by
 * calling MainActivity or an adapter according to the type, and getItemLabel gives the stored
 * label or one derived from the parameter. setItemLabel normalizes whitespace before storing.
 * Equality looks only at type and parameter, and any two TIP items count as equal.
 */
package de.evlator.landapotheke.ui.navigation;

import android.content.Context;
import android.util.Pair;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.StartPageEntity;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.ArticlesAdapter;
import de.evlator.landapotheke.model.OrdersAdapter;
import de.evlator.landapotheke.model.RecipesAdapter;
import de.evlator.landapotheke.model.SearchResultAdapter;
import de.evlator.landapotheke.model.TipGroupsAdapter;
import de.evlator.landapotheke.ui.Guidepost;

/**
 * History
 */
final public class HistoryItem<T, U> {

	public final HistoryType type;
	/**
	 * Its class must match what execute casts it to for this type, for example EntityFilter for
	 * LIST_ARTICLES or Integer for LIST_TIPS; a mismatch throws ClassCastException.
	 */
	public final T parameter;
	public final U more;
	public final int id;

	/**
	 * Only mutable field; null means getItemLabel derives the label from the type and parameter.
	 */
	private String label;

	public HistoryItem(HistoryType type, T parameter) {
		this(type, parameter, null, 0, null);
	}

	public HistoryItem(HistoryType type, T parameter, String label) {
		this(type, parameter, null, 0, label);
	}

	public HistoryItem(HistoryType type, T parameter, int id) {
		this(type, parameter, null, id, null);
	}

	public HistoryItem(HistoryType type, T parameter, String label, U more) {
		this(type, parameter, more, 0, label);
	}

	public HistoryItem(HistoryType type, T parameter, U more, int id, String label) {
		this.type = type;
		this.parameter = parameter;
		this.more = more;
		this.id = id;
		this.label = label;
	}

	/**
	 * A stored label always wins. DETAIL gives null for a StartPageEntity or a parameter that is
	 * not an Entity, NAVIGATION resolves the string resource of its Navigation constant, and any
	 * other type gets a diagnostic text.
	 */
	public String getItemLabel(Context context) {
		if (null != label) return label;
		switch (type) {
		default:
			return "No label for TYPE: " + type;
		case DETAIL:
			if (parameter instanceof StartPageEntity) {
				return null;
			}
			if (!(parameter instanceof Entity)) {
				return null;
			}
		// DETAIL with an Entity has no break and falls through to here, so it also returns the
		// entity's name.
		case TIP:
			return ((Entity) parameter).name;
		case NAVIGATION:
			return context.getString(((Navigation) parameter).labelResId);
		}
	}

	/**
	 * @param label the label to set
	 */
	public void setItemLabel(String label) {
		if (null != label) {
			// Example: " a\t\tb c\n" is trimmed to "a\t\tb c", the tabs become spaces, the double
			// space collapses to one, and each inner space becomes a no-break space, giving a,
			// NBSP, b, NBSP, c.
			final StringBuilder txt = new StringBuilder(label.trim());
			char c;
			for (int i = 0; i < txt.length(); ++i) {
				if ('\t' == (c = txt.charAt(i)) || '\n' == c || '\r' == c) {
					txt.setCharAt(i, ' ');
				}
			}
			while (txt.length() > 0 && ' ' == txt.charAt(0)) txt.deleteCharAt(0);
			while (txt.length() > 0 && ' ' == txt.charAt(txt.length() - 1)) txt.deleteCharAt(txt.length() - 1);
			for (int i = 1; i < txt.length() - 1; ++i) {
				if (' ' == txt.charAt(i)) {
					if (' ' == txt.charAt(i + 1)) {
						txt.deleteCharAt(i);
						// Stepping back rechecks the same index, so a run of any length shrinks to
						// one space before it is turned into a no-break space.
						--i;
					} else {
						txt.setCharAt(i, '\u00A0');
					}
				}
			}
			label = txt.toString();
		}
		// A null argument is stored as-is, which clears the label and makes getItemLabel compute
		// one again.
		this.label = label;
	}

	/**
	 * Replays the step by dispatching on type to the matching screen; label is passed on where the
	 * target takes one and may be null.
	 */
	public void execute(MainActivity context) {
		switch (type) {
		case NAVIGATION:
			context.setNavigation((Navigation) parameter);
			break;
		case LIST_ARTICLES:
			ArticlesAdapter.showArticleList(context, (EntityFilter) parameter, label);
			break;
		case LIST_RECIPES:
			RecipesAdapter.showRecipes(context, (EntityFilter) parameter, label);
			break;
		case LIST_TIPS:
			TipGroupsAdapter.showTipGroupDetail(context, (Integer) parameter, label);
			break;
		case LIST_GUIDEPOST:
			@SuppressWarnings("unchecked")
			Pair<Guidepost.Type, Integer> guidepost = (Pair<Guidepost.Type, Integer>) parameter;
			context.onGuidePostItemClick(null, guidepost.first, guidepost.second);
			break;
		case DETAIL:
			// An EntityDetailType is resolved by the second value: a String key, an EntityFilter
			// with the label, or, failing both, the numeric id. Any other parameter class does
			// nothing.
			if (parameter instanceof Entity) {
				context.showDetailView((Entity) parameter);
			} else if (parameter instanceof EntityDetailType) {
				if (more instanceof String) {
					context.showDetailView((EntityDetailType) parameter, (String) more);
				}
				else if (more instanceof EntityFilter) {
					context.showDetailView((EntityDetailType) parameter, (EntityFilter) more, label);
				} else {
					context.showDetailView((EntityDetailType) parameter, id);
				}
			}
			break;
		case TIP:
			AdapterFactory.getInstance(context).getTipAdapter().showTipDetail(context, (Tip) parameter);
			break;
		case LIST_ORDERS:
			OrdersAdapter.showList(context, (EntityFilter) parameter, label);
			break;
		case SEARCH_RESULTS:
			SearchResultAdapter.show(context, (EntityFilter) parameter);
			break;
		}
	}

	@Override
	public String toString() {
		return String.format("%s [%s - %s]", getClass().getSimpleName(), type, parameter);
	}

	public static enum HistoryType {
		NAVIGATION,
		LIST_ARTICLES,
		LIST_RECIPES,
		LIST_TIPS,
		LIST_GUIDEPOST,
		DETAIL,
		TIP,
		LIST_ORDERS, 
		SEARCH_RESULTS;
	}

	/**
	 * Hashes only parameter and type; more, id and label are left out, and so is a TIP's parameter,
	 * as equals ignores it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((parameter == null || type == HistoryType.TIP) ? 0 : parameter.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HistoryItem<?, ?> other = (HistoryItem<?, ?>) obj;
		// Only type and parameter are compared, so two DETAIL items with the same EntityDetailType
		// but different ids are equal.
		if (type != other.type)
			return false;
		if (type == HistoryType.TIP)
			return true;
		if (parameter == null) {
			if (other.parameter != null)
				return false;
		} else if (!parameter.equals(other.parameter))
			return false;
		return true;
	}

}
