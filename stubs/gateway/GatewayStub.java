/*
 * Stand-in for the OpenAPI gateway, which can't be reached here. Not part of the library: a small
 * HTTP server on 127.0.0.1 for the tests and the README's example. It checks requests with its own
 * JDK code (DES, SHA1withRSA), not the library's, and echoes what it received.
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

    private static final String TOKEN_PATH = "/ecology-operation/n/token/gen";
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final String appId;
    private final String accessKey;
    private final PublicKey publicKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public GatewayStub(String appId, String accessKey, String publicKey, int port) throws Exception {
        this.appId = appId;
        this.accessKey = accessKey;
        this.publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (exchange.getRequestURI().getPath().endsWith(TOKEN_PATH)) {
                reply = issueToken(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply = serve(exchange, body);
            }
        } catch (Exception e) {
            reply = answer("500", "error: " + e, null);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject issueToken(JSONObject params) throws Exception {
        String expected = appId + params.getString("timestamp");
        if (!appId.equals(params.getString("appId")) || !expected.equals(desDecrypt(params.getString("secretStr")))) {
            return answer("100001", "appId or secretStr is wrong", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return answer("0", "success", token);
    }

    private JSONObject serve(HttpExchange exchange, byte[] body) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || !tokens.contains(token)) {
            return answer("300005", "token is invalid", null);
        }
        if (!appId.equals(exchange.getRequestHeaders().getFirst("appId"))) {
            return answer("100002", "appId is wrong", null);
        }
        String method = exchange.getRequestMethod();
        String objectType = exchange.getRequestHeaders().getFirst("objectType");
        JSONObject echo = new JSONObject(true);
        echo.put("method", method);
        echo.put("path", exchange.getRequestURI().getPath());
        echo.put("openId", exchange.getRequestHeaders().getFirst("openId"));
        String signed;
        if ("File".equals(objectType)) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            echo.put("files", parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
            return answer("0", "success", echo);
        } else if ("GET".equals(method)) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            echo.put("params", query);
            signed = linkString(query);
        } else if ("String".equals(objectType)) {
            signed = new String(body, StandardCharsets.UTF_8);
            echo.put("body", signed);
        } else {
            Object parsed = JSON.parse(new String(body, StandardCharsets.UTF_8));
            echo.put("params", parsed);
            if (parsed instanceof JSONArray) {
                signed = "list_data=" + JSON.toJSONString(parsed, SerializerFeature.MapSortField, SerializerFeature.SortField)
                        + "&timestamp=" + exchange.getRequestHeaders().getFirst("timestamp");
            } else {
                signed = linkString((JSONObject) parsed);
            }
        }
        if (!verify(signed, exchange.getRequestHeaders().getFirst("signVal"))) {
            return answer("100003", "signVal is wrong", null);
        }
        return answer("0", "success", echo);
    }

    /** Scalar entries (null as "null") sorted by key, as k=v&k=v. */
    private static String linkString(Map<String, ?> params) {
        StringBuilder link = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            Object value = entry.getValue();
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                link.append(link.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            }
        }
        return link.toString();
    }

    private boolean verify(String content, String signVal) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey);
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return signVal != null && signature.verify(Base64.getDecoder().decode(signVal));
    }

    /** The plain text, or null where the secretStr was not encrypted with this accessKey. */
    private String desDecrypt(String secretStr) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(accessKey.getBytes(StandardCharsets.UTF_8))));
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(secretStr)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new TreeMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** Each part's file name and size in bytes; the bytes are read as ISO-8859-1 so that lengths stay exact. */
    private static List<JSONObject> parseMultipart(byte[] body, String boundary) {
        List<JSONObject> files = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("--" + Pattern.quote(boundary));
        for (int i = 1; i < parts.length - 1; i++) {
            int headerEnd = parts[i].indexOf("\r\n\r\n");
            Matcher name = FILE_NAME.matcher(parts[i].substring(0, headerEnd));
            JSONObject file = new JSONObject(true);
            file.put("name", name.find() ? name.group(1) : null);
            file.put("size", parts[i].length() - headerEnd - 4 - 2);
            files.add(file);
        }
        return files;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject answer(String code, String message, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    /** Usage: GatewayStub appId accessKey publicKeyBase64 port (0 takes a free port). */
    public static void main(String[] args) throws Exception {
        GatewayStub stub = new GatewayStub(args[0], args[1], args[2], Integer.parseInt(args[3]));
        System.out.println("gateway stand-in listening on 127.0.0.1:" + stub.getPort());
    }
}
