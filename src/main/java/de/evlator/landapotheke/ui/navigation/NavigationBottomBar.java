/*
 * Stacks bottom bars vertically, one slot per child declared in XML; each child is wrapped at
 * inflate time in a vertical LinearLayout with a shadow image above it. Callers fill or empty
 * slots with set and unset, which only record a pending state, and then call apply to run the
 * slide and fade animations and get the total content height. onMeasure and onLayout stack the
 * slots from the top so that each shadow overlaps the bar above it. After inflation no further
 * children may be added.
 */
package de.evlator.landapotheke.ui.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import de.evlator.landapotheke.ui.animation.AlphaAnimationUtils;
import de.evlator.landapotheke.ui.animation.AnimationAdapter;
import de.evlator.landapotheke.ui.animation.TranslateAnimationUtils;
import de.evlator.landapotheke.ui.util.ViewUtil;

import dalvodex.landapotheke.R;

import java.util.Arrays;

public class NavigationBottomBar extends ViewGroup {
  /**
   * SHOW and HIDE are pending states set by set and unset; apply turns them into SHOWN and HIDDEN
   * and starts the animations.
   */
  private enum State {
    HIDDEN,
    SHOW,
    SHOWN,
    HIDE;
  }

  /**
   * Each wrapper gets a shadow of this height, and stacking subtracts it once per wrapper so that
   * shadows overlap.
   */
  private int           shadow_height   = 0;
  
  /**
   * Parallel arrays indexed by slot id, which is the child's position in XML.
   */
  private State[]       states          = new State[0];
  private ViewGroup[]   groups          = new ViewGroup[0];

  /**
   * Set after wrapping, so the addView override rejects every later child.
   */
  private boolean       deny_new_views;

  /**
   * Height size from the last onMeasure; apply uses it to measure content heights.
   */
  private int           lastHeightSuggestion = 0;

  public NavigationBottomBar(final Context aContext) {
    this(aContext, null);
  }

  public NavigationBottomBar(final Context aContext, final AttributeSet aAttrs) {
    this(aContext, aAttrs, 0);
  }

  public NavigationBottomBar(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
    super(aContext, aAttrs, aDefStyle);
    ViewUtil.parseAttributes(this, aAttrs, aDefStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // ignore margin and padding!

    Drawable aDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.navigation_bottom_background_shadow, null);
    shadow_height = aDrawable != null ? aDrawable.getIntrinsicHeight() : 0;

    // Children and their params are captured first because removeAllViewsInLayout detaches them.
    // They must be ViewGroups because set adds content views into them.
    final int aCount = getChildCount();
    final View[] aViews = new View[aCount];
    final ViewGroup.LayoutParams[] aParams = new ViewGroup.LayoutParams[aCount];

    for (int i = 0; i < aCount; i++) {
      final View aChild = getChildAt(i);

      aViews[i] = aChild;

      if (!(aChild instanceof ViewGroup)) {
        throw new IllegalArgumentException("children has to be instance of ViewGroup");
      }

      aParams[i] = aChild.getLayoutParams();
    }

    removeAllViewsInLayout();

    groups = new ViewGroup[aCount];
    states = new State[aCount];

    int i = 0;

    while (i < aCount) {
      final LinearLayout aLayout = new LinearLayout(getContext());
      aLayout.setOrientation(LinearLayout.VERTICAL);

      final ImageView aImage = new ImageView(getContext());
      aImage.setImageDrawable(aDrawable);
      aImage.setScaleType(ImageView.ScaleType.FIT_XY);
      aLayout.addView(aImage, LinearLayout.LayoutParams.MATCH_PARENT, shadow_height);

      // The original child sits at wrapper index 1; set, unset, apply and isAnimating all reach it
      // through getChildAt(1).
      aLayout.addView(aViews[i], new LinearLayout.LayoutParams(aParams[i]));

      addView(aLayout, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      groups[i] = aLayout;
      states[i] = State.HIDDEN;

      i++;
    }

    // i runs from the last slot down to 0, and each call moves a wrapper to the end of the child
    // list. Slot 0 therefore ends up drawn on top, and every slot starts GONE.
    while (i-- > 0) {
      bringChildToFront(groups[i]);
      groups[i].setVisibility(View.GONE);
    }

    deny_new_views = true;
  }

  @Override
  public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
    if (deny_new_views) {
      throw new IllegalStateException("no more views allowed");
    }

    super.addView(child, index, params);
  }

