/*
 * Provides a rich text editor view, built on the Knife editor, that loads and saves HTML and
 * manages bulleted and numbered list paragraphs. fromHtml parses markup through MyKnifeParser and
 * converts the parsed bullet, link and number spans into the span types this editor draws. toHtml
 * serializes the text back, and it treats the output as HTML when the text was loaded as HTML or
 * now holds any styling. List commands work line by line: each line's offset is the sum of the
 * earlier line lengths plus one per newline, and a line is changed only when it holds the
 * selection or lies wholly inside it. Each list command ends with cleanOrdered, which renumbers
 * every run of consecutive numbered lines from 1; the per-line checks also reset a found span's
 * flags, so even queries can change spans.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.util.MyKnifeParser;
import com.welmerel.bizcal.util.MyNumberSpan;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import io.github.mthli.knife.KnifeBulletSpan;
import io.github.mthli.knife.KnifeText;
import io.github.mthli.knife.KnifeURLSpan;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends KnifeText {
    private EditActivity mEditActivity;
    /**
     * Set by fromHtml to record whether the last loaded source was detected as HTML; toHtml passes
     * it on so that HTML input stays HTML even after all its styling is removed.
     */
    private boolean mContainsHtml;
    /**
     * Color for every KnifeBulletSpan this view creates, resolved once from the theme in the
     * constructor.
     */
    private int mBulletColor;

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // resolve bullet color from theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.html_bullet_color, typedValue, true);
        // Only the resolved resource id is passed to getColor, so the theme attribute must
        // reference a color resource rather than hold a literal color value.
        mBulletColor = ContextCompat.getColor(context, typedValue.resourceId);
    }

    public void setEditActivity(EditActivity editActivity) {
        mEditActivity = editActivity;
    }

    /**
     * The last argument is true when the source was HTML or when any style, paragraph, link or
     * qualifying underline span is present now, so plain text that was loaded plain and never
     * styled is flagged as not containing formatting.
     */
    public String toHtml() {
        return MyKnifeParser.toHtml(getEditableText(), getPaint(), getContext(), mContainsHtml || containsAnyStyle());
    }

    /**
     * Replaces the whole text. HTML-like sources are parsed into spans and converted to this
     * editor's span types over the full range; any other source is set as plain text, with no
     * spans and the HTML flag cleared.
     */
    public void fromHtml(String source) {
        final CharSequence text;
        if (Util.textContainsHTML(source)) {
            mContainsHtml = true;
            SpannableStringBuilder spanned = new SpannableStringBuilder();
            spanned.append(MyKnifeParser.fromHtml(source, getPaint(), getContext()));
            switchToKnifeStyle(spanned, 0, spanned.length());
            text = spanned;
        } else {
            mContainsHtml = false;
            text = source;
        }

        setText(text);
    }

    // Converts a default bullet span to a KnifeBulletSpan and URLSpan to KnifeURLSpan
    protected void switchToKnifeStyle(Editable editable, int start, int end) {
        // Each loop collects its spans first, then removes each one and re-adds a replacement over
        // the same start and end with exclusive-exclusive flags, so the replacement does not grow
        // when text is typed at its edges.
        BulletSpan[] bulletSpans = editable.getSpans(start, end, BulletSpan.class);
        for (int i = 0; i < bulletSpans.length; i++) {
            BulletSpan bulletSpan = bulletSpans[i];
            int spanStart = editable.getSpanStart(bulletSpan);
            int spanEnd = editable.getSpanEnd(bulletSpan);
            editable.removeSpan(bulletSpan);
            // The bullet radius and gap come from dimension resources and are truncated to whole
            // pixels by the int cast.
            editable.setSpan(new KnifeBulletSpan(mBulletColor
                    , (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius)
                    , (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
            ),
                    spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        URLSpan[] urlSpans = editable.getSpans(start, end, URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            int spanStart = editable.getSpanStart(urlSpan);
            int spanEnd = editable.getSpanEnd(urlSpan);
            editable.removeSpan(urlSpan);
            // The replacement link keeps the URL of the parsed span and takes the brand blue
            // color.
            editable.setSpan(new KnifeURLSpan(urlSpan.getURL(), ContextCompat.getColor(getContext(), R.color.brand_blue), true),
                    spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        MyNumberSpan[] numberSpans = editable.getSpans(start, end, MyNumberSpan.class);
        for (MyNumberSpan numberSpan : numberSpans) {
            int spanStart = editable.getSpanStart(numberSpan);
            int spanEnd = editable.getSpanEnd(numberSpan);
            editable.removeSpan(numberSpan);
            String numString = numberSpan.getNumber();
            // The number is rebuilt from the digits before the first period of the old span's
            // label, e.g. a label of "12." gives 12, so the new span measures its text with this
            // view's paint; a label without a period makes substring throw.
            int number = Integer.parseInt(numString.substring(0, numString.indexOf(".")));
            editable.setSpan(new MyNumberSpan(getPaint(), number),
                    spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * With a selection, removes styling only from the selected range; with a bare cursor, drops
     * every span in the whole text.
     */
    public void clearFormats() {
        if (getSelectionStart() != getSelectionEnd()) {
            StyleSpan[] samples = getEditableText().getSpans(getSelectionStart(), getSelectionEnd(), StyleSpan.class);
            for (StyleSpan span : samples) {
                StyleSpan s1 = new StyleSpan(span.getStyle());
                StyleSpan s2 = new StyleSpan(span.getStyle());
                int start = getEditableText().getSpanStart(span);
                int end = getEditableText().getSpanEnd(span);
                getEditableText().removeSpan(span);
                // A style span keeps only its parts before and after the selection. A span lying
                // wholly inside the selection is only removed.
                if (start < getSelectionStart()) {
                    getEditableText().setSpan(s1, start, getSelectionStart(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (end > getSelectionEnd()) {
                    getEditableText().setSpan(s2, getSelectionEnd(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Bullet and number spans are removed whole, not split at the selection as style spans
            // are. The query starts one character early so a list span that ends exactly at the
            // selection start is caught too; underline and link spans are not touched here.
            BulletSpan[] bulletSpans = getEditableText().getSpans(getSelectionStart() - 1, getSelectionEnd(), BulletSpan.class);
            for (BulletSpan bulletSpan : bulletSpans) {
                //noinspection deprecation
                getEditableText().removeSpan(bulletSpan);
            }

            MyNumberSpan[] numberSpans = getEditableText().getSpans(getSelectionStart() - 1, getSelectionEnd(), MyNumberSpan.class);
            for (MyNumberSpan numberSpan : numberSpans) {
                //noinspection deprecation
                getEditableText().removeSpan(numberSpan);
            }
        } else {
            // Resetting the text to its plain string discards all spans at once, after which the
            // cursor is moved to the end.
            setText(getEditableText().toString());
            setSelection(getEditableText().length());
        }
    }

    /**
     * Turns the lines that hold the selection, or lie inside it, into bulleted lines, changing a
     * numbered line into a bulleted one. On empty text it inserts a single NUL character and
     * bullets it so the list has something to span.
     */
    @Override
    protected void bulletValid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        // TextUtils.split returns an empty array only for empty text and keeps trailing empty
        // strings, so "a\n" yields two lines and lastLine is null only when there is no text at
        // all.
        String lastLine = lines.length == 0 ? null : lines[lines.length - 1];
        if (lastLine != null) {
            for (int i = 0; i < lines.length; i++) {
                if (containBullet(i)) {
                    continue;
                }

                // Offset of line i is the sum of earlier line lengths plus one newline each: for
                // lines "ab", "", "cde" the starts are 0, 3 and 4.
                int start = 0;
                for (int j = 0; j < i; j++) {
                    start += lines[j].length() + 1;
                }

                // A span cannot cover zero characters, so any empty line without a bullet, inside
                // the selection or not, gets a NUL character; the method then restarts on the new
                // text and returns, because the split lines and offsets are now stale.
                if (lines[i].equals("")) {
                    getText().insert(start, "\0");
                    bulletValid();
                    return;
                }

                int end = start + lines[i].length();
                if (start >= end) {
                    continue;
                }

                if (start > getSelectionStart() || getSelectionEnd() > end) {
                    if (getSelectionStart() > start || end > getSelectionEnd()) {
                        end = 0;
                        start = 0;
                    }
                }

                if (start >= end) {
                    continue;
                }

                // containOrdered() checks the whole selection, so when every selected line is
                // numbered this line's number span is taken off before the bullet is added;
                // otherwise the bullet is added next to any spans already there.
                if (containOrdered()) {
                    MyNumberSpan[] numberSpans = getEditableText().getSpans(start, end, MyNumberSpan.class);
                    getEditableText().removeSpan(numberSpans[0]);
                    getEditableText().setSpan(new KnifeBulletSpan(mBulletColor
                                    , (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius)
                                    , (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                            ),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    getEditableText().setSpan(new KnifeBulletSpan(mBulletColor
                                    , (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius)
                                    , (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                            ),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            // The NUL character gives the first bullet a one-character range at 0..1, and the
            // cursor moves after it.
            setText(getText().append("\0"));
            getEditableText().setSpan(new KnifeBulletSpan(mBulletColor
                            , (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius)
                            , (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                    ),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(getEditableText().length());
        }

        // Renumbering runs after each change because removing or adding number spans can split or
        // join numbered runs.
        cleanOrdered();
    }

    /**
     * true numbers the selected lines and false removes their numbering.
     */
    public void ordered(boolean value) {
        if (value) {
            orderedValid();
        } else {
            orderedInvalid();
        }
    }

    /**
     * Mirrors bulletValid for numbers, turning bulleted lines into numbered ones; the numbers set
     * here are provisional, since cleanOrdered at the end renumbers each run from 1.
     */
    public void orderedValid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        String lastLine = lines.length == 0 ? null : lines[lines.length - 1];
        if (lastLine != null) {
            for (int i = 0; i < lines.length; i++) {
                if (containOrdered(i)) {
                    continue;
                }

                int start = 0;
                for (int j = 0; j < i; j++) {
                    start += lines[j].length() + 1;
                }

                if (lines[i].equals("")) {
                    getText().insert(start, "\0");
                    orderedValid();
                    return;
                }

                int end = start + lines[i].length();
                if (start >= end) {
                    continue;
                }

                if (start > getSelectionStart() || getSelectionEnd() > end) {
                    if (getSelectionStart() > start || end > getSelectionEnd()) {
                        end = 0;
                        start = 0;
                    }
                }

                if (start >= end) {
                    continue;
                }

                // When every selected line is bulleted, the line's first bullet span is swapped
                // for a number span labelled 1, which cleanOrdered later corrects.
                if (containBullet()) {
                    BulletSpan[] bulletSpans = getEditableText().getSpans(start, end, BulletSpan.class);
                    getEditableText().removeSpan(bulletSpans[0]);
                    getEditableText().setSpan(new MyNumberSpan(getPaint(), 1),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // The provisional number looks one character before this line's start, into
                    // the previous line, and adds one to that line's number, or uses 1 if none is
                    // found.
                    int num = getNextOrderedNumber(start - 1);
                    getEditableText().setSpan(new MyNumberSpan(getPaint(), num),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            // Same one-character NUL placeholder as in bulletValid, numbered 1.
            setText(getText().append("\0"));
            getEditableText().setSpan(new MyNumberSpan(getPaint(), 1),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(getEditableText().length());
        }

        cleanOrdered();
    }

    public void orderedInvalid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        for (int i = 0; i < lines.length; i++) {
            if (!containOrdered(i)) {
                continue;
            }

            int start = 0;
            for (int j = 0; j < i; j++) {
                start += lines[j].length() + 1;
            }
            int end = start + lines[i].length();
            if (start >= end) {
                continue;
            }

            if (start > getSelectionStart() || getSelectionEnd() > end) {
                if (getSelectionStart() > start || end > getSelectionEnd()) {
                    end = 0;
                    start = 0;
                }
            }

            if (start >= end) {
                continue;
            }

            //noinspection deprecation
            for (MyNumberSpan span : getEditableText().getSpans(start, end, MyNumberSpan.class)) {
                // All number spans overlapping the line are removed, not just the first.
                getEditableText().removeSpan(span);
            }
        }
        // Lines after a removed number now start a new run, so renumbering restarts them at 1.
        cleanOrdered();
    }

    /**
     * Walks every line with a counter: each numbered line must carry the counter's value and
     * raises it, and any other line resets it to 1. For numbered, numbered, plain, numbered the
     * labels become 1, 2, 1.
     */
    public void cleanOrdered() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        int curNum = 1;
        for (int i = 0; i < lines.length; i++) {
            if (containOrdered(i)) {
                int start = 0;
                for (int j = 0; j < i; j++) {
                    start += lines[j].length() + 1;
                }
                int end = start + lines[i].length();
                if (start <= end) {
                    //noinspection deprecation
                    MyNumberSpan[] numberSpans = getEditableText().getSpans(start, end, MyNumberSpan.class);
                    String numString = numberSpans[0].getNumber();
                    int number = Integer.parseInt(numString.substring(0, numString.indexOf(".")));
                    // containOrdered(i) returned true only for a non-empty line with at least one
                    // number span, so numberSpans[0] exists; a span is replaced only when its
                    // parsed number differs from the counter.
                    if (number != curNum) {
                        //noinspection deprecation
                        getEditableText().removeSpan(numberSpans[0]);
                        getEditableText().setSpan(new MyNumberSpan(getPaint(), curNum),
                                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                curNum++;
            } else {
                curNum = 1;
            }
        }
    }

    /**
     * Codes 1 to 8 stand for bold, italic, underline, strikethrough, bullet, quote, link and
     * numbered list; any other code returns false. The bullet, quote and numbered checks read the
     * selection themselves instead of the start and end taken here.
     */
    public boolean contains(int format) {
        boolean rtn = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();

        switch (format) {
            case 1:
                rtn = containStyle(Typeface.BOLD, start, end);
                break;
            case 2:
                rtn = containStyle(Typeface.ITALIC, start, end);
                break;
            case 3:
                rtn = containUnderline(start, end);
                break;
            case 4:
                rtn = containStrikethrough(start, end);
                break;
            case 5:
                rtn = containBullet();
                break;
            case 6:
                rtn = containQuote();
                break;
            case 7:
                rtn = containLink(start, end);
                break;
            case 8:
                rtn = containOrdered();
                break;
        }
        return rtn;
    }

    /**
     * Scans the whole text. Underline spans count only with exclusive-exclusive or
     * inclusive-exclusive flags, so underlines carrying any other flag combination do not make the
     * text count as styled.
     */
    public boolean containsAnyStyle() {
        StyleSpan[] styleSpans = getEditableText().getSpans(0, length(), StyleSpan.class);
        ParagraphStyle[] paragraphStyles = getEditableText().getSpans(0, length(), ParagraphStyle.class);
        URLSpan[] urlSpans = getEditableText().getSpans(0, length(), URLSpan.class);
        UnderlineSpan[] underlineSpans = getEditableText().getSpans(0, length(), UnderlineSpan.class);

        boolean containsImplicitUnderlineSpan = false;
        if (underlineSpans.length > 0) {
            for (UnderlineSpan span : underlineSpans) {
                if (getEditableText().getSpanFlags(span) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE || getEditableText().getSpanFlags(span) == Spanned.SPAN_INCLUSIVE_EXCLUSIVE) {
                    containsImplicitUnderlineSpan = true;
                }
            }
        }

        //noinspection UnnecessaryLocalVariable
        boolean contains = styleSpans.length > 0
                | paragraphStyles.length > 0
                | urlSpans.length > 0
                | containsImplicitUnderlineSpan;

        return contains;
    }

    /**
     * Only the four Typeface style constants are accepted; any other value returns false at once.
     */
    protected boolean containStyle(int style, int start, int end) {
        if (style == Typeface.NORMAL || style == Typeface.BOLD
                || style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
        } else {
            return false;
        }

        if (start > end) {
            return false;
        } else if (start == end) {
            // For a cursor between two characters, the style holds only if the first style span
            // before it and the first one after it both have that style, so a second span on
            // either side is ignored.
            if (start - 1 >= 0 && start + 1 <= getEditableText().length()) {
                //noinspection deprecation
                StyleSpan[] before = getEditableText().getSpans(start - 1, start, StyleSpan.class);
                //noinspection deprecation
                StyleSpan[] after = getEditableText().getSpans(start, start + 1, StyleSpan.class);

                if (0 < before.length && 0 < after.length) {
                    if (before[0].getStyle() == style && after[0].getStyle() == style) {
                        return true;
                    }
                }

                return false;
            } else {
                // At the very start or end of the text, the style holds only if a span with that
                // style touches the cursor and has inclusive-exclusive flags.
                if (start == 0 || start == getEditableText().length()) {
                    //noinspection deprecation
                    StyleSpan[] span = getEditableText().getSpans(start, start, StyleSpan.class);
                    for (StyleSpan styleSpan : span) {
                        if (styleSpan.getStyle() == style
                                && getEditableText().getSpanFlags(styleSpan) == Spanned.SPAN_INCLUSIVE_EXCLUSIVE) {
                            return true;
                        }
                    }
                }

                return false;
            }
        } else {
            // For a range, each character covered by a span with that style is copied; the copy
            // equals the selected text only when every character was copied. Selecting "abc" with
            // only "ab" bold gives "ab", so the result is false.
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                StyleSpan[] s = getEditableText().getSpans(i, i + 1, StyleSpan.class);

                for (StyleSpan span : s) {
                    if (span.getStyle() == style) {
                        sb.append(getEditableText().subSequence(i, i + 1).toString());
                        break;
                    }
                }
            }

            String target = getEditableText().subSequence(start, end).toString();
            String source = sb.toString();
            return target.equals(source);
        }
    }

    /**
     * Follows containStyle, but only underline spans with inclusive-exclusive or
     * exclusive-exclusive flags count, and only the first span found at each position is checked.
     */
    protected boolean containUnderline(int start, int end) {
        if (start > end) {
            return false;
        } else if (start == end) {
            // Between two characters, both the first span before and the first span after must
            // carry one of the accepted flags.
            if (start - 1 >= 0 && start + 1 <= getEditableText().length()) {
                UnderlineSpan[] before = getEditableText().getSpans(start - 1, start, UnderlineSpan.class);
                UnderlineSpan[] after = getEditableText().getSpans(start, start + 1, UnderlineSpan.class);
                if (before != null && after != null && 0 < before.length && 0 < after.length) {
                    int beforeFlags = getEditableText().getSpanFlags(before[0]);
                    int afterFlags = getEditableText().getSpanFlags(after[0]);
                    return (beforeFlags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || beforeFlags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) &&
                            (afterFlags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || afterFlags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return false;
            } else if (start == 0) {
                UnderlineSpan[] span = getEditableText().getSpans(start, start, UnderlineSpan.class);
                if (span != null && 0 < span.length) {
                    int flags = getEditableText().getSpanFlags(span[0]);
                    return flags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || flags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                }
                return false;
            } else if (start == getEditableText().length()) {
                // At the end of the text only inclusive-exclusive flags count, whereas at the
                // start either accepted flag does.
                UnderlineSpan[] span = getEditableText().getSpans(start, start, UnderlineSpan.class);
                if (span != null && 0 < span.length) {
                    int flags = getEditableText().getSpanFlags(span[0]);
                    return flags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
                }
                return false;
            }
        } else {
            // Every character in the range must have a qualifying first underline span for the
            // copied string to equal the selected text.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = start; i < end; i++) {
                final UnderlineSpan[] underlineSpans = getEditableText().getSpans(i, i + 1, UnderlineSpan.class);
                if (underlineSpans != null && underlineSpans.length > 0 && (getEditableText().getSpanFlags(underlineSpans[0]) == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || getEditableText().getSpanFlags(underlineSpans[0]) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)) {
                    stringBuilder.append(getEditableText().subSequence(i, i + 1).toString());
                }
            }
            return getEditableText().subSequence(start, end).toString().equals(stringBuilder.toString());
        }
        return false;
    }

    /**
     * Collects the non-empty lines that hold the selection or lie inside it, and returns true only
     * if there is at least one and each has a bullet.
     */
    protected boolean containBullet() {
        if (getEditableText().length() == 0) {
            return false;
        }

        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            int start = 0;
            for (int j = 0; j < i; j++) {
                start += lines[j].length() + 1;
            }
            int end = start + lines[i].length();
            if (start >= end) {
                continue;
            }
            // A line that only partly overlaps the selection is neither collected nor checked: for
            // "ab\ncd" with the selection 1..4 no line is collected, so the result is false.
            if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                indexs.add(i);
            } else if (getSelectionStart() <= start && end <= getSelectionEnd()) {
                indexs.add(i);
            }
        }

        for (Integer index : indexs) {
            if (!containBullet(index)) {
                return false;
            }
        }

        return indexs.size() > 0;
    }

    /**
     * Besides answering, resets the flags of a bullet found on the line: a first bullet span whose
     * flags are not exclusive-exclusive is replaced by a new bullet spanning exactly this line.
     * Out-of-range and empty lines return false.
     */
    @Override
    protected boolean containBullet(int line) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        if (line < 0 || line > lines.length - 1) {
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
        BulletSpan[] bulletSpans = getEditableText().getSpans(start, end, BulletSpan.class);

        //noinspection SimplifiableIfStatement
        if (0 < bulletSpans.length) {
            if (getEditableText().getSpanFlags(bulletSpans[0]) != Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                getEditableText().removeSpan(bulletSpans[0]);
                getEditableText().setSpan(new KnifeBulletSpan(mBulletColor
                                , (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius)
                                , (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                        ),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether a bullet span is found at a position derived from the given offset and the
     * line lengths before it; with at most one line the answer is false.
     */
    public boolean continueBullet(int start) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        int length = getText().length();
        // When the offset is the last character, the check looks at the line before the last one:
        // for "ab\n" with offset 2, lines are "ab" and "", so positions 0..1 are checked and a
        // bullet on "ab" gives true.
        if (start + 1 == length) {
            if (1 < lines.length) {
                int s = start - lines[lines.length - 2].length();
                int e = start - lines[lines.length - 2].length() + 1;
                BulletSpan[] bullets = getEditableText().getSpans(s, e, BulletSpan.class);
                return 0 < bullets.length;
            } else {
                return false;
            }
        }

        // find the first line whose accumulated length passes the given position
        int index = 0;
        int e = 0;
        // The running total leaves out newline characters, so for "ab\ncd\nef" and offset 5 the
        // loop stops at index 2.
        while (index < lines.length && e + lines[index].length() <= start) {
            e += lines[index].length();
            index++;
        }

        if (1 < lines.length) {
            // Steps back two lines, never below 0, and one more if that line is empty and not the
            // first. Continuing the example, index 0 gives position 5 - 2 = 3, the start of "cd",
            // and a point query there finds a bullet covering or touching offset 3.
            index -= 2;
            if (index < 0) {
                index = 0;
            }
            if (0 < index && lines[index].length() == 0) {
                index--;
            }

            int position = start - lines[index].length();
            BulletSpan[] bullets = getEditableText().getSpans(position, position, BulletSpan.class);
            return 0 < bullets.length;
        } else {
            return false;
        }
    }

    /**
     * Same walk as continueBullet, but an empty line adds one to the running total, and the number
     * span query covers position..position+1 instead of a single point.
     */
    public boolean continueOrdered(int start) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        int length = getText().length();
        if (start + 1 == length) {
            if (1 < lines.length) {
                int s = start - lines[lines.length - 2].length();
                int e = start - lines[lines.length - 2].length() + 1;
                MyNumberSpan[] numbers = getEditableText().getSpans(s, e, MyNumberSpan.class);
                return 0 < numbers.length;
            } else {
                return false;
            }
        }

        // find the first line whose accumulated length passes the given position, empty lines count one
        int index = 0;
        int e = 0;
        while (index < lines.length && e + lines[index].length() <= start) {
            e += lines[index].length();
            if (lines[index].equals("")) {
                e += 1;
            }
            index++;
        }

        if (1 < lines.length) {
            index -= 2;
            if (index < 0) {
                index = 0;
            }
            if (0 < index && lines[index].length() == 0) {
                index--;
            }

            // With "ab\ncd\nef" and offset 5 the walk gives index 0, so the check covers 3..4, the
            // first character of "cd".
            int position = start - lines[index].length();
            MyNumberSpan[] numbers = getEditableText().getSpans(position, position + 1, MyNumberSpan.class);
            return 0 < numbers.length;
        } else {
            return false;
        }
    }

    /**
     * Returns one more than the number found near the given offset, or 1 when the text has a
     * single line or no number span is found there.
     */
    public int getNextOrderedNumber(int start) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        if (1 < lines.length) {
            int index = 0;
            int e = 0;
            // Same walk as continueBullet with no empty-line step. For "x\ny" with "x" labelled
            // "1." and offset 1, index ends at 1, clamps to 0, position 0 finds that span and the
            // result is 2.
            while (index < lines.length && e + lines[index].length() <= start) {
                e += lines[index].length();
                index++;
            }

            index -= 2;
            if (index < 0) {
                index = 0;
            }

            // The label's digits before its first period are parsed, so "3." yields 4 as the next
            // number.
            int position = start - lines[index].length();
            MyNumberSpan[] numbers = getEditableText().getSpans(position, position + 1, MyNumberSpan.class);
            if (0 < numbers.length) {
                String numString = numbers[0].getNumber();
                return Integer.parseInt(numString.substring(0, numString.indexOf("."))) + 1;
            }
        }

        return 1;
    }

    /**
     * Mirrors containBullet() for number spans: true only if at least one line holds or lies
     * within the selection and each of those lines is numbered.
     */
    public boolean containOrdered() {
        if (getEditableText().length() == 0) {
            return false;
        }

        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            int start = 0;
            for (int j = 0; j < i; j++) {
                start += lines[j].length() + 1;
            }
            int end = start + lines[i].length();
            if (start >= end) {
                continue;
            }
            if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                indexs.add(i);
            } else if (getSelectionStart() <= start && end <= getSelectionEnd()) {
                indexs.add(i);
            }
        }

        for (Integer index : indexs) {
            if (!containOrdered(index)) {
                return false;
            }
        }

        return indexs.size() > 0;
    }

    /**
     * Like containBullet(int), this may rewrite the line's first number span with
     * exclusive-exclusive flags, keeping the number parsed from its label.
     */
    protected boolean containOrdered(int line) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        if (line < 0 || line > lines.length - 1) {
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
        MyNumberSpan[] numberSpans = getEditableText().getSpans(start, end, MyNumberSpan.class);

        if (0 < numberSpans.length) {
            // The old span is removed before its label is read; the replacement spans exactly this
            // line, so later typing at the line's edges does not extend it.
            if (getEditableText().getSpanFlags(numberSpans[0]) != Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                getEditableText().removeSpan(numberSpans[0]);
                String numString = numberSpans[0].getNumber();
                int number = Integer.parseInt(numString.substring(0, numString.indexOf(".")));
                getEditableText().setSpan(new MyNumberSpan(getPaint(), number),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return true;
        } else {
            return false;
        }
    }
}
