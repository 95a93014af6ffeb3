/*
 * Lists the top-level sections of the app. Each constant carries the string resource used as its
 * label, for example by HistoryItem.getItemLabel, and a guidepost flag.
 */
package de.evlator.landapotheke.ui.navigation;

import dalvodex.landapotheke.R;

public enum Navigation{
	HOME(R.string.navigation_home, false),
	FREE_CONTENT(R.string.navigation_free_content, false),
	RECIPES(R.string.navigation_recipes, true),
	SYMPTOMS(R.string.navigation_troubles, false),
	CURES(R.string.navigation_cures, true),
	TIPS(R.string.navigation_tips, false),
	ARTICLES(R.string.navigation_articles, false),
	SPECIALS(R.string.navigation_specials, false),
	FAVOURITES(R.string.navigation_favourites, false),
	MAGAZINES(R.string.navigation_magazines, false),
	EXPERTS(R.string.navigation_experts, false),
	ORDERS(R.string.navigation_orders, false),
	INFO(R.string.navigation_info, true),
	SEARCH(R.string.navigation_search, false),
	PLAYER(R.string.navigation_player, false),
	;

	public int labelResId;
	/**
	 * Set to true only for RECIPES, CURES and INFO.
	 */
	public boolean guidepost;

	Navigation(int labelResId, boolean guidepost) {
		this.labelResId = labelResId;
		this.guidepost = guidepost;
	}
}
