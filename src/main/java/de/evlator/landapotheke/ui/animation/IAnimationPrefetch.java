package de.evlator.landapotheke.ui.animation;

/**
 * Wenn eine View diese Schnittstelle unterstützt, wird sie informiert
 * wenn die Animation vorbereitet und zum Starten gegeben wird und
 * wenn die Animation abgeschlossen ist
 */
public interface IAnimationPrefetch {

	/**
	 * Called once when the delegate is built, before the view starts the animation.
	 */
	void onAnimationScheduled();

	/**
	 * Called after the wrapped listener's onAnimationEnd has run.
	 */
	void onAnimationDone();

}
