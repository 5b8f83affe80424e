// Stand-in for io.github.mthli.knife.KnifeURLSpan of the Knife rich-text library (not served by any
// registry): a link span drawn in a given colour, underlined or not.
package io.github.mthli.knife;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class KnifeURLSpan extends URLSpan {
    private int mLinkColor;
    private boolean mLinkUnderline;

    public KnifeURLSpan(String url, int linkColor, boolean linkUnderline) {
        super(url);
        mLinkColor = linkColor;
        mLinkUnderline = linkUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.setUnderlineText(mLinkUnderline);
    }
}
