/*
 * An item layout that, after inflation, looks up its magazine text, magazine image and article
 * list by id and exposes them as public fields for code that fills them.
 */
package de.evlator.landapotheke.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.VerticalListView;

import dalvodex.landapotheke.R;

public final class MagazineFreeContentItem extends LinearLayout {

    public TextView magazineText;

    public ScaleFitImageView magazineImage;

    public VerticalListView articleList;

    public MagazineFreeContentItem(Context context) {
        super(context);
    }

    public MagazineFreeContentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagazineFreeContentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * All three fields stay null until inflation finishes, and the layout must contain these ids
     * for the casts to match.
     */
    @Override
    protected void onFinishInflate() {
        magazineText = (TextView) findViewById(R.id.item_magazine_text);
        magazineImage = (ScaleFitImageView) findViewById(R.id.item_magazine_image);
        articleList = (VerticalListView) findViewById(R.id.magazine_detail_articles);
    }
}
