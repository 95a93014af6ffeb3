package de.evlator.landapotheke.ui.animation;

/**
 * Animation listener whose callbacks do nothing, so subclasses override only the events they
 * need.
 *
 * @see AnimationWrapAdapter
 */
public abstract class AnimationAdapter extends AnimationWrapAdapter {

	public AnimationAdapter() {
		super(null);
	}

}
