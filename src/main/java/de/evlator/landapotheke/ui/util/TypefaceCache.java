/*
 * Loads font typefaces from the app's assets by a lower-cased name plus a style (normal, bold,
 * italic or bold-italic) and caches them per application context. The font directories are chosen
 * by screen density and listed lazily, and files named name., name_bold., name_italic. and
 * name_bold_italic. fill the four style slots. A style that has no file is filled on request from
 * a related style, and the result is stored so later calls return it directly. Fonts are only
 * reached through the static lookup method, which builds the per-context data on first use.
 */
package de.evlator.landapotheke.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypefaceCache {

	/**
	 * Per-context state: the loaded style arrays by font name and the ordered font directories,
	 * whose file lists start out null.
	 */
	private static class AssetTypefaceData {

		/**
		 * Each value is indexed by the Typeface style constant (0 to 3), or is null when no file
		 * was found for that name.
		 */
		LinkedHashMap<String, Typeface[]> fonts = new LinkedHashMap<String, Typeface[]>();
		/* Map<String (path), String[] (file)> */
		LinkedHashMap<String, String[]> dirs = new LinkedHashMap<String, String[]>();

		public AssetTypefaceData(final Context ctx) {

			// The set keeps the first insertion order, so adding a name again does not move it.
			// For dpi 320 the order becomes fonts-xhdpi, fonts-hdpi, fonts-mdpi, fonts-ldpi,
			// fonts, fonts-xxhdpi, which puts the device's density first, then lower densities,
			// then higher ones.
			final LinkedHashSet<String> tmp = new LinkedHashSet<String>();

			final int dpi = ctx.getResources().getDisplayMetrics().densityDpi;
			if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {

				tmp.add("fonts-xxhdpi");
			}
			if (dpi >= DisplayMetrics.DENSITY_XHIGH) {

				tmp.add("fonts-xhdpi");
			}
			if (dpi >= DisplayMetrics.DENSITY_TV) {

				tmp.add("fonts-hdpi");
			}
			if (dpi >= DisplayMetrics.DENSITY_MEDIUM) {

				tmp.add("fonts-mdpi");
			}

			tmp.add("fonts-ldpi");

			tmp.add("fonts");

			tmp.add("fonts-mdpi");
			tmp.add("fonts-hdpi");
			tmp.add("fonts-xhdpi");
			tmp.add("fonts-xxhdpi");

			final AssetManager am = ctx.getAssets();
			if (am != null) {

				try {

					final String[] lst = am.list("");
					if (lst != null) {

						// Only directories that exist at the top level of the assets stay, still
						// in preference order. The null values mark directories that have not been
						// listed yet.
						tmp.retainAll(Arrays.asList(lst));

						for (final String path : tmp) {

							dirs.put(path, null);
						}
					}

				} catch (final IOException e) {

				}
			}
		}
	}

	/**
	 * The map is keyed by the application context, so every Activity of one app shares the same
	 * cache.
	 */
	private static WeakHashMap<Context, AssetTypefaceData> assetFonts = new WeakHashMap<Context, AssetTypefaceData>();

	private TypefaceCache() {

	}

	public static Typeface getAssetTypeface(final Context ctx, final String fontname, final int style) {

		// The style must be one of the four Typeface constants, because it is used directly as an
		// array index below.
		if (fontname == null || style < Typeface.NORMAL || style > Typeface.BOLD_ITALIC || fontname.length() == 0) {

			Log.e(TypefaceCache.class, String.format("wrong call - %s [%s]%n", fontname,
					style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold"
							: style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic"
									: "unknown"));

			return null;
		}

		AssetTypefaceData data = assetFonts.get(ctx.getApplicationContext());
		if (data == null) {

			assetFonts.put(ctx.getApplicationContext(), data = new AssetTypefaceData(ctx));
		}

		// Names are compared in lower case with a fixed locale, both here and against the asset
		// file names.
		final String lc = fontname.toLowerCase(Locale.ENGLISH);

		// A name that is already in the map has already been searched. A null array means that
		// search found no files.
		if (data.fonts.containsKey(lc)) {

			final Typeface[] fnt = data.fonts.get(lc);
			if (fnt != null) {

				if (fnt[style] != null) {

					return fnt[style];
				}

				// 'adaptions' for missing styles
				if (style == Typeface.BOLD_ITALIC) {

					if (fnt[Typeface.ITALIC] != null) {

						Log.w(TypefaceCache.class, "no " + lc + " [bold-italic] - using " + lc + " [italic]");

						return (fnt[Typeface.BOLD_ITALIC] = fnt[Typeface.ITALIC]);
					}
					else if (fnt[Typeface.NORMAL] != null) {

						Log.w(TypefaceCache.class, "no " + lc + " [bold-italic] - using " + lc + " [normal]");

						return (fnt[Typeface.BOLD_ITALIC] = fnt[Typeface.NORMAL]);
					}
					else if (fnt[Typeface.BOLD] != null) {

						Log.w(TypefaceCache.class, "no " + lc + " [bold-italic] - using " + lc + " [bold]");

						return (fnt[Typeface.BOLD_ITALIC] = fnt[Typeface.BOLD]);
					}
				}
				else if (style == Typeface.BOLD && fnt[Typeface.NORMAL] != null) {

					Log.w(TypefaceCache.class, "no " + lc + " [bold] - using " + lc + " [normal]");

					return (fnt[Typeface.BOLD] = fnt[Typeface.NORMAL]);
				}
				else if (style == Typeface.ITALIC && fnt[Typeface.NORMAL] != null) {

					Log.w(TypefaceCache.class, "no " + lc + " [italic] - using " + lc + " [normal]");

					return (fnt[Typeface.ITALIC] = fnt[Typeface.NORMAL]);
				}

				// This is reached when NORMAL itself is missing, or when every fallback slot for
				// the requested style is empty.
				Log.e(TypefaceCache.class, "failed to get " + lc + " ["
						+ (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold"
								: style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic"
										: "unknown") + "]" + " - no adaption");
			}
			else {

				Log.e(TypefaceCache.class, String.format("failed to get %s [%s] - no fonts by that name found%n", lc,
						style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold"
								: style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic"
										: "unknown"));
			}

			return null;
		}

		// enum assets for fonts

		final AssetManager asman = ctx.getAssets();

		// try to load the font
		Typeface[] fnt = null;
		boolean flNormal = false;
		boolean flBold = false;
		boolean flItalic = false;
		boolean flBoldItalic = false;

		try {

			// Each prefix ends in a dot, so "arial." cannot match "arial_bold.ttf", and each file
			// fits at most one style.
			final String nl = lc + ".";
			final String bl = lc + "_bold.";
			final String il = lc + "_italic.";
			final String bil = lc + "_bold_italic.";

			// The entries are copied to an array so that entries can be removed from the map while
			// the loop runs.
			final Map.Entry<String, String[]>[] ds = data.dirs.entrySet().toArray(new Map.Entry[0]);
			dirLoop: for (final Map.Entry<String, String[]> d : ds) {

				String[] fl = d.getValue();

				if (fl == null) {

					// a path that doesn't exist will still be part of dirs,
					// but then will be removed from dirs as soon as the list()
					// fails...
					try {

						fl = asman.list(d.getKey());

						if (fl == null || fl.length <= 0) {
							// may not exist anymore
							data.dirs.remove(d.getKey());

							continue;
						}

						d.setValue(fl);

					} catch (final IOException e) {

						data.dirs.remove(d.getKey());

						continue;
					}
				}

				for (int x = 0; x < fl.length; x++) {

					final String fn = fl[x].toLowerCase(Locale.ENGLISH);
					// Only files for a style that has not been loaded yet are tried. Files for
					// styles already found, and files for other fonts, are left in the list.
					if ((flNormal || fn.startsWith(nl) == false) && (flBold || fn.startsWith(bl) == false)
							&& (flItalic || fn.startsWith(il) == false)
							&& (flBoldItalic || fn.startsWith(bil) == false)) {

						// not a file for a style that is still missing, just skip it
						continue;
					}

					try {

						final Typeface tpf = Typeface.createFromAsset(asman, d.getKey() + "/" + fl[x]);
						if (tpf != null) {

							// enum fonts
							if (fnt == null) {

								fnt = new Typeface[4];
							}

							// The slot comes from the file name, not from the loaded font's own
							// style.
							final int idx = fn.startsWith(bil) ? Typeface.BOLD_ITALIC : fn.startsWith(bl) ? Typeface.BOLD
									: fn.startsWith(il) ? Typeface.ITALIC : Typeface.NORMAL;
							if (fnt[idx] != null) {

								final String styleName = (idx == Typeface.NORMAL ? "normal"
										: idx == Typeface.BOLD ? "bold"
												: idx == Typeface.ITALIC ? "italic"
														: idx == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown");

								Log.w(TypefaceCache.class, "duplicate " + lc + " [" + styleName + "] seen");
							}
							else {

								fnt[idx] = tpf;

								// saw this already ?
								flNormal |= fn.startsWith(nl);
								flBold |= fn.startsWith(bl);
								flItalic |= fn.startsWith(il);
								flBoldItalic |= fn.startsWith(bil);
							}
						}

					} catch (final Throwable t) {

						Log.e(TypefaceCache.class, t);
					}

					// remove the file entry
					if (fl.length == 1) {

						data.dirs.remove(d.getKey());
					}
					else {

						fl = Helper.remove(fl, x, 1);

						d.setValue(fl);

						// The next file has moved into position x after the removal, so the index
						// goes back by one.
						x--;
					}

					// no other work to do ?
					if (flNormal && flBold && flItalic && flBoldItalic) {

						break dirLoop;
					}
				}
			}
		} catch (final Throwable t) {

			Log.e(TypefaceCache.class, t);
		}

		// The result is stored even when it is null, so a name that was not found is not searched
		// again.
		data.fonts.put(lc, fnt);

		// This recursion always takes the cached branch above, which applies the style fallbacks.
		return getAssetTypeface(ctx, lc, style);
	}
}
