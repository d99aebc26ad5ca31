// Stand-in for Qiniu's cloud storage as the Qiniu Android SDK and the app reach it: the zone query
// of https://uc.qbox.me/v2/query (HTTPS with the certificate in stubs/stand-in.jks), the form
// upload to the upload host that answer names (POST /), and the download of a stored file by its
// key from any host name (GET /<key>, as http://images.example/<key> and http://avatars.example/<key>).
// Upload tokens have Qiniu's form: access key, urlsafe-base64 HMAC-SHA1 of the encoded policy,
// urlsafe-base64 policy JSON with "scope" and "deadline"; the upload checks all of it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * Serves Qiniu's zone query over HTTPS, and form upload and keyed download over plain HTTP, from a
 * single in-memory map of files; upload checks tokens with the same sign method that uploadToken
 * uses, so it accepts only tokens made in this process.
 */
public class QiniuCloud {
    static final String ACCESS_KEY = "stand-in-access-key";
    static final String BUCKET = "idea-images";
    static final String UPLOAD_HOST = "upload.qiniup.com";
    private static final byte[] SECRET_KEY = new byte[20];
    private static final int BLOCK = 4 * 1024 * 1024;

    static {
        // The secret key is drawn anew on each start, so a token from an earlier run fails the
        // signature check, unlike Qiniu, where an account's secret key stays fixed until it is
        // changed.
        new SecureRandom().nextBytes(SECRET_KEY);
    }

    /**
     * Files are kept only in memory and are lost when the process ends, unlike Qiniu, where stored
     * files persist.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    static String uploadToken(long deadline) throws Exception {
        String policy = new JSONObject().put("scope", BUCKET).put("deadline", deadline).toString();
        String encoded = base64(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    void start(String host, int httpPort, int httpsPort, SSLContext ssl) throws IOException {
        HttpsServer uc = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
        uc.setHttpsConfigurator(new HttpsConfigurator(ssl));
        uc.createContext("/", this::query);
        uc.setExecutor(Executors.newCachedThreadPool());
        uc.start();

        HttpServer storage = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        storage.createContext("/", this::storage);
        storage.setExecutor(Executors.newCachedThreadPool());
        storage.start();
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> args = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            args.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!exchange.getRequestURI().getPath().equals("/v2/query")) {
            answer(exchange, 404, "{\"error\":\"no such entry\"}");
        } else if (!ACCESS_KEY.equals(args.get("ak")) || !BUCKET.equals(args.get("bucket"))) {
            answer(exchange, 631, "{\"error\":\"no such bucket\"}");
        } else {
            String hosts = "{\"main\":[\"" + UPLOAD_HOST + "\"]}";
            answer(exchange, 200, "{\"ttl\":86400,\"up\":{\"acc\":" + hosts + ",\"src\":" + hosts
                    + ",\"old_acc\":" + hosts + ",\"old_src\":" + hosts + "}}");
        }
    }

    private void storage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/")) {
            upload(exchange);
            return;
        }
        byte[] data = files.get(path.substring(1));
        if (!exchange.getRequestMethod().equals("GET") || data == null) {
            answer(exchange, 404, "{\"error\":\"no such file or directory\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path.substring(1)));
        // The whole file is always sent with status 200 and any Range header is ignored, unlike
        // Qiniu's download hosts, which serve partial content.
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            answer(exchange, 400, "{\"error\":\"not a multipart form\"}");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> values = parts(exchange.getRequestBody().readAllBytes(), boundary.group(1), fields);
        byte[] data = values.get("file");
        String token = values.containsKey("token") ? new String(values.get("token"), StandardCharsets.UTF_8) : "";
        String key = values.containsKey("key") ? new String(values.get("key"), StandardCharsets.UTF_8) : null;
        String[] parts = token.split(":");
        JSONObject policy = null;
        try {
            if (parts.length == 3 && parts[0].equals(ACCESS_KEY) && parts[1].equals(sign(parts[2]))) {
                policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            policy = null;
        }
        if (policy == null) {
            answer(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        // Only scope and deadline are read from the policy. Other policy fields that Qiniu
        // honours, such as returnBody or callbackUrl, are ignored in this stub, so a successful
        // upload always answers with just key and hash.
        String[] scope = policy.optString("scope").split(":", 2);
        if (policy.optLong("deadline") < System.currentTimeMillis() / 1000) {
            answer(exchange, 401, "{\"error\":\"token out of date\"}");
            return;
        }
        if (data == null) {
            answer(exchange, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        String hash = etag(data);
        key = key == null ? hash : key;
        if (!scope[0].equals(BUCKET) || (scope.length > 1 && !scope[1].equals(key))) {
            answer(exchange, 403, "{\"error\":\"key doesn't match with scope\"}");
            return;
        }
        if (values.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(data);
            if (!new String(values.get("crc32"), StandardCharsets.UTF_8).equals(String.valueOf(crc.getValue()))) {
                answer(exchange, 406, "{\"error\":\"crc32 not match\"}");
                return;
            }
        }
        synchronized (files) {
            // Without a key in the scope the upload may only add a file, not replace another one.
            if (scope.length == 1 && files.containsKey(key) && !Arrays.equals(files.get(key), data)) {
                answer(exchange, 614, "{\"error\":\"file exists\"}");
                return;
            }
            files.put(key, data);
            types.put(key, fields.getOrDefault("file", "application/octet-stream"));
        }
        answer(exchange, 200, "{\"key\":" + JSONObject.quote(key) + ",\"hash\":\"" + hash + "\"}");
    }

    // Form fields by name; the Content-Type of each part goes into types.
    private static Map<String, byte[]> parts(byte[] body, String boundary, Map<String, String> types) {
        Map<String, byte[]> values = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int head = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                values.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
                if (type.find()) {
                    types.put(name.group(1), type.group(1));
                }
            }
            at = next;
        }
        return values;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // Qiniu's file hash: SHA-1 of the data (0x16), or of the SHA-1s of its 4 MB blocks (0x96).
    private static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte prefix = 0x16;
            if (data.length <= BLOCK) {
                digest = sha1.digest(data);
            } else {
                for (int at = 0; at < data.length; at += BLOCK) {
                    MessageDigest block = MessageDigest.getInstance("SHA-1");
                    block.update(data, at, Math.min(BLOCK, data.length - at));
                    sha1.update(block.digest());
                }
                digest = sha1.digest();
                prefix = (byte) 0x96;
            }
            byte[] all = new byte[digest.length + 1];
            all[0] = prefix;
            System.arraycopy(digest, 0, all, 1, digest.length);
            return base64(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String encodedPolicy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY, "HmacSHA1"));
        return base64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
