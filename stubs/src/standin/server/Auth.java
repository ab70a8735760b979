/*
 * Stand-in for the login of the management server that commands the dock controllers: HTTP digest
 * authentication (MD5, qop=auth, realm "API Login") for the agent keys it knows, and a session
 * cookie handed out by the login call that later calls may use instead.
 */
package standin.server;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Auth {
    static final String REALM = "API Login";
    private static final String COOKIE = "STANDIN_SESSION";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Secrets by key: the configured ones and those saved in keysFile. */
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** Key by session cookie value. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Path keysFile;
    private final Properties saved = new Properties();

    /** keys is "key:secret[,key:secret...]"; keysFile holds the keys made later by addKey. */
    Auth(String keys, Path keysFile) throws IOException {
        for (String pair : keys.split(",")) {
            String[] keySecret = pair.split(":", 2);
            secrets.put(keySecret[0].trim(), keySecret[1].trim());
        }
        this.keysFile = keysFile;
        if (Files.exists(keysFile)) {
            try (Reader in = Files.newBufferedReader(keysFile)) {
                saved.load(in);
            }
            saved.forEach((k, v) -> secrets.put((String) k, (String) v));
        }
    }

    /** Makes a new key and secret, accepted from now on and after restarts. */
    synchronized String[] addKey() throws IOException {
        String[] keySecret = {"rta-" + random(8), random(16)};
        saved.setProperty(keySecret[0], keySecret[1]);
        try (Writer out = Files.newBufferedWriter(keysFile)) {
            saved.store(out, "API keys made by the stand-in server");
        }
        secrets.put(keySecret[0], keySecret[1]);
        return keySecret;
    }

    /** The login call: digest only. On success a new session cookie is set and the key returned. */
    String login(HttpServletRequest req, HttpServletResponse resp) {
        String key = digestKey(req);
        if (key == null) {
            challenge(resp);
            return null;
        }
        String session = random(16);
        sessions.put(session, key);
        Cookie cookie = new Cookie(COOKIE, session);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        resp.addCookie(cookie);
        return key;
    }

    /** The caller's key, from the session cookie or the digest header; null (with a challenge sent when resp is given) when neither is valid. */
    String check(HttpServletRequest req, HttpServletResponse resp) {
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (COOKIE.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    return sessions.get(cookie.getValue());
                }
            }
        }
        String key = digestKey(req);
        if (key == null && resp != null) {
            challenge(resp);
        }
        return key;
    }

    private void challenge(HttpServletResponse resp) {
        String nonce = random(16);
        nonces.add(nonce);
        resp.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\"");
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /** The key of a valid Digest Authorization header (RFC 2617, MD5, qop auth or none), else null. */
    private String digestKey(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String key = p.get("username");
        String secret = key == null ? null : secrets.get(key);
        if (secret == null || !REALM.equals(p.get("realm")) || !nonces.contains(p.getOrDefault("nonce", ""))
                || p.get("uri") == null || p.get("response") == null) {
            return null;
        }
        String ha1 = md5(key + ":" + REALM + ":" + secret);
        String ha2 = md5(req.getMethod() + ":" + p.get("uri"));
        String expected = "auth".equals(p.get("qop"))
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response")) ? key : null;
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
