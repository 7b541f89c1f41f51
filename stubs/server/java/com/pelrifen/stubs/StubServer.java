/*
 * Stand-in for the app's backend API, sign-in service, CDN and S3, for tests and the launch example.
 *
 * One HTTPS server on 127.0.0.1:443 (system property stubs.address) with a single context "/", routed by the Host header:
 *   lecture.example        backend API /api/v1/... (see Backend), CDN /cdn/<bucket>/<path>?Expires=&Signature=,
 *                          and GET /_stub/state (the whole in-memory state as JSON, for tests)
 *   login.lecture.example  sign-in: GET /login, POST /api/v1/token/retrieve, POST /api/v1/token/validate
 *   s3.amazonaws.com       S3: path-style PUT of an object (aws-chunked bodies decoded) and multipart upload
 *
 * While the system property stubs.offline is "true" (the test host's network is down), every connection drops unanswered.
 * System properties: stubs.keystore (PKCS12, password "changeit", default target/test-tls/server.p12),
 * stubs.data (default stubs/server/data, holding seed.json and the media bucket's files).
 * start() binds once per JVM, even when called from several class loaders (Robolectric sandboxes):
 * the "started" flag is a System property.
 */
package com.pelrifen.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request through handle, which picks the CDN, state, API, sign-in or S3 route by the
 * Host header and logs the status each route returns. Sign-in codes, S3 objects and multipart
 * uploads live only in this instance's concurrent maps, so they are lost when the JVM exits. CDN
 * links made by signS3Url pass cdn only while unexpired, because they are signed with a key drawn
 * at random for each instance.
 */
