// Stand-in for the outside PDF SDK's PDFViewThumb (com.radaee.view), backed by Apache PDFBox:
// only its listener is used; the strip itself is com.radaee.util.PDFThumbView.
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
