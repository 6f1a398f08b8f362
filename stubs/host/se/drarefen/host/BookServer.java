package se.drarefen.host;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the book server, which can't be had here. It serves the packs in a folder, one
 * folder a pack (the folder name is the key), each going out as a zip of stored entries, on the
 * JDK's HttpServer bound to loopback. It answers the paths the app builds, whatever comes before
 * their last '/': getp.php?v=3&amp;lang=L (the list), get.php?v=3&amp;id=K (the zip, with Range) and
 * get.php?v=3&amp;id=K&amp;c=TOKEN (the confirmation), all behind Digest authentication (RFC 2617,
 * MD5, qop=auth) for the user and password it is started with. The app reaches it through the
 * JVM's proxy properties http.proxyHost/http.proxyPort. On its own:
 * java stubs/host/se/drarefen/host/BookServer.java &lt;packs dir&gt; &lt;port&gt; &lt;user&gt; &lt;password&gt;
 */
public final class BookServer {
    static final String REALM = "Books";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final File packs;
    private final String user;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpContext context;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public BookServer(File packs, int port, String user, String password) throws IOException {
        this.packs = packs;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        context = server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on an ephemeral loopback port. */
    public static BookServer start(File packs, String user, String password) throws IOException {
        return new BookServer(packs, 0, user, password);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The one context, for filters a test adds. */
    public HttpContext context() {
        return context;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: BookServer <packs dir> <port> <user> <password>");
            System.exit(2);
        }
        BookServer s = new BookServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("book server: packs of " + args[0] + " on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                nonces.add(nonce);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM
                        + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = new HashMap<>();
            if (uri.getQuery() != null) {
                for (String pair : uri.getQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            File dir = name.equals("get.php") ? pack(query.get("id")) : null;
            if (name.equals("getp.php")) {
                sendList(exchange, query.getOrDefault("lang", "en"));
            } else if (dir != null) {
                if (query.containsKey("c")) {
                    sendConfirmation(exchange, dir, query.get("c"));
                } else {
                    sendZip(exchange, zip(dir));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The pack folder of this key, or null when it holds no such pack. */
    private File pack(String key) {
        for (File dir : packDirs()) {
            if (dir.getName().equals(key)) {
                return dir;
            }
        }
        return null;
    }

    private File[] packDirs() {
        File[] dirs = packs.listFiles(f -> new File(f, "main.properties").isFile());
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }

    private static Properties properties(File dir) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "main.properties"))) {
            props.load(in);
        }
        return props;
    }

    /** "v=3", then "key|name|flags|category" a pack, the name in lang (en is the bare key). */
    private void sendList(HttpExchange exchange, String lang) throws IOException {
        StringBuilder list = new StringBuilder("v=3\n");
        for (File dir : packDirs()) {
            String key = dir.getName();
            Properties props = properties(dir);
            String name = props.getProperty("gamegroup_" + key);
            if (!lang.equals("en")) {
                name = props.getProperty("gamegroup_" + key + "_" + lang, name);
            }
            list.append(key).append('|').append(name).append('|')
                    .append(props.getProperty("gamegroupflags_" + key, "0"));
            String category = props.getProperty("dn53_" + key);
            if (category != null) {
                list.append('|').append(category);
            }
            list.append('\n');
        }
        send(exchange, 200, "text/plain; charset=ISO-8859-1",
                list.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** First line "v1p" + token + "/" + revision + "/" + checksum of token + "/" + revision. */
    private void sendConfirmation(HttpExchange exchange, File dir, String token) throws IOException {
        String signed = token + "/" + properties(dir).getProperty("cf24_" + dir.getName(), "0");
        String line = "v1p" + signed + "/" + checksum(signed) + "\n";
        send(exchange, 200, "text/plain", line.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The rule the app's token check uses: '/' is skipped, each other char less '0' is weighted 2,
     * 1, 2, ... in turn, and the sum is taken modulo 100 (Java's %, so it may be negative).
     */
    static int checksum(String s) {
        int sum = 0;
        boolean odd = false;
        for (char c : s.toCharArray()) {
            if (c != '/') {
                sum += (odd ? 1 : 2) * (c - '0');
                odd = !odd;
            }
        }
        return sum % 100;
    }

    /** The whole zip, or with "Range: bytes=a-[b]" 206 and its part; a range past the end, 416. */
    private void sendZip(HttpExchange exchange, byte[] zip) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            send(exchange, 200, "application/zip", zip);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? zip.length - 1 : Math.min(Long.parseLong(m.group(2)), zip.length - 1);
        if (start >= zip.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            exchange.sendResponseHeaders(416, -1);
        } else if (end < start) {
            send(exchange, 200, "application/zip", zip);
        } else {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + zip.length);
            send(exchange, 206, "application/zip", Arrays.copyOfRange(zip, (int) start, (int) end + 1));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Digest (RFC 2617, MD5, qop=auth) with a nonce this server gave out. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!user.equals(p.get("username")) || !REALM.equals(p.get("realm"))
                || !nonces.contains(p.get("nonce")) || !"auth".equals(p.get("qop"))) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                .equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pack folder as a zip of stored (uncompressed) entries, named by their relative paths. */
    public static byte[] zip(File packDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addEntries(out, packDir, "");
        }
        return bytes.toByteArray();
    }

    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addEntries(out, file, prefix + file.getName() + "/");
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            CRC32 crc = new CRC32();
            crc.update(data);
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            // The file's own time, so every request gets the same bytes and a Range continues them.
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
    }
}
