// Stand-in for the app's book server (the API under Constants.SERVER_NAME): users with passwords,
// sessions, each user's book list from the files in a folder, download limits, and the books sent
// XOR-encrypted with a key per book. Book files are named "<id>_<course code>_<name>.<ext>"; a
// folder file users.txt holds "login password" lines. Error codes: 1 wrong login or password, 2 bad
// request, 4 no such book for this user, 7 unknown or expired session, 11 download limit reached,
// 12 no download to release.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {
    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, File> files = new TreeMap<>();
    private final Map<Integer, String> keys = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, TreeSet<Integer>> shelves = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private int limit = 3;
    private int delayPerKb;
    private HttpServer server;
    private ExecutorService executor;

    public BookServer(File booksDir) throws IOException {
        for (File f : booksDir.listFiles()) {
            if (f.getName().matches("\\d+_.*_.*\\..*")) {
                int id = Integer.parseInt(f.getName().split("_")[0]);
                files.put(id, f);
                keys.put(id, token(16));
            }
        }
        File users = new File(booksDir, "users.txt");
        if (users.exists()) {
            for (String line : Files.readAllLines(users.toPath())) {
                String[] p = line.trim().split("\\s+");
                if (p.length == 2) addUser(p[0], p[1]);
            }
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a user who gets every book of the folder. */
    public synchronized void addUser(String login, String password) {
        passwords.put(login, password);
        shelves.put(login, new TreeSet<>(files.keySet()));
    }

    public synchronized void addBook(String login, int bookId) {
        shelves.get(login).add(bookId);
    }

    public synchronized void removeBook(String login, int bookId) {
        shelves.get(login).remove(bookId);
    }

    /** How many keys of a book a user may hold at once. */
    public synchronized void setLimit(int limit) {
        this.limit = limit;
    }

    /** Downloads of a book that a user holds (keys given, not released). */
    public synchronized int downloads(String login, int bookId) {
        return downloads.getOrDefault(login + "#" + bookId, 0);
    }

    public synchronized void forgetSessions() {
        sessions.clear();
    }

    /** Slows book downloads by this many ms per KB sent, so that a download can be stopped. */
    public void setDelayPerKb(int ms) {
        delayPerKb = ms;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/enc_books/")) {
                sendBook(ex, path.substring("/enc_books/".length()));
            } else {
                Map<String, String> req = new HashMap<>();
                Matcher m = PAIR.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) req.put(unescape(m.group(1)), unescape(m.group(2)));
                byte[] body = (api(path, req) + "\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        } catch (Exception e) {
            if (ex.getResponseCode() == -1) ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized String api(String path, Map<String, String> req) throws Exception {
        if (path.equals("/auth/")) {
            String login = req.get("login"), password = passwords.get(login);
            if (password == null || !hex("SHA-1", hex("MD5", password).toUpperCase() + login).equals(req.get("pass"))) {
                return "{\"error_code\":1}";
            }
            String session = token(24);
            sessions.put(session, login);
            return "{\"error_code\":0,\"session\":\"" + session + "\"}";
        }
        String login = sessions.get(req.get("session"));
        if (login == null) return "{\"error_code\":7}";
        if (path.equals("/get_all_books/")) {
            StringBuilder list = new StringBuilder();
            for (int id : shelves.get(login)) {
                String[] p = files.get(id).getName().split("_", 3);
                String name = p[2].substring(0, p[2].lastIndexOf('.'));
                list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(id)
                        .append(",\"name\":\"").append(escape(name)).append("\",\"size\":").append(files.get(id).length())
                        .append(",\"course_code\":\"").append(escape(p[1])).append("\",\"isVideo\":")
                        .append(!p[2].toLowerCase().endsWith(".pdf")).append("}");
            }
            return "{\"error_code\":0,\"books\":[" + list + "]}";
        }
        int id;
        try {
            id = Integer.parseInt(req.get("book_id"));
        } catch (NumberFormatException e) {
            return "{\"error_code\":2}";
        }
        if (!shelves.get(login).contains(id)) return "{\"error_code\":4}";
        String held = login + "#" + id;
        int count = downloads.getOrDefault(held, 0);
        switch (path) {
            case "/get_book_link/":
                String name = files.get(id).getName();
                return "{\"error_code\":0,\"url\":\"" + id + name.substring(name.lastIndexOf('.')) + "\"}";
            case "/get_book_key/":
                if (count >= limit) return "{\"error_code\":11}";
                downloads.put(held, count + 1);
                return "{\"error_code\":0,\"key\":\"" + keys.get(id) + "\"}";
            case "/del_book/":
                if (count == 0) return "{\"error_code\":12}";
                downloads.put(held, count - 1);
                return "{\"error_code\":0}";
            default:
                return "{\"error_code\":2}";
        }
    }

    /** The book's bytes XORed with its key (key index = file offset mod key length), from a "bytes=N-" range if given. */
    private void sendBook(HttpExchange ex, String url) throws Exception {
        File file;
        byte[] key;
        synchronized (this) {
            Integer id = url.matches("\\d+\\.\\w+") ? Integer.valueOf(url.substring(0, url.indexOf('.'))) : null;
            file = id == null ? null : files.get(id);
            key = file == null ? null : keys.get(id).getBytes(StandardCharsets.UTF_8);
        }
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, total - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; from += n) {
                for (int i = 0; i < n; i++) buf[i] ^= key[(int) ((from + i) % key.length)];
                out.write(buf, 0, n);
                out.flush();
                if (delayPerKb > 0) Thread.sleep(delayPerKb);
            }
        }
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }
}
