// Stand-in for the outside PDF SDK's PDFView (com.radaee.view), backed by Apache PDFBox: pages
// laid out one after another, scrolled by drag, drawn as plain white sheets with their numbers;
// text search steps through the hits page by page.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.util.Arrays;

public class PDFView {
    /** A point on a page in PDF coordinates. */
    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    public interface PDFViewListener {
        boolean OnPDFSingleTapped(float x, float y);

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFShowPressed(float x, float y);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFSelectEnd();

        void OnPDFSelecting(Canvas canvas, int[] pages_idx, int[] pages_y);

        void OnPDFPageRendered(int pageno);

        void OnPDFPageDisplayed(Canvas canvas, PDFVPage page);

        void OnPDFInvalidate(boolean is_thread);

        void OnPDFFound(boolean is_found);

        void OnPDFPageChanged(int pageno);
    }

    private final boolean m_horz;
    private final int m_slop;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    protected boolean m_rtol;
    /** Pages across one window. */
    protected int m_cols = 1;
    protected int m_w, m_h;
    private Document m_doc;
    private PDFViewListener m_listener;
    private int m_gap;
    private int m_back;
    private PDFVPage[] m_pages = new PDFVPage[0];
    private float m_zoom = 1;
    private int m_x, m_y, m_lo, m_hi, m_len;
    private int m_cur = -1;
    private int m_lock;
    private float m_tx, m_ty;
    private boolean m_drag;
    private String m_key;
    private boolean m_case, m_whole;
    private int[] m_hits;
    private int m_fp, m_fo;

