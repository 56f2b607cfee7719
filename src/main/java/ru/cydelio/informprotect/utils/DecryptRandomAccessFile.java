/*
 * Reads a file through RandomAccessFile while XOR-ing each byte with a byte of the key string. The
 * key byte is chosen by that byte's offset in the file modulo the key length, so reads starting at
 * any seek position line up with the key. Each read method records the file pointer before calling
 * the parent read, because reading moves it.
 */
package ru.cydelio.informprotect.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DecryptRandomAccessFile extends RandomAccessFile
{
	/**
	 * Key bytes come from String.getBytes, which uses the platform default charset.
	 */
	private byte[] secretkeyarray;
	private int secretkeylength = 0;

	public DecryptRandomAccessFile(File file, String mode, String key) throws FileNotFoundException
	{
	    super(file, mode);
	    secretkeyarray = key.getBytes();
	    secretkeylength = secretkeyarray.length;
	}
	
	
	@Override
	public int read() throws IOException 
	{
		// Captured before reading, since the read advances the pointer.
		long filePointerPos = super.getFilePointer();
		int b = super.read();
		if(b > -1)
		{
			// keep the result in 0..255 so a decrypted 0xFF is not taken for end of file
			return (byte) (b ^ secretkeyarray[(int) (filePointerPos % secretkeylength)]) & 0xFF;
		}
		return b;
	}
	
	@Override
	public int read(byte[] b) throws IOException 
	{
		long filePointerPos = super.getFilePointer();
		int readCount = super.read(b);
		if(readCount > -1)
		{
			for (int temp = 0; temp < b.length; temp++) 
			{
				// Key index follows file offset: with a 4-byte key and the pointer at 10, b[0]
				// uses key byte 2 and b[1] uses key byte 3.
				b[temp] ^= secretkeyarray[(int) ((filePointerPos + temp) % secretkeylength)];
			}
		}
		return readCount;
	}
	
    @Override
    public int read(byte[] b, int off, int len) throws IOException 
    {
    	// Position of b[off] in the file; later bytes add their distance from off.
    	long filePointerPos = super.getFilePointer();
        int readCount = super.read(b, off, len);
        if(readCount > -1)
		{
			for (int temp = off; temp < b.length; temp++) 
			{
				if(temp >= off + len) break;
				// key index follows the file position of each byte
				b[temp] ^= secretkeyarray[(int) ((filePointerPos + temp - off) % secretkeylength)];
			}
		}
		return readCount;
        
    }
}
