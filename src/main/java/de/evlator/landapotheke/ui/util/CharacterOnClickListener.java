/*
 * Handles a click on an index letter by walking the container's children in layout order and
 * reading each child's tag as an AlphabetSupportEntity. It then smooth-scrolls the scroll view to
 * the first child that starts an alphabet chapter and whose name begins with the clicked view's
 * String tag.
 */
package de.evlator.landapotheke.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import de.evlator.landapotheke.data.AlphabetSupportEntity;

/**
 * Scrolls to the first entry of the alphabet chapter whose character is the clicked view's tag.
 */
public final class CharacterOnClickListener implements View.OnClickListener {

    private final ViewGroup container;
    private final ScrollView scrollView;

    public CharacterOnClickListener(final ViewGroup container, final ScrollView scrollView) {
        this.container = container;
        this.scrollView = scrollView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View view) {
        View child;
        AlphabetSupportEntity entity;

        // The earliest matching chapter start wins, and if none matches nothing scrolls. Every
        // child needs a non-null AlphabetSupportEntity tag and the clicked view a String tag, or
        // the casts and field reads fail.
        for(int lIdx = 0, lSize = container.getChildCount(); lIdx < lSize; lIdx++) {
            child = container.getChildAt(lIdx);
            entity = (AlphabetSupportEntity)child.getTag();
            if(entity.alphabetChapterFirst && entity.name.startsWith((String)view.getTag())) {
                // The child's Y offset inside the container is used directly as the vertical
                // scroll target.
                scrollView.smoothScrollTo(0, (int)child.getY());
                return;
            }
        }
    }

}
