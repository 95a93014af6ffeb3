/*
 * Maps an entity to a detail type by its uppercased class name, or by the type string of a
 * StartPageEntity, and returns OTHER when nothing matches; Recipe becomes RECIPE.
 */
package de.evlator.landapotheke.data;

import java.util.Locale;

public enum EntityDetailType {
		MAGAZINE, ARTICLE, TIPGROUP, RECIPE, SPECIAL, SYMPTOM, EXPERT, ORDER, TIP, OTHER, BOOKTIP, TOPIC, VIDEO;

		public static EntityDetailType byEntity( Entity<?> entity ) {

			String typeName = entity.getClass().getSimpleName();
			
			if( entity instanceof StartPageEntity ) {
				typeName = ((StartPageEntity)entity).type;
			}
			
			typeName = typeName.toUpperCase(Locale.US);

			for( EntityDetailType type : EntityDetailType.values() ) {
				if( type.name().equals(typeName) ) return type;
			}
			return OTHER;
		}
	}
