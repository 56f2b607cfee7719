// Stand-in for the outside PDF SDK's PDFViewHorz (com.radaee.view), backed by Apache PDFBox:
// whole pages side by side, left to right or right to left.
package com.radaee.view;

import android.content.Context;

public class PDFViewHorz extends PDFView {
    public PDFViewHorz(Context context) {
        super(context, true);
    }

    /** rtol: page 0 on the right, later pages to its left. */
    public void vSetDirection(boolean rtol) {
        m_rtol = rtol;
        vResize(m_w, m_h);
    }
}
