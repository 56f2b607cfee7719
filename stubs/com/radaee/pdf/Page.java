// Stand-in for the outside PDF SDK's Page (com.radaee.pdf), backed by Apache PDFBox: text search
// and link annotations of one page.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.util.Locale;

public class Page {
    /** The hits of one search on this page. */
    public static class Finder {
        /**
         * Only the number of hits is kept, whereas the SDK's Finder also gives each hit's
         * character position.
         */
        private int count;

        Finder(int count) {
            this.count = count;
        }

        public int GetCount() {
            return count;
        }

        public void Close() {
            count = 0;
        }
    }

    /** A link annotation: its target page or URI and its rectangle (left, bottom, right, top). */
    public static class Annotation {
        private final int dest;
        private final String uri;
        private final float[] rect;

        Annotation(int dest, String uri, float[] rect) {
            this.dest = dest;
            this.uri = uri;
            this.rect = rect;
        }

        public int GetDest() {
            return dest;
        }

        public String GetURI() {
            return uri;
        }

        public float[] GetRect() {
            return rect.clone();
        }
    }

    private final PDDocument m_doc;
    private final int m_index;
    private String m_text;

    Page(PDDocument doc, int index) {
        m_doc = doc;
        m_index = index;
    }

    /** Reads the page's text. */
    public void ObjsStart() {
        if (m_text != null) return;
        synchronized (m_doc) {
            try {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(m_index + 1);
                stripper.setEndPage(m_index + 1);
                m_text = stripper.getText(m_doc);
            } catch (IOException e) {
                m_text = "";
            }
        }
    }

    /** Counts the key in the page's text, without overlaps. */
    public Finder FindOpen(String key, boolean match_case, boolean whole_word) {
        ObjsStart();
        String text = match_case ? m_text : m_text.toLowerCase(Locale.ROOT);
        String k = match_case ? key : key.toLowerCase(Locale.ROOT);
        int count = 0;
        for (int i = k.isEmpty() ? -1 : text.indexOf(k); i >= 0; i = text.indexOf(k, i)) {
            int end = i + k.length();
            if (!whole_word || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))) {
                count++;
                i = end;
            } else {
                i++;
            }
        }
        return new Finder(count);
    }

    public void Close() {
        m_text = null;
    }

    /** The link annotation at (x, y) in PDF page coordinates, or null. */
    public Annotation GetAnnotFromPoint(float x, float y) {
        synchronized (m_doc) {
            try {
                for (PDAnnotation a : m_doc.getPage(m_index).getAnnotations()) {
                    PDRectangle r = a.getRectangle();
                    // Only link annotations are matched here, whereas the SDK reports an
                    // annotation of any type under the point.
                    if (!(a instanceof PDAnnotationLink) || r == null || !r.contains(x, y)) continue;
                    PDAnnotationLink link = (PDAnnotationLink) a;
                    PDAction action = link.getAction();
                    PDDestination dest = link.getDestination();
                    if (action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
                    if (dest instanceof PDNamedDestination)
                        dest = m_doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
                    int page = dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
                    String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                    return new Annotation(page, uri, new float[] {r.getLowerLeftX(), r.getLowerLeftY(),
                            r.getUpperRightX(), r.getUpperRightY()});
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
