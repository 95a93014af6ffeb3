package de.evlator.landapotheke;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README): the host's part and no more. Starts the content stand-in, launches
 * SplashActivity as the launcher does, lets the app go on by itself to MainActivity's start page,
 * and writes a PNG of each screen and the app's log lines into target/start/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		TestSupport.settle(1000);
		TestSupport.shot(lSplash.get(), new File(OUT, "1-splash.png"));

		final Intent[] lNext = new Intent[1];
		TestSupport.waitFor(() -> (lNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000);
		lSplash.pause().stop().destroy();

		final ActivityController<MainActivity> lMain = Robolectric.buildActivity(MainActivity.class, lNext[0]).setup();
		TestSupport.settle(5000);
		// the picture cache loads a tile's picture on its first draw and shows it on the next
		TestSupport.shot(lMain.get(), new File(OUT, "2-startpage.png"));
		TestSupport.settle(3000);
		TestSupport.shot(lMain.get(), new File(OUT, "2-startpage.png"));

		final List<String> lLines = new ArrayList<>();
		for (ShadowLog.LogItem lItem : ShadowLog.getLogs()) {
			lLines.add(lItem.type + " " + lItem.tag + ": " + lItem.msg + (lItem.throwable != null ? " " + lItem.throwable : ""));
		}
		Files.write(new File(OUT, "log.txt").toPath(), lLines, StandardCharsets.UTF_8);
	}
}
