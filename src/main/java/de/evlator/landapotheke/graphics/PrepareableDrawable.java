/*
 * Drawable that reports whether it can draw now and can be asked to load its content.
 */
package de.evlator.landapotheke.graphics;

import android.graphics.drawable.Drawable;

public abstract class PrepareableDrawable extends Drawable {
  public abstract boolean canDraw();

  public abstract boolean prepare();
}
