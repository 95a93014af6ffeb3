package de.evlator.landapotheke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * ViewUtil, VerticalListView, SimpleGridView and GuidePostV2 read their styleables by index: each
 * index must land on the attr the XML sets, or the value is lost without a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleableTest {

	@Test
	public void styleableIndicesLandOnTheAttrsTheXmlSets() {
		// the arrays in the order the code reads them by index
		assertArrayEquals(new int[] { R.attr.captureClicks, R.attr.navigation, R.attr.overrideFont, R.attr.textShadow }, R.styleable.View);
		assertArrayEquals(new int[] { R.attr.evlDivider, R.attr.evlDividerDashed, R.attr.evlDividerHeight, R.attr.evlDividerHorPadding,
				R.attr.evlDividerLastItem, R.attr.evlItemLayout }, R.styleable.List);
		assertArrayEquals(new int[] { R.attr.gridColumns, R.attr.gridPaddingHor, R.attr.gridPaddingVer }, R.styleable.Grid);
		assertArrayEquals(new int[] { R.attr.guidepostClamp, R.attr.guidepostScrolledOut }, R.styleable.GuidePost);

		// and as inflated: the bottom bar's items (after the "more" button) carry their Navigation
		final Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
		final LayoutInflater lInflater = LayoutInflater.from(lActivity);
		final ViewGroup lBar = lInflater.inflate(R.layout.activity_main, null).findViewById(R.id.navigation);
		assertEquals(Navigation.values().length + 1, lBar.getChildCount());
		for (int i = 1; i < lBar.getChildCount(); i++)
			assertEquals(Navigation.values()[i - 1], lBar.getChildAt(i).getTag(R.id.menuItemTag));
		// the share panel clamps to the top and starts scrolled out (upwards)
		assertEquals(1, lInflater.inflate(R.layout.navigation_top_share, null).getScrollY());
	}
}
