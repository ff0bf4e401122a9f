// Stand-in for the Google Sheets API and Google's token endpoint, for running the bot here:
// it keeps each sheet's rows in memory and prints every write. Not the real service.
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SheetsStub {
    public static final Map<String, JsonArray> SHEETS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Sheets stand-in on http://localhost:8092/");
    }

    public static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        server.createContext("/token", exchange -> reply(exchange, 200,
                "{\"access_token\":\"stub-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}"));
        server.createContext("/v4/spreadsheets/", SheetsStub::values);
        server.start();
    }

    // /v4/spreadsheets/{id}/values/{range}[:clear]; a sheet is named by the range up to "!".
    private static void values(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestURI().getPath().replaceFirst(".*/values/", "").replaceFirst(":clear$", "");
        String sheet = range.replaceFirst("!.*", "");
        InputStream in = exchange.getRequestBody();
        // Google's client sends its bodies gzipped.
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        answer.addProperty("range", range);
        switch (exchange.getRequestMethod()) {
            case "POST" -> SHEETS.remove(sheet);
            case "PUT" -> {
                JsonArray rows = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("values");
                SHEETS.put(sheet, rows);
                System.out.println("Sheet " + sheet + ": " + rows);
            }
            default -> answer.add("values", SHEETS.getOrDefault(sheet, new JsonArray()));
        }
        reply(exchange, 200, answer.toString());
    }

    // Sends json with status, or no body when json is null.
    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
