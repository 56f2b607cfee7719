package ru.cydelio.informprotect.utils;

import android.util.Log;

import com.radaee.pdf.Document;

import java.io.RandomAccessFile;

import ru.cydelio.informprotect.DataHolders;

public class PDFDecryptFileStream implements Document.PDFStream {

	private RandomAccessFile m_impl;
	private byte[] secretKeyArray = null;
	private int secretKeyLength = 0;

	// Open the file by name, return true if OK
	public boolean open(String name, DataHolders.Book book) {
		try {
			secretKeyArray = book.key.getBytes();
			secretKeyLength = secretKeyArray.length;
			m_impl = new RandomAccessFile(name, "r");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Close the file
	public void close() {
		try {
			m_impl.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_impl = null;
	}

	@Override
	// return the size (bytes) of opened file.
	public int get_size() {
		try {
			return (int) m_impl.length();
		} catch (Exception e) {
			Log.d("get_size", e.getMessage());
			return 0;
		}
	}

	@Override
	// read the current stream data to buffer and move file pos to the end of
	// read, return readed size.
	public int read(byte[] buf) {
		int res = 0;
		try {
			int fp = tell();
			res = m_impl.read(buf);
			// decrypt: XOR with the key, indexed by absolute file position
             for(int i=0;i<res;i++){
            	buf[i]^=this.secretKeyArray[(fp+i)%this.secretKeyLength];   
            }
		} catch (Exception e) {
			Log.d("read", e.getMessage());
			return 0;
		}
		return (res < 0) ? 0 : res;
	}

	@Override
	// Seek the file to the given pos which is relative to the begin.
	public void seek(int pos) {
		try {
			m_impl.seek(pos);
		} catch (Exception e) {
			Log.d("seek", e.getMessage());
		}
	}

	@Override
	// Get current file pos.
	public int tell() {
		try {
			return (int) m_impl.getFilePointer();
		} catch (Exception e) {
			Log.d("tell", e.getMessage());
			return 0;
		}
	}

	@Override
	// Write buffer data to current file pos, and moved file pos to end of write.
	public int write(byte[] buf) {
		return 0;
	}

	@Override
	// return true if the stream is writeable, all nonwriteable stream should
	// return false here.
	public boolean writeable() {
		return false;
	}
}
