/*
 * Shows the first magazine of an adapter: its name, its image, a buy view shown only for magazines
 * that are not free, and the magazine itself as the view's tag. When the adapter is null or empty,
 * or its data is invalidated, the item hides itself and clears the tag. The adapter support
 * registers for data changes only while the item is attached, and the attach and detach overrides
 * forward to it.
 */
package de.evlator.landapotheke.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evlator.landapotheke.data.Magazine;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.ui.ScaleFitImageView;

import dalvodex.landapotheke.R;

public final class MagazineItem extends RelativeLayout {

    public ScaleFitImageView image;

    public TextView text;

    public MagazineItem(Context context) {
        super(context);
    }

    public MagazineItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagazineItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        image = (ScaleFitImageView) findViewById(R.id.item_magazine_image);
        text = (TextView) findViewById(R.id.item_magazine_text);
    }

    /**
     * refresh runs on each real setAdapter change and each data change; it uses text and image, so
     * the adapter must be set only after inflation.
     */
    private final AdapterObserverSupport<Magazine> adapterSupport = new AdapterObserverSupport<Magazine>(new AdapterObserverSupport.Callback() {

        @Override
        public void refresh() {
            BaseAdapter<Magazine> adapter = adapterSupport.getAdapter();
            if ((adapter != null) && (adapter.getCount() > 0)) {
                final Magazine magazine = adapter.getItem(0);

                text.setText(magazine.name);
                // The image's current drawable is passed to the cache as the fallback.
                image.setImageDrawable(adapterSupport.getEntityImage(getContext(), magazine, image.getDrawable()));
                findViewById(R.id.item_magazine_buy).setVisibility(magazine.isFree(getContext(), adapter) ? View.GONE : View.VISIBLE);

                // The tag holds the magazine on display and is null whenever the item is hidden.
                setTag(magazine);
                setVisibility(View.VISIBLE);
            } else {
                // Resets the image so a later refresh does not start from a stale cover.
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

    public void setAdapter(BaseAdapter<Magazine> adapter) {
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
