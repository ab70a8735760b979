/*
 * Stand-in for the management server that commands the dock controllers (VMEX), and for the VMEL
 * server's health endpoint and image downloads. A plain Jetty program that serves the wire the
 * dock speaks: login, registration, command feeds, status, clock, firmware, uploads, certificates,
 * keys, RFID scans and the BAS (RTA) data; plus two operator endpoints to queue commands and to
 * read back what the agents posted.
 *
 * Settings, as system properties standin.server.NAME or as arguments NAME=VALUE:
 *   port  (9080)            listening port
 *   tls   (false)           serve HTTPS instead of HTTP, with a certificate from the stand-in CA
 *   host  (localhost)       host name in the server's own URL and TLS certificate
 *   data  (./standin-data)  data folder, see below
 *   keys  (abc:123)         agent keys accepted by digest login, "key:secret[,key:secret...]"
 *   rtaVersion, minDcVersion (1.0.0)  versions put in the BAS API configurations it makes
 *
 * Data folder: firmware/ images served as they are, named by image id (their header's id), also
 * without login at GET /firmware/{img} for a VMEL upgrade;
 * uploads/ the bodies of PUT requests; bas/ the BAS items, a file whose name starts with jar,
 * profile or user each; keys/ the shareable keys as {fingerprint}.json (KeyAdto; default.json is
 * made on first use);
 * ca.pem and ca-key.pem the CA (ca.pem is the VMA CA to put in the dock's configuration);
 * api-keys.properties the BAS API keys it has made.
 *
 * Operator: POST /operator/commands?agentId=ID with a command JSON (or an array of them) queues it
 * for that agent's feed, assigning ids where absent, and answers the queued commands;
 * GET /operator/posted answers everything the agents posted, by kind (an upload with the Via
 * header of the proxy it came through).
 */
package standin.server;

import com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageByteArrayAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageFileLoadMode;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import pss.org.bouncycastle.asn1.x500.X500Name;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;
import pss.org.eclipse.jetty.servlet.ServletHolder;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import pss.org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

public class ManagementServer extends HttpServlet {
    private static final Log LOG = Log.makeLog();
    private static final int POSTED_KEPT = 500;
    private static final String[] BAS_ITEMS = {"jar", "profile", "user"};
    private static final String FIRMWARE = "/api/external/firmware/";
    private static final String VMEL_FIRMWARE = "/firmware/";
    private static final String KEYS = "/api/external/keys/";
    private static final String BAS_DATA = "/api/bas/data/";

    private final Path data;
    private final Ca ca;
    private final Auth auth;
    private final Feeds feeds;
    private final JsonObject connectionInfo;
    /** What the agents posted: a list per kind. */
    private final JsonObject posted = new JsonObject();
    /** BAS file → {size and modification time, hash}. */
    private final Map<Path, String[]> basHashes = new HashMap<>();
    private final AtomicInteger nextCommandId = new AtomicInteger(1);

    public static void main(String[] args) throws Exception {
        start(args).join();
    }

