package de.evlator.landapotheke.ui.util;

import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands the changes a BaseAdapter reports on to a RecyclerView.Adapter, which then rebinds all its
 * items.
 */
public class BridgeAdapterRecyclerViewAdapterObserver extends DataSetObserver {

	private final RecyclerView.Adapter<?> aAdapter;

	public BridgeAdapterRecyclerViewAdapterObserver(final RecyclerView.Adapter<?> pAdapter) {

		aAdapter = pAdapter;
	}

	@Override
	public void onChanged() {

		aAdapter.notifyDataSetChanged();
	}

	@Override
	public void onInvalidated() {

		aAdapter.notifyDataSetChanged();
	}
}
