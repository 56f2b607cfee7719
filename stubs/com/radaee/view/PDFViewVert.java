// Stand-in for the outside PDF SDK's PDFViewVert (com.radaee.view), backed by Apache PDFBox:
// pages one under another, each as wide as the window.
package com.radaee.view;

import android.content.Context;

public class PDFViewVert extends PDFView {
    public PDFViewVert(Context context) {
        super(context, false);
    }
}
