// Stand-in for the outside PDF SDK's PDFThumbView (com.radaee.util), backed by Apache PDFBox: a
// strip of plain numbered boxes, one per page; a tap on a box reports its page.
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb.PDFThumbListener;

public class PDFThumbView extends View {
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int m_slop;
    private PDFThumbListener m_listener;
    private int m_count;
    private boolean m_rtol;
    private int m_cur = -1;
    private int m_scroll;
    private float m_tx, m_down;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_paint.setTextAlign(Paint.Align.CENTER);
    }

    public void thumbOpen(Document doc, PDFThumbListener listener, boolean rtol) {
        m_count = doc.GetPageCount();
        m_listener = listener;
        m_rtol = rtol;
        m_scroll = 0;
        invalidate();
    }

    /** Marks the page and scrolls the strip to centre it. */
    public void thumbGotoPage(int pageno) {
        m_cur = pageno;
        scroll(left(pageno) + boxW() / 2 - getWidth() / 2);
    }

    public void thumbUpdatePage(int pageno) {
        // The page number is ignored and the whole strip is redrawn, because no page thumbnails
        // are drawn or kept.
        invalidate();
    }

    public void thumbClose() {
        m_listener = null;
        m_count = 0;
        m_cur = -1;
        invalidate();
    }

    private int boxW() {
        return Math.max(1, getHeight() * 3 / 4);
    }

    /** A box's left edge in the strip (before scrolling); page 0 leftmost, or rightmost for rtol. */
    private int left(int pageno) {
        int slot = m_rtol ? m_count - 1 - pageno : pageno;
        return slot * (boxW() + getHeight() / 8) + getHeight() / 8;
    }

    private void scroll(int to) {
        int max = left(m_rtol ? 0 : m_count - 1) + boxW() + getHeight() / 8 - getWidth();
        m_scroll = Math.max(0, Math.min(max, to));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pad = getHeight() / 8;
        m_paint.setTextSize(Math.max(10, boxW() / 3f));
        for (int i = 0; i < m_count; i++) {
            int l = left(i) - m_scroll;
            if (l + boxW() < 0 || l > getWidth()) continue;
            m_paint.setColor(i == m_cur ? Color.rgb(255, 200, 0) : Color.WHITE);
            canvas.drawRect(l, pad, l + boxW(), getHeight() - pad, m_paint);
            m_paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(i + 1), l + boxW() / 2f, getHeight() / 2f + m_paint.getTextSize() / 3, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_tx = m_down = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                scroll(m_scroll - (int) (event.getX() - m_tx));
                m_tx = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - m_down) < m_slop && m_listener != null) {
                    int x = (int) event.getX() + m_scroll;
                    for (int i = 0; i < m_count; i++) {
                        // A tap only reports a page, with no thumbnail rendering behind it.
                        if (x >= left(i) && x < left(i) + boxW()) m_listener.OnPageClicked(i);
                    }
                }
                break;
        }
        return true;
    }
}
