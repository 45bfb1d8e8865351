package fr.jaldalia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * TextView whose text has clickable words in it.
 */
public class ClickableTextView extends TextView {

    /** A word of the text and the span that handles a click on it. */
    public static class ClickableWord {
        private final String word;
        private final ClickableSpan clickableSpan;

        public ClickableWord(String word, ClickableSpan clickableSpan) {
            this.word = word;
            this.clickableSpan = clickableSpan;
        }
    }

    /** Clickable span drawn without underline, in the colour given, else in the link colour. */
    public abstract static class NoUnderlineClickableSpan extends ClickableSpan {
        private int color;
        private boolean hasColor;

        public void setColor(int color) {
            this.color = color;
            this.hasColor = true;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Called first so that the link colour and underline it sets can then be overridden.
            super.updateDrawState(ds);
            if (hasColor) {
                ds.setColor(color);
            }
            ds.setUnderlineText(false);
        }
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the text with each word's span on the first place the word appears in it, if any. */
    public void setTextWithClickableWords(String text, List<ClickableWord> words) {
        SpannableString spannable = new SpannableString(text);
        for (ClickableWord clickableWord : words) {
            // Only the first occurrence gets the span. The match is case-sensitive and ignores
            // word boundaries, so "art" also matches inside "party".
            int start = text.indexOf(clickableWord.word);
            if (start >= 0) {
                // Setting a span object that is already on this text moves it. If two words share
                // one span, only the last one placed keeps it.
                spannable.setSpan(clickableWord.clickableSpan, start, start + clickableWord.word.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        // Without LinkMovementMethod, taps are never routed to the ClickableSpans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
