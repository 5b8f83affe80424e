// Stand-in for io.github.mthli.knife.KnifeBulletSpan of the Knife rich-text library (not served by
// any registry): a bullet span with its own colour, radius and gap, as the app's editor and parser
// create it.
package io.github.mthli.knife;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class KnifeBulletSpan extends BulletSpan {
    private int mBulletColor;
    private int mBulletRadius;
    private int mBulletGapWidth;

    public KnifeBulletSpan(int bulletColor, int bulletRadius, int bulletGapWidth) {
        super(bulletGapWidth, bulletColor);
        mBulletColor = bulletColor;
        mBulletRadius = bulletRadius;
        mBulletGapWidth = bulletGapWidth;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 2 * mBulletRadius + mBulletGapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout l) {
        // The bullet goes only on the first line of the span's paragraph.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }

        Paint.Style oldStyle = p.getStyle();
        int oldColor = p.getColor();
        p.setColor(mBulletColor);
        p.setStyle(Paint.Style.FILL);

        // Centred vertically in the first line, one radius in from the margin edge.
        float cy = (top + bottom) / 2f;
        float cx = x + dir * mBulletRadius;
        c.drawCircle(cx, cy, mBulletRadius, p);

        p.setColor(oldColor);
        p.setStyle(oldStyle);
    }
}
