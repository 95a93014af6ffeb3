/*
 * Static helpers for view trees: depth-first searches by tag or class, upward searches by class,
 * id or tag, handling of custom XML attributes, text shadows and asset fonts, inflation of
 * ViewStubs, and measuring. The attribute parsing sends font overrides to TypefaceCache and
 * navigation codes to the Navigation values. The lookup helpers inflate a ViewStub in place and
 * pass on its visibility, background, id and an optional adapter to the view that replaces it. The
 * measure helpers turn layout params into measure specs.
 */
package de.evlator.landapotheke.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.landapotheke.ui.IViewMaxSize;
import de.evlator.landapotheke.ui.navigation.Navigation;

import dalvodex.landapotheke.R;

import java.util.Collection;
import java.util.LinkedList;

public class ViewUtil {

	/**
	 * This listener reports every touch event as consumed. A view that has it passes no touches to
	 * the views beneath it, and its own onTouchEvent handling, and with it clicks, is skipped.
	 */
	private static View.OnTouchListener clickThroughEater = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {

			return true;
		}
	};

	private ViewUtil() {

	}

	/**
	 * Searches depth-first in pre-order, starting with the view itself. Tags are compared by
	 * identity, not with equals, and a null tag never matches.
	 */
	public static View findViewByTag(final View view, final int key, final Object tag) {

		if (tag == null) {

			return null;
		}

		// first check if we match
		if (view.getTag(key) == tag) {

			return view;
		}

		// otherwise search the children
		if (view instanceof ViewGroup) {

			final ViewGroup root = (ViewGroup) view;
			for (int x = 0, li = root.getChildCount(); x < li; x++) {

				final View v = findViewByTag(root.getChildAt(x), key, tag);
				if (v != null) {

					return v;
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View view, final Class<T> cls) {

		if (cls.isInstance(view)) {

			return (T) view;
		}

		if (view instanceof ViewGroup) {

			final ViewGroup root = (ViewGroup) view;
			for (int x = 0, li = root.getChildCount(); x < li; x++) {

				final T v = findViewByClass(root.getChildAt(x), cls);
				if (v != null) {

					return v;
				}
			}
		}

		return null;
	}

	/**
	 * Collects matches in tree order. Children of a matching view are not searched, so a match
	 * nested inside another match is not returned.
	 */
	public static <T> Collection<T> findViewsByClass(final View view, final Class<T> cls) {

		final LinkedList<T> ll = new LinkedList<T>();
		ViewUtil.findViewsByClass(view, cls, ll);

		return ll;
	}

	private static <T> void findViewsByClass(final View view, final Class<T> cls, final Collection<T> list) {

		if (cls.isInstance(view)) {

			list.add(cls.cast(view));
		}
		else if (view instanceof ViewGroup) {

			final ViewGroup root = (ViewGroup) view;
			for (int x = 0, li = root.getChildCount(); x < li; x++) {

				findViewsByClass(root.getChildAt(x), cls, list);
			}
		}
	}

	/**
	 * The view itself is checked first, and the walk stops at the first ancestor that is not a
	 * View. It returns null if nothing matches.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findParentViewByClass(View view, final Class<T> cls) {

		while (view != null && cls.isInstance(view) == false) {

			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}

		return (T) view;
	}

	public static View findParentViewById(View view, final int id) {

		while (view != null && view.getId() != id) {

			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}

		return view;
	}

	/**
	 * Reads the custom attributes from a constructor's AttributeSet. Both arrays of attributes are
	 * recycled after use, and a null view or AttributeSet does nothing.
	 */
	public static void parseAttributes(final View view, final AttributeSet attrs, final int defStyle) {

		if (attrs == null || view == null) {

			return;
		}

		final Context ctx = view.getContext();

		// check for maxsize attributes
		if (view instanceof IViewMaxSize) {

			final TypedArray a = ctx.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth,
					android.R.attr.maxHeight });

			((IViewMaxSize) view).setMaxWidth(a.getDimensionPixelSize(0, -1));
			((IViewMaxSize) view).setMaxHeight(a.getDimensionPixelSize(1, -1));

			a.recycle();
		}

		final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.View);

		// capture clicks (no pass through to lower views)
		if (a.getBoolean(R.styleable.View_captureClicks, false)) {

			view.setOnTouchListener(clickThroughEater);
		}

		// add general navigation metadata to the views

		// - a menu item target
		final int navigationCode = a.getInt(R.styleable.View_navigation, -1);
		// The attribute value is used as an ordinal into Navigation.values(), and -1 (absent)
		// skips this block.
		if (navigationCode >= 0) {

			final Navigation navigation = Navigation.values()[navigationCode];

			view.setTag(R.id.menuItemTag, navigation);
			view.setContentDescription(ctx.getString(navigation.labelResId));

			if (view instanceof TextView) {

				((TextView) view).setText(navigation.labelResId);
			}
		}

		// - a text shadow
		if (a.getBoolean(R.styleable.View_textShadow, false)) {

			if (view instanceof TextView) {

				enableShadow((TextView) view);
			}
		}

		// - a font override
		final String font = a.getString(R.styleable.View_overrideFont);
		if (font != null) {

			if (view instanceof TextView) {

				setFont((TextView) view, font);
			}
		}

		a.recycle();
	}

	public static void enableShadow(final TextView view) {

		final Context ctx = view.getContext();

		// - calculate constant sizes
		final float density = ctx.getResources().getDisplayMetrics().density;

		// The sizes are given in dp and converted to pixels. At density 2.0 the radius is 8 px and
		// both offsets are 4 px.
		final float radius = density * 4;
		final float shadowOffset = density * 2;

		// - apply the shadow
		view.setShadowLayer(radius, shadowOffset, shadowOffset, ctx.getResources().getColor(android.R.color.black));
	}

	public static void enableShadow(final View view, final Paint paint) {
		final Context ctx = view.getContext();

		// - calculate constant sizes
		final float density = ctx.getResources().getDisplayMetrics().density;

		final float radius = density * 4;
		final float shadowOffset = density * 2;

		// - apply the shadow
		paint.setShadowLayer(radius, shadowOffset, shadowOffset, ctx.getResources().getColor(android.R.color.black));
	}

	public static void setFont(final TextView view, final String font) {

		// The view keeps its current style, so the cache is asked for the same style in the new
		// font. With no typeface set, NORMAL is used.
		final int style = view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL;

		view.setTypeface(TypefaceCache.getAssetTypeface(view.getContext(), font, style));
	}

	public static View findInflatedViewById(final View parentView, final int layoutID) {

		return findInflatedViewById(parentView, layoutID, null);
	}

	public static View findInflatedViewById(final View parentView, final int layoutID, final Adapter adapter) {

		final View view = parentView.findViewById(layoutID);

		return mangleInflatedViewById(view, layoutID, adapter);
	}

	public static View findInflatedViewById(final Activity activity, final int layoutID) {

		return findInflatedViewById(activity, layoutID, null);
	}

	public static View findInflatedViewById(final Activity activity, final int layoutID, final Adapter adapter) {

		final View view = activity.findViewById(layoutID);

		return mangleInflatedViewById(view, layoutID, adapter);
	}

	/**
	 * Inflating a ViewStub puts the inflated view in the stub's place. The stub's visibility and
	 * background are copied over so the new view looks the same as the stub was set up. Any other
	 * view is returned unchanged.
	 */
	private static View mangleInflatedViewById(final View view, final int layoutID, final Adapter adapter) {

		if (view instanceof ViewStub) {

			final int visibility = view.getVisibility();
			final Drawable background = view.getBackground();

			final View v = ((ViewStub) view).inflate();
			if (v != null) {

				v.setVisibility(visibility);

				if (background != null) {

					v.setBackgroundDrawable(background);
				}

				// Giving an id-less view the stub's id means later findViewById calls with the
				// same id find the inflated view.
				if (v.getId() == View.NO_ID) {

					v.setId(layoutID);
				}

				if (adapter != null) {

					if (v instanceof AdapterView<?>) {

						((AdapterView) v).setAdapter(adapter);
					}
					else {

						try {

							// Finds a public setAdapter whose one parameter takes the adapter, also
							// when declared as an interface or superclass. Any failure is only printed.
							java.lang.reflect.Method lSetAdapter = null;
							// When several setAdapter overloads accept the adapter, the one that
							// comes last in getMethods() is used.
							for (final java.lang.reflect.Method m : v.getClass().getMethods()) {
								if (m.getName().equals("setAdapter") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(adapter)) {
									lSetAdapter = m;
								}
							}
							if (lSetAdapter == null) {
								throw new NoSuchMethodException(v.getClass().getName() + ".setAdapter");
							}
							lSetAdapter.invoke(v, adapter);

						} catch (final Throwable t) {

							t.printStackTrace();
						}
					}
				}
			}

			return v;
		}

		return view;
	}

	public static View findParentViewByTag(View view, final Object tag) {

		while (view != null && view.getTag() != tag) {

			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}

		return view;
	}

	/**
	 * Falls back to the measured height while the view has not been laid out yet. A null view
	 * gives 0.
	 */
	public static int getHeight(final View view) {

		if (view != null) {

			int height = view.getHeight();

			if (height <= 0) {

				height = view.getMeasuredHeight();
			}

			return height;
		}

		return 0;
	}

	/**
	 * Only measures when there is no laid-out height, using the given width and height as limits.
	 */
	public static int getHeight(final View view, final int width, final int height) {

		if (view != null) {

			int h = view.getHeight();

			if (h <= 0) {

				ViewUtil.measure(view, width, height);

				h = view.getMeasuredHeight();
			}

			return h;
		}

		return 0;
	}

	public static void measure(final View view, final int width, final int height) {

		final ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {

			view.measure(prepareMeasureSpec(width, params.width), prepareMeasureSpec(height, params.height));
		}
		else {

			view.measure(prepareMeasureSpec(width, ViewGroup.LayoutParams.WRAP_CONTENT),
					prepareMeasureSpec(height, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Builds a measure spec from a layout-params size. WRAP_CONTENT gives at most value,
	 * MATCH_PARENT gives exactly value, and a fixed size gives exactly that size, so width 480
	 * with params.width 100 yields EXACTLY 100. Any other negative size gives UNSPECIFIED.
	 */
	public static int prepareMeasureSpec(final int value, final int size) {

		if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {

			return View.MeasureSpec.makeMeasureSpec(value, View.MeasureSpec.AT_MOST);
		}
		else if (size == ViewGroup.LayoutParams.MATCH_PARENT) {

			return View.MeasureSpec.makeMeasureSpec(value, View.MeasureSpec.EXACTLY);
		}
		else if (size >= 0) {

			return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		}

		return View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED);
	}

	public static View[] getViews(final ViewGroup grp) {

		return ViewUtil.getViews(grp, 0);
	}

	/**
	 * Returns the children from index ofs on. It returns null, not an empty array, when ofs is not
	 * below the child count.
	 */
	public static View[] getViews(final ViewGroup grp, final int ofs) {

		if (grp.getChildCount() > ofs) {

			final View[] v = new View[grp.getChildCount() - ofs];

			for (int x = 0; x < v.length; x++) {

				v[x] = grp.getChildAt(x + ofs);
			}

			return v;
		}

		return null;
	}

	/**
	 * The identifier is stored as the plain view tag, which findParentViewByTag matches by
	 * identity.
	 */
	public static View creatematrixButton(Context context, String title, String identifier, boolean enabled,
			View.OnClickListener clickListener) {
		TextView button = new TextView(context);
		button.setText(title);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
		button.setEnabled(enabled);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundColor(context.getResources().getColor(R.color.text_shadow));
		button.setTag(identifier);
		button.setOnClickListener(clickListener);
		enableShadow(button);

		// The bold default typeface makes setFont ask for the BOLD style of "arial_bold". That
		// means a file named arial_bold_bold., or else the normal slot filled by arial_bold.
		// files.
		setFont(button, "arial_bold");
		return button;

	}
}
