/*
 * Integration tests that run OPENAPIClient against GatewayStub, a local HTTP server started once
 * for the class on a free port and stopped after all tests. The stub echoes what it received under
 * data, so each test checks both the reply code and what the client sent: token fetching and
 * refusal, signed POST bodies as map, list, string and null, GET query strings, multipart uploads,
 * token renewal, proxy switching and the example App's output. Code "0" means success; the tests
 * expect "-1" where the client rejects a call itself or cannot reach the server.
 */
package com.sylatia.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylatia.openapi.common.utils.KeyResolver;
import com.sylatia.openapi.common.utils.SignUtils;
import com.sylatia.openapi.exceptions.ObeiSDKException;
import com.sun.net.httpserver.HttpServer;
import gateway.GatewayStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * OPENAPIClient against the gateway stand-in of stubs/.
 */
class OPENAPIClientTest {

    private static final String APP_ID = "app-1";
    private static final String ACCESS_KEY = "access-key-1";
    private static KeyResolver keys;
    private static GatewayStub gateway;
    private static String endpoint;

    @BeforeAll
    static void startGateway() throws Exception {
        keys = SignUtils.generateKeyPair();
        // Port 0 lets the system pick a free port; the stub holds the public half of the pair
        // whose private key the clients sign with, so their signatures verify.
        gateway = new GatewayStub(APP_ID, ACCESS_KEY, keys.getPublicKey(), 0);
        // The prefix belongs to the endpoint, so echoed paths start with /obei-openapi.
        endpoint = "http://127.0.0.1:" + gateway.getPort() + "/obei-openapi";
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /**
     * Each call builds a new client, so no token carries over between tests except where a test
     * reuses one client.
     */
    private static OPENAPIClient client() {
        return new OPENAPIClient(endpoint, APP_ID, ACCESS_KEY, keys.getPrivateKey());
    }

    /**
     * Asserts code "0", showing the whole response on failure, and returns the echo under data.
     */
    private static JSONObject ok(String response) {
        JSONObject reply = JSON.parseObject(response);
        assertEquals("0", reply.getString("code"), response);
        return reply.getJSONObject("data");
    }

    @Test
    void tokenIsFetchedAndAWrongAccessKeyIsRefused() {
        OPENAPIClient client = client();
        String token = client.getToken();
        // The stub hands out a new UUID on every token request, so an equal second token shows the
        // client kept its first one.
        assertEquals(token, client.getToken());

        ObeiSDKException e = assertThrows(ObeiSDKException.class,
                () -> new OPENAPIClient(endpoint, APP_ID, "wrong-key-1", keys.getPrivateKey()).getToken());
        // The stub answers 100001 when secretStr does not decrypt to appId plus timestamp under
        // its access key; the test expects that code on the exception.
        assertEquals("100001", e.getCode());
    }

    @Test
    void postSendsSignedMapListAndString() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "alice");
        params.put("age", 30);
        // setOpenId returns the client, so calls chain; the stub echoes the openId header.
        JSONObject echo = ok(client().setOpenId("open-1").sendPostRequest("/api/user", params));
        assertEquals("/obei-openapi/api/user", echo.getString("path"));
        assertEquals("alice", echo.getJSONObject("params").getString("name"));
        assertEquals("open-1", echo.getString("openId"));

