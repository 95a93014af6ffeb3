/*
 * Adapts a list-style BaseAdapter to RecyclerView. The wrapped adapter's layout resource for each
 * position serves as the view type, onCreateViewHolder inflates that layout, and binding calls the
 * wrapped getView with the holder's view as convertView. A count of attached RecyclerViews
 * controls the single data set observer, which is registered on the first attach and unregistered
 * on the last detach. For a StartPageAdapter in a grid, a spacing decoration is added on attach
 * and removed on detach.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.landapotheke.ui.util.BridgeAdapterRecyclerViewAdapterObserver;

public class BaseAdapterBridgeRecyclerAdapter extends RecyclerView.Adapter<BaseAdapterBridgeRecyclerAdapter.ViewHolder> {

    private BaseAdapter aAdapter;
    private BridgeAdapterRecyclerViewAdapterObserver aObserver;
    private GridSpacingItemDecoration aDecoration;
    /**
     * The number of RecyclerViews this adapter is attached to; the observer stays registered only
     * while this is above zero.
     */
    private int aRecyclerViewCount;

    public BaseAdapterBridgeRecyclerAdapter(BaseAdapter adapter){
        this.aAdapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder receives it as layoutId.
        return this.aAdapter.getBridgedItemViewLayoutResource(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        itemView.setId(layoutId);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The returned view is ignored, so getView must fill the given item view; any view it
        // inflates instead is never shown.
        this.aAdapter.getView(position, holder.itemView, (ViewGroup) holder.itemView.getParent());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Post-increment means only the step from zero to one registers; the observer is created
        // once and reused.
        if (this.aRecyclerViewCount++ == 0) {
            if (this.aObserver == null) {
                this.aObserver = new BridgeAdapterRecyclerViewAdapterObserver(this);
            }

            this.aAdapter.registerDataSetObserver(this.aObserver);
        }
        if(this.aAdapter instanceof StartPageAdapter){
            if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
                // One decoration instance is kept and added to each grid RecyclerView, so that
                // detach can remove the same object.
                if (this.aDecoration == null) {
                    this.aDecoration = new GridSpacingItemDecoration(recyclerView.getContext());
                }
                recyclerView.addItemDecoration(this.aDecoration);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Pre-decrement means the observer is unregistered when the last RecyclerView detaches.
        if (--this.aRecyclerViewCount == 0 && this.aObserver != null) {
            this.aAdapter.unregisterDataSetObserver(this.aObserver);
        }
        if (this.aAdapter instanceof StartPageAdapter) {
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                if (this.aDecoration != null) {
                    recyclerView.removeItemDecoration(this.aDecoration);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.aAdapter.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int horizontalSpacing, verticalSpacing;

        private GridSpacingItemDecoration(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Converts 5 and 10 dp to pixels with rounding, then halves them because each
            // neighbour gets half the gap; at density 2.0, 10.5 truncates to 10 and 20.5 to 20,
            // giving 5 and 10 px.
            this.horizontalSpacing = (int) (5 * metrics.density + 0.5f) / 2;
            this.verticalSpacing = (int) (10 * metrics.density + 0.5f) / 2;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Even positions form the left column and odd ones the right; inner edges get half
            // gaps, so columns sit about 5 dp apart and rows about 10 dp. A bottom gap is added
            // only when a row follows: with 5 items, positions 0 to 3 get one and position 4 does
            // not.
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            // two-column grid
            outRect.set(position % 2 == 1 ? this.horizontalSpacing : 0,
                    position > 1 ? this.verticalSpacing : 0,
                    position % 2 == 0 ? this.horizontalSpacing : 0,
                    ((position % 2 == 0) && (position + 2) < itemCount) || ((position % 2 == 1) && (position + 1) < itemCount) ? this.verticalSpacing : 0);
        }
    }
}
