/*
 * Span that makes the text it covers take over the settings of a stored paint when measured and
 * drawn.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private TextPaint aTextPaint;

    public TypefaceSpan(TextPaint aTextPaint) {
        this.aTextPaint = aTextPaint;
    }

    @Override
    public void updateMeasureState(TextPaint aTextPaint) {
        // Measuring and drawing copy the same settings, so the measured width matches what is
        // drawn.
        aTextPaint.set(this.aTextPaint);
    }

    @Override
    public void updateDrawState(TextPaint aTextPaint) {
        aTextPaint.set(this.aTextPaint);
    }
}
