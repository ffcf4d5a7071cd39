// Stand-in for the reminders server's API, which can't be had here: not the real server.
// It serves only the calls the app makes and keeps, per caller (bearer token, or none), what
// each call changes. Run alone: java stubs/ApiStandIn.java 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {

    private static final Pattern PATH = Pattern.compile(
            "/api/(?:medications/(\\d+)/take_today|reminders/(\\d+)/(pay_installment|skip_installment))");
    private static final Pattern TIME = Pattern.compile("\"time\"\\s*:\\s*\"([^\"]*)\"");

    // caller → record key → record JSON
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        ApiStandIn standIn = new ApiStandIn(Integer.parseInt(args[0]));
        System.out.println("API stand-in on http://127.0.0.1:" + standIn.port());
    }

    public ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What a caller's calls changed so far, by record key. */
    public Map<String, String> records(String caller) {
        return records.getOrDefault(caller, Map.of());
    }

    // ── Requests ──────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            reply(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String caller = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";

        String key;
        String json;
        if (m.group(1) != null) {
            // A dose of that medication taken today, at its time (or with none)
            Matcher t = TIME.matcher(body);
            String time = t.find() ? "\"" + t.group(1) + "\"" : "null";
            String today = LocalDate.now().toString();
            key = "take_today " + m.group(1) + " " + today + " " + time;
            json = "{\"medication_id\":" + m.group(1) + ",\"date\":\"" + today + "\",\"time\":" + time
                    + ",\"taken\":true}";
        } else if (m.group(3).equals("pay_installment")) {
            key = "pay_installment " + m.group(2);
            json = "{\"reminder_id\":" + m.group(2) + ",\"paid\":true}";
        } else {
            String month = YearMonth.now().toString();
            key = "skip_installment " + m.group(2) + " " + month;
            json = "{\"reminder_id\":" + m.group(2) + ",\"skipped_month\":\"" + month + "\"}";
        }
        records.computeIfAbsent(caller, c -> new ConcurrentHashMap<>()).put(key, json);
        System.out.println(key + " caller=" + (caller.isEmpty() ? "(none)" : caller) + " " + json);
        reply(ex, 200, json);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
