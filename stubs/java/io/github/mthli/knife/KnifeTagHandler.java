// Stand-in for io.github.mthli.knife.KnifeTagHandler of the Knife rich-text library (not served by
// any registry): an Html.TagHandler for the tags android.text.Html leaves to a handler on older
// platforms: <strike>/<del>/<s> become strikethrough text. List tags are the app's own
// MyKnifeTagHandler's, which renames them before parsing.
package io.github.mthli.knife;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class KnifeTagHandler implements Html.TagHandler {

    private static class Strike {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del") || tag.equalsIgnoreCase("s")) {
            if (opening) {
                int len = output.length();
                output.setSpan(new Strike(), len, len, Spanned.SPAN_MARK_MARK);
            } else {
                close(output);
            }
        }
    }

    /**
     * Replaces the latest open mark by a strikethrough span from the mark to the end of the text.
     */
    private static void close(Editable output) {
        Strike[] marks = output.getSpans(0, output.length(), Strike.class);
        if (marks.length == 0) {
            return;
        }
        Strike mark = marks[marks.length - 1];
        int start = output.getSpanStart(mark);
        int end = output.length();
        output.removeSpan(mark);
        if (end > start) {
            output.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
