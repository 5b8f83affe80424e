// Stand-in for io.github.mthli.knife.KnifeText of the Knife rich-text library (not served by any
// registry): an EditText with the members the app's RichEditText uses and overrides: bullet lists
// on the selected lines (bullet, bulletInvalid; bulletValid and containBullet(int) come from
// RichEditText, the only subclass) and the checks for strikethrough, quote and link spans at the
// selection.
package io.github.mthli.knife;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public abstract class KnifeText extends EditText {

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts a bullet on every selected line (true) or takes the bullets off them (false).
     */
    public void bullet(boolean valid) {
        if (valid) {
            bulletValid();
        } else {
            bulletInvalid();
        }
    }

    protected abstract void bulletValid();

    protected void bulletInvalid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        int start = 0;
        for (String line : lines) {
            int end = start + line.length();
            if (start < end && isLineSelected(start, end)) {
                for (BulletSpan span : getEditableText().getSpans(start, end, BulletSpan.class)) {
                    getEditableText().removeSpan(span);
                }
            }
            start = end + 1;
        }
    }

    protected abstract boolean containBullet(int line);

    /**
     * True when every selected character is struck through, or, for a caret inside the text, both
     * characters around it.
     */
    protected boolean containStrikethrough(int start, int end) {
        return containSpan(StrikethroughSpan.class, start, end);
    }

    protected boolean containLink(int start, int end) {
        return containSpan(URLSpan.class, start, end);
    }

    /**
     * True when at least one non-empty line is selected and every one of them is quoted.
     */
    protected boolean containQuote() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        boolean found = false;
        int start = 0;
        for (String line : lines) {
            int end = start + line.length();
            if (start < end && isLineSelected(start, end)) {
                if (getEditableText().getSpans(start, end, QuoteSpan.class).length == 0) {
                    return false;
                }
                found = true;
            }
            start = end + 1;
        }
        return found;
    }

    private boolean containSpan(Class<?> kind, int start, int end) {
        Editable text = getEditableText();
        if (start < 0 || start > end || end > text.length()) {
            return false;
        }

        if (start == end) {
            // A caret needs the span on its left and on its right character.
            if (start == 0 || start == text.length()) {
                return false;
            }
            return text.getSpans(start - 1, start, kind).length > 0
                    && text.getSpans(start, start + 1, kind).length > 0;
        }

        for (int i = start; i < end; i++) {
            if (text.getSpans(i, i + 1, kind).length == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A line counts as selected when it overlaps the selection or holds the caret, its end included.
     */
    private boolean isLineSelected(int lineStart, int lineEnd) {
        return lineStart <= getSelectionEnd() && getSelectionStart() <= lineEnd;
    }
}
