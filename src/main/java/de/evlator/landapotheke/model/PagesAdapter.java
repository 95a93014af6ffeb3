/*
 * Binds a list of Page entities into two alternating detail views, "flip" and "flop", inside a
 * container, and swipes between them with translate animations that wrap around at both ends.
 * connectToView attaches the layout, tap and swipe listeners and fills the flip view with the
 * selected page. swipePageLeft and swipePageRight pick the neighbouring index and hand off to
 * swipePage, which fills the hidden view through getView, shows it and animates once it has been
 * laid out. When the article is not free, getView shows full content for at most two distinct
 * positions and covers every other position with a tappable overlay that opens the buy flow.
 */
package de.evlator.landapotheke.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;

import de.evlator.landapotheke.AbstractActivity;
import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Page;
import de.evlator.landapotheke.graphics.BitmapCache;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.SwipeContainer;
import de.evlator.landapotheke.ui.TextViewPreview;
import de.evlator.landapotheke.ui.animation.AnimationAdapter;
import de.evlator.landapotheke.ui.animation.TranslateAnimationUtils;
import de.evlator.landapotheke.ui.util.OnSwipeTouchListener;
import de.evlator.landapotheke.ui.util.ViewUtil;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Listadapter für Rezeptseiten-Soruce View
 *
 */
public class PagesAdapter extends BaseAdapter<Page> {

    private int aCurrentPreviewPosition = -1;

    /** Hilfsvariable welches Item angezeigt werden kann für die Vorschau */
    private int aAllowedNonFreeItemPositions[] = {-1,-1};

    /** true, wenn der Artikel ohne Vorschau-Beschränkung angezeigt wird */
    private boolean aIsFreeArticle = true;

    private int aLastPosition = -1;

    private boolean aSwitchToVisiblePage = false;

    /** Der EntityDetailType(z.B. Recipe(Rezept)) */
    private EntityDetailType aEntityDetailType = EntityDetailType.OTHER;

    /**Id von einem Entity(z.B. Recipeid) */
    private int aItemId = -1;

