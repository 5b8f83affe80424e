/*
 * Converts between HTML and Android Spanned text. fromHtml renames list tags with
 * MyKnifeTagHandler, parses with the framework Html parser and drops trailing newlines. toHtml
 * writes the HTML in three levels: paragraph-style runs become <ul>/<ol> lists, newline runs
 * become <br>, and character styles become inline tags around escaped text. Before writing, toHtml
 * re-spans every list line so each item covers exactly one line, and tidy then joins the one-line
 * lists back together. The static paint is shared state that both entry points write and that
 * trimSpannable reads when it numbers ordered items.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

import io.github.mthli.knife.KnifeBulletSpan;
import io.github.mthli.knife.KnifeParser;

public class MyKnifeParser extends KnifeParser {

    /**
     * Paint from the most recent fromHtml or toHtml call, shared by every caller because it is
     * static; trimSpannable reads it to build MyNumberSpan instances.
     */
    private static TextPaint mTextPaint;
    /**
     * Converts HTML to Spanned text.
     *
     * @param html HTML to be converted.
     * @return Spanned HTML, which fits TextView.setText(Spanned)
     */
    public static Spanned fromHtml(String html, TextPaint textPaint, Context c) {

        mTextPaint = textPaint;

        MyKnifeTagHandler tagHandler = new MyKnifeTagHandler(textPaint, c);
        // The renamed list tags are unknown to the framework parser, so it passes them to
        // tagHandler; the space added inside "<http" is removed again by trimSpannable when
        // converting back.
        html = tagHandler.overrideTags(html);

        Spanned spanned = Html.fromHtml(html, null, tagHandler);
        // The cast relies on the subsequence of the parsed result still being a Spanned.
        spanned = (Spanned) noTrailingWhiteLines(spanned);

        return spanned;
    }

    /**
     * Converts Spanned text to HTML.
     *
     * @param text Spanned to be converted.
     * @param html Whether to convert to HTML; otherwise the plain text is returned.
     * @return HTML tags in String.
     */
    public static String toHtml(Spanned text, TextPaint textPaint, Context c, boolean html) {
        // Must be set before trimSpannable runs, because trimSpannable reads it for the number
        // spans.
        mTextPaint = textPaint;
        if (html) {
            StringBuilder out = new StringBuilder();
            // Works on a copy, so the span rewriting and the "< http" deletions do not touch the
            // caller's Spanned.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            text = trimSpannable(spannableStringBuilder, c);
            withinHtml(out, text);

            return tidy(out.toString());
        } else {
            // With html false the spans are dropped and only the characters are returned.
            return text.toString();
        }
    }

    /**
     * Splits the text at each paragraph-style transition and routes each run. A run under exactly
     * one BulletSpan or MyNumberSpan becomes a list. Any other run, with zero, two or more
     * paragraph styles, is written as plain paragraphs.
     */
    private static void withinHtml(StringBuilder out, Spanned text) {
        int next;
        for (int i = 0; i < text.length(); i = next) {
            next = text.nextSpanTransition(i, text.length(), ParagraphStyle.class);
            ParagraphStyle[] style = text.getSpans(i, next, ParagraphStyle.class);

            if (style.length == 2) {
                withinContent(out, text, i, next);
            } else if (style.length == 1) {
                if (style[0] instanceof BulletSpan) {
                    withinBullet(out, text, i, next);
                    // After trimSpannable each list span ends just before its line's newline, so
                    // stepping one past the transition skips that newline and keeps it from also
                    // being written as <br>. At the end of the text next becomes length + 1, which
                    // ends the loop.
                    next++;
                    i = next;
                } else if (style[0] instanceof MyNumberSpan) {
                    withinOrdered(out, text, i, next);
                    next++;
                    i = next;
                } else {
                    withinContent(out, text, i, next);
                }
            } else {
                withinContent(out, text, i, next);
            }
        }
    }

    /**
     * Wraps the run in <ul> and opens one <li> for each BulletSpan covering a sub-run, writes its
     * content, then closes the same number of </li>. After trimSpannable a run is normally one
     * line with one span, giving <ul><li>text</li></ul>.
     */
    private static void withinBullet(StringBuilder out, Spanned text, int start, int end) {
        out.append("<ul>");
        for (int i = start; i < end; ) {
            int next = text.nextSpanTransition(i, end, BulletSpan.class);
            BulletSpan[] spans = text.getSpans(i, next, BulletSpan.class);

            for (int j = 0; j < spans.length; j++) {
                out.append("<li>");
            }

            withinContent(out, text, i, next);

            for (int j = 0; j < spans.length; j++) {
                out.append("</li>");
            }

            i = next;
        }

        out.append("</ul>");
    }

    /**
     * Same scheme as withinBullet for MyNumberSpan runs, producing <ol>; the number stored in the
     * span is not written.
     */
    private static void withinOrdered(StringBuilder out, Spanned text, int start, int end) {
        out.append("<ol>");
        for (int i = start; i < end; ) {
            int next = text.nextSpanTransition(i, end, MyNumberSpan.class);
            MyNumberSpan[] spans = text.getSpans(i, next, MyNumberSpan.class);

            for (int j = 0; j < spans.length; j++) {
                out.append("<li>");
            }

            withinContent(out, text, i, next);

            for (int j = 0; j < spans.length; j++) {
                out.append("</li>");
            }

            i = next;
        }
        out.append("</ol>");
    }

    /**
     * Rebuilds list spans line by line. Each BulletSpan touching a line is replaced by a
     * KnifeBulletSpan covering exactly that line. Each MyNumberSpan is replaced by a new one
     * carrying a, the line's index in the whole text. As a result, no list span reaches across a
     * newline.
     */
    private static Spanned trimSpannable(SpannableStringBuilder spannableStringBuilder, Context context) {
        String[] lines = TextUtils.split(spannableStringBuilder.toString(), "\n");
        int start;
        for (int a = 0; a < lines.length; a++) {
            start = 0;
            // The start offset of line a is the sum of the earlier line lengths plus one per
            // newline; for example, lines "ab", "", "cd" start at 0, 3 and 4. Earlier lines are
            // rescanned for each line, so cost grows with the square of the line count.
            for (int i = 0; i < a; i++) {
                start += lines[i].length() + 1;
            }
            int end = start + lines[a].length();
            BulletSpan[] bulletSpans = spannableStringBuilder.getSpans(start, end, BulletSpan.class);
            if (bulletSpans.length > 0) {
                for (BulletSpan bulletSpan : bulletSpans) {
                    spannableStringBuilder.removeSpan(bulletSpan);
                    spannableStringBuilder.setSpan(new KnifeBulletSpan(ContextCompat.getColor(context, R.color.black), (int) context.getResources().getDimension(R.dimen.html_bullet_radius), (int) context.getResources().getDimension(R.dimen.spacing_micro)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            MyNumberSpan[] myNumberSpan = spannableStringBuilder.getSpans(start, end, MyNumberSpan.class);
            if (myNumberSpan.length > 0) {
                for (MyNumberSpan span : myNumberSpan) {
                    spannableStringBuilder.removeSpan(span);
                    spannableStringBuilder.setSpan(new MyNumberSpan(mTextPaint, a), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Removes the space that overrideTags put after '<' in "<http": deleting at index + 1
        // drops that space. Each pass removes one occurrence, so the loop ends once none are left.
        if (spannableStringBuilder.toString().contains("< http")) {
            int index;
            while ((index = spannableStringBuilder.toString().indexOf("< http")) > -1) {
                spannableStringBuilder.delete(index + 1, index + 2);
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Cuts the range into paragraphs at newlines and counts each run of consecutive newlines. For
     * example, "ab", two newlines, then "cd" gives "ab" with nl = 2, written as ab<br><br>, then
     * "cd" with nl = 0.
     */
    private static void withinContent(StringBuilder out, Spanned text, int start, int end) {
        int next;
        for (int i = start; i < end; i = next) {
            next = TextUtils.indexOf(text, '\n', i, end);

            if (next < 0) {
                next = end;
            }

            int nl = 0;

            // The bound next < end keeps the count inside the range, and next - nl is then the
            // paragraph end without its newlines.
            while (next < end && text.charAt(next) == '\n') {
                next++;
                nl++;
            }

            withinParagraph(out, text, i, next - nl, nl);
        }
    }

    /**
     * Walks the character-style transitions in the paragraph. For each piece it opens tags for the
     * spans in array order, writes the escaped text and closes the tags in reverse array order. At
     * the end it writes one <br> per counted newline.
     */
    private static void withinParagraph(StringBuilder out, Spanned text, int start,
                                        int end, int nl) {
        int next;

        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
            CharacterStyle[] style = text.getSpans(i, next, CharacterStyle.class);

            for (int j = 0; j < style.length; j++) {
                if (style[j] instanceof StyleSpan) {
                    int s = ((StyleSpan) style[j]).getStyle();

                    if ((s & Typeface.BOLD) != 0) {
                        out.append("<b>");
                    }

                    if ((s & Typeface.ITALIC) != 0) {
                        out.append("<i>");
                    }
                }

                // Only underline spans whose flags are exactly 33 or 18 become <u>; any other flag
                // value is skipped. The closing side uses the same test, so opening and closing
                // tags stay paired.
                if (style[j] instanceof UnderlineSpan && (text.getSpanFlags(style[j]) == 33 || text.getSpanFlags(style[j]) == 18)
                        ) {
                    out.append("<u>");
                }

                if (style[j] instanceof StrikethroughSpan) {
                    out.append("<del>");
                }

                if (style[j] instanceof URLSpan) {
                    out.append("<a href=\"");
                    out.append(((URLSpan) style[j]).getURL());
                    out.append("\">");
                }

                if (style[j] instanceof ImageSpan) {
                    out.append("<img src=\"");
                    // A null source is appended as the text null.
                    out.append(((ImageSpan) style[j]).getSource());
                    out.append("\">");

                    // Don't output the dummy character underlying the image.
                    i = next;
                }
            }


            withinStyle(out, text, i, next);

            for (int j = style.length - 1; j >= 0; j--) {
                if (style[j] instanceof URLSpan) {
                    out.append("</a>");
                }

                if (style[j] instanceof StrikethroughSpan) {
                    out.append("</del>");
                }

                if (style[j] instanceof UnderlineSpan && (text.getSpanFlags(style[j]) == 33 || text.getSpanFlags(style[j]) == 18)
                        ) {
                    out.append("</u>");
                }

                if (style[j] instanceof StyleSpan) {
                    int s = ((StyleSpan) style[j]).getStyle();

                    if ((s & Typeface.BOLD) != 0) {
                        out.append("</b>");
                    }

                    if ((s & Typeface.ITALIC) != 0) {
                        out.append("</i>");
                    }
                }
            }
        }

        for (int i = 0; i < nl; i++) {
            out.append("<br>");
        }
    }

    /**
     * Escapes the range for HTML. <, > and & become entities, and a valid surrogate pair becomes
     * one numeric entity. Unpaired surrogates and NUL are dropped. Other control and non-ASCII
     * characters are copied as they are.
     */
    private static void withinStyle(StringBuilder out, CharSequence text,
                                    int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                if (c < 0xDC00 && i + 1 < end) {
                    char d = text.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        // Combines the pair into one code point. For example, 0xD83D and 0xDE00
                        // give 0x10000 + (0x3D << 10 | 0x200) = 0x1F600, written as &#128512;.
                        int codepoint = 0x00010000 + (((c - 0xD800) << 10) | (d - 0xDC00));
                        out.append("&#").append(codepoint).append(";");
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                if (c != '\0') {
                    out.append(c);
                }
            } else if (c == ' ') {
                // In a run of spaces, all but the last become &nbsp; and the last stays a plain
                // space, so "a   b" gives "a&nbsp;&nbsp; b".
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(" ");
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Joins the adjacent lists that withinHtml writes one line at a time; for example,
     * <ul><li>a</li></ul><ul><li>b</li></ul> becomes <ul><li>a</li><li>b</li></ul>. String.replace
     * already removes every occurrence, so each loop normally runs once.
     */
    private static String tidy(String input) {
        String replacePattern = "</ul><ul>";
        int index = input.indexOf(replacePattern);
        while (index > -1) {
            input = input.replace(replacePattern, "");
            index = input.indexOf(replacePattern);
        }
        replacePattern = "</ol><ol>";
        index = input.indexOf(replacePattern);
        while (index > -1) {
            input = input.replace(replacePattern, "");
            index = input.indexOf(replacePattern);
        }
        return input;
    }

    /**
     * Strips trailing newlines but never below one character. "a\n\n" becomes "a", while a lone
     * "\n" comes back unchanged because the loop needs length - 1 > 0.
     */
    static private CharSequence noTrailingWhiteLines(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        CharSequence result = text;

        while (result.length() - 1 > 0 && result.charAt(result.length() - 1) == '\n') {
            CharSequence tmp = result.subSequence(0, result.length() - 1);
            result = tmp;
        }

        return result;
    }
}
