/*
 * Keeps one cached entry per image file and hands out EntryDrawable holders that share its
 * bitmaps. Each file is keyed by the hash of its File. A file is decoded right away on the
 * caller's thread, or queued for a background HandlerThread, or deferred until first draw,
 * depending on the request flags. Large images are split into a row-major grid of tile bitmaps.
 * Holders are tracked through weak references. Once a load finishes, every live holder is pulsed
 * on the looper given to the constructor. purge frees the bitmaps of loaded entries that have no
 * live holder left and sets them back to EMPTY so they can be loaded again.
 */
package de.evlator.landapotheke.graphics;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.widget.ImageView;

import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Optimiert Bitmaps, verwaltet das Laden und Releasen beliebig vieler Bitmaps durch Weak/Soft-Referenzen.
 */
public class BitmapCache {
	private static final boolean DEFAULT_DITHER = true;
	private static final Bitmap.Config DEFAULT_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
	private static final boolean BITMAP_REUSE_ENABLED = false;

	private static final int MESSAGE_LOAD = 1; // Ressource aus dem Asset-Ordner (oder gegebenenfalls extern) hochladen
	private static final int MESSAGE_PURGE = 2; // Alle Ressourcen entfernen, die über keine Refs mehr verfügen
	private static final int MESSAGE_CROP = 3; // Nicht-transparente Bereiche auf einem Bitmap finden

	/**
	 * Hinweis, dass auch nach dem Füllen ein Zuschnitt gefordert wird.
	 */
	static final int ENTRY_FLAG_CROP_REQUEST = 4;
	/**
	 * Hinweis, dass der Zuschnitt errechnet worden ist
	 */
	static final int ENTRY_FLAG_CROP_PASSED = 8;
	/**
	 * Hinweis, dass auch nach dem Füllen eine Erweiterung gefordert wird.
	 */
	static final int ENTRY_FLAG_PAD_REQUEST = 16;
	/**
	 * Hinweis, dass die Erweiterung vorgenommen worden ist (oder ihr Aufwand als solcher entfiel)
	 */
	static final int ENTRY_FLAG_PAD_PASSED = 32;

	/**
	 * Alpha bits share Entry.flags with the crop and pad bits above: 1 means the tiles were
	 * checked for alpha, 2 means at least one tile has alpha.
	 */
	static final int ENTRY_FLAG_ALPHA_TESTED = 1;
	static final int ENTRY_FLAG_HAS_ALPHA = 2;

	/**
	 * Request flags: a request counts as immediate when neither the ON_DRAW bit nor the QUEUED bit
	 * is set, so PREFETCH_SIZE, CROP and PAD can be combined with an immediate load.
	 */
	public static final int FLAG_IMMEDIATE = 0;
	public static final int FLAG_ON_DRAW = 1;
	public static final int FLAG_QUEUED = 2;
	public static final int FLAG_ON_DRAW_QUEUED = FLAG_ON_DRAW | FLAG_QUEUED;
	/**
	 * With PREFETCH_SIZE, a non-immediate request reads only the image bounds when the entry is
	 * created, so its sizes are known before any pixels are decoded.
	 */
	public static final int FLAG_PREFETCH_SIZE = 4;
	public static final int FLAG_QUEUED_PREFRETCH_SIZE = FLAG_QUEUED | FLAG_PREFETCH_SIZE;
	public static final int FLAG_ON_DRAW_QUEUED_PREFRETCH_SIZE = FLAG_ON_DRAW | FLAG_QUEUED_PREFRETCH_SIZE;
	/**
	 * These map one to one onto ENTRY_FLAG_CROP_REQUEST and ENTRY_FLAG_PAD_REQUEST when an entry
	 * is created; flags passed to later acquires of the same file do not change them.
	 */
	public static final int FLAG_CROP = 8;
	public static final int FLAG_PAD = 16;

	/**
	 * EMPTY has no bitmaps, LOADING has a load message posted, LOADED has bitmaps, BROKEN failed
	 * to decode for reasons other than low memory; purge moves LOADED back to EMPTY.
	 */
	enum EntryState {
		EMPTY,
		LOADING,
		LOADED,
		BROKEN
	}

	/**
	 * Shared cache record for one file; holders, state and bitmaps are changed under the entry's
	 * own monitor, mostly while the aEntries lock is held first.
	 */
	static class Entry {
		/**
		 * Set for the duration of load so that a re-entrant or concurrent load of the same entry
		 * is logged.
		 */
		private boolean loadIsActive;
		int flags;
		int key;
		/**
		 * Weak references to live drawables; null or cleared slots are reused by addHolder, and
		 * the array only grows, 4 slots at a time.
		 */
		private WeakReference<EntryDrawable>[] holders = EMPTY_HOLDERS;

		File file;
		boolean asset;

		EntryState state = EntryState.EMPTY;
		/**
		 * One bitmap for small images, else tiles in row-major order with columns tiles per row,
		 * so tile i lies in row i / columns and column i % columns.
		 */
		Bitmap bitmaps[];
		int columns;

		/**
		 * Originalgröße
		 */
		int realWidth = -1, realHeight = -1;
		/**
		 * Logische Größe
		 */
		int width = -1, height = -1;

		/**
		 * Zugeschnittene Größe (logisch)
		 */
		int cropWidth = -1, cropHeight = -1;
		/**
		 * Zugeschnittene Größe (real)
		 */
		int realCropWidth = -1, realCropHeight = -1;

		/**
		 * Erweiterte Größe (logisch)
		 */
		int padWidth = -1, padHeight = -1;
		/**
		 * Erweiterte Größe (real)
		 */
		int realPadWidth = -1, realPadHeight = -1;

		/**
		 * Distanz nach links beim Zuschneiden
		 */
		int cropX;
		/**
		 * Distanz nach oben beim Zuschneiden
		 */
		int cropY;