    /**
     * Returns true only when both slots hold a position; -1 marks an empty slot.
     */
    private boolean isAllowedItemsFull()
    {
        if(aAllowedNonFreeItemPositions[0] != -1 && aAllowedNonFreeItemPositions[1] != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Stores the position in the first empty slot. It does nothing if the position is already
     * stored or both slots are taken, so calls with 3, 3, 5, 7 leave {3, 5}.
     */
    private void addAllowedItemPosition(int pPosition)
    {
        if(isItemAllowed(pPosition))
            return; //schon vorhanden

        if(aAllowedNonFreeItemPositions[0] == -1)
            aAllowedNonFreeItemPositions[0] = pPosition;
        else if(aAllowedNonFreeItemPositions[1] == -1)
            aAllowedNonFreeItemPositions[1] = pPosition;

    }

    private boolean isItemAllowed(int pPosition)
    {
        if(aAllowedNonFreeItemPositions[0] == pPosition || aAllowedNonFreeItemPositions[1] == pPosition)
            return true;
        else
        return false;
    }

    public void setIsFreeArticle(boolean pIsFreeArticle)
    {
         aIsFreeArticle = pIsFreeArticle;
    }

    public void setEntityDetailTypeAndId(EntityDetailType pEntityDetailType, int pEntityId)
    {
        aEntityDetailType = pEntityDetailType;
        aItemId = pEntityId;
    }

    /**
     * Returns the smaller of the two slots, so {5, 3} gives 3; with one slot still empty, -1 is
     * returned.
     */
    private int getLowerItem()
    {
        int lLow = aAllowedNonFreeItemPositions[0];
        int lHigh = aAllowedNonFreeItemPositions[1];
        lLow = lLow >= lHigh ? lHigh : aAllowedNonFreeItemPositions[0];

        return lLow;
    }

    /**
     * Returns the larger of the two slots, so {5, 3} gives 5; with one slot still empty, the
     * filled position is returned.
     */
    private int getHigherItem()
    {
        int lLow = aAllowedNonFreeItemPositions[0];
        int lHigh = aAllowedNonFreeItemPositions[1];
        lHigh = lLow <= lHigh ? lHigh : aAllowedNonFreeItemPositions[0];

        return lHigh;
    }


    /**
     * Unlike a usual adapter, this never inflates a view: pConvertView must already contain the
     * gallery_detail_* children, and it is filled in place and returned. Each call also writes the
     * adapter's entity type and id onto the Page.
     */
    @Override
    public View getView(final int pPosition, View pConvertView, ViewGroup parent) {
        final TextViewPreview lPages = (TextViewPreview) pConvertView.findViewById(R.id.gallery_detail_text);
        final ScaleFitImageView lImage = (ScaleFitImageView) pConvertView.findViewById(R.id.gallery_detail_image);
        final View lPreviewOverlay = pConvertView.findViewById(R.id.gallery_detail_preview_overlay);
        final Page lContents = getItem(pPosition);
        // The recipe check near the end of this method reads the type from the page, so it must be
        // stamped before that check.
        lContents.aEntityDetailType = aEntityDetailType;
        lContents.aItemId = aItemId;

        //Artikel ist frei, also kein Preview Handling
        if(aIsFreeArticle)
        {
            // Free mode: every position gets full content and no overlay.
            lPages.setIsPreview(false);
            setViewContent(pConvertView, lPages, lImage, lContents, lPreviewOverlay);
        }
        else //preview Page Handling!
        {
            // Preview mode.
            lPages.setIsPreview(true);

            //noch mindestens eine Page hinzufügen
            if(! isAllowedItemsFull())
            {
                // The first two distinct positions rendered in preview mode get full content and
                // are remembered. For example, opening at position 4 and swiping to 5 allows both,
                // and swiping on to 6 shows the overlay.
                setViewContent(pConvertView, lPages, lImage, lContents, lPreviewOverlay);
                addAllowedItemPosition(pPosition);
            }
            // Allowed Items sind voll
            else
            {
                // Once both slots are taken, only the remembered positions keep full content.
                if(isItemAllowed(pPosition))
                {
                    setViewContent(pConvertView, lPages, lImage, lContents, lPreviewOverlay);
                }
                else
                {
                    // A locked page hides the text panel. It shows the image only while the
                    // network is up and hides it otherwise.
                    View lView = pConvertView.findViewById(R.id.gallery_detail_info_scroll);
                    lView.setVisibility(View.GONE);

                    if (NetworkManager.isNetworkUp(pConvertView.getContext())) {
                        lImage.setImageDrawable(getEntityImage(pConvertView.getContext(), lContents, lImage.getDrawable()));
                        lImage.setVisibility(View.VISIBLE);
                    } else {
                        lImage.setVisibility(View.GONE);
                    }

                    // The Page is kept as the overlay's tag. The tap listeners pass this overlay
                    // view to onBuyArticleClicked.
                    if(lPreviewOverlay != null)
                    {
                        lPreviewOverlay.setVisibility(View.VISIBLE);
                        lPreviewOverlay.setTag(lContents);
                    }
                }
            }

            // For recipes in preview mode, the text panel is hidden even on allowed pages,
            // overriding what setViewContent just set.
            if(lContents.aEntityDetailType == EntityDetailType.RECIPE)
            {
                View lView = pConvertView.findViewById(R.id.gallery_detail_info_scroll);
                lView.setVisibility(View.GONE);
            }

            return pConvertView;
        }

        return pConvertView;
    }

    /**
     * Befüllt das View mit den notwendigen Informationen
     *
     * @param pPages Das Seiten Textview das die Beschreibung vom Artikel anzeigt
     * @param pImage Das View für das Artikelbild
     * @param pContents Die anzuzeigende Seite
     */
    private void setViewContent(View pParent, TextViewPreview pPages, ScaleFitImageView pImage, Page pContents, View pPreviewOverlay)
    {
        // The text panel is shown only when the page has a name. The overlay is always hidden
        // here, which undoes a lock left over from an earlier page rendered into the same view.
        if (pContents.name != null) {
            pPages.setText(pContents.name);
            View lView = pParent.findViewById(R.id.gallery_detail_info_scroll);
            lView.setVisibility(View.VISIBLE);
        } else {
            View lView = pParent.findViewById(R.id.gallery_detail_info_scroll);
            lView.setVisibility(View.GONE);
        }

        pImage.setImageDrawable(getEntityImage(pParent.getContext(), pContents, pImage.getDrawable()));
        pImage.setVisibility(View.VISIBLE);

        pPreviewOverlay.setVisibility(View.GONE);
    }

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder pBuilder) {
        // Requests getarticleimages with id set to articleId, which stays 0 unless the int
        // constructor was used.
        return pBuilder.appendPath("getarticleimages").appendQueryParameter("id", Integer.toString(articleId));
    }

    @Override
    public void update(Context pContext, JSONObject pJson, Header pHeader) {
        // A null JSON object is ignored. optJSONArray yields null when "pages" is missing or is
        // not an array.
        if (pJson != null) {
            update(pJson.optJSONArray("pages"), pHeader);
        }
    }

    @Override
    protected Page createEntity(JSONObject pJson, Header pHeader) {
        return new Page(pJson, pHeader);
    }

    @Override
    protected Page[] createEntityArray(int pSize) {
        return new Page[pSize];
    }

    @Override
    protected int getEntityCodePrefix() {
        // Fixed prefix for this entity kind. getEntityCodePrefixMore supplies articleId as the
        // second part.
        return 30;
    }

    @Override
    protected int getEntityCodePrefixMore() {
        return articleId;
    }

    private int articleId;

    /**
     * Each constructor passes null to the base adapter.
     */
    public PagesAdapter() {
        super(null);
    }

    public PagesAdapter(int pArticleId) {
        super(null);
        articleId = pArticleId;
    }

    /**
     * The given array becomes the adapter's data directly.
     */
    public PagesAdapter(Page[] pData) {
        super(null);
        data = pData;
    }

    /**
     * container is the connected root view; it is null while disconnected, which makes both swipe
     * methods return early.
     */
    private ViewGroup container;
    /**
     * Index of the page currently on screen. swipePage updates it only after the incoming view has
     * been laid out.
     */
    private int currentPosition;
    /**
     * flipPosition and flopPosition record the page each view holds so notifyDataSetChanged can
     * refill them; flopPosition is -1 while flop holds nothing.
     */
    private int flipPosition;
    private int flopPosition;

    /**
     * Builds the tracking name from the filter: urlParam "recipeId" with value "12" becomes
     * "GalleryByRecipeId/12". This needs a filter whose urlParam is non-empty, because charAt(0)
     * is read. It then releases any earlier container and resolves the selected id to a position,
     * falling back to 0 when no page matches.
     */
    public void connectToView(View pView, int pSelected) {
        StringBuilder lSb = new StringBuilder(filter.urlParam);
        lSb.setCharAt(0, Character.toUpperCase(lSb.charAt(0)));
        lSb.insert(0, "GalleryBy");
        lSb.append('/').append(filter.value);

        if (pView.getContext() instanceof Activity)
            Application.trackPageView((Activity)pView.getContext(), lSb.toString(), null);

        // Disconnecting first purges the bitmap cache tied to the previous container.
        if (container != null)
            disconnect();

        container = (ViewGroup) pView;

        final Page lPage = findEntityById(data, pSelected, false);
        int lPreviewPosition = 0;

        if (lPage != null) {
            lPreviewPosition = currentPosition = getItemPosition(lPage);
        } else {
            lPreviewPosition = currentPosition = 0;
        }

        flipPosition = currentPosition;
        flopPosition = -1;

        // Sizes the pad to the scroll view's height minus the label's height. The height only
        // changes when it differs, so repeated layouts do not keep requesting new ones.
        View.OnLayoutChangeListener lLayoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View lInfoScroll = ViewUtil.findParentViewById(v, R.id.gallery_detail_info_scroll);
                final View lPad = lInfoScroll.findViewById(R.id.gallery_detail_info_pad);
                View lLabel = lInfoScroll.findViewById(R.id.gallery_detail_info_label);
                int lHeight = lInfoScroll.getHeight() - lLabel.getHeight();

                ViewGroup.LayoutParams lpad = lPad.getLayoutParams();

                if (lpad.height != lHeight) {
                    lpad.height = lHeight;

                    // Request the new layout via the view's message queue
                    lPad.post(new Runnable() {
                        @Override
                        public void run() {
                            lPad.requestLayout();
                        }
                    });
                }
            }
        };

