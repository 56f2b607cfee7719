/*
 * Serves one local file to a media player over a loopback HTTP listener. open() binds a port the
 * system picks and starts an accept thread, and that thread hands each connection to its own
 * daemon thread running handle(). handle() reads the request line and headers, works out the byte
 * range, writes the status and headers, then copies the bytes from a plain or decrypting
 * RandomAccessFile. getUri() needs open() to have run first, because it reads the bound port.
 * close() ends the accept loop by making accept() throw.
 */
package ru.cydelio.informprotect.utils;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 that serves one file, decrypted with the book's key, so that a
 * player can stream it. Each request is answered on its own thread; "Range: bytes=N-[M]" gives 206.
 */
public class StreamOverHttp {

    /**
     * Case-insensitive and anchored to the start of a header line; either number may be empty.
     * Only the first range of a comma list is captured, because the pattern stops after the first
     * "N-M".
     */
    private static final Pattern RANGE = Pattern.compile("(?i)^range:\\s*bytes=(\\d*)-(\\d*)");

    private final File file;
    private final String mimeType;
    private final String key;
    private final boolean isEncrypted;
    private ServerSocket serverSocket;

    /**
     * mimeType null: guessed from the file name. isEncrypted: the file is XORed with key.
     */
    public StreamOverHttp(File file, String mimeType, String key, boolean isEncrypted) {
        this.file = file;
        // An unknown extension falls back to application/octet-stream in guessMimeType.
        this.mimeType = mimeType != null ? mimeType : guessMimeType(file.getName());
        this.key = key;
        this.isEncrypted = isEncrypted;
    }

    private static String guessMimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Binds a free port on 127.0.0.1 and starts accepting in a background thread.
     */
    public void open() throws IOException {
        if (!file.canRead()) throw new IOException("Cannot read " + file);
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop leaves only through the IOException that accept() throws, for
                    // example once close() has closed the socket.
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        Thread client = new Thread(new Runnable() {
                            public void run() {
                                handle(socket);
                            }
                        });
                        // Daemon threads do not keep the process alive after the player is gone.
                        client.setDaemon(true);
                        client.start();
                    }
                } catch (IOException e) {
                    Log.d("StreamOverHttp", "stopped: " + e.getMessage());
                }
            }
        }, "StreamOverHttp");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stops accepting; the accept thread then ends. Nothing to do if open() failed.
     */
    public void close() throws IOException {
        if (serverSocket != null) serverSocket.close();
    }

    /**
     * The local address of the stream; the file name of path ends it so that players see the type.
     */
    public Uri getUri(String path) {
        // Any path the player requests gets the same file; the name is there only so that players
        // can see the type.
        return Uri.parse("http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + Uri.encode(new File(path).getName()));
    }

    private void handle(Socket socket) {
        RandomAccessFile raf = null;
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String request = in.readLine();
            // A null request line means the client closed the connection before sending anything.
            if (request == null) return;
            String rangeStart = null, rangeEnd = null;
            // Headers end at the first empty line; if several Range headers arrive, the last one
            // wins.
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                Matcher m = RANGE.matcher(line);
                if (m.find()) {
                    rangeStart = m.group(1);
                    rangeEnd = m.group(2);
                }
            }
            long total = file.length();
            // For an empty file end is -1, so a request without a range gets 200 with
            // Content-Length 0.
            long start = 0, end = total - 1;
            if (rangeStart != null) {
                if (rangeStart.length() > 0) {
                    // Example on a 1000-byte file: "bytes=100-" gives 100..999, and
                    // "bytes=100-5000" has its end clamped to 999. Digits too long for a long
                    // throw NumberFormatException, which the catch below logs before the socket
                    // closes with no reply.
                    start = Long.parseLong(rangeStart);
                    if (rangeEnd.length() > 0) end = Math.min(end, Long.parseLong(rangeEnd));
                } else if (rangeEnd.length() > 0) {
                    // "bytes=-N": the last N bytes
                    start = Math.max(0, total - Long.parseLong(rangeEnd));
                }
                // For example, "bytes=500-100", or any range on an empty file (start 0 >= total
                // 0), gets 416.
                if (start >= total || start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    out.flush();
                    return;
                }
            }
            long length = end - start + 1;
            // Any Range header gives 206, even "bytes=-", which covers the whole file: start 0,
            // end total-1.
            String head = (rangeStart != null ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "
                    + start + "-" + end + "/" + total + "\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: " + mimeType + "\r\nContent-Length: " + length
                    + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes("ISO-8859-1"));
            // HEAD gets the headers only; every other method also gets the body.
            if (!request.startsWith("HEAD")) {
                raf = isEncrypted ? new DecryptRandomAccessFile(file, "r", key) : new RandomAccessFile(file, "r");
                // The decrypting reader is given the same absolute offset, so a range taken from
                // the middle of the file comes out decrypted.
                raf.seek(start);
                byte[] buf = new byte[64 * 1024];
                while (length > 0) {
                    // The cast cannot overflow, since min() is at most 65536.
                    int len = raf.read(buf, 0, (int) Math.min(buf.length, length));
                    // If the file ends early, sending stops short of the promised Content-Length.
                    if (len < 0) break;
                    out.write(buf, 0, len);
                    length -= len;
                }
            }
            out.flush();
        } catch (Exception e) {
            // the player closes a connection when it seeks elsewhere
            Log.d("StreamOverHttp", "request ended: " + e.getMessage());
        } finally {
            // Closing the socket here, after a 416, an error or a full reply, matches the
            // Connection: close header that every reply sends.
            try {
                if (raf != null) raf.close();
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
