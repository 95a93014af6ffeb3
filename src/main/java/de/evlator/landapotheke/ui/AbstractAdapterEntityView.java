package de.evlator.landapotheke.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Android-like view that implements the adapter pattern. The contents of a
 * decorated adapter are rendered.
 */
public abstract class AbstractAdapterEntityView extends ViewGroup {

	/**
	 * Observe an implementation of this view. Listeners will be notified,
	 * when the data set is empty or filled.
	 * <P>
	 * Implementations should use this to hide or display fallback views or
	 * elements.
	 */
	public interface OnAdapterEntityViewStateListener {

		public void onAdapterEntityViewFilled(AbstractAdapterEntityView adapterEntityView);

		public void onAdapterEntityViewEmpty(AbstractAdapterEntityView adapterEntityView);
	}

	/**
	 * To watch the decorated adapter for data set changes.
	 */
	private class AdapterObserver extends DataSetObserver {

		/**
		 * Each data change notifies the state listener first and then rebuilds at once, so the
		 * listener runs while the old children are still attached.
		 */
		@Override
		public void onChanged() {
			triggerStateListener();
			aDirty = true;
			refresh();
		}

		@Override
		public void onInvalidated() {
			// Unlike onChanged, invalidation rebuilds the children without notifying the state
			// listener.
			aDirty = true;
			refresh();
		}
	}

	/**
	 * Resource id of your item layout to be used for each list item.
	 */
	protected int overrideItemLayout;

	/**
	 * The decorated adapter.
	 */
	private Adapter adapter;

	/**
	 * To watch the decorated adapter for changes, which are then refreshed.
	 */
	private DataSetObserver observer;

	/**
	 * To watch the state of this view.
	 */
	private OnAdapterEntityViewStateListener listener;

	/**
	 * Set when the child views must be rebuilt from the adapter.
	 */
	private boolean aDirty;

	public AbstractAdapterEntityView(Context context) {
		this(context, null);
	}

	public AbstractAdapterEntityView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractAdapterEntityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Refresh the view-hierarchy.
	 * <P>
	 * Rebuilds the child views from the decorated adapter, if this view is
	 * marked dirty, and clears the dirty state afterwards.
	 */
	protected void refresh() {
		// This does nothing unless the view is marked dirty. setAdapter and onAttachedToWindow
		// only mark it dirty and request a layout, so the rebuild happens on the next refresh
		// call.
		if (aDirty) {
			Adapter adapter = getAdapter();
			if (adapter != null) {
				int itemCount = adapter.getCount();
				int childCount = getChildCount();
				// Children are reused by position: child i is passed to getView as its
				// convertView, so the child order always matches the adapter positions.
				for (int i = 0; i < itemCount; ++i) {
					View origChild = null, newChild = null;
					if (i < childCount) {
						origChild = getChildAt(i);
						newChild = origChild;
					}
					// With no child at this index, a view inflated from overrideItemLayout is
					// offered as the convertView. With no override, getView receives null.
					if (newChild == null && overrideItemLayout != 0) {
						newChild = inflate(getContext(), overrideItemLayout, null);
					}
					newChild = adapter.getView(i, newChild, this);
					if (origChild == null) {
						addView(newChild, i, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					} else {
						// If the adapter returns a different view, the old child is replaced at
						// the same index.
						if (origChild != newChild) {
							removeView(origChild);
							addView(newChild, i, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						}
					}
				}
				// Surplus children are trimmed. For example, with 3 items and 5 children, the
				// children at indexes 3 and 4 are removed.
				if (itemCount < childCount) {
					removeViews(itemCount, childCount - itemCount);
				}
			} else {
				removeAllViews();
			}
			aDirty = false;
		}
	}

	/**
	 * Gets the adapter which is currently decorated.
	 * 
	 * @return decorated adapter <br>
	 *         {@code null} currently no adapter is decorated.
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Set an adapter which is decorated to the view.
	 * 
	 * @param adapter The adapter
	 */
	public void setAdapter(Adapter adapter) {
		Adapter currentAdapter = this.adapter;
		// Setting the adapter that is already set does nothing and triggers no rebuild.
		if (currentAdapter != adapter) {
			// release currently observed adapter
			if (currentAdapter != null && observer != null) {
				currentAdapter.unregisterDataSetObserver(observer);
				observer = null;
			}
			this.adapter = adapter;
			// The observer is registered even while the view is detached. Detaching removes it
			// again.
			if (adapter != null && observer == null) {
				observer = new AdapterObserver();
				this.adapter.registerDataSetObserver(observer);
			}
			triggerStateListener();
			aDirty = true;
			requestLayout();		
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// re-register the observer released on detach
		if (adapter != null && observer == null) {
			observer = new AdapterObserver();
			adapter.registerDataSetObserver(observer);
			triggerStateListener();
			aDirty = true;
			requestLayout();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering here stops the adapter from holding on to a detached view.
		if (adapter != null && observer != null) {
			adapter.unregisterDataSetObserver(observer);
			observer = null;
		}
	}

	/**
	 * Sets a state listener for the decorated view.
	 * 
	 * @param listener Observer listener, which gets callbacks from the decorated
	 *            adapter view.
	 */
	public void setOnAdapterEntityViewStateListener(OnAdapterEntityViewStateListener listener) {
		this.listener = listener;
	}

	private void triggerStateListener() {
		if (listener != null) {
			// A missing adapter is reported as empty.
			if (adapter != null && !adapter.isEmpty()) {
				listener.onAdapterEntityViewFilled(this);
			} else {
				listener.onAdapterEntityViewEmpty(this);
			}
		}
	}
}