        View.OnClickListener lInfoPopupListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the view is scrolled no further than the label's height, it scrolls so the
                // label is at the top, capped at the maximum scroll. For example, content 1200,
                // viewport 800 and label top 900 give min(400, 900) = 400. Otherwise it scrolls
                // back to the top.
                ScrollView lSv = (ScrollView) ViewUtil.findParentViewById(v, R.id.gallery_detail_info_scroll);

                if (lSv.getScrollY() <= v.getHeight()) {
                    // Scroll 'til label is at top
                    lSv.smoothScrollTo(0, Math.min(lSv.getChildAt(0).getHeight() - lSv.getHeight(), v.getTop()));
                } else {
                    // Reset scroller
                    lSv.smoothScrollTo(0, 0);
                }

            }
        };

        // Both views get the same listeners because either one may be the visible page.
        View lFlip = container.findViewById(R.id.gallery_detail_flip);
        lFlip.findViewById(R.id.gallery_detail_info_scroll).addOnLayoutChangeListener(lLayoutListener);
        lFlip.findViewById(R.id.gallery_detail_text).addOnLayoutChangeListener(lLayoutListener);
        lFlip.findViewById(R.id.gallery_detail_info_label).setOnClickListener(lInfoPopupListener);

        View lFlop = container.findViewById(R.id.gallery_detail_flop);
        lFlop.findViewById(R.id.gallery_detail_info_scroll).addOnLayoutChangeListener(lLayoutListener);
        lFlop.findViewById(R.id.gallery_detail_text).addOnLayoutChangeListener(lLayoutListener);
        lFlop.findViewById(R.id.gallery_detail_info_label).setOnClickListener(lInfoPopupListener);


        // Only the flip view is filled at first; flop stays hidden until the first swipe.
        getView(lPreviewPosition, lFlip, container);

        final SwipeContainer lSwipeContainer = (SwipeContainer) container.findViewById(R.id.gallery_swipe_container);
        // Swiping left advances to the next page and swiping right goes back.
        OnSwipeTouchListener lTouchListener = new OnSwipeTouchListener(container.getContext(), true, false) {
            @Override
            public void onSwipeLeft() {
                swipePageLeft(container.getContext(), container, lSwipeContainer);
            }

            @Override
            public void onSwipeRight() {
                swipePageRight(container.getContext(), container, lSwipeContainer);
            }
        };
        lSwipeContainer.setOnSwipeTouchListener(lTouchListener);

        final View lPreviewOverlayFlip = lFlip.findViewById(R.id.gallery_detail_preview_overlay);
        final View lPreviewOverlayFlop = lFlop.findViewById(R.id.gallery_detail_preview_overlay);

        // The overlays get their own listeners that also swipe. A single tap opens the buy flow
        // only while that overlay is visible, and the context must be an AbstractActivity.
        View.OnTouchListener lTapListener = new OnSwipeTouchListener(container.getContext(), true, false) {
            @Override
            public void onSwipeLeft() {
                swipePageLeft(container.getContext(), container, lSwipeContainer);
            }

            @Override
            public void onSwipeRight() {
                swipePageRight(container.getContext(), container, lSwipeContainer);
            }

            @Override
            public void onSingleTap() {
                if(lPreviewOverlayFlip.getVisibility() == View.VISIBLE) {
                    AbstractActivity lActivity = (AbstractActivity)lSwipeContainer.getContext();
                    lActivity.onBuyArticleClicked(lPreviewOverlayFlip);
                }
            }
        };

        lPreviewOverlayFlip.setOnTouchListener(lTapListener);

        View.OnTouchListener lTapListenerFlop = new OnSwipeTouchListener(container.getContext(), true, false) {
            @Override
            public void onSwipeLeft() {
                swipePageLeft(container.getContext(), container, lSwipeContainer);
            }

            @Override
            public void onSwipeRight() {
                swipePageRight(container.getContext(), container, lSwipeContainer);
            }

            @Override
            public void onSingleTap() {
                if(lPreviewOverlayFlop.getVisibility() == View.VISIBLE) {
                    AbstractActivity lActivity = (AbstractActivity)lSwipeContainer.getContext();
                    lActivity.onBuyArticleClicked(lPreviewOverlayFlop);
                }
            }
        };
        lPreviewOverlayFlop.setOnTouchListener(lTapListenerFlop);

        // The left arrow shows the previous page and the right arrow the next. Both arrows are
        // hidden when there are fewer than two pages.
        View lLeftSlide = container.findViewById(R.id.gallery_detail_left_slide);
        lLeftSlide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swipePageRight(container.getContext(), container, lSwipeContainer);
            }
        });
        lLeftSlide.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);

        View lRightSlide = container.findViewById(R.id.gallery_detail_right_slide);
        lRightSlide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swipePageLeft(container.getContext(), container, lSwipeContainer);
            }
        });
        lRightSlide.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Advances one page and wraps around: with 5 pages, position 4 goes to 0. It returns early
     * when disconnected, with fewer than two pages, or while both views are visible, which happens
     * only between swipePage showing the incoming view and the outgoing animation ending.
     */
    private void swipePageLeft(Context context, View pParent, View pSwipeContainer)
    {
        if (container == null || getCount() < 2) {
            return;
        }

        View lFlip = container.findViewById(R.id.gallery_detail_flip);
        View lFlop = container.findViewById(R.id.gallery_detail_flop);

        if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE) {
            return;
        }

        int lNextPosition = currentPosition + 1;

        if (lNextPosition >= getCount()) {
            lNextPosition = 0;
        }

        int lOldPosition = currentPosition;

        // Whichever view is visible becomes the outgoing one, and the other receives the next
        // page.
        if (lFlip.getVisibility() == View.VISIBLE) {
            flipPosition = lOldPosition;
            flopPosition = lNextPosition;
            swipePage(lFlip, lOldPosition, lFlop, lNextPosition, true);
        } else {
            flopPosition = lOldPosition;
            flipPosition = lNextPosition;
            swipePage(lFlop, lOldPosition, lFlip, lNextPosition, true);
        }
    }

    /**
     * Goes back one page and wraps around: with 5 pages, position 0 goes to 4. The same guards
     * apply as for swiping left.
     */
    private void swipePageRight(Context context, View pParent, View pSwipeContainer) {
        if (container == null || getCount() < 2) {
            return;
        }

        View lFlip = container.findViewById(R.id.gallery_detail_flip);
        View lFlop = container.findViewById(R.id.gallery_detail_flop);

        if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE) {
            return;
        }

        int lNextPosition = currentPosition - 1;

        if (lNextPosition < 0) {
            lNextPosition = getCount() - 1;
        }

        int lOldPosition = currentPosition;

        if (lFlip.getVisibility() == View.VISIBLE) {
            flipPosition = lOldPosition;
            flopPosition = lNextPosition;
            swipePage(lFlip, lOldPosition, lFlop, lNextPosition, false);
        } else {
            flopPosition = lOldPosition;
            flipPosition = lNextPosition;
            swipePage(lFlop, lOldPosition, lFlip, lNextPosition, false);
        }
    }

    /**
     * Touch events stay blocked from here until the outgoing animation ends. The incoming view is
     * filled and made visible now. The animations start only after its next layout, so they run on
     * measured views.
     */
    private void swipePage(final View pOutgoing, final int pOldPosition, final View pIncoming, final int pNewPosition, final boolean pToLeft) {
        final SwipeContainer lSwipeContainer = (SwipeContainer) container.findViewById(R.id.gallery_swipe_container);
        lSwipeContainer.setBlockTouchEvents(true);

        pIncoming.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener is one-shot: it removes itself so later layouts of the view do not
                // animate again.
                v.removeOnLayoutChangeListener(this);
                currentPosition = pNewPosition;

                AnimationAdapter lAnimationListener = new AnimationAdapter() {

                    @Override
                    public void onAnimationEnd(Animation pAnimation) {
                        // The finished outgoing view is hidden and reset to the placeholder image
                        // with no overlay, ready to be reused as the next incoming view.
                        pOutgoing.setVisibility(View.GONE);
                        ScaleFitImageView lImage = (ScaleFitImageView) pOutgoing.findViewById(R.id.gallery_detail_image);
                        lImage.setImageDrawable(pOutgoing.getResources().getDrawable(R.drawable.no_image));
                        lSwipeContainer.setBlockTouchEvents(false);

                        pOutgoing.findViewById(R.id.gallery_detail_preview_overlay).setVisibility(View.GONE);
                    }
                };

                if (pToLeft) {
                    TranslateAnimationUtils.moveOutToWest(pOutgoing, TranslateAnimationUtils.NONE, lAnimationListener);
                    TranslateAnimationUtils.moveInToWest(v, TranslateAnimationUtils.NONE, null);
                } else {
                    TranslateAnimationUtils.moveOutToEast(pOutgoing, TranslateAnimationUtils.NONE, lAnimationListener);
                    TranslateAnimationUtils.moveInToEast(v, TranslateAnimationUtils.NONE, null);
                }
            }
        });

        // The view is filled before it becomes visible, so the old page is never shown in it.
        getView(pNewPosition, pIncoming, container);

        View lScrollView = pIncoming.findViewById(R.id.gallery_detail_info_scroll);

        // ScrollView clamps the large negative offset to the top, so the new page's text starts at
        // its beginning.
        lScrollView.scrollBy(0, Integer.MIN_VALUE);

        pIncoming.setVisibility(View.VISIBLE);
    }

    /**
     * After this call both swipe methods return early; the listeners stay attached.
     */
    public void disconnect() {
        if (container != null) {
            BitmapCache.getInstance(container.getResources(), container.getContext().getMainLooper()).purge();
            container = null;
        }
    }

    /**
     * Refills each visible view with the position it recorded before the base notification runs.
     */
    @Override
    public void notifyDataSetChanged() {

        if (container != null) {
            // Update the visible views
            View lFlip = container.findViewById(R.id.gallery_detail_flip);

            if (lFlip.getVisibility() == View.VISIBLE) {
                getView(flipPosition, lFlip, container);
            }

            View lFlop = container.findViewById(R.id.gallery_detail_flop);

            if (lFlop.getVisibility() == View.VISIBLE) {
                getView(flopPosition, lFlop, container);
            }
        }

        super.notifyDataSetChanged();
    }

}
