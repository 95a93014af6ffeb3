/*
 * Presents one tip group's tips as list rows or tilted tiles, and as a swipeable detail gallery
 * built from two alternating pages. update picks its mode from the filter. A "tipId" filter, set
 * by showDetail, cuts the data to that one tip and opens its detail at once; any other filter
 * supplies the group id and keeps every tip. showTipDetail inflates the gallery and keeps its
 * container, and the swipe methods then animate between the flip and flop pages, sharing
 * currentPosition, flipPosition, flopPosition and container. Once clear or disconnect nulls the
 * container, swiping and refresh do nothing.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.SwipeContainer;
import de.evlator.landapotheke.ui.TextViewPreview;
import de.evlator.landapotheke.ui.animation.AnimationAdapter;
import de.evlator.landapotheke.ui.animation.TranslateAnimationUtils;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.support.EntityListItem;
import de.evlator.landapotheke.ui.util.OnSwipeTouchListener;
import de.evlator.util.Helper;

import dalvodex.landapotheke.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class TipAdapter extends BaseAdapter<Tip>
{
	/**
	 * Id of the tip opened through a "tipId" filter, 0 otherwise. While it is nonzero, detail
	 * pages push no history item and onShow narrows the data to the shown tip; clear resets it.
	 */
	private int			tipId;
	private TipGroup	tipGroup;

	/**
	 * Item indexes last assigned to the flip and flop pages; showTipDetail sets flop to -1 while
	 * only the flip page has content.
	 */
	private int			flipPosition;
	private int			flopPosition;
	/**
	 * Index of the tip shown in the gallery; a swipe updates it only once the incoming page has
	 * been laid out.
	 */
	private int			currentPosition;
	/**
	 * Gallery swipe container while the detail view is shown, null otherwise; the swipe and
	 * refresh methods return early when it is null.
	 */
	private ViewGroup	container;

	@Override
	public void update(Context aContext, JSONObject aOverviewData, Header aHeader)
	{
		if (aOverviewData != null)
		{
			tipGroup = new TipGroup(aOverviewData, aHeader);

			if ("tipId".equals(filter.urlParam))
			{
				update(aOverviewData.optJSONArray("tips"), aHeader);

				if (data != null)
				{
					// filter.value must parse as an int, or parseInt throws. With value "7" and
					// tips 3, 7 and 9, data becomes just tip 7, tipId becomes 7 and its detail
					// opens; with no match the data is emptied.
					Entity lEntity = findEntityById(data, Integer.parseInt(filter.value), false);
					if (lEntity != null)
					{
						data = new Entity[] { lEntity };
						tipId = lEntity.id;
						showTipDetail(aContext, (Tip)lEntity);
					}
					else
					{
						data = Entity.EMPTY;
					}
				}
			}
			else
			{
				// In group mode the filter value overrides the id parsed from the overview, and
				// the group name labels the history entry before the tips are loaded.
				tipGroup.id = Integer.parseInt(filter.value);

				MainActivity lActivity = (MainActivity)aContext;
				lActivity.updateHistoryStartDetailLabel(tipGroup.name);
				lActivity.showMenu(tipGroup);

				update(aOverviewData.optJSONArray("tips"), aHeader);
			}
		}
	}

	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder aBuilder)
	{
		return aBuilder.appendEncodedPath("gettipgroup");
	}

	@Override
	protected Tip createEntity(JSONObject aObject, Header aHeader)
	{
		return new Tip(aObject, aHeader);
	}

	@Override
	protected Tip[] createEntityArray(int aSize)
	{
		return new Tip[aSize];
	}

	@Override
	protected int getEntityCodePrefix()
	{
		return 18;
	}

	public TipAdapter(CartInfoStore aCartInfoStore)
	{
		super(aCartInfoStore);
	}

	/**
	 * Must match the layout choice in getView: tips without an image URL use the imageless row,
	 * others the tile.
	 */
	@Override
	public int getBridgedItemViewLayoutResource(int position)
	{
		Tip lTip = getItem(position);
		if (lTip.imageUrl == null)
		{
			return R.layout.item_list_entity_item_no_image;
		}
		return R.layout.item_entity_tile;
	}

	@Override
	public View getView(int position, View aConvertView, ViewGroup aParent)
	{
		return getView(position, aConvertView, aParent, false);
	}

	public View getView(int aPosition, View aConvertView, ViewGroup aParent, boolean setActivePosition)
	{
		View lParent = aParent != null ? aParent : aConvertView;
		final Context lContext = lParent.getContext();
		Tip lTip = getItem(aPosition);

		View lConvertView = aConvertView;
		boolean lImageless,detailMode;

		if (lTip.imageUrl == null)
		{
			if (lConvertView == null)
			{
				lConvertView = (EntityListItem)View.inflate(lContext, R.layout.item_list_entity_item_no_image, null);
			}
			lImageless = true;
		}
		else
		{
			if (lConvertView == null)
			{
				lConvertView = View.inflate(lContext, R.layout.item_entity_tile, null);
			}
			lImageless = false;
		}

		// Assignment, not comparison: detailMode takes setActivePosition. In detail mode the tip
		// is stored as known under "getTip?id=<id>". The label reads e.g. tip 2 of 5 via
		// history_tip when more than one tip is loaded, or just the name otherwise.
		if (detailMode = setActivePosition)
		{
			try
			{
				ApoSQLiteHelper.GetInstance().setStatusKnown("getTip?id=" + lTip.id, null);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			lTip.isKnown = true;

			MainActivity lActivity = (MainActivity)lContext;
			String lLabel = getCount() > 1 ? lActivity.getString(R.string.history_tip, aPosition + 1, getCount(), lTip.name) : lTip.name;

			// A history item is pushed only when browsing a group, not for a tip opened by id
			// (tipId nonzero).
			if (tipId == 0)
			{
				HistoryItem<?, ?> lHistoryItem = new HistoryItem<Tip, Void>(HistoryItem.HistoryType.TIP, lTip, lLabel);
				lActivity.pushHistoryItem(lHistoryItem);
			}

			lActivity.updateHistoryStartDetailLabel(lLabel);
			lActivity.showMenu(lTip);
		}
		else
		{
			// Only list rows get the bridge click listener; detail pages are moved by swipes and
			// the slide buttons.
			lConvertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
		}

		lConvertView.setTag(lTip);

		if (imageMode) // tilt tiles alternately
		{
			lConvertView.setPivotY(0.0f);

			// Positions 0 to 3 get -2, +2, +2 and -2 degrees, and then the pattern repeats; pivot
			// Y 0 rotates about the top edge.
			switch (aPosition % 4)
			{
				case 0:
				case 3:
					lConvertView.setPivotX(1.0f);
					lConvertView.setRotation(-2.0f);
					break;
				case 1:
				case 2:
				default:
					lConvertView.setPivotX(0.0f);
					lConvertView.setRotation(2.0f);
			}
		}

		TextView lText = (TextView)lConvertView.findViewById(R.id.entity_text);

		if (lText != null)
		{
			lText.setText(lTip.name);
			// The known colour applies only to list rows; a detail page always uses the dark text
			// colour.
			if (!detailMode && lTip.isKnown)
				lText.setTextColor(lContext.getResources().getColor(R.color.textcolor_item_known));
			else
				lText.setTextColor(lContext.getResources().getColor(R.color.text_dark));
		}

		TextViewPreview lDescription = (TextViewPreview)lConvertView.findViewById(R.id.entity_description);
		// Whether the tip is free decides preview mode for the description and whether the buy
		// button and buy view show. The text goes from BB code to HTML to spans, and
		// LinkMovementMethod makes its links tappable.
		boolean lFree = lTip.isFree(lContext, this);
		if (lDescription != null)
		{
			lDescription.setText((SpannableStringBuilder)Html.fromHtml(Helper.bbCodeToHtml(lTip.text)));
			lDescription.setMovementMethod(LinkMovementMethod.getInstance());
			lDescription.setIsPreview(!lFree);

			View lBuyButton = lConvertView.findViewById(R.id.buy_article_button);
			if (lBuyButton != null)
			{
				lBuyButton.setVisibility(lFree ? View.GONE : View.VISIBLE);
				lBuyButton.setTag(lTip);
			}
		}

		View lBuyView = lConvertView.findViewById(R.id.entity_buy);
		if (lBuyView != null)
			lBuyView.setVisibility(lFree ? View.GONE : View.VISIBLE);

		ScaleFitImageView lImage = (ScaleFitImageView)lConvertView.findViewById(R.id.entity_image);
		if (lImage != null)
		{
			lImage.setImageDrawable(getEntityImage(lContext, lTip, lImage.getDrawable()));
		}

		View lBackground = lConvertView.findViewById(R.id.entity_tile);
		// Imageless rows show the free state through the arrow icon, tiles through their
		// background shadow.
		if (lImageless)
		{
			ImageView lArrow = (ImageView)lConvertView.findViewById(R.id.entity_arrow);
			if (lArrow != null)
			{
				lArrow.setImageResource(lTip.isFree(lContext, this) ? R.drawable.arrow_right_green : R.drawable.button_info);
			}
		}
		else if (lBackground != null)
		{
			lBackground.setBackgroundResource(lTip.isFree(lContext, this) ? R.drawable.shadow : R.drawable.shadow_buy);
		}

		View lFavorite = lConvertView.findViewById(R.id.entity_favorite);
		if (lFavorite != null)
		{
			lFavorite.setOnClickListener(ONCLICK_FAVORITE_REMOVE_LISTENER);
			lFavorite.setTag(lTip);
		}

		return lConvertView;
	}

	@Override
	protected void onShow(Context aContext, Entity<Tip> aObject)
	{
		// Both branches open the detail. Outside image mode, or for a tip opened by id, the data
		// is first cut to the one tip, so the gallery holds only that tip.
		if (imageMode && tipId == 0)
		{
			showTipDetail(aContext, (Tip)aObject);
		}
		else
		{
			data = new Entity[] { aObject };
			showTipDetail(aContext, (Tip)aObject);
		}
	}

	private void connectToView(final View aContainer)
	{
		// gallery pager requires no connection
	}

	public void showTipDetail(Context aContext, Tip aTip)
	{
		// imageMode is cleared first so the pages bound below are not tilted.
		imageMode = false;

		MainActivity lActivity = (MainActivity)aContext;

		currentPosition = getItemPosition(aTip);

		// disconnect old if not done earlier
		if (container != null)
		{
			disconnect();
		}

		lActivity.showView(R.layout.view_tips);

		container = (ViewGroup)lActivity.getContentArea().findViewById(R.id.gallery_swipe_container);

		currentPosition = flipPosition = getItemPosition(aTip);
		flopPosition = -1;

		View lFlip = container.findViewById(R.id.gallery_detail_flip);

		// The flip page is bound in detail mode, which marks the tip known and updates the history
		// label and menu.
		getView(currentPosition, lFlip, container, true);

		SwipeContainer lContainer = (SwipeContainer)container.findViewById(R.id.gallery_swipe_container);
		lContainer.setOnSwipeTouchListener(new OnSwipeTouchListener(container.getContext(),true,false)
		{
			@Override
			public void onSwipeLeft()
			{
				swipePageLeft(container.getContext(), container, lContainer);
			}

			@Override
			public void onSwipeRight()
			{
				swipePageRight(container.getContext(), container, lContainer);
			}
		});

		// Each of the two pages has its own left and right slide buttons. Left goes to the
		// previous tip (swipePageRight) and right to the next (swipePageLeft); all four are hidden
		// when there are fewer than two tips.
		View lButton = container.findViewById(R.id.gallery_detail_flip).findViewById(R.id.tip_detail_left_slide);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swipePageRight(container.getContext(), container, lContainer);
			}
		});
		lButton.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);
		lButton = container.findViewById(R.id.gallery_detail_flop).findViewById(R.id.tip_detail_left_slide);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swipePageRight(container.getContext(), container, lContainer);
			}
		});
		lButton.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);

		lButton = container.findViewById(R.id.gallery_detail_flip).findViewById(R.id.tip_detail_right_slide);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swipePageLeft(container.getContext(), container, lContainer);
			}
		});
		lButton.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);
		lButton = container.findViewById(R.id.gallery_detail_flop).findViewById(R.id.tip_detail_right_slide);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swipePageLeft(container.getContext(), container, lContainer);
			}
		});
		lButton.setVisibility(getCount() < 2 ? View.GONE : View.VISIBLE);
	}


	private void swipePageLeft(Context aContext, View parent, View swipeContainer)
	{
		if (container == null || getCount() < 2)
			return;

		View lFlip = container.findViewById(R.id.gallery_detail_flip);
		View lFlop = container.findViewById(R.id.gallery_detail_flop);

		// Both pages visible means a swipe is still animating, since the outgoing page is hidden
		// only when its animation ends.
		if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE)
		{
			return; // animation already running!
		}

		int lOldPos = currentPosition;
		// Moves to the next tip with wrap-around: with 5 tips, position 4 goes to 0.
		int lNextPos = currentPosition + 1;
		if (lNextPos >= getCount())
			lNextPos = 0;

		// Whichever page is visible becomes the outgoing one, and the other page receives the next
		// tip.
		if (lFlip != null && lFlip.getVisibility() == View.VISIBLE)
		{
			flipPosition = lOldPos;
			flopPosition = lNextPos;
			swipePage(lFlip, lOldPos, lFlop, lNextPos, true);
		}
		else
		{
			flopPosition = lOldPos;
			flipPosition = lNextPos;
			swipePage(lFlop, lOldPos, lFlip, lNextPos, true);
		}
	}

	private void swipePageRight(Context aContext, View parent, View swipeContainer)
	{
		if (container == null || getCount() < 2)
			return;

		View lFlip = container.findViewById(R.id.gallery_detail_flip);
		View lFlop = container.findViewById(R.id.gallery_detail_flop);

		if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE)
		{
			return; // animation already running!
		}

		int lOldPos = currentPosition;
		// Moves to the previous tip with wrap-around: with 5 tips, position 0 goes to 4.
		int lNextPos = currentPosition - 1;
		if (lNextPos < 0)
			lNextPos = getCount() - 1;

		if (lFlip != null && lFlip.getVisibility() == View.VISIBLE)
		{
			flipPosition = lOldPos;
			flopPosition = lNextPos;
			swipePage(lFlip, lOldPos, lFlop, lNextPos, false);
		}
		else
		{
			flopPosition = lOldPos;
			flipPosition = lNextPos;
			swipePage(lFlop, lOldPos, lFlip, lNextPos, false);
		}
	}

	/**
	 * Rebinds whichever page is visible at currentPosition; it is skipped mid-animation and when
	 * no tips are loaded.
	 */
	private void refreshCurrentPage()
	{
		if (container == null || getCount() < 1)
			return;

		View lFlip = container.findViewById(R.id.gallery_detail_flip);
		View lFlop = container.findViewById(R.id.gallery_detail_flop);

		if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE)
		{
			return;
		}
		if (lFlip != null && lFlip.getVisibility() == View.VISIBLE)
		{
			getView(currentPosition, lFlip, container, true);
		}
		else
		{
			getView(currentPosition, lFlop, container, true);
		}
	}

	private void swipePage(final View outgoing, final int oldPos, final View incoming, final int newPos, final boolean toLeft)
	{
		final SwipeContainer lSwipeContainer = (SwipeContainer)container.findViewById(R.id.gallery_swipe_container);
		// Touches stay blocked from here until the outgoing animation ends.
		lSwipeContainer.setBlockTouchEvents(true);

		// The listener is added before the page is bound and made visible, so the layout that
		// follows starts the animations. It removes itself so it fires once per swipe.
		incoming.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				v.removeOnLayoutChangeListener(this);

				currentPosition = newPos;

				AnimationAdapter lAnimationAdapter = new AnimationAdapter()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						outgoing.setVisibility(View.GONE);
						lSwipeContainer.setBlockTouchEvents(false);
					}
				};

				if (toLeft)
				{
					TranslateAnimationUtils.moveOutToWest(outgoing, TranslateAnimationUtils.NONE, lAnimationAdapter);
					TranslateAnimationUtils.moveInToWest(v, TranslateAnimationUtils.NONE, null);
				}
				else
				{
					TranslateAnimationUtils.moveOutToEast(outgoing, TranslateAnimationUtils.NONE, lAnimationAdapter);
					TranslateAnimationUtils.moveInToEast(v, TranslateAnimationUtils.NONE, null);
				}
			}
		});

		// Binding in detail mode marks the incoming tip known and updates history. Scroll is reset
		// so the new tip starts at its top.
		getView(newPos, incoming, container, true);
		incoming.setVisibility(View.VISIBLE);
		incoming.setScrollY(0);
	}


	/**
	 * Starts a single-tip load: the content area is cleared and progress shown, and the "tipId"
	 * filter makes update open the detail once data arrives.
	 */
	public static void showDetail(Context aContext, int aId)
	{
		MainActivity lActivity = (MainActivity)aContext;
		lActivity.clearContentArea();
		lActivity.showProgress(true);

		AdapterFactory lFactory = AdapterFactory.getInstance(aContext);
		TipAdapter lTipAdapter = lFactory.getTipAdapter();
		lTipAdapter.setFilter(new EntityFilter("tipId", Integer.toString(aId)));
		lTipAdapter.triggerSync(aContext, false);
	}

	@Override
	public void clear()
	{
		// Resetting tipId and container returns the adapter to group mode with no gallery
		// attached.
		super.clear();
		tipId = 0;
		container = null;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		if (container != null)
			refreshCurrentPage();
	}

	/**
	 * Dropping the container makes swipes, slide buttons and refresh return early.
	 */
	public void disconnect()
	{
		if (container != null)
		{
			container = null;
		}
	}
}
