// Stand-in for the outside PDF SDK's Global settings (com.radaee.pdf), backed by Apache PDFBox.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    /** 0 vertical, 1 horizontal, 2 curl, 3 and 4/6 dual pages. */
    public static int def_view = 0;
    /** Folder for PDFBox's scratch files of large documents. */
    static File tmp;

    public static void Init(Context context) {
        tmp = new File(context.getCacheDir(), "pdf_tmp");
        if (!tmp.isDirectory() && !tmp.mkdirs()) tmp = null;
    }

    public static void RemoveTmp() {
        File[] files = tmp == null ? null : tmp.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }
}
