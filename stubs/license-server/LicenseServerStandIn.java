// Stands in for the vendor's license server (activation, online check, statistic and error
// reports of the 004_license client). It never issues a license: every request is refused.
// Run: java stubs/license-server/LicenseServerStandIn.java <port>
// It listens on 127.0.0.1:<port>; point the station's licUrl setting at http://127.0.0.1:<port>/.
// It stops with its parent process (the shell or test that started it) or on SIGTERM / Ctrl-C.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class LicenseServerStandIn {

    private LicenseServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java LicenseServerStandIn.java <port>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStandIn::handle);
        server.start();
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        System.out.println("License server stand-in (refuses every request) listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            reply(exchange, 403, refusal(readBody(exchange)));
        }
    }

    /**
     * The client posts gzip JSON (Content-Encoding: gzip).
     */
    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Names what was refused by the keys the client puts in each kind of request.
     */
    private static String refusal(String body) {
        if (body.contains("\"ms\":")) {
            return "Message not accepted: this license server stand-in keeps no reports";
        }
        if (body.contains("\"stc\":")) {
            return "Statistic not accepted: this license server stand-in keeps no statistics";
        }
        if (body.contains("\"o\":")) {
            return "License refused: online check is not available from this license server stand-in";
        }
        return "License refused: this license server stand-in activates no license";
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + message);
        byte[] json = ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
