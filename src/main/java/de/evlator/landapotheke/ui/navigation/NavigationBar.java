/*
 * A horizontal bar that lays out navigation buttons in one row, keeping its first child as a
 * hidden-by-default "more" button. During measuring, buttons that do not fit move into the
 * container of a NavigationMoreBar, which is looked up in the root view through the "more"
 * attribute. They move back into the bar when space allows. toggleMoreView slides that more view
 * in and out, and onLayout places the buttons by the horizontal gravity. A view named by the
 * "shadow" attribute follows the bar's visibility.
 */
package de.evlator.landapotheke.ui.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.evlator.landapotheke.ui.animation.AnimationAdapter;
import de.evlator.landapotheke.ui.util.ViewUtil;

/**
 * NavigationBar hält die Buttons der Navigation. + unsichtbarer More-Button zum öffnen der MoreBar. + optionale MoreView bei Bedarf größer.
 *
 *
 * @see NavigationMoreBar
 */
public class NavigationBar extends ViewGroup {
  /**
   * Read from the unnamespaced "more" attribute; -1 means none. It is also set back to -1 after a
   * failed lookup, so later calls skip the search.
   */
  private int         aViewMoreId    = -1;
  /**
   * Read from the "shadow" attribute; set back to -1 once a root-view lookup finds nothing.
   */
  private int         aViewShadowId  = -1;

  /**
   * The first inflated child; it opens and closes the more view, and every loop over buttons
   * starts at index 1 to skip it.
   */
  private View        aButtonMore;

  /**
   * android:gravity, or 0 without attributes; 0 matches neither FILL_HORIZONTAL nor
   * CENTER_HORIZONTAL, so buttons are then left-aligned.
   */
  private int         aGravity;

  private View        aViewMoreView;

  private NavigationMoreBar aViewMoreBar;

  public NavigationBar(final Context aContext) {
    this(aContext, null);
  }

  public NavigationBar(final Context aContext, final AttributeSet aAttrs) {
    this(aContext, aAttrs, 0);
  }

