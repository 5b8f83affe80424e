/*
 * Turns HTML list tags into list spans while the framework Html parser runs. overrideTags renames
 * ul, ol and li so the parser hands them to handleTag. handleTag keeps a stack of open list types
 * and a counter per ordered list. Each item gets a zero-length mark when it opens; when it closes,
 * the mark is replaced by a KnifeBulletSpan or MyNumberSpan covering the item's text and trailing
 * newline. Every tag is then passed on to KnifeTagHandler.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welmerel.calendar.R;

import io.github.mthli.knife.KnifeBulletSpan;
import io.github.mthli.knife.KnifeTagHandler;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class MyKnifeTagHandler extends KnifeTagHandler {
    /**
     * Names of the open lists with the innermost on top, so an item can tell whether it sits in a
     * bullet or a numbered list.
     */
    private Stack<String> lists = new Stack<>();
    /**
     * One counter per open ordered list. It starts at 1, each item's open adds one, and the item's
     * close numbers it with the counter minus one, so items get 1, 2, 3.
     */
    private Stack<Integer> olNextIndex = new Stack<>();

    /**
     * Marker types used only as zero-length span objects, so end() can find where the current item
     * started.
     */
    private static class Ul {
    }

    private static class Ol {
    }

    private TextPaint mTextPaint;
    private Context mContext;
    private int mBulletColor;

    MyKnifeTagHandler(TextPaint textPaint, Context context) {
        mTextPaint = textPaint;
        mContext = context;
        // Contexts that are not an Activity skip the theme lookup and use black bullets; if the
        // themed color resource is missing, the error is logged and black is used too.
        if (!(context instanceof Activity)) {
            mBulletColor = Color.parseColor("#000000");
        } else {
            try {
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.html_bullet_color, typedValue, true);
                mBulletColor = ContextCompat.getColor(mContext, typedValue.resourceId);
            } catch (Resources.NotFoundException ex) {
                LogUtil.logException(ex);
                mBulletColor = Color.parseColor("#000000");
            }
        }
    }

    String overrideTags(String html) {
        if (html == null) {
            return null;
        }

        // The framework parser passes unknown tag names to handleTag, which is why the list tags
        // are renamed. "<http" gets a space so the parser reads it as text.
        html = html.replace("<ul", "<HTML_UL_TAG");
        html = html.replace("</ul>", "</HTML_UL_TAG>");
        html = html.replace("<ol", "<HTML_OL_TAG");
        html = html.replace("</ol>", "</HTML_OL_TAG>");
        html = html.replace("<li", "<HTML_LI_TAG");
        html = html.replace("</li>", "</HTML_LI_TAG>");
        html = html.replace("<http", "< http");
        return html;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            if (tag.equalsIgnoreCase("HTML_UL_TAG")) {
                lists.push(tag);
            } else if (tag.equalsIgnoreCase("HTML_OL_TAG")) {
                lists.push(tag);
                olNextIndex.push(1);
            } else if (tag.equalsIgnoreCase("HTML_LI_TAG")) {
                // Starts each item on a new line unless the output is empty or already ends with
                // one.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                if (!lists.isEmpty()) {
                    String parentList = lists.peek();
                    if (parentList.equalsIgnoreCase("HTML_OL_TAG")) {
                        start(output, new Ol());
                        // Moves the counter for this ordered list on by one as the item opens.
                        olNextIndex.push(olNextIndex.pop() + 1);
                    } else if (parentList.equalsIgnoreCase("HTML_UL_TAG")) {
                        start(output, new Ul());
                    }
                }
            }
        } else {
            if (tag.equalsIgnoreCase("HTML_UL_TAG")) {
                lists.pop();
            } else if (tag.equalsIgnoreCase("HTML_OL_TAG")) {
                lists.pop();
                olNextIndex.pop();
            } else if (tag.equalsIgnoreCase("HTML_LI_TAG")) {
                // The newline is appended before end() measures the length, so the finished span
                // includes the item's trailing newline.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                if (!lists.isEmpty()) {
                    String parentList = lists.peek();
                    if (parentList.equalsIgnoreCase("HTML_UL_TAG")) {
                        end(output, Ul.class,
                                new KnifeBulletSpan(mBulletColor,
                                        (int) mContext.getResources().getDimension(R.dimen.html_bullet_radius),
                                        (int) mContext.getResources().getDimension(R.dimen.spacing_micro)));
                    } else if (parentList.equalsIgnoreCase("HTML_OL_TAG")) {
                        end(output, Ol.class, new MyNumberSpan(mTextPaint, olNextIndex.lastElement() - 1));
                    }
                }
            }
        }
        // Runs for every tag, so the parent handler still processes its own tags after the list
        // handling.
        super.handleTag(opening, tag, output, xmlReader);
    }

    private void start(Editable text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Replaces the latest mark of the given kind with the replacement spans over the text added
     * since that mark. An item that added no text gets no span.
     */
    private void end(Editable text, Class<?> kind, Object... repl) {
        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);
        int len = text.length();
        text.removeSpan(obj);
        if (where != len) {
            for (Object replace : repl) {
                text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns the last entry in the getSpans array whose flags are exactly SPAN_MARK_MARK, or null
     * when there is none.
     */
    private static Object getLast(Editable text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spanned.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }
}
