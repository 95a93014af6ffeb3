/*
 * Handles taps on links in a `TextView` by finding the `URLSpan` under the finger on `ACTION_UP`.
 * The touch position is converted into layout coordinates, then into a line and a character
 * offset. Links starting with "http" open in the app's own web view, but only when the widget's
 * context is the `MainActivity`. Taps that hit no link fall back to the standard
 * `LinkMovementMethod` behaviour.
 */
package de.evlator.landapotheke.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;

import de.evlator.landapotheke.MainActivity;
import de.evlator.util.Log;

public class InAppBrowserLinkMovementMethod extends LinkMovementMethod {
	// Singleton instance
    private static InAppBrowserLinkMovementMethod linkMovementMethod = new InAppBrowserLinkMovementMethod();

    /**
     * Returns one shared stateless instance, so all text views can use the same movement method.
     */
    public static MovementMethod getInstance() {
        return linkMovementMethod;
    }

    @Override
    public boolean onTouchEvent(android.widget.TextView widget, Spannable buffer, MotionEvent event) {
        boolean result = false;
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Subtracting padding and adding the scroll offset turns view coordinates into
            // coordinates inside the text layout.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at the offset returns every `URLSpan` that covers that character;
            // only the first one is used.
            URLSpan[] link = buffer.getSpans(offset, offset, URLSpan.class);
            if (link.length != 0) {
            	result = true;
            	
            	String url = link[0].getURL();
            	// The "https" check is covered by the "http" prefix; `tel` and `mailto` links are
            	// only logged.
            	if(url.startsWith("https") || url.startsWith("http")) {
            		Log.d("Link", url);
            		if(widget.getContext() instanceof MainActivity) {
            			((MainActivity)widget.getContext()).showWebViewEx(url, null, true);
            		}
            	} else if(url.startsWith("tel")) {
            		Log.d("Link", url);
            	} else if(url.startsWith("mailto")) {
            		Log.d("Link", url);
            	}
            	// The touch is consumed for any link found, whatever its scheme, and any selection
            	// left by the tap is cleared.
            	Selection.removeSelection(buffer);
            }
        }
        // The superclass also handles moves, down events and up events that miss a link.
        if (!result) {
            return super.onTouchEvent(widget, buffer, event);
        }
        return result;
    }
}
