/*
 * A list row that, after inflation, looks up its image, text, arrow and favourite views by id and
 * exposes them as public fields for code that fills the row.
 */
package de.evlator.landapotheke.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.TextView;

import dalvodex.landapotheke.R;

public final class EntityListItem extends LinearLayout {

    public ScaleFitImageView image;

    public TextView text;

    public ImageView arrow;

    public ImageView favorite;

    public EntityListItem(Context context) {
        super(context);
    }

    public EntityListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntityListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * All four fields stay null until this runs, so a row can be filled only after it has been
     * inflated from a layout with these ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        image = (ScaleFitImageView) findViewById(R.id.entity_image);
        text = (TextView) findViewById(R.id.entity_text);
        arrow = (ImageView) findViewById(R.id.entity_arrow);
        favorite = (ImageView) findViewById(R.id.entity_favorite);
    }
}
