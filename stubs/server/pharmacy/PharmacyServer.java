/*
 * Stand-in for the pharmacy's server, which can't be had here: it keeps readings and members in
 * memory and serves only what the app calls. The login cookie is not checked (sign-in is not
 * rebuilt). Run: java stubs/server/pharmacy/PharmacyServer.java [port], 8080 by default.
 */
package pharmacy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class PharmacyServer {
    /** Every reading saved, as the form fields sent plus "id" (and "check_date" when none came). */
    public static final List<Map<String, String>> READINGS = Collections.synchronizedList(new ArrayList<>());
    /** Every member added, as the form fields sent plus "id". */
    public static final List<Map<String, String>> MEMBERS = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("pharmacy stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /** Serves on localhost at the port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/measurements", exchange -> {
            Map<String, String> reading = saveReading(exchange);
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/reading?id=" + reading.get("id");
            answer(exchange, 200, "application/json", "{\"code\":0,\"url\":\"" + url + "\"}");
        });
        server.createContext("/save", exchange ->
                answer(exchange, 200, "application/json", "{\"code\":0,\"id\":" + saveReading(exchange).get("id") + "}"));
        server.createContext("/members", exchange -> {
            Map<String, String> member = form(exchange);
            if (member.get("name") == null || member.get("name").isEmpty()) {
                answer(exchange, 400, "application/json", "{\"code\":1,\"msg\":\"name is required\"}");
                return;
            }
            synchronized (MEMBERS) {
                member.put("id", String.valueOf(MEMBERS.size() + 1));
                MEMBERS.add(member);
            }
            answer(exchange, 200, "application/json", "{\"code\":0,\"id\":" + member.get("id") + "}");
        });
        server.createContext("/reading", exchange -> {
            String id = query(exchange).get("id");
            List<Map<String, String>> found = readings(reading -> reading.get("id").equals(id));
            if (found.isEmpty()) {
                answer(exchange, 404, "text/html", page("没有这条测量记录"));
            } else {
                answer(exchange, 200, "text/html", page("<h3>本次测量结果</h3>" + table(found)));
            }
        });
        server.createContext("/records", exchange -> {
            String memberId = query(exchange).get("member_id");
            List<Map<String, String>> found = readings(reading -> memberId == null || memberId.equals(reading.get("member_id")));
            answer(exchange, 200, "text/html", page("<h3>测量记录</h3>" + table(found)
                    + "<button onclick=\"app.backToMeasure()\">继续测量</button>"));
        });
        server.createContext("/about", exchange -> answer(exchange, 200, "text/html",
                page("<h3>关于血压测量</h3><p>用蓝牙血压计自动测量，或手动录入高压、低压和心率；每次结果都保存在药房，可在记录中查看。</p>")));
        server.start();
        return server;
    }

    private static Map<String, String> saveReading(HttpExchange exchange) throws IOException {
        Map<String, String> reading = form(exchange);
        reading.putIfAbsent("check_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        synchronized (READINGS) {
            reading.put("id", String.valueOf(READINGS.size() + 1));
            READINGS.add(reading);
        }
        return reading;
    }

    private static List<Map<String, String>> readings(Predicate<Map<String, String>> wanted) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (READINGS) {
            for (Map<String, String> reading : READINGS) {
                if (wanted.test(reading)) found.add(reading);
            }
        }
        return found;
    }

    private static String table(List<Map<String, String>> readings) {
        StringBuilder html = new StringBuilder("<table border=1><tr><th>时间</th><th>高压</th><th>低压</th><th>心率</th></tr>");
        for (Map<String, String> reading : readings) {
            html.append("<tr><td>").append(escape(reading.get("check_date")))
                    .append("</td><td>").append(escape(reading.get("high_pressure")))
                    .append("</td><td>").append(escape(reading.get("low_pressure")))
                    .append("</td><td>").append(escape(reading.get("heart_rate"))).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