    protected PDFView(Context context, boolean horz) {
        m_horz = horz;
        m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void vOpen(Document doc, int page_gap, int back_color, PDFViewListener listener) {
        m_doc = doc;
        m_gap = page_gap;
        m_back = back_color;
        m_listener = listener;
        PDDocument pd = doc.pdfbox();
        m_pages = new PDFVPage[doc.GetPageCount()];
        if (pd != null) {
            synchronized (pd) {
                int i = 0;
                for (PDPage page : pd.getPages()) {
                    m_pages[i] = new PDFVPage(doc, i, page.getMediaBox());
                    i++;
                }
            }
        }
        m_cur = -1;
        m_key = null;
        vResize(m_w, m_h);
    }

    public void vClose() {
        m_listener = null;
        m_doc = null;
        m_pages = new PDFVPage[0];
        m_key = null;
    }

    public void vResize(int w, int h) {
        m_w = w;
        m_h = h;
        float maxw = 1, maxh = 1;
        for (PDFVPage p : m_pages) {
            maxw = Math.max(maxw, p.pw);
            maxh = Math.max(maxh, p.ph);
        }
        float fit = m_horz ? Math.min((w - (m_cols + 1) * m_gap) / (maxw * m_cols), (h - 2 * m_gap) / maxh)
                : (w - 2 * m_gap) / maxw;
        float scale = Math.max(0, fit) * m_zoom;
        int pos = m_gap, cross = 0;
        for (PDFVPage p : m_pages) {
            p.scale = scale;
            p.w = (int) (p.pw * scale);
            p.h = (int) (p.ph * scale);
            cross = Math.max(cross, m_horz ? p.h : p.w);
        }
        cross = Math.max(cross + 2 * m_gap, m_horz ? h : w);
        for (PDFVPage p : m_pages) {
            if (m_horz) {
                p.x = pos;
                p.y = (cross - p.h) / 2;
                pos += p.w + m_gap;
            } else {
                p.x = (cross - p.w) / 2;
                p.y = pos;
                pos += p.h + m_gap;
            }
        }
        m_len = pos;
        int win = m_horz ? w : h;
        m_lo = 0;
        m_hi = m_len - win;
        for (PDFVPage p : m_pages) {
            if (m_horz && m_rtol) p.x = m_len - p.x - p.w;
            m_lo = Math.min(m_lo, target(p));
            m_hi = Math.max(m_hi, target(p));
        }
        scrollTo(m_x, m_y);
    }

    /** The scroll along the page axis that shows page p: centred when it fits, else its leading edge. */
    private int target(PDFVPage p) {
        int start = m_horz ? p.x : p.y, len = m_horz ? p.w : p.h, win = m_horz ? m_w : m_h;
        if (len + 2 * m_gap <= win) return start + len / 2 - win / 2;
        return m_horz && m_rtol ? start + len + m_gap - win : start - m_gap;
    }

    /** Scrolls within the layout, then reports a change of the page at the window's centre. */
    private void scrollTo(int x, int y) {
        int cross = 0;
        for (PDFVPage p : m_pages) cross = Math.max(cross, m_horz ? p.y + p.h : p.x + p.w);
        cross = Math.max(0, cross + m_gap - (m_horz ? m_h : m_w));
        m_x = m_horz ? Math.max(m_lo, Math.min(m_hi, x)) : Math.max(0, Math.min(cross, x));
        m_y = m_horz ? Math.max(0, Math.min(cross, y)) : Math.max(m_lo, Math.min(m_hi, y));
        PDFViewListener listener = m_listener;
        if (listener == null) return;
        int cur = vGetPos(m_w / 2, m_h / 2).pageno;
        if (m_pages.length > 0 && cur != m_cur) {
            m_cur = cur;
            listener.OnPDFPageChanged(cur);
        }
        listener.OnPDFInvalidate(false);
    }

    /** The page nearest to the view point along the page axis, and the point in its PDF coordinates. */
    public PDFPos vGetPos(int vx, int vy) {
        PDFPos pos = new PDFPos();
        int c = m_horz ? vx + m_x : vy + m_y, best = Integer.MAX_VALUE;
        for (PDFVPage p : m_pages) {
            int start = m_horz ? p.x : p.y, end = start + (m_horz ? p.w : p.h);
            int d = c < start ? start - c : c > end ? c - end : 0;
            if (d < best) {
                best = d;
                pos.pageno = p.pageno;
            }
        }
        PDFVPage p = vGetPage(pos.pageno);
        if (p != null && p.scale > 0) {
            pos.x = p.llx + (vx + m_x - p.x) / p.scale;
            pos.y = p.lly + p.ph - (vy + m_y - p.y) / p.scale;
        }
        return pos;
    }

    /** Scrolls so that the PDF point pos comes to the view point (vx, vy). */
    public void vSetPos(PDFPos pos, int vx, int vy) {
        PDFVPage p = vGetPage(pos.pageno);
        if (p != null) scrollTo(p.x + (int) p.ToDIBX(pos.x) - vx, p.y + (int) p.ToDIBY(pos.y) - vy);
    }

    public void vGotoPage(int pageno) {
        PDFVPage p = vGetPage(pageno);
        if (p != null) scrollTo(m_horz ? target(p) : m_x, m_horz ? m_y : target(p));
    }

    /** scale: times the fitting size, keeping the PDF point under (vx, vy); 0 or less fits. */
    public void vSetScale(float scale, float vx, float vy) {
        PDFPos pos = vGetPos((int) vx, (int) vy);
        m_zoom = scale > 0 ? scale : 1;
        vResize(m_w, m_h);
        vSetPos(pos, (int) vx, (int) vy);
    }

    public PDFVPage vGetPage(int pageno) {
        return pageno >= 0 && pageno < m_pages.length ? m_pages[pageno] : null;
    }

    public int vGetX() {
        return m_x;
    }

    public int vGetY() {
        return m_y;
    }

    public int vGetWinW() {
        return m_w;
    }

    public int vGetWinH() {
        return m_h;
    }

    /** Nonzero holds the pages still: drags no longer scroll, taps are still reported. */
    public void vSetLock(int lock) {
        m_lock = lock;
    }

    /** No text selection here. */
    public String vGetSel() {
        return null;
    }

    /** Scrolling is immediate (no fling), so there is nothing to advance. */
    public void vComputeScroll() {
    }

    public boolean vTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_tx = event.getX();
                m_ty = event.getY();
                m_drag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getX() - m_tx), dy = (int) (event.getY() - m_ty);
                if (!m_drag && Math.hypot(dx, dy) < m_slop) break;
                m_drag = true;
                m_tx += dx;
                m_ty += dy;
                if (m_lock == 0) scrollTo(m_x - dx, m_y - dy);
                break;
            case MotionEvent.ACTION_UP:
                if (!m_drag && m_listener != null && m_pages.length > 0)
                    m_listener.OnPDFSingleTapped(event.getX(), event.getY());
                m_drag = false;
                break;
            default:
                m_drag = false;
        }
        return true;
    }

    public void vDraw(Canvas canvas) {
        canvas.drawColor(m_back);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        for (PDFVPage p : m_pages) {
            int l = p.GetVX(m_x), t = p.GetVY(m_y);
            if (l >= m_w || t >= m_h || l + p.w <= 0 || t + p.h <= 0) continue;
            paint.setColor(Color.WHITE);
            canvas.drawRect(l, t, l + p.w, t + p.h, paint);
            paint.setColor(Color.GRAY);
            paint.setTextSize(Math.max(12, p.w / 6f));
            canvas.drawText(String.valueOf(p.pageno + 1), l + p.w / 2f, t + p.h / 2f, paint);
            if (m_listener != null) m_listener.OnPDFPageDisplayed(canvas, p);
        }
    }

    /** A new search; vFind(1) then goes to the first hit from the current page on. */
    public void vFindStart(String key, boolean match_case, boolean whole_word) {
        m_key = key;
        m_case = match_case;
        m_whole = whole_word;
        m_hits = new int[m_pages.length];
        Arrays.fill(m_hits, -1);
        m_fp = Math.max(0, m_cur);
        m_fo = -1;
    }

    /**
     * Steps to the next (dir > 0) or previous hit, going to its page, and reports OnPDFFound. Past
     * the last or first hit it reports false; the step back from there is that hit again.
     */
    public void vFind(int dir) {
        boolean found = false;
        int n = m_pages.length;
        if (m_key != null && dir > 0) {
            if (m_fp >= 0 && m_fp < n && m_fo + 1 < hits(m_fp)) {
                m_fo++;
                found = true;
            } else {
                do m_fp++; while (m_fp < n && hits(m_fp) == 0);
                found = m_fp < n;
                m_fp = Math.min(m_fp, n);
                m_fo = 0;
            }
        } else if (m_key != null) {
            if (m_fp >= 0 && m_fp < n && m_fo > 0) {
                m_fo--;
                found = true;
            } else {
                do m_fp--; while (m_fp >= 0 && hits(m_fp) == 0);
                found = m_fp >= 0;
                m_fo = found ? hits(m_fp) - 1 : 0;
                m_fp = Math.max(m_fp, -1);
            }
        }
        if (found && m_fp != m_cur) vGotoPage(m_fp);
        final boolean result = found;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) m_listener.OnPDFFound(result);
            }
        });
    }

    /** The number of hits on a page, counted once per search. */
    private int hits(int pageno) {
        if (m_hits[pageno] < 0) {
            Page page = m_doc.GetPage(pageno);
            page.ObjsStart();
            Page.Finder finder = page.FindOpen(m_key, m_case, m_whole);
            m_hits[pageno] = finder.GetCount();
            finder.Close();
            page.Close();
        }
        return m_hits[pageno];
    }
}
