// Stand-in for io.github.mthli.knife.KnifeText of the Knife rich-text library (not served by any
// registry): an EditText with the members the app's RichEditText uses and overrides: bullet lists
// on the selected lines (bullet, bulletValid, bulletInvalid, containBullet(int)) and the checks for
// strikethrough, quote and link spans at the selection.
package io.github.mthli.knife;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class KnifeText extends EditText {
    private int mBulletColor;
    private int mBulletRadius;
    private int mBulletGapWidth;

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bullets take the text colour, a 2dp radius and an 8dp gap.
        float density = getResources().getDisplayMetrics().density;
        mBulletColor = getCurrentTextColor();
        mBulletRadius = Math.round(2 * density);
        mBulletGapWidth = Math.round(8 * density);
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

    protected void bulletValid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            int end = start + lines[i].length();
            // An empty line can't hold a paragraph span.
            if (start < end && isLineSelected(start, end) && !containBullet(i)) {
                getEditableText().setSpan(new KnifeBulletSpan(mBulletColor, mBulletRadius, mBulletGapWidth),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
    }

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

    protected boolean containBullet(int line) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        if (line < 0 || line >= lines.length) {
            return false;
        }

        int start = 0;
        for (int i = 0; i < line; i++) {
            start += lines[i].length() + 1;
        }
        int end = start + lines[line].length();
        if (start >= end) {
            return false;
        }
        return getEditableText().getSpans(start, end, BulletSpan.class).length > 0;
    }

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
