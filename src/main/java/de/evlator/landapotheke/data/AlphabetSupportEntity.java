/*
 * Entities ordered by case-insensitive name, plus a static pass that flags the first entity of
 * each run of names sharing an initial character in an already sorted array.
 */
package de.evlator.landapotheke.data;

import org.json.JSONObject;

public abstract class AlphabetSupportEntity<T extends Entity<T>> extends Entity<T> {

	public boolean alphabetChapterFirst = false;
	
	public AlphabetSupportEntity(Header header) {
		super(header);
	}

	public AlphabetSupportEntity(JSONObject jsonObject, Header header) {
		super(jsonObject,header);
	}

	@Override
	public int compareTo(T another) {
		return this.name.compareToIgnoreCase(another.name);
	}
	
	// sortable array must be sorted before
	public static final Entity[] markChapterFirst( Entity[] array ) {
		
		if( array.length > 0 ) {
			char chap = '0';
			for( Entity e : array ) {
				// For Aloe, Arnica, Birch this flags Aloe and Birch; an empty name makes charAt
				// throw here.
				if( e.name.charAt(0)!=chap ) {
					chap = e.name.charAt(0);
					((AlphabetSupportEntity)e).alphabetChapterFirst = true;
				}
			}
		}
		return array;
	}
}
