// Stand-in for Discord's REST API (http://localhost:8090/api/v10/) and gateway (ws://localhost:8091), for running
// the bot here: guilds read from JSON files in Discord's payload form, and a message sent from the first for each line typed
// on standard input as "<channel id> <user id> <text>". It answers only what this bot calls. Not the real service.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DiscordStub extends WebSocketServer {
    static final String BOT_ID = "1278868020898299905";
    // What the bot posts, for tests to read.
    public static final BlockingQueue<String> POSTED = new LinkedBlockingQueue<>();
    public static JsonArray commands;
    static JsonObject guild;
    static final List<JsonObject> GUILDS = new ArrayList<>();
    private static DiscordStub instance;
    static final AtomicLong SEQUENCE = new AtomicLong();

    DiscordStub() {
        super(new InetSocketAddress("localhost", 8091));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args : new String[] {"stubs/guild.json"});
        System.out.println("Discord stand-in on http://localhost:8090/api/v10/ and ws://localhost:8091; type <channel id> <user id> <text>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            type(line);
        }
    }

    public static void start(String... guildFiles) throws IOException {
        for (String file : guildFiles) {
            GUILDS.add(JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject());
        }
        guild = GUILDS.get(0);
        commands = guild.remove("commands").getAsJsonArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/api/v10/", DiscordStub::rest);
        server.start();
        new DiscordStub().start();
    }

    // Sends "<channel id> <user id> <text>" to the bot as a MESSAGE_CREATE from that member.
    public static void type(String line) {
        String[] parts = line.split(" ", 3);
        JsonObject member = parts.length < 3 ? null : member(parts[1]);
        if (member == null) {
            System.out.println("Type <channel id> <user id of a member> <text>");
            return;
        }
        JsonObject message = message(parts[0], member.getAsJsonObject("user"), parts[2]);
        message.add("member", member);
        instance.broadcast(dispatch("MESSAGE_CREATE", message));
    }

    @Override
    public void onStart() {
        instance = this;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        int op = JsonParser.parseString(text).getAsJsonObject().get("op").getAsInt();
        // The identify payload's token is not checked here, unlike Discord, which closes the
        // connection on an invalid token.
        if (op == 1) {
            socket.send("{\"op\":11}");
        } else if (op == 2) {
            JsonObject ready = JsonParser.parseString("{\"v\":10,\"session_id\":\"stub\",\"resume_gateway_url\":\"ws://localhost:8091\","
                    + "\"private_channels\":[],\"application\":{\"id\":\"" + BOT_ID + "\",\"flags\":0}}").getAsJsonObject();
            ready.add("user", member(BOT_ID).get("user"));
            JsonArray guilds = new JsonArray();
            for (JsonObject each : GUILDS) {
                JsonObject unavailable = new JsonObject();
                unavailable.add("id", each.get("id"));
                unavailable.addProperty("unavailable", true);
                guilds.add(unavailable);
            }
            ready.add("guilds", guilds);
            socket.send(dispatch("READY", ready));
            GUILDS.forEach(each -> socket.send(dispatch("GUILD_CREATE", each)));
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    private static void rest(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String method = exchange.getRequestMethod();
        JsonElement answer = null;
        if (path[0].equals("users")) {
            // Users are looked up only among the first guild's members, unlike Discord, which
            // returns any existing user by id.
            JsonObject member = member(path[1].equals("@me") ? BOT_ID : path[1]);
            answer = member == null ? null : member.get("user");
        } else if (path[0].equals("applications") && method.equals("GET")) {
            answer = commands;
        } else if (path[0].equals("applications") && method.equals("DELETE")) {
            commands.asList().removeIf(command -> command.getAsJsonObject().get("id").getAsString().equals(path[3]));
            System.out.println("Deleted command " + path[3]);
            SheetsStub.reply(exchange, 204, null);
            return;
        } else if (path[0].equals("channels") && method.equals("POST")) {
            // Any channel id is accepted and echoed back, unlike Discord, which rejects unknown
            // channels and posts without permission.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String content = JsonParser.parseString(body).getAsJsonObject().get("content").getAsString();
            System.out.println(path[1] + " " + content);
            POSTED.add(content);
            answer = message(path[1], member(BOT_ID).getAsJsonObject("user"), content);
        }
        // Any other route gets a 404 here, unlike Discord, which serves those endpoints.
        SheetsStub.reply(exchange, answer == null ? 404 : 200, answer == null ? "{\"message\":\"Unknown\",\"code\":0}" : answer.toString());
    }

    private static JsonObject member(String userId) {
        for (JsonElement member : guild.getAsJsonArray("members")) {
            if (member.getAsJsonObject().getAsJsonObject("user").get("id").getAsString().equals(userId)) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    // Ids are snowflakes of the current time, as Discord's are: the bot reads a message's time from its id.
    private static JsonObject message(String channelId, JsonObject author, String content) {
        JsonObject message = JsonParser.parseString("{\"type\":0,\"tts\":false,\"pinned\":false,\"mention_everyone\":false,\"flags\":0,"
                + "\"mentions\":[],\"mention_roles\":[],\"attachments\":[],\"embeds\":[],\"components\":[]}").getAsJsonObject();
        message.addProperty("id", String.valueOf((System.currentTimeMillis() - 1420070400000L) << 22 | SEQUENCE.incrementAndGet() & 0xFFF));
        message.addProperty("channel_id", channelId);
        message.add("guild_id", guild.get("id"));
        message.add("author", author);
        message.addProperty("content", content);
        message.addProperty("timestamp", OffsetDateTime.now().toString());
        return message;
    }

    private static String dispatch(String type, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("op", 0);
        event.addProperty("s", SEQUENCE.incrementAndGet());
        event.addProperty("t", type);
        event.add("d", data);
        return event.toString();
    }
}
