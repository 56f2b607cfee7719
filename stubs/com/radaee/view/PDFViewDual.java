// Stand-in for the outside PDF SDK's PDFViewDual (com.radaee.view), backed by Apache PDFBox:
// pages side by side, two to a window.
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFViewHorz {
    public PDFViewDual(Context context) {
        super(context);
        m_cols = 2;
    }

    /** Only the direction is used; the page masks are not (every page is paired). */
    public void vSetLayoutPara(boolean[] cover_mask, boolean[] vert_mask, boolean rtol, boolean single_first) {
        vSetDirection(rtol);
    }
}
