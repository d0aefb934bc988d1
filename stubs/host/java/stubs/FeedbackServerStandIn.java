/*
 * STAND-IN for the feedback server, which can't be had here. It is not the real service: a small
 * HTTP server on 127.0.0.1 that takes "PUT <base path>sendEmail" with a JSON body, keeps and prints
 * every body it got, and answers 200 with a JSON object built from what arrived. Point the app at
 * it by setting the system property "feedback.base.url" to the URL start() returns.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackServerStandIn {

    private static final String BASE_PATH = "/v1/";

    /** Every JSON body received on PUT sendEmail, in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private HttpServer server;

    /** Starts listening on a free port and returns the base URL, e.g. "http://127.0.0.1:54321/v1/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = readBody(exchange.getRequestBody());
        System.out.println("FeedbackServerStandIn: " + method + " " + path + " " + body);

        JSONObject reply = new JSONObject();
        int status;
        if (!path.equals(BASE_PATH + "sendEmail")) {
            status = 404;
            reply.put("code", 404);
            reply.put("msg", "no such path: " + path);
        } else if (!method.equals("PUT")) {
            status = 405;
            reply.put("code", 405);
            reply.put("msg", "expected PUT, got " + method);
        } else {
            JSONObject feedback = null;
            try {
                feedback = JSON.parseObject(body);
            } catch (RuntimeException e) {
                // handled below as a bad body
            }
            if (feedback == null) {
                status = 400;
                reply.put("code", 400);
                reply.put("msg", "body is not a JSON object");
            } else {
                received.add(body);
                status = 200;
                reply.put("code", 0);
                reply.put("msg", "ok");
                reply.put("email", feedback.get("email"));
                reply.put("fields", feedback.size());
            }
        }

        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
