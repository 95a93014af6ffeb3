package de.evlator.landapotheke.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Method;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.ui.util.ViewUtil;
import de.evlator.util.Log;

public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        ViewUtil.parseAttributes(this, attrs, 0);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Only SpannableStringBuilder text is rewritten before setting; other text types pass
        // through as they are.
        if(text instanceof SpannableStringBuilder) {
            SpannableStringBuilder builder = (SpannableStringBuilder) text;
            URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);

            for (int i = 0; i < spans.length; i++) {
                if (spans[i].getURL().startsWith("pit://")) {
                    PITURLSpan pitSpan = new PITURLSpan(spans[i].getURL());
                    int start = builder.getSpanStart(spans[i]);
                    int end = builder.getSpanEnd(spans[i]);
                    int flags = builder.getSpanFlags(spans[i]);
                    // The old span is removed and the replacement is set at the same start, end
                    // and flags, so the link covers the same characters.
                    builder.removeSpan(spans[i]);
                    builder.setSpan(pitSpan, start, end, flags);
                    spans[i] = pitSpan;
                }
            }
        }

        super.setText(text, type);

        // getText() is read back because the auto-link spans sit on the text as displayed.
        CharSequence displayed = getText();

        if(getAutoLinkMask() != 0 && displayed instanceof Spannable) {

            Spannable  s   = (Spannable) displayed;
            URLSpan[] spans = s.getSpans(0, displayed.length(), URLSpan.class);

            for(int i = 0; i < spans.length; i++) {
                if(spans[i].getURL().startsWith("mailto:")) {
                    MailToURLSpan mailToSpan = new MailToURLSpan(spans[i].getURL());
                    int start = s.getSpanStart(spans[i]);
                    int end   = s.getSpanEnd(spans[i]);
                    int flags = s.getSpanFlags(spans[i]);
                    s.removeSpan(spans[i]);
                    s.setSpan(mailToSpan, start, end, flags);
                    spans[i] = mailToSpan;
                }
            }
            // auto-linking found nothing: carry over the link spans of the original text
            if(spans.length==0 && text instanceof Spanned) {
                // Each span object from the argument is attached to the displayed text at its
                // original start, end and flags.
                URLSpan[] textSpans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
                if(textSpans.length>0) {
                    for (int i = 0; i < textSpans.length; i++) {
                        int start = ((Spanned) text).getSpanStart(textSpans[i]);
                        int end   = ((Spanned) text).getSpanEnd(textSpans[i]);
                        int flags = ((Spanned) text).getSpanFlags(textSpans[i]);
                        s.setSpan(textSpans[i], start, end, flags);
                    }
                    // LinkMovementMethod makes the copied spans respond to taps.
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    private static class MailToURLSpan extends URLSpan {
        public MailToURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(final View widget) {
            Context context = widget.getContext();

            // Reflection is tried only for a context that is not restricted.
            if(context.isRestricted() == false) {
                try {
                    // getMethod finds only public methods; when the context has none, the
                    // exception is caught below and the default click runs.
                    Method m = context.getClass().getMethod("onMailToClicked", View.class, String.class);
                    m.invoke(context, widget, getURL());
                    return;
                }
                catch (Throwable t) {
                    Log.e(this, t);
                }
            }

            super.onClick(widget);
        }
    }

    private static class PITURLSpan extends URLSpan {
        public PITURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(final View widget) {
            Context context = widget.getContext();

            // Only a MainActivity context receives pit links; any other context gets the default
            // URLSpan click.
            if(context instanceof MainActivity) {
                ((MainActivity)context).redirectPitLinkTo(getURL());
            }
            else {
                super.onClick(widget);
            }
        }
    }
}
