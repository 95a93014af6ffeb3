/*
 * Custom top bar that fills its back arrow, title, favourite and share fields from its inflated
 * layout. When attached to a window, it shows the label of the top history entry of the hosting
 * MainActivity and enables back only when there is an earlier entry.
 */
package de.evlator.landapotheke.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.landapotheke.MainActivity;

import dalvodex.landapotheke.R;

public final class NavigationTopBar extends LinearLayout {

    public ImageView arrowBack;

    public TextView title;

    public ImageView btnFavourite;

    public ImageView btnShare;

    public NavigationTopBar(Context context) {
        super(context);
    }

    public NavigationTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationTopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These lookups run after inflation; updateUI uses title and arrowBack, so the layout must
     * contain these ids before the bar is attached.
     */
    @Override
    protected void onFinishInflate() {
        arrowBack = (ImageView) findViewById(R.id.navigation_top_arrow_back);
        title = (TextView) findViewById(R.id.navigation_top_title);
        btnFavourite = (ImageView) findViewById(R.id.navigation_top_favourite);
        btnShare = (ImageView) findViewById(R.id.navigation_top_share);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateUI();
    }

    /**
     * Reads the activity's history stack afresh on each call, so calling it again shows later
     * changes; the context must be a MainActivity with at least one history entry.
     */
    public void updateUI() {
        final MainActivity activity = (MainActivity) getContext();

        title.setText(activity.historyStack.peek().getItemLabel(activity));

        arrowBack.setEnabled(activity.historyStack.size() > 1);
    }
}
