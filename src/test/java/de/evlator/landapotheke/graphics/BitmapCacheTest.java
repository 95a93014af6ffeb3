package de.evlator.landapotheke.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The picture cache the list and page tiles rest on: what its drawables show for given bounds, and
 * what a purged picture shows once it is loaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	private final BitmapCache aCache = new BitmapCache(RuntimeEnvironment.getApplication().getResources(), Looper.getMainLooper());

	@After
	public void tearDown() {
		aCache.destroy();
	}

	@Test
	public void drawablesShowThePictureAtMovedAndResizedBounds() throws Exception {
		// a plain picture first at its own size moved off the corner, then stretched
		final Drawable lPlain = aCache.acquire(png("plain", 4, 0, 4, Color.RED), BitmapCache.FLAG_IMMEDIATE);
		lPlain.setBounds(2, 2, 6, 6);
		assertEquals(Color.RED, draw(lPlain).getPixel(2, 2));
		lPlain.setBounds(0, 0, 8, 8);
		assertEquals(Color.RED, draw(lPlain).getPixel(1, 1));

		// a cropped picture at its crop size shows its visible part at the bounds
		final Drawable lCropped = aCache.acquire(png("cropped", 6, 3, 2, Color.BLUE), BitmapCache.FLAG_CROP);
		assertEquals(2, lCropped.getIntrinsicWidth());
		lCropped.setBounds(1, 1, 3, 3);
		assertEquals(Color.BLUE, draw(lCropped).getPixel(1, 1));
	}

	@Test
	public void purgedPaddedPictureIsPaddedAgainOnReload() throws Exception {
		aCache.aPad = 1;
		final File lFile = png("padded", 2, 0, 2, Color.GREEN);
		Drawable lPadded = aCache.acquire(lFile, BitmapCache.FLAG_PAD);
		aCache.release(lPadded);
		assertTrue(aCache.purge(false));

		lPadded = aCache.acquire(lFile, BitmapCache.FLAG_PAD);
		assertEquals(4, lPadded.getIntrinsicWidth());
		lPadded.setBounds(0, 0, 4, 4);
		final Bitmap lShown = draw(lPadded);
		assertNotEquals(Color.GREEN, lShown.getPixel(0, 0));
		assertEquals(Color.GREEN, lShown.getPixel(1, 1));
	}

	/** A transparent square picture of the size with an opaque square of the colour at (pAt, pAt). */
	private static File png(final String pName, final int pSize, final int pAt, final int pColored, final int pColor) throws Exception {
		final Bitmap lBitmap = Bitmap.createBitmap(pSize, pSize, Bitmap.Config.ARGB_8888);
		lBitmap.eraseColor(Color.TRANSPARENT);
		for (int y = pAt; y < pAt + pColored; y++)
			for (int x = pAt; x < pAt + pColored; x++) lBitmap.setPixel(x, y, pColor);
		final File lFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), pName + ".png");
		try (FileOutputStream lOut = new FileOutputStream(lFile)) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		return lFile;
	}

	private static Bitmap draw(final Drawable pDrawable) {
		final Bitmap lBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		pDrawable.draw(new Canvas(lBitmap));
		return lBitmap;
	}
}
