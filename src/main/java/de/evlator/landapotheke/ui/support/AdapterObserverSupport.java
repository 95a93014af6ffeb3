/*
 * Keeps one DataSetObserver registered on the current adapter only while the owning view is
 * attached. It forwards adapter changes to a Callback, passing onChanged to refresh and
 * onInvalidated to invalidate. The owning view forwards its attach and detach calls and sets the
 * adapter through setAdapter. It also loads entity images through the shared bitmap cache.
 */
package de.evlator.landapotheke.ui.support;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;

import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.graphics.BitmapCache;
import de.evlator.landapotheke.model.BaseAdapter;

import dalvodex.landapotheke.R;

public final class AdapterObserverSupport<T extends Entity<T>> {

    private final Callback callback;

    public AdapterObserverSupport(Callback callback) {
        this.callback = callback;
    }

    private BaseAdapter<T> adapter;
    private DataSetObserver observer;
    private boolean attached;

    /**
     * Passing the adapter already held does nothing. Otherwise the old adapter is unregistered,
     * the new one is registered only while attached, and refresh runs even for a null adapter so
     * the callback can clear its view.
     */
    public void setAdapter(BaseAdapter<T> adapter) {
        if (this.adapter != adapter) {
            if ((this.adapter != null) && attached && (observer != null)) {
                this.adapter.unregisterDataSetObserver(observer);
            }

            this.adapter = adapter;

            if ((this.adapter != null) && attached) {
                if (observer == null) observer = new AdapterObserver();
                this.adapter.registerDataSetObserver(observer);
            }

            callback.refresh();
        }
    }

    public BaseAdapter<T> getAdapter() {
        return adapter;
    }

    /**
     * The observer is created once and reused for each adapter; attach and detach calls must come
     * in pairs so it is never registered twice.
     */
    public void onAttachedToWindow() {
        attached = true;

        if (adapter != null) {
            if (observer == null) observer = new AdapterObserver();
            adapter.registerDataSetObserver(observer);
        }
    }

    public void onDetachedFromWindow() {
        attached = false;

        if ((adapter != null) && (observer != null)) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Returns null when the entity has no image. Otherwise it returns the cache's drawable, given
     * fallback and the adapter-based path, or the no_image drawable when the cache gives null.
     */
    public <U extends Entity<?>> Drawable getEntityImage(Context context, U entity, Drawable fallback) {
        if (entity.hasImage()) {
            Drawable image = BitmapCache.getInstance(context.getResources(), context.getMainLooper()).acquire(fallback, entity.getImagePath(context, adapter), BitmapCache.FLAG_QUEUED_PREFRETCH_SIZE);
            if (image == null) image = context.getResources().getDrawable(R.drawable.no_image);

            return image;
        } else {
            return null;
        }
    }

    private class AdapterObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            callback.refresh();
        }

        @Override
        public void onInvalidated() {
            callback.invalidate();
        }
    }

    public interface Callback {

        void refresh();

        void invalidate();
    }
}
