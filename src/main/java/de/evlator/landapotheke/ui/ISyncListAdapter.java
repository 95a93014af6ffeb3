package de.evlator.landapotheke.ui;

import android.content.Context;
import android.widget.ListAdapter;

/**
 * A list adapter whose data comes from a model that has to be synchronised.
 */
public interface ISyncListAdapter extends ListAdapter {

	/**
	 * Trigger the synchronisation of the underlying model.
	 * 
	 * @param context Application context for synchronisation
	 * @param force if set, synchronisation will be invoked again.
	 */
	public void triggerSync(Context context, boolean force);
}
