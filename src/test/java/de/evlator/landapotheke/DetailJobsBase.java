package de.evlator.landapotheke;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the detail job tests share: MainActivity launched against the content stand-in, and stopped
 * after the test, so that the store's static listener list lets go of it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DetailJobsBase {

	protected ActivityController<MainActivity> aController;
	protected MainActivity aMain;

	@Before
	public void start() throws Exception {
		TestSupport.startServer();
		aController = DetailRecipesTest.launch();
		aMain = aController.get();
	}

	@After
	public void stop() {
		aController.pause().stop().destroy();
	}
}
