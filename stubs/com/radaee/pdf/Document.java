// Stand-in for the outside PDF SDK's Document (com.radaee.pdf), backed by Apache PDFBox.
package com.radaee.pdf;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.IOException;

public class Document {
    /** The app's source of the document's bytes (its decryption runs in read). */
    public interface PDFStream {
        boolean writeable();

        int get_size();

        int read(byte[] buf);

        int write(byte[] buf);

        void seek(int pos);

        int tell();
    }

    private PDDocument m_doc;
    private PDFStream m_stream;

    /** Reads the whole stream and parses it: 0 when opened, -1 wrong password, -3 damaged, -10 unreadable. */
    public int OpenStream(PDFStream stream, String password) {
        Close();
        int size = stream.get_size();
        if (size <= 0) return -10;
        byte[] data = new byte[size];
        stream.seek(0);
        int got = 0;
        while (got < size) {
            byte[] buf = new byte[Math.min(65536, size - got)];
            int n = stream.read(buf);
            if (n <= 0) return -10;
            System.arraycopy(buf, 0, data, got, n);
            got += n;
        }
        try {
            MemoryUsageSetting mem = Global.tmp == null ? MemoryUsageSetting.setupMainMemoryOnly()
                    : MemoryUsageSetting.setupMixed(16 << 20).setTempDir(Global.tmp);
            m_doc = PDDocument.load(data, password, null, null, mem);
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
        m_stream = stream;
        return 0;
    }

    public int GetPageCount() {
        return m_doc == null ? 0 : m_doc.getNumberOfPages();
    }

    /** The page at index pageno, or null when there is none. */
    public Page GetPage(int pageno) {
        if (pageno < 0 || pageno >= GetPageCount()) return null;
        return new Page(m_doc, pageno);
    }

    public boolean CanSave() {
        return m_doc != null && m_stream.writeable();
    }

    public void Close() {
        if (m_doc != null) {
            synchronized (m_doc) {
                try {
                    m_doc.close();
                } catch (IOException ignored) {
                }
            }
        }
        m_doc = null;
        m_stream = null;
    }

    /** For the other stand-ins (page sizes); null while nothing is open. Callers lock on it. */
    public PDDocument pdfbox() {
        return m_doc;
    }
}