  /**
   * Inflated views are appended after any views still shown, and only the new ones are cached,
   * e.g. with 2 old views, from offset 2. An empty slot moves to SHOW. For a filled slot, apply's
   * SHOWN branch cross-fades to the newest view. Cached views equal to the current ones change
   * nothing.
   */
  public void set(final int aId, final int aResource, final SparseArray<View[]> aCache) {
    final ViewGroup aLayout = groups[aId];
    final ViewGroup aGroup = (ViewGroup) aLayout.getChildAt(1);

    // A hidden slot whose old views still fade out is emptied now. Its fade is dropped without
    // ending, so the pending clear can't remove the new views.
    if ((states[aId] == State.HIDDEN) && (aGroup.getChildCount() > 0)) {
      aGroup.getChildAt(0).setAnimation(null);
      aGroup.removeAllViews();
    }

    final View[] aOldViews = ViewUtil.getViews(aGroup);
    boolean aNothingIsShown = aOldViews == null;

    final View[] aNewViews = aCache.get(aResource);

    if (aNewViews == null) {
      inflate(getContext(), aResource, aGroup);
      aCache.put(aResource, ViewUtil.getViews(aGroup, aOldViews != null ? aOldViews.length : 0));

      if (aNothingIsShown) {
        states[aId] = State.SHOW;
      }
    } else if (!Arrays.equals(aNewViews, aOldViews)) {
      for (final View aView : aNewViews) {
        aGroup.addView(aView);
      }

      if (aNothingIsShown) {
        states[aId] = State.SHOW;
      }
    }
  }

  /**
   * Only marks the slot; apply starts the hide. A slot still pending SHOW is turned into HIDE as
   * well.
   */
  public void unset(final int aId) {
    final ViewGroup aLayout = groups[aId];
    final ViewGroup aGroup = (ViewGroup) aLayout.getChildAt(1);

    if (aGroup.getChildCount() > 0 && states[aId] != State.HIDDEN) {
      states[aId] = State.HIDE;
    }
  }

  /**
   * Walks the slots in order and accumulates the content height of shown slots as the target top
   * of the next one; the return value is that total. HIDE becomes HIDDEN at once, while its fade
   * and slide still run, which is the case set handles for a hidden slot that still has views.
   */
  public int apply() {
    int aY = 0;

    for (int i = 0; i < states.length; i++) {
      switch (states[i]) {
        case HIDE:
          final ViewGroup aLayout = groups[i];
          final ViewGroup aGroup = (ViewGroup) aLayout.getChildAt(1);

          if (aGroup.getChildCount() > 0) {
            AlphaAnimationUtils.fadeOut(aGroup.getChildAt(0), new ClearContainer(aGroup));
          }

          TranslateAnimationUtils.moveOutToSouth(aLayout, TranslateAnimationUtils.MAP_TO_SCREEN, new HideView(aLayout));

          states[i] = State.HIDDEN;
          break;
        case SHOW:
          final ViewGroup aShowLayout = groups[i];
          aShowLayout.setVisibility(View.VISIBLE);

          final ViewGroup aShowGroup = (ViewGroup) aShowLayout.getChildAt(1);

          // Content height at the current width, used to place the following slots.
          final int aHeight = ViewUtil.getHeight(aShowGroup, getMeasuredWidth(), lastHeightSuggestion);
          final int aNewY = aY + aHeight;

          ViewUtil.getHeight(aShowLayout, getMeasuredWidth(), lastHeightSuggestion);

          AlphaAnimationUtils.fadeIn(aShowGroup.getChildAt(0), null);
          TranslateAnimationUtils.moveInFromSouth(aShowLayout, aY, TranslateAnimationUtils.NONE, null);
          states[i] = State.SHOWN;

          aY = aNewY;
          break;
        case SHOWN:
          final ViewGroup aShownLayout = groups[i];
          final ViewGroup aShownGroup = (ViewGroup) aShownLayout.getChildAt(1);

          // More than one content view means set appended a replacement: the newest fades in, the
          // oldest fades out, and TrimContainer then keeps only the last one.
          if (aShownGroup.getChildCount() > 1) {
            AlphaAnimationUtils.fadeIn(aShownGroup.getChildAt(aShownGroup.getChildCount() - 1), null);
            AlphaAnimationUtils.fadeOut(aShownGroup.getChildAt(0), new TrimContainer(aShownGroup));
          }

          // A bar whose place changed slides over 250 ms from an offset of its old top minus its
          // new top.
          if (aShownLayout.getTop() != aY) {
            final Animation aAnimation = new TranslateAnimation(0, 0, aShownLayout.getTop() - aY, 0);
            aAnimation.setDuration(250);
            aShownLayout.startAnimation(aAnimation);
          }
          aY += ViewUtil.getHeight(aShownGroup, getMeasuredWidth(), lastHeightSuggestion);
          break;

        default:
          break;
      }
    }

    return (aY);
  }

