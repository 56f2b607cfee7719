// Stand-in for the outside PDF SDK's PDFVPage (com.radaee.view), backed by Apache PDFBox: one
// page's place in a PDFView and its page-to-view mapping.
package com.radaee.view;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PDFVPage {
    final Document doc;
    final int pageno;
    /** The media box in PDF units. */
    final float llx, lly, pw, ph;
    /** Place and size in the view's document space, in pixels; pixels per PDF unit. */
    int x, y, w, h;
    float scale;

    PDFVPage(Document doc, int pageno, PDRectangle box) {
        this.doc = doc;
        this.pageno = pageno;
        llx = box.getLowerLeftX();
        lly = box.getLowerLeftY();
        pw = box.getWidth();
        ph = box.getHeight();
    }

    public Page GetPage() {
        return doc.GetPage(pageno);
    }

    /** The page's left edge on screen for the view's scroll x. */
    public int GetVX(int scroll_x) {
        return x - scroll_x;
    }

    /** The page's top edge on screen for the view's scroll y. */
    public int GetVY(int scroll_y) {
        return y - scroll_y;
    }

    /** A PDF x coordinate as pixels from the page's left edge. */
    public float ToDIBX(float pdf_x) {
        return (pdf_x - llx) * scale;
    }

    /** A PDF y coordinate (upwards) as pixels from the page's top edge. */
    public float ToDIBY(float pdf_y) {
        return (lly + ph - pdf_y) * scale;
    }
}
