// Stand-in for the outside PDF SDK's PDFViewCurl (com.radaee.view), backed by Apache PDFBox:
// whole pages side by side (no page-curl effect).
package com.radaee.view;

import android.content.Context;

public class PDFViewCurl extends PDFViewHorz {
    public PDFViewCurl(Context context) {
        super(context);
    }
}
