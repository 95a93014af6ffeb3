package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import de.evlator.stubs.server.ContentServer;

/**
 * What the tests share: the content stand-in on the port url_base names, waiting for the app's
 * background work while the main looper runs, and pictures of what an activity shows.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the content stand-in unless one already answers on its port (each Robolectric sandbox
	 * has its own copy of the class, the port is the process's).
	 */
	public static void startServer() throws IOException {
		try (Socket lSocket = new Socket("127.0.0.1", ContentServer.DEFAULT_PORT)) {
			return;
		} catch (IOException e) {
			ContentServer.start(ContentServer.DEFAULT_PORT);
		}
	}

	/**
	 * Runs the main looper until the condition holds; the app's background threads go on meanwhile.
	 */
	public static void waitFor(BooleanSupplier pCondition, long pTimeoutMillis) {
		final long lEnd = System.currentTimeMillis() + pTimeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pCondition.getAsBoolean()) return;
			if (System.currentTimeMillis() > lEnd) throw new AssertionError("timed out after " + pTimeoutMillis + " ms");
			sleep(20);
		}
	}

	/**
	 * Runs the main looper for the given time, so that downloads and posted work finish.
	 */
	public static void settle(long pMillis) {
		final long lEnd = System.currentTimeMillis() + pMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < lEnd);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws what the activity shows into a PNG file.
	 */
	public static void shot(Activity pActivity, File pFile) throws IOException {
		final View lView = pActivity.getWindow().getDecorView();
		final int lWidth = Math.max(lView.getWidth(), 320), lHeight = Math.max(lView.getHeight(), 480);
		final Bitmap lBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
		lView.draw(new Canvas(lBitmap));
		pFile.getParentFile().mkdirs();
		try (FileOutputStream lOut = new FileOutputStream(pFile)) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
	}

	private static void sleep(long pMillis) {
		try {
			Thread.sleep(pMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