    /** Starts the server with the given NAME=VALUE settings and returns it running. */
    public static Server start(String... args) throws Exception {
        for (String arg : args) {
            String[] nameValue = arg.split("=", 2);
            System.setProperty("standin.server." + nameValue[0], nameValue[1]);
        }
        int port = Integer.parseInt(setting("port", "9080"));
        boolean tls = Boolean.parseBoolean(setting("tls", "false"));
        String host = setting("host", "localhost");
        Path data = Path.of(setting("data", "standin-data")).toAbsolutePath();
        for (String dir : List.of("firmware", "uploads", "bas", "keys")) {
            Files.createDirectories(data.resolve(dir));
        }
        Ca ca = Ca.load(data);
        Auth auth = new Auth(setting("keys", "abc:123"), data.resolve("api-keys.properties"));
        Feeds feeds = new Feeds();
        String baseUrl = (tls ? "https://" : "http://") + host + ":" + port;

        Server server = new Server();
        ServerConnector connector;
        if (tls) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(ca.tlsKeyStore(host));
            ssl.setKeyStorePassword(Ca.KEY_STORE_PASSWORD);
            connector = new ServerConnector(server, ssl);
        } else {
            connector = new ServerConnector(server);
        }
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ManagementServer(data, ca, auth, feeds, baseUrl)), "/");
        context.addServlet(new ServletHolder(feeds.servlet(auth)), Feeds.WS_PATH);
        JettyWebSocketServletContainerInitializer.configure(context, null);
        server.setHandler(context);
        server.start();
        LOG.info("Stand-in management server at %s, data in %s, VMA CA in %s", baseUrl, data, data.resolve("ca.pem"));
        return server;
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty("standin.server." + name, defaultValue);
    }

    private ManagementServer(Path data, Ca ca, Auth auth, Feeds feeds, String baseUrl) throws Exception {
        this.data = data;
        this.ca = ca;
        this.auth = auth;
        this.feeds = feeds;
        // Connection info: {url, trustRoots} signed by a certificate the CA issues at each start.
        KeyPair signer = Ca.newKeyPair();
        X509Certificate signerCert = ca.issue(new X500Name("CN=Stand-in connection info"), signer.getPublic(), null);
        JsonObject payload = new JsonObject();
        payload.addProperty("url", baseUrl);
        JsonArray roots = new JsonArray();
        roots.add(object("certificate", ca.pem));
        payload.add("trustRoots", roots);
        connectionInfo = payload.deepCopy();
        connectionInfo.addProperty("signature", ca.jws(payload.toString(), signerCert, signer.getPrivate()));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long received = System.currentTimeMillis();
        String path = req.getRequestURI();
        String route = req.getMethod() + " " + path;
        LOG.debug("%s", route);
        try {
            if (req.getMethod().equals("PUT")) {
                upload(path, req, resp);
            } else if (path.startsWith("/operator/")) {
                operator(route, req, resp);
            } else if (route.equals("GET /health")) {
                json(resp, object("status", "Healthy"));
            } else if (route.startsWith("GET " + VMEL_FIRMWARE)) {
                firmware(path.substring(VMEL_FIRMWARE.length()).split("/"), resp);
            } else if (route.equals("GET /api/connection-info")) {
                json(resp, connectionInfo);
            } else if (route.equals("GET /api/external/healthCheck")) {
                resp.setStatus(200);
            } else if (route.equals("POST /api/account/auth")) {
                String key = auth.login(req, resp);
                if (key != null) {
                    LOG.info("Login with key %s", key);
                }
            } else if (auth.check(req, resp) != null) {
                api(route, path, received, req, resp);
            }
        } catch (Exception e) {
            LOG.warn(e, "%s failed", route);
            if (!resp.isCommitted()) {
                resp.sendError(e instanceof IllegalArgumentException ? 400 : 500, e.toString());
            }
        }
    }

    private void api(String route, String path, long received, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (route.startsWith("GET /api-feeds/")) {
            String[] p = path.split("/"); // "", api-feeds, feedId, events, nextId
            JsonObject events = feeds.poll(p[2], Integer.parseInt(p[4]));
            if (events == null) {
                resp.sendError(404, "No such feed");
            } else {
                json(resp, events);
            }
            return;
        }
        if (route.startsWith("GET " + FIRMWARE)) {
            firmware(path.substring(FIRMWARE.length()).split("/"), resp);
            return;
        }
        if (route.startsWith("GET " + KEYS)) {
            key(path.substring(KEYS.length()), resp);
            return;
        }
        if (route.startsWith("GET " + BAS_DATA)) {
            basData(path.substring(BAS_DATA.length()), req, resp);
            return;
        }
        JsonElement body = req.getMethod().equals("POST") ? JsonParser.parseReader(req.getReader()) : null;
        switch (route) {
            case "POST /api/external/register" -> {
                record("register", body);
                JsonObject answer = new JsonObject();
                answer.add("interfaceVersion", object("rtaSupported", true));
                json(resp, answer);
            }
            case "POST /api/feeds" -> json(resp, object("feedId", feeds.create()));
            case "POST /api/external/subscribe" -> {
                JsonObject s = body.getAsJsonObject();
                Integer id = feeds.subscribe(s.get("agentId").getAsString(), s.get("feedId").getAsString());
                if (id == null) {
                    resp.sendError(404, "No such feed");
                } else {
                    LOG.info("Agent %s subscribed to feed %s as %s", s.get("agentId"), s.get("feedId"), id);
                    json(resp, object("subscriptionId", id));
                }
            }
            case "POST /api/external/status" -> {
                record("status", body);
                JsonElement responses = body.getAsJsonObject().get("commandResponses");
                if (responses != null && responses.isJsonArray()) {
                    for (JsonElement r : responses.getAsJsonArray()) {
                        JsonObject response = r.getAsJsonObject().deepCopy();
                        response.add("agentId", body.getAsJsonObject().get("agentId"));
                        record("commandResponses", response);
                    }
                }
                resp.setStatus(204);
            }
            case "POST /api/time/sync" -> {
                JsonObject sync = body.getAsJsonObject();
                sync.addProperty("t1", received);
                sync.addProperty("t2", System.currentTimeMillis());
                sync.addProperty("t3", 0);
                json(resp, sync);
            }
            // The server's offset from UTC now, in minutes.
            case "GET /api/external/timezone" -> json(resp, new JsonPrimitive(String.valueOf(
                    ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 60)));
            case "POST /api/external/sign-certificate" -> {
                JsonObject csr = body.getAsJsonObject();
                JsonObject answer = ca.signCsr(csr.get("csr").getAsString());
                JsonObject signed = csr.deepCopy();
                signed.remove("csr");
                signed.add("thumbprint", answer.get("thumbprint"));
                record("signedCertificates", signed);
                json(resp, answer);
            }
            case "POST /api/external/fieldtrip" -> {
                JsonObject trip = object("id", UUID.randomUUID().toString());
                trip.add("did", body);
                record("fieldTrips", trip);
                json(resp, trip);
            }
            case "POST /api/external/touchAssignScan", "POST /api/external/dcBasStatus", "POST /api/bas/eventLogs" -> {
                record(path.substring(path.lastIndexOf('/') + 1), body);
                resp.setStatus(204);
            }
            case "GET /api/bas/hashes" -> {
                for (String param : List.of("dcVersion", "dcMinRtaVersion", "apiVersion")) {
                    if (req.getParameter(param) == null) {
                        throw new IllegalArgumentException("Missing " + param);
                    }
                }
                JsonObject hashes = new JsonObject();
                for (String item : BAS_ITEMS) {
                    Path file = basFile(item);
                    if (file != null) {
                        JsonObject hash = object("hash", hash(file));
                        hash.addProperty("size", Files.size(file));
                        hashes.add(item, hash);
                    }
                }
                json(resp, hashes);
            }
            case "POST /api/bas/generate" -> {
                String[] keySecret = auth.addKey();
                JsonObject made = body.getAsJsonObject().deepCopy();
                made.addProperty("apiKey", keySecret[0]);
                record("basApiKeys", made);
                JsonObject config = object("apiKey", keySecret[0]);
                config.addProperty("apiSecret", keySecret[1]);
                config.addProperty("rtaVersion", setting("rtaVersion", "1.0.0"));
                config.addProperty("minSupportedDCVersion", setting("minDcVersion", "1.0.0"));
                json(resp, config);
            }
            default -> resp.sendError(404);
        }
    }

    private void operator(String route, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (route.equals("GET /operator/posted")) {
            synchronized (posted) {
                json(resp, posted);
            }
            return;
        }
        // The body is read before the query so that a form content type does not consume it.
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String agentId = req.getParameter("agentId");
        if (!route.equals("POST /operator/commands") || agentId == null) {
            resp.sendError(404, "POST /operator/commands?agentId=... or GET /operator/posted");
            return;
        }
        JsonElement parsed = JsonParser.parseString(body);
        JsonArray commands = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        if (parsed.isJsonObject()) {
            commands.add(parsed);
        }
        for (JsonElement c : commands) {
            JsonObject command = c.getAsJsonObject();
            if (command.has("id")) {
                nextCommandId.accumulateAndGet(command.get("id").getAsInt() + 1, Math::max);
            } else {
                command.addProperty("id", nextCommandId.getAndIncrement());
            }
        }
        LOG.info("Queued for %s: %s", agentId, commands);
        feeds.queue(agentId, commands.deepCopy());
        json(resp, commands);
    }

    private void upload(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Path file = data.resolve("uploads").resolve(path.substring(1).replace('/', '_'));
        long size;
        try (InputStream in = req.getInputStream()) {
            size = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        JsonObject upload = object("url", path);
        upload.addProperty("size", size);
        upload.addProperty("file", file.toString());
        upload.addProperty("via", req.getHeader("Via"));
        record("uploads", upload);
        resp.setStatus(200);
    }

    /** {img}, {img}/{subimg} or {img}/{subimg}/{tag}: the image, or that sub-image cut out of it ("header" for its header). */
    private void firmware(String[] p, HttpServletResponse resp) throws Exception {
        Path file = data.resolve("firmware").resolve(p[0]);
        if (!Files.isRegularFile(file) || p.length > 3) {
            resp.sendError(404, "No image " + p[0]);
        } else if (p.length == 1) {
            resp.setContentType("application/octet-stream");
            resp.setContentLengthLong(Files.size(file));
            Files.copy(file, resp.getOutputStream());
        } else {
            byte[] bytes = Files.readAllBytes(file);
            DeviceImageFile.DeviceImageFileSlice slice = new AlbenexDeviceImageFile(new DeviceImageByteArrayAccessor(bytes),
                    file.toString(), DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN).getFile(p[1], p.length > 2 ? p[2] : null);
            if (slice == null) {
                resp.sendError(404, "No sub-image " + String.join("/", p));
            } else {
                resp.setContentType("application/octet-stream");
                resp.setContentLengthLong(slice.length);
                resp.getOutputStream().write(bytes, (int) slice.offset, (int) slice.length);
            }
        }
    }

    /** A shareable key from keys/{fingerprint}.json, or keys/default.json, made on first use. */
    private synchronized void key(String fingerprint, HttpServletResponse resp) throws Exception {
        Path file = data.resolve("keys").resolve(fingerprint + ".json");
        if (fingerprint.equals("default") && !Files.exists(file)) {
            KeyPair pair = Ca.newKeyPair();
            JsonObject key = object("fingerprint", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded())));
            key.addProperty("keyText", Ca.pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
            key.addProperty("publicKeyText", Ca.pem("PUBLIC KEY", pair.getPublic().getEncoded()));
            key.addProperty("description", "Stand-in default key");
            Files.writeString(file, key.toString());
            Files.writeString(file.resolveSibling(key.get("fingerprint").getAsString() + ".json"), key.toString());
        }
        if (Files.isRegularFile(file)) {
            json(resp, JsonParser.parseString(Files.readString(file)));
        } else {
            resp.sendError(404, "No key " + fingerprint);
        }
    }

    /** The bytes o (default 0) to o+s (default the end) of the BAS item with that hash. */
    private void basData(String hash, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        for (String item : BAS_ITEMS) {
            Path file = basFile(item);
            if (file != null && hash(file).equals(hash)) {
                try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                    long offset = req.getParameter("o") == null ? 0 : Long.parseLong(req.getParameter("o"));
                    long size = req.getParameter("s") == null ? in.length() - offset : Long.parseLong(req.getParameter("s"));
                    if (offset < 0 || size < 0 || offset + size > in.length()) {
                        throw new IllegalArgumentException("Range " + offset + "+" + size + " outside " + in.length() + " bytes");
                    }
                    byte[] bytes = new byte[Math.toIntExact(size)];
                    in.seek(offset);
                    in.readFully(bytes);
                    resp.setContentType("application/octet-stream");
                    resp.setContentLength(bytes.length);
                    resp.getOutputStream().write(bytes);
                }
                return;
            }
        }
        resp.sendError(404, "No BAS item " + hash);
    }

    private Path basFile(String item) throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("bas"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(item)).sorted().findFirst().orElse(null);
        }
    }

    /** Lowercase hex SHA-256 of the file, recomputed when its size or modification time changes. */
    private synchronized String hash(Path file) throws Exception {
        String stamp = Files.getLastModifiedTime(file) + "/" + Files.size(file);
        String[] cached = basHashes.get(file);
        if (cached == null || !cached[0].equals(stamp)) {
            try (InputStream in = Files.newInputStream(file);
                 DigestOutputStream out = new DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-256"))) {
                in.transferTo(out);
                cached = new String[] {stamp, HexFormat.of().formatHex(out.getMessageDigest().digest())};
            }
            basHashes.put(file, cached);
        }
        return cached[1];
    }

    private void record(String kind, JsonElement item) {
        LOG.info("Posted %s: %s", kind, item);
        synchronized (posted) {
            if (!posted.has(kind)) {
                posted.add(kind, new JsonArray());
            }
            JsonArray list = posted.getAsJsonArray(kind);
            list.add(item);
            if (list.size() > POSTED_KEPT) {
                list.remove(0);
            }
        }
    }

    private static JsonObject object(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number n) {
            o.addProperty(name, n);
        } else if (value instanceof Boolean b) {
            o.addProperty(name, b);
        } else {
            o.addProperty(name, (String) value);
        }
        return o;
    }

    private static void json(HttpServletResponse resp, JsonElement body) throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(body.toString());
    }
}