public final class StubServer {
    private static final String STARTED = "com.pelrifen.stubs.StubServer.started";
    private static final DateTimeFormatter EXPIRES =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,15})-(\\d{0,15})");
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");
    private static final Pattern VIRTUAL_HOST = Pattern.compile("(.+)\\.s3\\.amazonaws\\.com");
    private static final String S3_NS = "http://s3.amazonaws.com/doc/2006-03-01/";

    /** A stored S3 object (decoded bytes). */
    record S3Object(byte[] data, String contentType, String etag) {}

    private static final class Multipart {
        final String object, contentType;
        final Map<Integer, byte[]> parts = new ConcurrentSkipListMap<>();
        Multipart(String object, String contentType) { this.object = object; this.contentType = contentType; }
    }

    private final Backend backend;
    private final Path mediaDir;
    private final String domain, loginHost;
    private final byte[] cdnKey = Backend.randomHex(32).getBytes(StandardCharsets.US_ASCII);
    private final Map<String, S3Object> objects = new ConcurrentHashMap<>();   // "bucket/key"
    private final Map<String, Multipart> multiparts = new ConcurrentHashMap<>(); // uploadId
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();       // code -> {userId, appId}

    private StubServer(Path dataDir) throws IOException {
        backend = new Backend(dataDir);
        backend.attach(this);
        mediaDir = dataDir.resolve(backend.seed.mediaBucket).toAbsolutePath().normalize();
        domain = backend.seed.domain;
        loginHost = "login." + domain;
    }

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                Path data = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
                String keystore = System.getProperty("stubs.keystore", "target/test-tls/server.p12");
                StubServer stub = new StubServer(data);
                char[] password = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Paths.get(keystore))) { ks.load(in, password); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, password);
                SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(kmf.getKeyManagers(), null, null);
                String address = System.getProperty("stubs.address", "127.0.0.1");
                HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", ex -> {
                    try { if (!Boolean.getBoolean("stubs.offline")) stub.handle(ex); } finally { ex.close(); }
                });
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it: keep it a
                // daemon so the server never holds a JVM open (main() blocks on its own).
                Thread starter = new Thread(server::start, "stub-server-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
                System.setProperty(STARTED, "https://" + address + ":443");
                System.err.println("[stubs] listening on https://" + address + ":443, data " + data.toAbsolutePath() + ", keystore " + keystore);
            } catch (Exception e) {
                throw new IllegalStateException("Stub server could not start: " + e, e);
            }
        }
    }

    /** Runs the server alone until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch
    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            if (host.equals(domain)) {
                status = path.startsWith("/cdn/") ? cdn(ex)
                        : path.equals("/_stub/state") ? send(ex, 200, "application/json", Backend.utf8(backend.stateJson(s3Summary())))
                        : api(ex);
            } else if (host.equals(loginHost)) {
                status = login(ex);
            } else if (host.equals("s3.amazonaws.com") || host.endsWith(".s3.amazonaws.com")) {
                status = s3(ex, host);
            } else {
                status = send(ex, 404, "text/plain", Backend.utf8("Unknown host " + host));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            try { send(ex, 500, "text/plain", Backend.utf8(e.toString())); } catch (IOException | RuntimeException ignored) { }
        }
        System.err.println("[stubs] " + ex.getRequestMethod() + " " + host + " " + ex.getRequestURI().getRawPath() + " -> " + status);
    }

    private int api(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Backend.Reply r = backend.api(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                ex.getRequestHeaders().getFirst("Authorization"), body);
        if (r.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        return r.body() instanceof String page ? send(ex, r.status(), "text/html; charset=utf-8", Backend.utf8(page)) : json(ex, r.status(), r.body());
    }

    // ---------------------------------------------------------------- sign-in
    private int login(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/login")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String appId = q.get("appId");
            if (appId == null || appId.isEmpty()) return send(ex, 400, "text/html", Backend.utf8("<p>appId is required</p>"));
            Backend.User u = q.containsKey("user") ? backend.userByEmail(q.get("user")) : backend.defaultStudent();
            if (u == null) return send(ex, 404, "text/html", Backend.utf8("<p>Unknown user</p>"));
            String code = Backend.randomHex(12);
            codes.put(code, new String[] {u.id, appId});
            String location = "echoandroid://" + domain + "/callback?code=" + code + "&domain=" + domain;
            ex.getResponseHeaders().set("Location", location);
            return send(ex, 302, "text/html", Backend.utf8("<a href=\"" + location + "\">Continue</a>"));
        }
        boolean retrieve = path.equals("/api/v1/token/retrieve"), validate = path.equals("/api/v1/token/validate");
        if (!retrieve && !validate) return json(ex, 404, Map.of("error", "not_found"));
        if (!method.equals("POST")) return json(ex, 405, Map.of("error", "method_not_allowed"));
        JsonObject b;
        try {
            b = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return json(ex, 400, Map.of("error", "invalid_request"));
        }
        if (retrieve) {
            String code = str(b, "code");
            String[] issued = code == null ? null : codes.remove(code); // a code is good for one exchange
            if (issued == null || !issued[1].equals(str(b, "clientId"))) return json(ex, 400, Map.of("error", "invalid_grant"));
            String token = backend.issueToken(issued[0]);
            return json(ex, 200, backend.authToken(token, backend.userForToken(token)));
        }
        String token = str(b, "token");
        Backend.User u = backend.userForToken(token);
        return u == null ? json(ex, 401, Map.of("error", "invalid_token")) : json(ex, 200, backend.authToken(token, u));
    }

    // ---------------------------------------------------------------- CDN
    /** Signs an S3 URL into a CDN URL on this server: {url, expiresAt}; null if it is not an S3 URL. */
    String[] signS3Url(String s3Url) {
        URI u;
        try { u = new URI(s3Url); } catch (Exception e) { return null; }
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(), raw = u.getRawPath() == null ? "" : u.getRawPath();
        if (!"https".equalsIgnoreCase(u.getScheme()) && !"http".equalsIgnoreCase(u.getScheme())) return null;
        String bucketAndPath;
        Matcher m = VIRTUAL_HOST.matcher(host);
        if (m.matches()) bucketAndPath = m.group(1) + raw;
        else if (host.equals("s3.amazonaws.com")) bucketAndPath = raw.length() > 1 ? raw.substring(1) : "";
        else return null;
        int slash = bucketAndPath.indexOf('/');
        if (slash <= 0 || slash == bucketAndPath.length() - 1) return null;
        long expires = Instant.now().getEpochSecond() + 3600;
        String resource = "/cdn/" + bucketAndPath;
        return new String[] {"https://" + domain + resource + "?Expires=" + expires + "&Signature=" + hmac(resource + "?Expires=" + expires),
                EXPIRES.format(Instant.ofEpochSecond(expires))};
    }

    private int cdn(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) return send(ex, 405, "text/plain", Backend.utf8("Method not allowed"));
        URI uri = ex.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String expires = q.get("Expires"), signature = q.get("Signature");
        if (expires == null || signature == null || !expires.matches("\\d{1,12}")
                || !MessageDigest.isEqual(Backend.utf8(hmac(uri.getRawPath() + "?Expires=" + expires)), Backend.utf8(signature)))
            return send(ex, 403, "text/plain", Backend.utf8("Missing or invalid signature"));
        if (Long.parseLong(expires) < Instant.now().getEpochSecond()) return send(ex, 403, "text/plain", Backend.utf8("Signature expired"));
        String rest = uri.getPath().substring("/cdn/".length());
        int slash = rest.indexOf('/');
        Path file = slash < 0 ? null : mediaDir.resolve(rest.substring(slash + 1)).normalize();
        if (file == null || !rest.substring(0, slash).equals(backend.seed.mediaBucket) || !file.startsWith(mediaDir) || !Files.isRegularFile(file))
            return send(ex, 404, "text/plain", Backend.utf8("Not found"));
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = contentType(file.getFileName().toString());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) return send(ex, 200, type, data);
        long from, to = data.length - 1;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, data.length - Long.parseLong(m.group(2)));
        } else {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
        }
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            return send(ex, 416, "text/plain", Backend.utf8("Range not satisfiable"));
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        return send(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "mp4" -> "video/mp4";
            case "m4a" -> "audio/mp4";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "vtt" -> "text/vtt";
            default -> "application/octet-stream";
        };
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(cdnKey, "HmacSHA256"));
            return hex(mac.doFinal(Backend.utf8(text)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- S3
    S3Object s3Object(String name) { return objects.get(name); }

    private Map<String, Object> s3Summary() {
        Map<String, Object> out = new TreeMap<>();
        objects.forEach((name, o) -> out.put(name, Backend.obj("size", o.data().length, "sha256", hex(digest("SHA-256", o.data())),
                "contentType", o.contentType(), "etag", o.etag())));
        return out;
    }

    private int s3(HttpExchange ex, String host) throws IOException {
        var h = ex.getRequestHeaders();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("x-amz-request-id", "STUB" + Backend.randomHex(6).toUpperCase());
        String auth = h.getFirst("Authorization");
        Matcher cred = auth == null ? null : CREDENTIAL.matcher(auth);
        Backend.Credentials k = cred != null && cred.find() ? backend.credentials(cred.group(1)) : null;
        if (k == null) return s3Error(ex, 403, "InvalidAccessKeyId", "The AWS access key Id you provided does not exist in our records.");
        // Authorization here checks only that the Credential's access key id is known and that the
        // session token matches. Real S3 also verifies the SigV4 request signature and answers
        // SignatureDoesNotMatch, but this stub accepts any signature.
        if (!k.sessionToken.equals(h.getFirst("x-amz-security-token"))) return s3Error(ex, 403, "InvalidToken", "The provided token is malformed or otherwise invalid.");

        String path = ex.getRequestURI().getPath(), bucket, key;
        if (host.equals("s3.amazonaws.com")) {
            int i = path.indexOf('/', 1);
            bucket = i < 0 ? path.substring(1) : path.substring(1, i);
            key = i < 0 ? "" : path.substring(i + 1);
        } else {
            bucket = host.substring(0, host.length() - ".s3.amazonaws.com".length());
            key = path.substring(1);
        }
        if (!bucket.equals(backend.seed.uploadBucket)) return s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
        // Real S3 serves bucket-level requests such as listing objects. This stub refuses every
        // request without a key with 405.
        if (key.isEmpty()) return s3Error(ex, 405, "MethodNotAllowed", "Bucket operations are not supported here");

        String sha = h.getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            try { body = decodeAwsChunked(body); } catch (RuntimeException e) { return s3Error(ex, 400, "IncompleteBody", "Malformed aws-chunked body"); }
            String declared = h.getFirst("x-amz-decoded-content-length");
            if (declared != null && !declared.equals(String.valueOf(body.length)))
                return s3Error(ex, 400, "IncompleteBody", "Decoded length " + body.length + " != " + declared);
        }
        String md5 = h.getFirst("Content-MD5");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body))))
            return s3Error(ex, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");

        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String object = bucket + "/" + key;
        if (method.equals("POST") && q.containsKey("uploads")) {
            String id = Backend.randomHex(16);
            multiparts.put(id, new Multipart(object, h.getFirst("Content-Type")));
            return xml(ex, 200, "<InitiateMultipartUploadResult xmlns=\"" + S3_NS + "\"><Bucket>" + esc(bucket) + "</Bucket><Key>"
                    + esc(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (q.containsKey("uploadId")) {
            Multipart mp = multiparts.get(q.get("uploadId"));
            if (mp == null || !mp.object.equals(object)) return s3Error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            if (method.equals("PUT") && q.containsKey("partNumber")) {
                int n;
                // Any integer is accepted as a part number. Real S3 allows only 1 to 10,000 and,
                // at completion, rejects any part except the last that is under 5 MiB
                // (EntityTooSmall).
                try { n = Integer.parseInt(q.get("partNumber")); } catch (NumberFormatException e) { return s3Error(ex, 400, "InvalidArgument", "Bad partNumber"); }
                mp.parts.put(n, body);
                ex.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", body)) + "\"");
                return send(ex, 200, null, null);
            }
            if (method.equals("DELETE")) {
                multiparts.remove(q.get("uploadId"));
                return send(ex, 204, null, null);
            }
            if (method.equals("POST")) {
                Matcher pm = PART_NUMBER.matcher(new String(body, StandardCharsets.UTF_8));
                List<Integer> listed = new java.util.ArrayList<>();
                while (pm.find()) listed.add(Integer.parseInt(pm.group(1)));
                // A completion body that lists no parts falls back to every uploaded part in
                // ascending order. Real S3 rejects such a body as MalformedXML.
                if (listed.isEmpty()) listed.addAll(mp.parts.keySet());
                ByteArrayOutputStream all = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
                // Parts are joined in the order the body lists them, and their ETags are not
                // compared. Real S3 rejects parts listed out of ascending order (InvalidPartOrder)
                // and parts whose ETag does not match the upload (InvalidPart).
                for (int n : listed) {
                    byte[] part = mp.parts.get(n);
                    if (part == null) return s3Error(ex, 400, "InvalidPart", "Part " + n + " was not uploaded");
                    all.writeBytes(part);
                    md5s.writeBytes(digest("MD5", part));
                }
                multiparts.remove(q.get("uploadId"));
                String etag = hex(digest("MD5", md5s.toByteArray())) + "-" + listed.size();
                objects.put(object, new S3Object(all.toByteArray(), mp.contentType, etag));
                return xml(ex, 200, "<CompleteMultipartUploadResult xmlns=\"" + S3_NS + "\"><Location>https://s3.amazonaws.com/" + esc(object)
                        + "</Location><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><ETag>&quot;" + etag
                        + "&quot;</ETag></CompleteMultipartUploadResult>");
            }
        }
        if (method.equals("PUT") && !q.containsKey("uploadId")) {
            String etag = hex(digest("MD5", body));
            objects.put(object, new S3Object(body, h.getFirst("Content-Type"), etag));
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            return send(ex, 200, null, null);
        }
        // Object GET, HEAD and DELETE, and listing parts with an uploadId, all end here with 405,
        // unlike real S3, which serves them.
        return s3Error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    private static int s3Error(HttpExchange ex, int status, String code, String message) throws IOException {
        return xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><RequestId>stub</RequestId></Error>");
    }

    private static int xml(HttpExchange ex, int status, String body) throws IOException {
        return send(ex, status, "application/xml", Backend.utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** aws-chunked: "hexlen;chunk-signature=...\r\n" data "\r\n" ... "0;chunk-signature=...\r\n\r\n". */
    static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            if (eol + 1 >= in.length) throw new IllegalArgumentException("unterminated chunk header");
            String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            // Only the hex length before the first ';' is used, and the chunk-signature is dropped
            // unchecked. Real S3 verifies each chunk's signature against the previous one,
            // starting from the request signature.
            int len = Integer.parseInt(header.split(";")[0].trim(), 16);
            i = eol + 2;
            if (len == 0) return out.toByteArray();
            if (i + len > in.length) throw new IllegalArgumentException("short chunk");
            out.write(in, i, len);
            i += len + 2;
        }
        throw new IllegalArgumentException("missing final chunk");
    }

    // ---------------------------------------------------------------- HTTP helpers
    private static int json(HttpExchange ex, int status, Object body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", Backend.utf8(Backend.GSON.toJson(body)));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        int length = body == null ? 0 : body.length;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else if (length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, length);
            ex.getResponseBody().write(body);
        }
        return status;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try { return MessageDigest.getInstance(algorithm).digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