		/**
		 * Herausfinden, ob nicht-transparente Bereiche auf dem Bitmap existieren, und wenn ja, diese herausfinden
		 */
		private synchronized void crop(BitmapCache pCache) {
			// Runs once per size: setSize clears CROP_PASSED when the dimensions change, and purge
			// keeps it, so a reload of the same file reuses the earlier crop.
			if ((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED) {
				if (bitmaps != null && bitmaps.length == 1) {
					final Bitmap bitmap = bitmaps[0];
					boolean found = false;

					/*Entfernung von Oben finden*/
					int x, y;
					// A pixel counts as filled when its alpha byte is non-zero; rows are scanned
					// top down until the first such pixel.
					for (y = 0; y < realHeight; y++) {
						for (x = 0; x < realWidth; x++) {
							if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}

					// No filled pixel at all: every crop value becomes zero and the method returns
					// early with the crop marked done.
					cropY = y;
					if (!found) {
						cropX = cropWidth = cropHeight = realCropWidth = realCropHeight = 0;

						flags |= ENTRY_FLAG_CROP_PASSED;
						flags &= ~ENTRY_FLAG_CROP_REQUEST;
						return;
					}

					/*Entfernung von Unten finden*/
					for (y = realHeight - 1, found = false; y >= cropY; y--) {
						for (x = 0; x < realWidth; x++) {
							if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}

					// Example: a 10x10 bitmap filled only from (3,2) to (6,7) gives cropY 2 and
					// bottom y 7, so realCropHeight is 6; the column scans below then give cropX 3
					// and realCropWidth 4.
					realCropHeight = y - cropY + 1; // Y ist die Bitmap-Koordinate, von der aus eine Füllung besteht

					/*Entfernung von Links finden*/
					for (x = 0, found = false; x < realWidth; x++) {
						// Left and right scans only look at rows between the top and bottom bounds
						// already found.
						for (y = cropY; y < cropY + realCropHeight; y++) {
							if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					cropX = x;

					/*Entfernung von Rechts finden*/
					for (x = realWidth - 1, found = false; x >= cropX; x--) {
						for (y = cropY; y < cropY + realCropHeight; y++) {
							if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}

					// Alle transparenten Randbereiche sind gefunden
					realCropWidth = x - cropX + 1;

					// Logical crop size: divide by 2 for files whose name contains "@2x", then
					// multiply by density when aUseDP is set. Example: realCropWidth 4, scale 2,
					// density 1.5 gives 4 / 2 = 2, times 1.5 is 3.
					final int scale = file != null && file.getName().contains("@2x") ? 2 : 1;
					if (pCache.aUseDP) {
						final float density = pCache.aResources.getDisplayMetrics().density;
						cropWidth = Math.round(realCropWidth / scale * density);
						cropHeight = Math.round(realCropHeight / scale * density);
					}
					else {
						cropWidth = realCropWidth / scale;
						cropHeight = realCropHeight / scale;
					}
				}
				else {
					// Tiled or missing bitmaps are not scanned; the crop size is the full logical
					// and real size.
					cropX = 0;

					cropWidth = width;
					cropHeight = height;

					realCropWidth = realWidth;
					realCropHeight = realHeight;
				}

				flags |= ENTRY_FLAG_CROP_PASSED;
			}
			// The request bit is cleared even when the crop had already been done.
			flags &= ~ENTRY_FLAG_CROP_REQUEST;
		}

		/**
		 * Pixelzahl erhöhen, so dass ringsum ein Rand von aPad Pixeln entsteht
		 */
		private synchronized void pad(BitmapCache pCache) {
			// Only a single bitmap is padded; a tiled entry is marked as padded without any
			// change.
			if ((flags & ENTRY_FLAG_PAD_PASSED) != ENTRY_FLAG_PAD_PASSED) {
				if (bitmaps != null && bitmaps.length == 1) {
					// The new bitmap is larger by aPad on every side, and the original is drawn at
					// offset (aPad, aPad) before being recycled and replaced.
					final Bitmap erweitert = Bitmap.createBitmap(realPadWidth, realPadHeight, bitmaps[0].getConfig());
					final Canvas canvas = new Canvas(erweitert);
					final Paint paint = new Paint();
					paint.setColor(Color.TRANSPARENT);
					paint.setAlpha(1);
					canvas.drawPaint(paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
					canvas.drawBitmap(bitmaps[0], pCache.aPad, pCache.aPad, null);

					bitmaps[0].recycle();
					bitmaps[0] = erweitert;
				}
				flags |= ENTRY_FLAG_PAD_PASSED;
			}
		}

		private void setSize(BitmapCache pCache, int pRealWidth, int pRealHeight) {
			// Only a real change of dimensions recomputes the sizes, so repeated calls with the
			// same size keep the crop and pad results.
			if (pRealWidth != realWidth || pRealHeight != realHeight) {
				final int scale = file != null && file.getName().contains("@2x") ? 2 : 1;
				realWidth = pRealWidth;
				// Example: 100x60 with aPad 4 gives a real padded size of 108x68; with "@2x" and
				// density 2 the logical width is 100 / 2 * 2 = 100 and the padded width is 108 / 2
				// * 2 = 108.
				realPadWidth = pRealWidth + pCache.aPad * 2;
				realHeight = pRealHeight;
				realPadHeight = pRealHeight + pCache.aPad * 2;

				if (pCache.aUseDP) {
					final float density = pCache.aResources.getDisplayMetrics().density;
					width = Math.round(realWidth / scale * density);
					height = Math.round(realHeight / scale * density);
					padWidth = Math.round(realPadWidth / scale * density);
					padHeight = Math.round(realPadHeight / scale * density);
				}
				else {
					width = realWidth / scale;
					height = realHeight / scale;
					padWidth = realPadWidth / scale;
					padHeight = realPadHeight / scale;
				}

				// New dimensions invalidate earlier crop and pad results, so both run again on the
				// next load that requests them.
				flags &= ~(ENTRY_FLAG_CROP_PASSED | ENTRY_FLAG_PAD_PASSED);
				cropWidth = cropHeight = -1;
			}
		}
	}

	/**
	 * When garbage collected, it calls recycleBitmaps on the enclosing cache before finishing.
	 */
	class Finalizer {
		@Override
		protected void finalize() throws Throwable {
			Log.d(this, ".finalize()");
			recycleBitmaps();
			super.finalize();
		}
	}

	/**
	 * Runs on the background HandlerThread and handles load, purge and crop messages; for load and
	 * crop messages arg1 carries the entry key.
	 */
	private static class BitmapCacheQueueHandler extends Handler {

		/**
		 * Own decode buffer, so background decodes never share aTempStorage with loads on the
		 * caller's thread.
		 */
		private final byte aTempStorage[] = new byte[32 * 1024];
		private final BitmapCache aBitmapCache;

		private BitmapCacheQueueHandler(Looper pLooper, BitmapCache pBitmapCache) {
			super(pLooper);
			aBitmapCache = pBitmapCache;
		}

		@Override
		public void handleMessage(Message msg) {
			final Entry entry;
			switch (msg.what) {
				default:
					super.handleMessage(msg);
					break;
				case MESSAGE_LOAD:
					entry = aBitmapCache.aEntries.get(msg.arg1);
					if (entry != null) {
						synchronized (entry) {
							// Only an entry still marked LOADING is decoded; this drops messages
							// for entries that were already loaded, broken or reset.
							if (entry.state != EntryState.LOADING) {
								break;
							}
							else if (!hasHolders(entry)) {
								entry.state = EntryState.EMPTY;
								break;
							}
						}
						// load runs outside the entry lock. A low-memory failure leaves the state
						// unchanged, and it is then reset to EMPTY so the file can be retried; a
						// decode failure has already set BROKEN.
						if (!aBitmapCache.load(entry, aTempStorage)) {
							synchronized (entry) {
								if (entry.state == EntryState.LOADING) {
									entry.state = EntryState.EMPTY;
								}
							}
						}
					}
					break;
				case MESSAGE_PURGE:
					aBitmapCache.purge(false);
					break;
				case MESSAGE_CROP:
					entry = aBitmapCache.aEntries.get(msg.arg1);
					if (entry != null) {
						synchronized (entry) {
							// Cropping needs loaded pixels and at least one live holder.
							if (entry.state != EntryState.LOADED) {
								break;
							}
							else if (!hasHolders(entry)) {
								break;
							}
						}
						entry.crop(aBitmapCache);
					}
					break;
			}
		}
	}

	/**
	 * Runs on the looper passed to the constructor; each message carries the Entry whose holders
	 * are to be pulsed.
	 */
	private static class PulseHandler extends Handler {
		public PulseHandler(Looper pLooper) {
			super(pLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			pulseHolders((Entry)msg.obj);
		}
	}

	private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];

	/**
	 * Shared instance created by getInstance and cleared by destroy.
	 */
	private static BitmapCache aInstance;

	/**
	 * Nesting counter from holdLoading and pushLoading; while it is above zero, immediate loads
	 * are postponed and queued loads are not enqueued.
	 */
	private int aHoldImmediate;
	private final BitmapCacheQueueHandler aBackgroundHandler;
	private final PulseHandler aPulseHandler;
	/**
	 * Maps a file's hashCode to its entry; a null value is stored for a file that failed, so
	 * getEntry returns null for that key without trying again.
	 */
	private final SparseArray<Entry> aEntries = new SparseArray<Entry>();
	private final Object aReuseableBitmapMutex = new Object();
	private Bitmap[] aReuseableBitmaps = new Bitmap[0];
	private int aReuseableBitmapSize;
	/**
	 * Scratch output for sizeOf; getEntry only uses it while it holds the aEntries lock.
	 */
	private final Point aSize = new Point();
	private SoftReference<Finalizer> aReuseableBitmapsFinalizer;

	Resources aResources;
	/**
	 * Logical sizes are multiplied by the display density when set, and aPad is the border added
	 * on each side by pad.
	 */
	boolean aUseDP = true;
	int aPad = 0;
	/**
	 * Decode buffer for loads that run on the caller's thread, from acquire and pushLoading.
	 */
	byte aTempStorage[] = new byte[32 * 1024];

	public BitmapCache(Resources pResources, Looper pLooper) {
		aResources = pResources;
		// Background decoding gets its own thread at background priority; the constructor fails
		// with a RuntimeException if that thread yields no looper.
		final HandlerThread queueHandlerThread = new HandlerThread("BitmapCacheQueue", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		queueHandlerThread.start();
		final Looper bgLooper = queueHandlerThread.getLooper();
		if (bgLooper == null) {
			throw new RuntimeException("failed to create bitmap cache queue");
		}
		aBackgroundHandler = new BitmapCacheQueueHandler(bgLooper, this);
		aPulseHandler = new PulseHandler(pLooper);
	}

	/**
	 * Lazily creates the shared cache; once it exists, later arguments are ignored until destroy
	 * clears it.
	 */
	public static synchronized BitmapCache getInstance(Resources pResources, Looper pLooper) {
		if (aInstance == null) {
			aInstance = new BitmapCache(pResources, pLooper);
		}
		return aInstance;
	}

	/**
	 * Recycles and clears the first pUntil bitmaps of a partly filled tile array after a failed
	 * tile.
	 */
	private void offerBitmaps(Bitmap[] pBitmaps, int pUntil) {
		for (int i = 0; i < pUntil; i++) {
			pBitmaps[i].recycle();
			pBitmaps[i] = null;
		}
	}

	/**
	 * Finds or creates the entry for a file while holding the map lock. An immediate request
	 * decodes at once unless loading is on hold, a size prefetch reads only the bounds, and any
	 * other request creates an empty entry.
	 */
	private Entry getEntry(File pFile, int pFlags, byte pTempStorage[], boolean pAsset) {
		synchronized (aEntries) {
			// Files with equal hashCode share one entry.
			final int key = pFile.hashCode();
			final int index = aEntries.indexOfKey(key);
			// An existing key is returned as it is, including a stored null for a file that failed
			// earlier.
			if (index >= 0) {
				return aEntries.valueAt(index);
			}
			Entry newEntry = null;

			if ((pFlags & FLAG_ON_DRAW_QUEUED) == FLAG_IMMEDIATE) {
				// Bild sofort laden, egal wie, auch ohne weitere Infos
				final Entry entry = new Entry();
				entry.key = key;
				entry.file = pFile;
				entry.asset = pAsset;
				entry.flags |= (pFlags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
				entry.flags |= (pFlags & FLAG_PAD) == FLAG_PAD ? ENTRY_FLAG_PAD_REQUEST : 0;

				// If the synchronous load fails only for lack of memory, the entry stays EMPTY and
				// is kept; a BROKEN entry is stored as null instead.
				if (aHoldImmediate == 0 && !load(entry, pTempStorage)) {
					if (entry.state != EntryState.BROKEN) {
						newEntry = entry;
					}
				}
				else {
					newEntry = entry;
				}
			}
			else if ((pFlags & FLAG_PREFETCH_SIZE) != 0) {
				// Bildgröße vorab ermitteln
				if (sizeOf(pFile, aSize, pAsset)) {
					// An entry is made only when the bounds could be read; otherwise null is
					// stored for the key.
					final Entry entry = new Entry();
					entry.key = key;
					entry.file = pFile;
					entry.asset = pAsset;
					entry.flags |= (pFlags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
					entry.flags |= (pFlags & FLAG_PAD) == FLAG_PAD ? ENTRY_FLAG_PAD_REQUEST : 0;
					entry.setSize(this, aSize.x, aSize.y);

					newEntry = entry;
				}
			}
			else {
				// Das Bitmap wird erst später geladen
				final Entry entry = new Entry();
				entry.key = key;
				entry.file = pFile;
				entry.asset = pAsset;
				entry.flags |= (pFlags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
				entry.flags |= (pFlags & FLAG_PAD) == FLAG_PAD ? ENTRY_FLAG_PAD_REQUEST : 0;

				newEntry = entry;
			}
			// The value may be null; it is still stored so the outcome for this key is remembered.
			aEntries.put(key, newEntry);
			return newEntry;
		}
	}

	/**
	 * Decodes the entry's file into one bitmap or a grid of tiles, then runs the alpha test, crop
	 * and pad, marks the entry LOADED and pulses its holders. Returns false on failure. A decode
	 * that yields nothing marks the entry BROKEN and clears its file, while an OutOfMemoryError
	 * that persists after one purge and retry leaves the state unchanged.
	 */
	boolean load(Entry entry, byte pTempStorage[]) {
		if (entry.state == EntryState.BROKEN) {
			return false;
		}
		else if (entry.state == EntryState.LOADED) {
			return true;
		}

		// Only logs; the load still goes ahead.
		if (entry.loadIsActive) {
			Log.e(this, "EY, DA LÄUFT NOCH EINER!!!!");
		}

		entry.loadIsActive = true;
		try {
			boolean success = true;
			boolean isBitmapRegionAPI = false;

			/*
			Dateien unbekannter Größe oder über 2048 Pixel werden per BitmapRegionDecoder geladen,
			Bilder über 2048 Pixel dabei in Kacheln zu 512 Pixeln zerlegt.
			 */
			if (!entry.asset && (entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM || entry.realWidth < 0 && entry.realHeight < 0)) {

				BitmapRegionDecoder decoder = null;
				try {
					try {
						decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
					} catch (OutOfMemoryError eom) {
						// On low memory, all unheld entries are purged at once; a retry is made
						// only if purge freed something.
						if (purge(false)) {
							try {
								decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
							} catch (OutOfMemoryError eom2) {
								Log.e(this, eom2);
								return false;
							}
						} else {
							Log.e(this, eom);
							return false;
						}
					}
					isBitmapRegionAPI = true;
				} catch (IOException ioe) {
					Log.e(this, ioe);
				}

				if (isBitmapRegionAPI) {
					// A region decoder that opened but returned null counts as a broken file.
					if (decoder == null) {
						synchronized (entry) {
							entry.state = EntryState.BROKEN;
							entry.file = null;
							return false;
						}
					}

					try {
						// The decoder reports the true size, which replaces any unknown or
						// prefetched size before tiles are planned.
						entry.setSize(this, decoder.getWidth(), decoder.getHeight());

						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
						options.inDither = DEFAULT_DITHER;
						options.inPreferQualityOverSpeed = true;
						options.inSampleSize = 1;
						options.inTempStorage = pTempStorage;
						options.inMutable = true;

						if (entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM) {
							final Rect rect = new Rect(0, 0, EntryDrawable.TILE_SIZE, Math.min(EntryDrawable.TILE_SIZE, entry.realHeight));
							// Columns and rows are rounded up. Example, if TILE_SIZE were 512: a
							// width of 1300 gives 1300 / 512 = 2 plus 1 for the remainder, so 3
							// columns.
							entry.columns = entry.realWidth / EntryDrawable.TILE_SIZE + (entry.realWidth % EntryDrawable.TILE_SIZE != 0 ? 1 : 0);
							final Bitmap bitmaps[] = new Bitmap[entry.columns * (entry.realHeight / EntryDrawable.TILE_SIZE + (entry.realHeight % EntryDrawable.TILE_SIZE != 0 ? 1 : 0))];

							for (int i = 0; i < bitmaps.length; ) {
								// Each row starts at left 0 and moves right one tile at a time;
								// the last tile in a row is narrowed to the image edge.
								for (rect.left = 0, rect.right = Math.min(EntryDrawable.TILE_SIZE, entry.realWidth); rect.left < entry.realWidth; i++) {
									options.inBitmap = requestBitmap(rect.width(), rect.height());
									try {
										bitmaps[i] = decoder.decodeRegion(rect, options);
									} catch (OutOfMemoryError eom) {
										if (purge(false)) {
											try {
												bitmaps[i] = decoder.decodeRegion(rect, options);
											} catch (OutOfMemoryError eom2) {
												Log.e(this, eom2);
												success = false;
											}
										} else {
											Log.e(this, eom);
											success = false;
										}
									}

									// A reuse bitmap that the decoder did not take is recycled
									// here.
									if (options.inBitmap != null) {
										if (bitmaps[i] == null) {
											options.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										} else if (!bitmaps[i].sameAs(options.inBitmap)) {
											options.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										}
									}
									// A missing tile discards all tiles decoded so far; the entry
									// becomes BROKEN only when no OutOfMemoryError occurred.
									if (bitmaps[i] == null) {
										offerBitmaps(bitmaps, i);
										entry.columns = 0;
										entry.bitmaps = null;

										// Nur ohne Speichermangel gilt das Bild als defekt
										if (success) {
											entry.state = EntryState.BROKEN;
											entry.file = null;
										}
										return false;
									}

									rect.offset(EntryDrawable.TILE_SIZE, 0);
									rect.right = Math.min(rect.right, entry.realWidth);
								}

								// The next row moves down one tile, with the last row cut to the
								// image height.
								rect.offset(0, EntryDrawable.TILE_SIZE);
								rect.bottom = Math.min(rect.bottom, entry.realHeight);
							}

							entry.bitmaps = bitmaps;
						}
						else {
							final Rect rect = new Rect(0, 0, entry.realWidth, entry.realHeight);

							options.inBitmap = requestBitmap(rect.width(), rect.height());
							Bitmap bitmap = null;
							try {
								bitmap = decoder.decodeRegion(rect, options);
							} catch (OutOfMemoryError eom) {
								if (purge(false)) {
									try {
										bitmap = decoder.decodeRegion(rect, options);
									} catch (OutOfMemoryError eom2) {
										Log.e(this, eom2);
										return false;
									}
								} else {
									Log.e(this, eom);
									return false;
								}
							}
							if (options.inBitmap != null) {
								if (bitmap == null) {
									options.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								} else if (!bitmap.sameAs(options.inBitmap)) {
									options.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								}
							}
							if (bitmap != null) {
								entry.columns = 1;
								entry.bitmaps = new Bitmap[1];
								entry.bitmaps[0] = bitmap;
							} else {
								entry.state = EntryState.BROKEN;
								entry.file = null;
								return false;
							}
						}
					} finally {
						// The decoder is released on every exit from the tile and single-region
						// paths, including early returns.
						decoder.recycle();
					}
				}
			}

			// Taken for assets, for files at or below the tile limit with a known size, and when
			// the region decoder failed with an IOException.
			if (!isBitmapRegionAPI) {

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = pTempStorage;
				options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
				options.inDither = DEFAULT_DITHER;
				options.inSampleSize = 1;
				options.inPreferQualityOverSpeed = true;
				options.inMutable = true;

				options.inBitmap = requestBitmap(entry.realWidth, entry.realHeight);

				Bitmap bitmap = null;
				// Assets are read from an AssetManager stream; after a purge the stream is
				// reopened, because the failed decode has already consumed part of it.
				if (entry.asset) {
					final AssetManager assetManager = aResources.getAssets();

					if (assetManager != null) {
						InputStream in = null;
						try {
							in = assetManager.open(entry.file.toString());
							try {
								bitmap = BitmapFactory.decodeStream(in, null, options);
							} catch (OutOfMemoryError eom) {
								if (purge(false)) {
									in.close();
									in = assetManager.open(entry.file.toString());
									try {
										bitmap = BitmapFactory.decodeStream(in, null, options);
									} catch (OutOfMemoryError eom2) {
										Log.e(this, eom2);
										return false;
									}
								} else {
									Log.e(this, eom);
									return false;
								}
							}
						} catch (IOException ioe) {
							Log.e(this, ioe);
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e2) {
									Log.e(this, e2);
								}
							}
						}
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
					} catch (OutOfMemoryError eom) {
						if (purge(false)) {
							try {
								bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
							} catch (OutOfMemoryError eom2) {
								Log.e(this, eom2);
								return false;
							}
						} else {
							Log.e(this, eom);
							return false;
						}
					}
				}
				// A reuse bitmap that the decoder did not take is recycled here.
				if (options.inBitmap != null) {
					if (bitmap == null) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}
					else if (!bitmap.sameAs(options.inBitmap)) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}
				}
				if (bitmap == null) {
					synchronized (entry) {
						entry.state = EntryState.BROKEN;
						entry.file = null;
						return false;
					}
				}

				// The decoded size is authoritative, so prefetched or cropped sizes are reset if
				// it differs.
				entry.setSize(this, bitmap.getWidth(), bitmap.getHeight());

				// An oversized bitmap decoded in full is cut into tile copies, and the full bitmap
				// is recycled afterwards.
				if (entry.realWidth > EntryDrawable.TILE_MINIMUM || entry.realHeight > EntryDrawable.TILE_MINIMUM) {
					final Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.RGB_565;
					entry.columns = entry.realWidth / EntryDrawable.TILE_SIZE + (entry.realWidth % EntryDrawable.TILE_SIZE != 0 ? 1 : 0);
					entry.bitmaps = new Bitmap[entry.columns * (entry.realHeight / EntryDrawable.TILE_SIZE + (entry.realHeight % EntryDrawable.TILE_SIZE != 0 ? 1 : 0))];
					// top moves down one tile per row and i counts tiles across all rows; edge
					// tiles are narrowed to what is left of the image.
					for (int top = 0, i = 0; i < entry.bitmaps.length; top += EntryDrawable.TILE_SIZE) {
						for (int left = 0; left < entry.realWidth; left += EntryDrawable.TILE_SIZE, i++) {
							try {
								entry.bitmaps[i] = Bitmap.createBitmap(bitmap, left, top, left + EntryDrawable.TILE_SIZE > entry.realWidth ? entry.realWidth - left : EntryDrawable.TILE_SIZE, top + EntryDrawable.TILE_SIZE > entry.realHeight ? entry.realHeight - top : EntryDrawable.TILE_SIZE);
							} catch (OutOfMemoryError eom) {
								if (purge(false)) {
									try {
										entry.bitmaps[i] = Bitmap.createBitmap(bitmap, left, top, left + EntryDrawable.TILE_SIZE > entry.realWidth ? entry.realWidth - left : EntryDrawable.TILE_SIZE, top + EntryDrawable.TILE_SIZE > entry.realHeight ? entry.realHeight - top : EntryDrawable.TILE_SIZE);
									} catch (OutOfMemoryError eom2) {
										Log.e(this, eom2);
										success = false;
									}
								} else {
									Log.e(this, eom);
									success = false;
								}
							}
							// A failed tile copy frees the source and the tiles made so far; the
							// entry becomes BROKEN only if the failure was not caused by low
							// memory.
							if (entry.bitmaps[i] == null) {
								bitmap.recycle();
								offerBitmaps(entry.bitmaps, i);
								entry.columns = 0;
								entry.bitmaps = null;
								if (success) {
									entry.state = EntryState.BROKEN;
									entry.file = null;
								}
								return false;
							}
						}
					}
					bitmap.recycle();
				} else {
					entry.columns = 1;
					entry.bitmaps = new Bitmap[1];
					entry.bitmaps[0] = bitmap;
				}
			}

			// The alpha test is done once per entry and is kept across purge and reload.
			if ((entry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED) {
				for (int i = 0; i < entry.bitmaps.length; i++) {
					if (entry.bitmaps[i].hasAlpha()) {
						entry.flags |= ENTRY_FLAG_HAS_ALPHA;
						break;
					}
				}
				entry.flags |= ENTRY_FLAG_ALPHA_TESTED;
			}
			// Crop runs before pad, so crop bounds refer to the unpadded pixels.
			if ((entry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST) {
				entry.crop(this);
			}
			if ((entry.flags & ENTRY_FLAG_PAD_REQUEST) == ENTRY_FLAG_PAD_REQUEST) {
				entry.pad(this);
			}
			synchronized (entry) {
				// Background loads and loads on any thread other than the pulse looper notify
				// holders by message; a synchronous load on the pulse looper thread pulses them
				// directly.
				if (entry.state == EntryState.LOADING || aPulseHandler.getLooper().getThread() != Thread.currentThread()) {
					entry.state = EntryState.LOADED;
					Message.obtain(aPulseHandler, 0, entry).sendToTarget();
				} else {
					entry.state = EntryState.LOADED;
					pulseHolders(entry);
				}
			}
			return true;
		}
		finally {
			// Cleared on every return path, including failures and thrown errors.
			entry.loadIsActive = false;
		}
	}

	/**
	 * Gives a new drawable for the entry according to its state and the request flags, and
	 * registers it as a holder. Returns null when the file is broken or an immediate load fails.
	 */
	private EntryDrawable acquire(Entry entry, int flags) {
		// The map is locked before the entry, in the same order as purge, because a load here
		// may purge and a broken entry is taken out of the map.
		synchronized (aEntries) {
			synchronized (entry) {
				switch (entry.state) {
					case LOADED:
						final EntryDrawable drawable = new EntryDrawable(this, entry, flags);
						addHolder(entry, drawable);
						return drawable;
					case EMPTY:
						// Loading on hold, or a non-immediate request: the drawable starts without
						// bitmaps and stays registered as a holder.
						if (aHoldImmediate != 0 || (flags & FLAG_ON_DRAW_QUEUED) != FLAG_IMMEDIATE) {
							final EntryDrawable goEmpty = new EntryDrawable(this, entry, flags);
							addHolder(entry, goEmpty);

							// Only QUEUED without ON_DRAW is enqueued here; ON_DRAW requests are
							// left to the drawable.
							if (aHoldImmediate == 0 && (flags & FLAG_ON_DRAW) == 0 && (flags & FLAG_QUEUED) != 0) {
								enqueue(entry, goEmpty);
							}

							return goEmpty;
						}
						else if (load(entry, aTempStorage)) {
							// Immediate request, not on hold: decoded synchronously on the calling
							// thread.
							final EntryDrawable goLoaded = new EntryDrawable(this, entry, flags);
							addHolder(entry, goLoaded);
							return goLoaded;
						}
						return null;
					// The entry already has a load message posted; enqueue only adds the holder
					// again, which addHolder ignores as a duplicate.
					case LOADING:
						final EntryDrawable loading = new EntryDrawable(this, entry, flags);
						addHolder(entry, loading);
						enqueue(entry, loading);
						return loading;
					case BROKEN:
						// Stores null for the key so that later lookups of this file return null.
						synchronized (aEntries) {
							aEntries.put(entry.key, null);
						}
						return null;
					default:
						return null;
				}
			}
		}
	}

	public EntryDrawable acquire(int pKey, int pFlags) {
		// Reads the map without its lock; an unknown key or a failed file gives null.
		final Entry entry = aEntries.get(pKey);
		if (entry == null) {
			return null;
		}

		return acquire(entry, pFlags);
	}

	public EntryDrawable acquire(File pFile, int pFlags) {
		return acquire(pFile, pFlags, false);
	}

	/**
	 * A null file gives null; otherwise the entry is looked up or created first.
	 */
	public EntryDrawable acquire(File pFile, int pFlags, boolean pAsset) {
		if (pFile == null) {
			return null;
		}
		final Entry entry = getEntry(pFile, pFlags, aTempStorage, pAsset);
		if (entry == null) {
			return null;
		}

		return acquire(entry, pFlags);
	}

	/**
	 * Puts the drawable for pFile into the view and releases the previous one only when it
	 * changed. Returns whether the view now shows a drawable.
	 */
	public boolean acquire(ImageView pImageView, File pFile, int pFlags) {
		if (pImageView == null || pFile == null) {
			return false;
		}
		final Drawable previous = pImageView.getDrawable();
		final Drawable drawable = acquire(previous, pFile, pFlags);
		// Setting the new drawable before releasing the old one means the view never keeps a
		// holder that has already been removed.
		if (previous != drawable) {
			pImageView.setImageDrawable(drawable);
			release(previous);
		}

		return drawable != null;
	}

	public Drawable acquire(Drawable cached, File pFile, int pFlags) {
		return acquire(cached, pFile, pFlags, false);
	}

	public Drawable acquire(Drawable cached, File pFile, int pFlags, boolean pAsset) {
		if (pFile == null) {
			return null;
		}
		else if (cached instanceof EntryDrawable && ((EntryDrawable)cached).aEntry.key == pFile.hashCode()) {
			// A drawable that already belongs to this file's key is returned without registering a
			// new holder.
			return cached;
		}

		return acquire(pFile, pFlags, pAsset);
	}

	/**
	 * Clears the view's drawable and drops its holder registration.
	 */
	public void release(ImageView pImageView) {
		final Drawable drawable = pImageView.getDrawable();
		if (drawable != null) {
			pImageView.setImageDrawable(null);
			release(drawable);
		}
	}

	/**
	 * Unregisters holders only; bitmaps stay loaded until a purge finds the entry without holders.
	 * Drawables of other types are ignored.
	 */
	public void release(Drawable pDrawable) {
		if (pDrawable != null) {
			if (pDrawable instanceof EntryDrawable) {
				final EntryDrawable entryDrawable = (EntryDrawable)pDrawable;
				removeHolder(entryDrawable.aEntry, entryDrawable);
			}
			else if (pDrawable instanceof ScaleLevelDrawable) {
				// A ScaleLevelDrawable is released through each drawable it contains.
				for (Drawable internal : ((ScaleLevelDrawable)pDrawable).getDrawables()) {
					release(internal);
				}
			}
		}
	}

	/**
	 * Reads only the image bounds. Returns true and fills outSize only when both dimensions are
	 * positive; an unreadable asset or file gives false.
	 */
	private boolean sizeOf(File pFile, Point outSize, boolean pAsset) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		if (pAsset) {
			final AssetManager assetManager = aResources.getAssets();

			if (assetManager != null) {
				InputStream in = null;
				try {
					in = assetManager.open(pFile.toString());
					try {
						BitmapFactory.decodeStream(in, null, options);
					} finally {
						in.close();
					}
				} catch (IOException ioe) {
					Log.e(this, ioe);
				}
			}
		} else {
			BitmapFactory.decodeFile(pFile.toString(), options);
		}

		if (options.outWidth > 0 && options.outHeight > 0) {
			outSize.x = options.outWidth;
			outSize.y = options.outHeight;

			return true;
		}
		return false;
	}

	/**
	 * Registers the drawable and starts a background load if the entry is EMPTY. Returns false
	 * only for a BROKEN entry, which gets no holder.
	 */
	boolean enqueue(Entry entry, EntryDrawable drawable) {
		synchronized (entry) {
			if (entry.state == EntryState.LOADED) {
				addHolder(entry, drawable);
				return true;
			}
			else if (entry.state == EntryState.BROKEN) {
				return false;
			}
			addHolder(entry, drawable);
			// Only the EMPTY to LOADING step posts a message, so each load is requested once
			// however many holders wait.
			if (entry.state == EntryState.EMPTY) {
				entry.state = EntryState.LOADING;
				Message.obtain(aBackgroundHandler, MESSAGE_LOAD, entry.key, 0).sendToTarget();
			}
			return true;
		}
	}

	public boolean purge() {
		return purge(true);
	}

	public boolean purge(boolean pDeferred) {
		return purge(pDeferred, 0);
	}

	/**
	 * The deferred mode only checks whether some loaded entry has no holder and posts a single
	 * purge message (delayed by pDelay ms when positive), returning the result of posting it. It
	 * returns true at once if a purge message is already pending, and false when nothing needs
	 * freeing. The immediate mode frees every such entry now and returns whether any were freed.
	 */
	public boolean purge(boolean pDeferred, int pDelay) {
		synchronized (aEntries) {
			if (pDeferred) {
				if (aBackgroundHandler.hasMessages(MESSAGE_PURGE)) {
					return true;
				}
			}
			else {
				// An immediate purge makes any pending purge message redundant.
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);
			}

			int count = 0;
			for (int i = 0, size = aEntries.size(); i < size; i++) {
				final Entry entry = aEntries.valueAt(i);
				if (entry != null) {
					synchronized (entry) {
						// Entries that are loading, empty, broken or still held are left alone.
						if (entry.state == EntryState.LOADED && !hasHolders(entry)) {
							if (pDeferred) {
								if (pDelay > 0) {
									return aBackgroundHandler.sendEmptyMessageDelayed(MESSAGE_PURGE, pDelay);
								}

								return aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
							}

							// Freed entries return to EMPTY, so a later acquire or enqueue reloads
							// them from the file and pads them again.
							for (int j = 0; j < entry.bitmaps.length; j++) {
								entry.bitmaps[j].recycle();
								entry.bitmaps[j] = null;
							}
							entry.bitmaps = null;
							// The pad flag is cleared because the padded bitmap is gone; crop
							// results and sizes are kept for the reload.
							entry.flags &= ~ENTRY_FLAG_PAD_PASSED;
							entry.state = EntryState.EMPTY;
							count++;
						}
					}
				}
			}

			if (count != 0) {
				System.gc();
			}

			if (pDeferred) {
				return false;
			}

			return count != 0;
		}
	}

	/**
	 * Adds a weak reference to the drawable in the first free or cleared slot unless it is already
	 * registered. Example: with 4 live holders and no free slot, the array grows to 8 and the new
	 * one goes at index 4.
	 */
	static void addHolder(Entry entry, EntryDrawable drawable) {
		synchronized (entry) {
			int empty = -1;
			for (int i = 0; i < entry.holders.length; i++) {
				final WeakReference<EntryDrawable> reference = entry.holders[i];
				if (reference != null) {
					final EntryDrawable ref = reference.get();
					if (ref == null) {
						// The first free or cleared slot found is kept as the insert position
						// while the scan goes on to look for a duplicate.
						empty = empty != -1 ? empty : i;
						entry.holders[i] = null;
					}
					else if (ref == drawable) {
						return;
					}
				}
				else if (empty == -1) {
					empty = i;
				}
			}

			// Das Array ist schon voll -- wir müssen erst das Array expandieren
			if (empty == -1) {
				empty = entry.holders.length;

				final WeakReference<EntryDrawable>[] increase = new WeakReference[empty + 4];
				System.arraycopy(entry.holders, 0, increase, 0, empty);
				entry.holders = increase;
			}

			// Den neuen Halter an der freien Stelle einhängen
			entry.holders[empty] = new WeakReference<EntryDrawable>(drawable);
		}
	}

	/**
	 * Clears the drawable's slot; cleared references met before it are cleared too.
	 */
	private static void removeHolder(Entry entry, EntryDrawable drawable) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				final WeakReference<EntryDrawable> reference = entry.holders[i];
				if (reference != null) {
					final EntryDrawable ref = reference.get();
					if (ref == null) {
						entry.holders[i] = null;
					}
					else if (ref == drawable) {
						entry.holders[i] = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Stops at the first live holder; cleared references seen on the way are cleared.
	 */
	private static boolean hasHolders(Entry entry) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				final WeakReference<EntryDrawable> reference = entry.holders[i];
				if (reference != null) {
					if (reference.get() != null) {
						return true;
					}
					entry.holders[i] = null;
				}
			}
			return false;
		}
	}

	/**
	 * Calls pulse on every live holder while holding the entry lock, clearing dead slots as it
	 * goes.
	 */
	private static void pulseHolders(Entry entry) {
		synchronized (entry) {
			for (int i = 0; i < entry.holders.length; i++) {
				final WeakReference<EntryDrawable> reference = entry.holders[i];
				if (reference != null) {
					final EntryDrawable ref = reference.get();
					if (ref == null) {
						entry.holders[i] = null;
					}
					else {
						ref.pulse();
					}
				}
			}
		}
	}

	/**
	 * Shuts the cache down: the background looper quits, so pending load, purge and crop messages
	 * are dropped, and loaded entries lose their bitmaps and holders and become BROKEN. Entries in
	 * other states keep their state.
	 */
	public void destroy() {
		synchronized (BitmapCache.class) {
			if (this == aInstance) {
				aInstance = null;
			}
		}

		aBackgroundHandler.getLooper().quit();

		recycleBitmaps();

		synchronized (aEntries) {
			for (int i = 0, size = aEntries.size(); i < size; i++) {
				final Entry entry = aEntries.valueAt(i);
				if (entry != null) {
					synchronized (entry) {
						if (entry.state == EntryState.LOADED) {
							entry.holders = EMPTY_HOLDERS;

							for (int j = 0; j < entry.bitmaps.length; j++) {
								entry.bitmaps[j].recycle();
								entry.bitmaps[j] = null;
							}
							entry.bitmaps = null;
							entry.state = EntryState.BROKEN;
						}
					}
				}
			}
		}
	}

	/**
	 * Each call must be matched by one pushLoading; only the outermost pushLoading starts the
	 * postponed work.
	 */
	public void holdLoading() {
		aHoldImmediate++;
	}

	/**
	 * Ends one hold level. At the last level it first loads, synchronously, every EMPTY entry with
	 * a live immediate holder, then enqueues EMPTY entries with a live holder that asked for
	 * QUEUED without ON_DRAW. Calls made with no hold active do nothing.
	 */
	public void pushLoading() {
		if (aHoldImmediate == 0) {
			return;
		}
		else if (aHoldImmediate == 1) {
			synchronized (aEntries) {
				// Wartende Einträge mit sofortigem Laden jetzt laden
				for (int i = 0, size = aEntries.size(); i < size; i++) {
					final Entry entry = aEntries.valueAt(i);
					if (entry != null) {
						synchronized (entry) {
							if (entry.state == EntryState.EMPTY) {
								for (int j = 0; j < entry.holders.length; j++) {
									final WeakReference<EntryDrawable> reference = entry.holders[j];
									if (reference != null) {
										final EntryDrawable ref = reference.get();
										if (ref != null) {
											// Once the first immediate holder loads the entry,
											// later calls to load for the same entry return at
											// once because it is already LOADED.
											if ((ref.aFlags & FLAG_ON_DRAW_QUEUED) == FLAG_IMMEDIATE) {
												load(entry, aTempStorage);
											}
										}
										else {
											entry.holders[j] = null;
										}
									}
								}
							}
						}
					}
				}

				// Übrige wartende Einträge in die Queue stellen
				for (int i = 0, size = aEntries.size(); i < size; i++) {
					final Entry entry = aEntries.valueAt(i);
					if (entry != null) {
						synchronized (entry) {
							if (entry.state == EntryState.EMPTY) {
								for (int j = 0; j < entry.holders.length; j++) {
									final WeakReference<EntryDrawable> reference = entry.holders[j];
									if (reference != null) {
										final EntryDrawable ref = reference.get();
										if (ref != null) {
											// Entries loaded in the first pass are no longer EMPTY
											// and are skipped here; enqueue ignores broken ones.
											if ((ref.aFlags & FLAG_ON_DRAW) == FLAG_IMMEDIATE && (ref.aFlags & FLAG_QUEUED) != 0) {
												enqueue(entry, ref);
											}
										}
										else {
											entry.holders[j] = null;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The counter is lowered only after the postponed work, so loads in both passes still see
		// a hold in place.
		aHoldImmediate--;
	}

	/**
	 * Returns false without touching any bitmap; Finalizer and destroy call it.
	 */
	private boolean recycleBitmaps() {
		// Wiederverwendung von Bitmaps ist deaktiviert
		return false;
	}

	/**
	 * Returns null, so every decode allocates a new bitmap and the inBitmap recycle checks in load
	 * never fire.
	 */
	private Bitmap requestBitmap(int pWidth, int pHeight) {
		// Wiederverwendung von Bitmaps ist deaktiviert
		return null;
	}
}
