// Stand-in for io.github.mthli.knife.KnifeTagHandler of the Knife rich-text library (not served by
// any registry): an Html.TagHandler for the tags android.text.Html leaves to a handler on older
// platforms: <ul>/<li> become bulleted lines, <strike>/<del>/<s> strikethrough text.
package io.github.mthli.knife;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class KnifeTagHandler implements Html.TagHandler {

    private static class Li {
    }

    private static class Strike {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            // A list starts and ends on its own line.
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            newLine(output);
            if (opening) {
                mark(output, new Li());
            } else {
                close(output, Li.class, new BulletSpan());
            }
        } else if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del") || tag.equalsIgnoreCase("s")) {
            if (opening) {
                mark(output, new Strike());
            } else {
                close(output, Strike.class, new StrikethroughSpan());
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }

    private static void mark(Editable output, Object mark) {
        int len = output.length();
        output.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Replaces the latest open mark of the given kind by the span, from the mark to the end of the
     * text; the span of a list item stops before the newline that closes it.
     */
    private static void close(Editable output, Class<?> kind, Object span) {
        Object[] marks = output.getSpans(0, output.length(), kind);
        if (marks.length == 0) {
            return;
        }
        Object mark = marks[marks.length - 1];
        int start = output.getSpanStart(mark);
        int end = output.length();
        output.removeSpan(mark);
        if (end > start && output.charAt(end - 1) == '\n' && span instanceof BulletSpan) {
            end--;
        }
        if (end > start) {
            output.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
