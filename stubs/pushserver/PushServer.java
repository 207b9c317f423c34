// Stand-in for the push server (it commands other machines and is not rebuilt): a small HTTP
// server on loopback that checks each request's OAuth 1.0 HMAC-SHA1 signature with the secret key
// it is given (401 when it does not match), records the path and form fields of each request, and
// answers 200 with a short JSON.
//   java -cp target/classes pushserver.PushServer PORT SECRET_KEY
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushServer {
    /** One request as the server saw it. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;
        public final int status;

        Request(String path, Map<String, String> fields, int status) {
            this.path = path;
            this.fields = fields;
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final String mSecretKey;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

    public PushServer(int port, String secretKey) throws IOException {
        mSecretKey = secretKey;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("push server stand-in on " + server.baseUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = parse(body, "&", false);
        Map<String, String> oauth = parse(exchange.getRequestHeaders().getFirst("Authorization"), ", ", true);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        boolean signed = "POST".equals(exchange.getRequestMethod()) && verify(url, oauth, fields);
        int status = signed ? 200 : 401;
        mRequests.add(new Request(path, fields, status));
        System.out.println("push server stand-in: " + status + " " + path + " " + fields);
        byte[] answer = (signed ? "{\"status\":\"ok\"}" : "{\"status\":\"unauthorized\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Form body (k=v&...) or OAuth header (OAuth k="v", ...), values percent-decoded. */
    private static Map<String, String> parse(String text, String separator, boolean header) {
        Map<String, String> map = new TreeMap<String, String>();
        if (text == null || text.isEmpty() || (header && !text.startsWith("OAuth "))) {
            return map;
        }
        for (String pair : (header ? text.substring(6) : text).split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (header) {
                    value = value.replaceAll("^\"|\"$", "");
                }
                map.put(pair.substring(0, eq), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private boolean verify(String url, Map<String, String> oauth, Map<String, String> fields) {
        String signature = oauth.remove("oauth_signature");
        if (signature == null) {
            return false;
        }
        Map<String, String> all = new TreeMap<String, String>(oauth);
        all.putAll(fields);
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        String base = "POST&" + encode(url) + "&" + encode(params.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((mSecretKey + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