  public NavigationBar(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
    super(aContext, aAttrs, aDefStyle);

    if (aAttrs != null) {
      aViewMoreId = aAttrs.getAttributeResourceValue(null, "more", -1);
      aViewShadowId = aAttrs.getAttributeResourceValue(null, "shadow", -1);
      // One attribute is requested, so its value sits at index 0; recycle releases the TypedArray
      // after reading.
      final TypedArray aStyledAttributes = getContext().obtainStyledAttributes(aAttrs, new int[] { android.R.attr.gravity });
      aGravity = aStyledAttributes.getInteger(0, 0);
      aStyledAttributes.recycle();
    }

    ViewUtil.parseAttributes(this, aAttrs, aDefStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The layout must declare at least one child, and the first one becomes the more button.
    aButtonMore = getChildAt(0);
    aButtonMore.setVisibility(View.GONE);
    aButtonMore.setOnClickListener(new View.OnClickListener() {

      public void onClick(final View aView) {
        toggleMoreView();
      }
    });
  }

  @Override
  protected boolean addViewInLayout(final View aChild, final int aIndex, final ViewGroup.LayoutParams aParams) {
    // Once the more button is known, these in-layout add paths refuse any other view at index 0,
    // so index 0 stays reserved for it.
    if (aIndex == 0) {
      if ((aButtonMore != null) && (aChild != aButtonMore)) {
        throw new IllegalArgumentException("wrong index");
      }
    }

    return (super.addViewInLayout(aChild, aIndex, aParams));
  }

  @Override
  protected boolean addViewInLayout(final View aChild, final int aIndex, final ViewGroup.LayoutParams aParams, final boolean aPreventRequestLayout) {
    if (aIndex == 0) {
      if ((aButtonMore != null) && (aChild != aButtonMore)) {
        throw new IllegalArgumentException("wrong index");
      }
    }

    return (super.addViewInLayout(aChild, aIndex, aParams, aPreventRequestLayout));
  }

  /**
   * The lookup goes through the root view, so the more view may sit anywhere in the window. The
   * result is cached, and a miss returns null and disables further lookups.
   */
  public View getMoreView() {
    if ((aViewMoreView == null) && (aViewMoreId != -1)) {
      aViewMoreView = getRootView().findViewById(aViewMoreId);

      if (aViewMoreView == null) {
        aViewMoreId = -1;
      }
    }

    return (aViewMoreView);
  }

  /**
   * Not cached: the shadow is looked up again on each call.
   */
  public View getShadow() {
    View aView = null;

    if (aViewShadowId != -1) {
      aView = getRootView().findViewById(aViewShadowId);

      if (aView == null) {
        aViewShadowId = -1;
      }
    }

    return (aView);
  }

  /**
   * The more view may be the NavigationMoreBar itself or contain one. If neither holds, both the
   * id and the cached view are cleared, so getMoreView also returns null from then on.
   */
  private NavigationMoreBar getMoreBar() {
    if ((aViewMoreBar == null) && (aViewMoreId != -1)) {
      View aMoreView = getMoreView();

      if (!(aMoreView instanceof NavigationMoreBar)) {
        aMoreView = ViewUtil.findViewByClass(aMoreView, NavigationMoreBar.class);
      }

      if (aMoreView instanceof NavigationMoreBar) {
        aViewMoreBar = (NavigationMoreBar) aMoreView;
      } else {
        aViewMoreId = -1;
        aViewMoreView = null;
      }
    }

    return (aViewMoreBar);
  }

  /**
   * Returns null when no more bar exists, which callers treat as "no overflow possible".
   */
  public ViewGroup getMoreBarContainer() {
    ViewGroup aViewGroup = null;
    final NavigationMoreBar aNavigationMoreBar = getMoreBar();

    if (aNavigationMoreBar != null) {
      aViewGroup = aNavigationMoreBar.getContainer();
    }

    return (aViewGroup);
  }

  /**
   * Only a GONE more view is opened; hideMoreView below closes one that is VISIBLE or INVISIBLE.
   */
  public void showMoreView() {
    final View aMoreView = getMoreView();

    if ((aMoreView != null) && (aMoreView.getVisibility() == View.GONE)) {
      toggleMoreView();
    }
  }

  public void hideMoreView() {
    hideMoreView(true);
  }

  public void hideMoreView(final boolean aAnimation) {
    final View aMoreView = getMoreView();

    if ((aMoreView != null) && (aMoreView.getVisibility() != View.GONE)) {
      toggleMoreView(aAnimation);
    }
  }

  public void toggleMoreView() {
    toggleMoreView(true);
  }

  /**
   * Requires a more view. Hiding slides it down by its own height over 250 ms and sets GONE only
   * when the slide ends, so it stays visible while moving. An INVISIBLE view takes the showing
   * branch.
   */
  public void toggleMoreView(final boolean aAnimation) {
    final View aMoreView = getMoreView();

    if (aMoreView.getVisibility() == View.VISIBLE) {
      aButtonMore.setSelected(false);

      if (aAnimation) {
        final TranslateAnimation aTranslateAnimation = new TranslateAnimation(0, 0, 0, aMoreView.getHeight());
        aTranslateAnimation.setDuration(250);
        aTranslateAnimation.setAnimationListener(new AnimationAdapter() {

          @Override
          public void onAnimationEnd(final Animation aAnimation) {
            aMoreView.setVisibility(View.GONE);
            aMoreView.clearAnimation();
          }
        });
        aMoreView.startAnimation(aTranslateAnimation);
      } else {
        aMoreView.setVisibility(View.GONE);
      }
    } else {
      aButtonMore.setSelected(true);
      aMoreView.setVisibility(View.VISIBLE);

      // A view that was never measured would slide in from offset 0. It is measured at the bar's
      // width, with at most the parent height minus the bar height, e.g. 800 - 60 = 740.
      if (aMoreView.getMeasuredHeight() == 0) {
        aMoreView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((View) getParent()).getHeight() - getHeight(), MeasureSpec.AT_MOST));
      }

      if (aAnimation) {
        // Starts one measured height below its place and slides up to it.
        final TranslateAnimation aTranslateAnimation = new TranslateAnimation(0, 0, aMoreView.getMeasuredHeight(), 0);
        aTranslateAnimation.setDuration(250);
        aTranslateAnimation.setAnimationListener(new AnimationAdapter() {

          @Override
          public void onAnimationEnd(final Animation aAnimation) {
            aMoreView.clearAnimation();
          }
        });
        aMoreView.startAnimation(aTranslateAnimation);
      }
    }
  }

  /**
   * True when there is no container or it is empty, i.e. every button currently sits in this bar.
   */
  private boolean hasAllChildren() {
    final ViewGroup aViewGroup = getMoreBarContainer();

    return ((aViewGroup == null) || (aViewGroup.getChildCount() == 0));
  }

  @Override
  protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {
    // Made visible before measureChildren so its width is known for the overflow pass; onLayout
    // hides it again when nothing overflowed.
    aButtonMore.setVisibility(View.VISIBLE);
    measureChildren(aWidthMeasureSpec, aHeightMeasureSpec);

    final int aMaxWidth = MeasureSpec.getSize(aWidthMeasureSpec);
    int aMaxHeight = 0;
    int aSumWidth = 0;

    boolean aRecheck = false;
    boolean aFirst = true;

    // aRecheck: views were moved back from the more bar, so measure once more

    while (aRecheck || aFirst) {
      final int aChildCount = getChildCount();
      aSumWidth = 0;

      // The more button at index 0 is left out; it only counts once there is overflow.
      for (int i = 1; i < aChildCount; i++) {
        final View aChild = getChildAt(i);

        if (aChild.getVisibility() != View.GONE) {
          aSumWidth += aChild.getMeasuredWidth();
          aMaxHeight = Math.max(aMaxHeight, aChild.getMeasuredHeight());
        }
      }

      // Overflow: the sum restarts with the more button's width, and buttons are added until the
      // next one would exceed the width. Example: width 300, more 40, three buttons of 100 gives
      // 140, then 240, then 340 > 300, so the button at index 3 and everything after it move out.
      if (aSumWidth > aMaxWidth) {
        aSumWidth = aButtonMore.getMeasuredWidth();
        aMaxHeight = aButtonMore.getMeasuredHeight();
        final int aCount = getChildCount();

        for (int i = 1; i < aCount; i++) {
          final View aChild = getChildAt(i);

          if (aChild.getVisibility() != View.GONE) {
            final int aMoreSumWidth = aSumWidth + aChild.getMeasuredWidth();

            if (aMoreSumWidth > aMaxWidth) {
              final ViewGroup aViewGroup = getMoreBarContainer();

              // Walks from the last child down to i and inserts each at 0, so the container keeps
              // the bar's order, e.g. [item3, item4]. Without a more bar the items stay in the bar.
              if (aViewGroup != null) {
                for (int j = getChildCount() - 1; j >= i; j--) {
                  final View aGroupChild = getChildAt(j);
                  removeViewAt(j);
                  aViewGroup.addView(aGroupChild, 0);
                }
              }

              break;
            } else {
              aMaxHeight = Math.max(aMaxHeight, aChild.getMeasuredHeight());
              aSumWidth = aMoreSumWidth;
            }
          }
        }

        // After moving buttons out, the loop ends; the remaining ones fit by construction.
        aRecheck = false;

      } else {
        // Only on the first pass and only when the container holds buttons: taking index 0 each
        // time re-appends them in their order. They are remeasured, and the second pass pushes out
        // whatever still does not fit, so buttons return when the bar grows.
        if (aFirst && !hasAllChildren()) {
          final ViewGroup aViewGroup = getMoreBarContainer();

          while (aViewGroup.getChildCount() > 0) {
            final View aChild = aViewGroup.getChildAt(0);
            aViewGroup.removeViewAt(0);
            addView(aChild);
          }

          measureChildren(aWidthMeasureSpec, aHeightMeasureSpec);
          aRecheck = true; // try to put views back
        } else {
          aRecheck = false;
        }
      }

      aFirst = false;
    }

    // A background's minimum height takes precedence over shorter buttons.
    if (getBackground() != null) {
      aMaxHeight = Math.max(aMaxHeight, getBackground().getMinimumHeight());
    }

    // The bar claims the full size of the width spec in every mode.
    int aWidth = aMaxWidth;

    if (MeasureSpec.getMode(aWidthMeasureSpec) == MeasureSpec.EXACTLY) {
      aWidth = MeasureSpec.getSize(aWidthMeasureSpec);
    }

    setMeasuredDimension(aWidth, aMaxHeight);
  }

  @Override
  protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
    int aSumWidth;
    int aStartIndex;
    int aEndIndex;
    int aChildCount = 0;

    // When buttons have overflowed, the more button counts as one element. An end index of 0 marks
    // it as the last element, and the check further down keeps it there. Without overflow, the
    // last visible button becomes the end.
    if (!hasAllChildren()) {
      aButtonMore.setVisibility(View.VISIBLE);
      aStartIndex = -1;
      aEndIndex = 0;
      aSumWidth = aButtonMore.getMeasuredWidth();
      aChildCount = 1;
    } else {
      aButtonMore.setVisibility(View.GONE);
      aStartIndex = -1;
      aEndIndex = -1;
      aSumWidth = 0;
    }

    final int aCount = getChildCount();

    for (int i = 1; i < aCount; i++) {
      final View aChild = getChildAt(i);

      if (aChild.getVisibility() != View.GONE) {
        aSumWidth += aChild.getMeasuredWidth();
        aChildCount++;

        if (aStartIndex == -1) {
          aStartIndex = i;
        }

        if (aEndIndex != 0) {
          aEndIndex = i;
        }
      }
    }

    int aMaxChildWidth = 0;

    // The middle elements lie strictly between start and end. When the end is the more button (0),
    // the range runs up to the child count.
    int aStartAt = aStartIndex + 1;
    int aEndAt = aEndIndex;

    if (aEndAt == 0) {
      aEndAt = getChildCount();
    }

    for (int j = aStartAt; j < aEndAt; j++) {
      final View aChild = getChildAt(j);

      if (aChild.getVisibility() != View.GONE) {
        aMaxChildWidth = Math.max(aChild.getMeasuredWidth(), aMaxChildWidth);
      }
    }

    if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
      // The first and last elements are pinned to the edges, and the leftover width is spread
      // evenly between neighbours. Example: width 400, widths summing 340, 4 elements: gap 20.
      // A single element has no neighbour and ends up at the left edge.
      final int aGapX = (aRight - aLeft - aSumWidth) / Math.max(aChildCount - 1, 1);

      // The last element (the more button or the last visible button) is pinned to the right edge.
      View aChild = getChildAt(aEndIndex);
      int aChildWidth = aChild.getMeasuredWidth();
      int aChildHeight = aChild.getMeasuredHeight();

      int aPosX = (aRight - aLeft) - aChildWidth;
      int aPosY = ((aBottom - aTop) - aChildHeight) / 2;

      aChild.layout(aPosX, aPosY, aPosX + aChildWidth, aPosY + aChildHeight);

      // The first visible button is pinned to the left edge.
      aChild = getChildAt(aStartIndex);
      aChildWidth = aChild.getMeasuredWidth();
      aChildHeight = aChild.getMeasuredHeight();

      aPosX = 0;
      aPosY = ((aBottom - aTop) - aChildHeight) / 2;

      aChild.layout(aPosX, aPosY, aPosX + aChildWidth, aPosY + aChildHeight);

      aPosX += aChildWidth + aGapX;

      aEndAt = aEndIndex;

      if (aEndAt == 0) {
        aEndAt = getChildCount();
      }

      for (int j = aStartAt; j < aEndAt; j++) {
        aChild = getChildAt(j);

        if (aChild.getVisibility() != View.GONE) {
          aChildWidth = aChild.getMeasuredWidth();
          aChildHeight = aChild.getMeasuredHeight();
          aPosY = ((aBottom - aTop) - aChildHeight) / 2;

          aChild.layout(aPosX, aPosY, aPosX + aChildWidth, aPosY + aChildHeight);
          aPosX += aChildWidth + aGapX;
        }
      }

    } else {
      int aPosX = 0;
      int aPosY;

      // Centred rows start at half the leftover width, e.g. (400 - 300) / 2 = 50; other gravities
      // start at 0.
      if ((aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
        aPosX = ((aRight - aLeft) - aSumWidth) / 2;
      }

      final int aCount1 = getChildCount();

      for (int j = 1; j < aCount1; j++) {
        final View aChild = getChildAt(j);

        if (aChild.getVisibility() != View.GONE) {
          final int aChildWidth = aChild.getMeasuredWidth();
          final int aChildHeight = aChild.getMeasuredHeight();

          aPosY = ((aBottom - aTop) - aChildHeight) / 2;

          aChild.layout(aPosX, aPosY, aPosX + aChildWidth, aPosY + aChildHeight);
          aPosX += aChildWidth;
        }
      }

      // Here the more button goes after the last button, at the end of the row.
      if (aButtonMore.getVisibility() != View.GONE) {
        aButtonMore.layout(aPosX, (aBottom - aTop - aButtonMore.getMeasuredHeight()) / 2, aPosX + aButtonMore.getMeasuredWidth(), (aBottom - aTop - aButtonMore.getMeasuredHeight()) / 2
            + aButtonMore.getMeasuredHeight());
      }
    }
  }

  /**
   * Hit test in this view's coordinates over the buttons, skipping the more button. Left and top
   * edges count as inside, right and bottom edges do not, and the first match wins.
   */
  protected View getViewAt(final int aX, final int aY) {
    final int aCount = getChildCount();

    for (int i = 1; i < aCount; i++) {
      final View aChild = getChildAt(i);

      if ((aChild.getVisibility() != View.GONE) && (aChild.getLeft() <= aX) && (aChild.getRight() > aX) && (aChild.getTop() <= aY) && (aChild.getBottom() > aY)) {
        return (aChild);
      }
    }

    return (null);
  }

  /**
   * Same test as getViewAt, but returns the child index, or -1 when nothing is hit.
   */
  protected int getViewIndexAt(final int aX, final int aY) {
    final int aCount = getChildCount();

    for (int i = 1; i < aCount; i++) {
      final View aChild = getChildAt(i);

      if ((aChild.getVisibility() != View.GONE) && (aChild.getLeft() <= aX) && (aChild.getRight() > aX) && (aChild.getTop() <= aY) && (aChild.getBottom() > aY)) {
        return (i);
      }
    }

    return (-1);
  }

  /**
   * Buttons are cleared both in the bar and in the overflow container. The more button's selected
   * state is left alone, since toggleMoreView uses it to show whether the more view is open.
   */
  public void clearSelection() {
    final int aCount = getChildCount();

    for (int i = 1; i < aCount; i++) {
      getChildAt(i).setSelected(false);
    }

    final ViewGroup aContainer = getMoreBarContainer();
    final int aContainerCount = (aContainer != null) ? aContainer.getChildCount() : 0;

    for (int i = 0; i < aContainerCount; i++) {
      aContainer.getChildAt(i).setSelected(false);
    }
  }

  @Override
  public void setVisibility(final int aVisibility) {
    // Acts only on a real change, and the shadow takes the same visibility.
    if (aVisibility != getVisibility()) {
      final View aShadow = getShadow();

      if (aShadow != null) {
        aShadow.setVisibility(aVisibility);
      }

      super.setVisibility(aVisibility);
    }
  }
}
