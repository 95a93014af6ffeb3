/*
 * Shows the first special of an adapter: its name, its image, a buy view shown only for specials
 * that are not free, and the special itself as the view's tag. When the adapter is null or empty,
 * or its data is invalidated, the view hides and clears its tag. Adapter observation runs only
 * while attached, through the forwarded attach and detach calls.
 */
package de.evlator.landapotheke.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evlator.landapotheke.data.Special;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.ui.ScaleFitImageView;

import dalvodex.landapotheke.R;

public final class SpecialDetailItem extends RelativeLayout {

    public TextView name;

    public ScaleFitImageView image;

    public SpecialDetailItem(Context context) {
        super(context);
    }

    public SpecialDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialDetailItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        name = (TextView) findViewById(R.id.special_detail_name);
        image = (ScaleFitImageView) findViewById(R.id.special_detail_image);
    }

    /**
     * refresh runs on each real setAdapter change and each data change; it uses name and image, so
     * the adapter must be set only after inflation.
     */
    private final AdapterObserverSupport<Special> adapterSupport = new AdapterObserverSupport<Special>(new AdapterObserverSupport.Callback() {

        @Override
        public void refresh() {
            BaseAdapter<Special> adapter = adapterSupport.getAdapter();
            if ((adapter != null) && (adapter.getCount() > 0)) {
                final Special special = adapter.getItem(0);

                name.setText(special.name);
                // The image's current drawable is passed to the cache as the fallback.
                image.setImageDrawable(adapterSupport.getEntityImage(getContext(), special, image.getDrawable()));
                findViewById(R.id.special_detail_buy).setVisibility(special.isFree(getContext(), adapter) ? View.GONE : View.VISIBLE);

                // The tag holds the special on display and is null whenever the view is hidden.
                setTag(special);
                setVisibility(View.VISIBLE);
            } else {
                // Resets the image so a later refresh does not start from a stale picture.
                image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_image));

                setVisibility(View.GONE);
                setTag(null);
            }
        }

        @Override
        public void invalidate() {
            // Invalidated data hides the item until the next change.
            setVisibility(View.GONE);
            setTag(null);
        }
    });

    public void setAdapter(BaseAdapter<Special> adapter) {
        adapterSupport.setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration follows super so the observer is active only once the view is attached.
        adapterSupport.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        adapterSupport.onDetachedFromWindow();
    }
}