        List<Object> list = new ArrayList<>(Arrays.asList("a", params));
        // A list goes as a JSON array, whose signature the stub checks over list_data plus the
        // timestamp header.
        assertEquals("a", ok(client().sendRequest("/api/list", list)).getJSONArray("params").getString(0));
        assertEquals("plain text", ok(client().sendRequest("/api/text", "plain text")).getString("body"));
        // For null params the echoed params must contain the key obeisdkopenapi mapped to that
        // same string.
        assertEquals("obeisdkopenapi", ok(client().sendRequest("/api/none", null)).getJSONObject("params").getString("obeisdkopenapi"));
    }

    @Test
    void badParamTypeOrSignatureIsAnswered() {
        // An Integer is neither map, list nor string; the test expects the client to answer code
        // -1 rather than throw.
        assertEquals("-1", JSON.parseObject(client().sendRequest("/api/x", 42)).getString("code"));

        String otherKey = SignUtils.generateKeyPair().getPrivateKey();
        // The token step uses only appId and the access key, so the foreign private key passes it
        // and fails only at signature checking with 100003.
        String response = new OPENAPIClient(endpoint, APP_ID, ACCESS_KEY, otherKey).sendRequest("/api/x", "text");
        assertEquals("100003", JSON.parseObject(response).getString("code"));
    }

    @Test
    void staleTokenIsRenewedAndTheRequestSentAgain() {
        // stale-token was never issued, so the stub answers 300005; success therefore needs the
        // client to fetch a new token and resend.
        ok(client().setToken("stale-token").sendRequest("/api/x", "text"));
    }

    @Test
    void tokenRefusedAgainIsAnswered() throws Exception {
        // This server issues token t but answers every other request with 300005, so renewing
        // never helps.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            boolean token = exchange.getRequestURI().getPath().endsWith("/token/gen");
            byte[] reply = (token ? "{\"code\":\"0\",\"data\":\"t\"}" : "{\"code\":\"300005\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try {
            String response = new OPENAPIClient("http://127.0.0.1:" + refusing.getAddress().getPort(), APP_ID, ACCESS_KEY, keys.getPrivateKey())
                    .sendRequest("/api/x", "text");
            // The test expects the client to return the second refusal rather than keep retrying.
            assertEquals("300005", JSON.parseObject(response).getString("code"));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    void getSendsTheMapAsQuery() {
        Map<String, Object> params = new HashMap<>();
        // Space and & must survive encoding so the stub decodes the single value a b&c.
        params.put("q", "a b&c");
        JSONObject echo = ok(client().sendGetRequest("/api/search", params));
        assertEquals("GET", echo.getString("method"));
        assertEquals("a b&c", echo.getJSONObject("params").getString("q"));
    }

    @Test
    void filesAreUploadedWithNamesAndSizes() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // From a File the part name is the file's name and the size is the 5 bytes of hello.
        JSONObject sent = ok(client().sendPostRequestForFile("/api/upload", new File[]{file})).getJSONArray("files").getJSONObject(0);
        assertEquals(file.getName(), sent.getString("name"));
        assertEquals(5, sent.getIntValue("size"));

        InputStream[] streams = {new ByteArrayInputStream(new byte[3]), new ByteArrayInputStream(new byte[0])};
        String response = client().sendPostRequestForFile("/api/upload", streams, new String[]{"a.bin", "b.bin"});
        sent = ok(response).getJSONArray("files").getJSONObject(1);
        assertEquals("b.bin", sent.getString("name"));
        // An empty stream still yields a part, reported with size 0.
        assertEquals(0, sent.getIntValue("size"));

        // Two streams but one name: the test expects code -1 rather than an exception.
        response = client().sendPostRequestForFile("/api/upload", streams, new String[]{"a.bin"});
        assertEquals("-1", JSON.parseObject(response).getString("code"));
    }

    @Test
    void proxyIsUsedUntilCleaned() {
        // A .invalid host never resolves, so any success must come through the proxy.
        OPENAPIClient client = new OPENAPIClient("http://openapi.invalid/obei-openapi", APP_ID, ACCESS_KEY, keys.getPrivateKey());
        try {
            // Pointing the proxy at the stub makes it receive the requests meant for the
            // unreachable host.
            client.setProxy("127.0.0.1", gateway.getPort());
            ok(client.sendRequest("/api/x", "via proxy"));
        } finally {
            // In finally so a failed assertion cannot leave the proxy in place for the call below.
            client.cleanProxy();
        }
        // Without the proxy the host cannot be reached, and the test expects code -1 rather than
        // an exception.
        assertEquals("-1", JSON.parseObject(client.sendRequest("/api/x", "direct")).getString("code"));
    }

    @Test
    void exampleAppPrintsTheReply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped to capture what App.main prints, then restored in finally.
        System.setOut(new PrintStream(out));
        try {
            App.main(new String[]{endpoint, APP_ID, ACCESS_KEY, keys.getPrivateKey(), "/api/demo", "city=Paris"});
        } finally {
            System.setOut(stdout);
        }
        // Only the last printed line is read as the reply, so App may print other lines before it.
        String[] lines = out.toString().trim().split("\n");
        assertEquals("Paris", ok(lines[lines.length - 1]).getJSONObject("params").getString("city"));
    }
}