  @Override
  protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {
    // Each visible wrapper counts its height minus the shadow, and the remaining height spec
    // shrinks by that amount. One shadow is then added on top, e.g. shadow 8 with wrappers of 68
    // and 48 gives 60 + 40 + 8 = 108. Wrappers still sliding out are visible and are counted.
    lastHeightSuggestion = MeasureSpec.getSize(aHeightMeasureSpec);

    int aHeight = 0;
    int aHeightMeasure = aHeightMeasureSpec;

    for (int i = 0; i < states.length; i++) {
      final View aGroup = groups[i];

      if (aGroup.getVisibility() == View.VISIBLE) {
        aGroup.measure(aWidthMeasureSpec, aHeightMeasure);

        final int aDefaultHeight = aGroup.getMeasuredHeight() - shadow_height;

        aHeight += aDefaultHeight;
        aHeightMeasure = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(aHeightMeasure) - aDefaultHeight, MeasureSpec.getMode(aHeightMeasure));
      }
    }

    int aWidth = MeasureSpec.getSize(aWidthMeasureSpec);

    if (aHeight > 0) {
      aHeight += shadow_height;
    } else {
      aHeight = 0;
    }

    setMeasuredDimension(aWidth, aHeight);
  }

  @Override
  protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
    // Laid out on every pass, also when this view's own size stays, so changed content and moved
    // bars get their new places.
    int aY = 0;

    // Only SHOWN slots get new bounds; hidden ones still animating keep their old place.
    for (int i = 0; i < states.length; i++) {
      if (states[i] == State.SHOWN) {
        final View aGroup = groups[i];

        aGroup.layout(0, aY, aRight - aLeft, aY + aGroup.getMeasuredHeight());

        aY += aGroup.getMeasuredHeight() - shadow_height; // shadow overlaps bar under
      }
    }
  }

  /**
   * Determine if the views is animating.
   *
   * @return true if a bar or one of its contents is still animating
   */

  public boolean isAnimating() {
    // Checks each wrapper's animation and then each content view's fade.
    for (final ViewGroup aLayout : groups) {
      Animation aAnimation = aLayout.getAnimation();

      if (aAnimation != null && !aAnimation.hasEnded()) {

        return true;
      }

      final ViewGroup aGroup = (ViewGroup) aLayout.getChildAt(1);
      final int aCount = aGroup.getChildCount();

      for (int i = 0; i < aCount; i++) {
        aAnimation = aGroup.getChildAt(i).getAnimation();

        if (aAnimation != null && !aAnimation.hasEnded()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sets GONE when the slide-out ends, so onMeasure stops counting the wrapper.
   */
  private static class HideView extends AnimationAdapter {
    private final View    view;

    public HideView(final View aView) {
      view = aView;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      view.setVisibility(View.GONE);
    }
  }

  /**
   * The removal is posted to the view's message queue instead of running inside the animation
   * callback.
   */
  private static class ClearContainer extends AnimationAdapter implements Runnable {
    private final ViewGroup container;

    public ClearContainer(final ViewGroup aContainer) {
      container = aContainer;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      container.post(this);
    }

    public void run() {
      container.removeAllViews();
    }
  }

  /**
   * Removes every child except the last, i.e. the views the newest one replaced.
   */
  private static class TrimContainer extends AnimationAdapter implements Runnable {
    private final ViewGroup container;

    public TrimContainer(final ViewGroup aContainer) {
      container = aContainer;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      container.post(this);
    }

    public void run() {
      container.removeViews(0, container.getChildCount() - 1);
    }
  }
}
