/*
 * Turns players and contents into row lists for the spreadsheet, each list starting with a header
 * row, and resolves a Discord mention to a username over Discord's REST API. Content rows use
 * playerNames, so updatePlayerNames must have run before conversion. Otherwise the Participants
 * cell shows stale or empty names.
 */
package org.lordalin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

public class DataConverter {
    /**
     * One client is shared by all username lookups.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public static List<List<Object>> convertPlayersToSheetFormat(Map<String, Player> players) {
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of("ID", "Name", "Contents"));
        for (Player player : players.values()) {
            // Row order follows the map's iteration order. The third cell is the number of
            // contents the player took part in, not their names.
            rows.add(List.of(player.getPlayerID(), player.getPlayerName(), player.getContentsParticipated().size()));
        }
        return rows;
    }

    public static List<List<Object>> convertContentsToSheetFormat(List<Content> contents) {
        List<List<Object>> rows = new ArrayList<>();
        rows.add(List.of("Name", "Time", "Author", "Participants"));
        for (Content content : contents) {
            // For example, names ["admin", "gm"] give "admin, gm", and an empty list gives an
            // empty cell.
            rows.add(List.of(content.name, content.time, content.authorId, String.join(", ", content.playerNames)));
        }
        return rows;
    }

    // playerId is a mention such as "<@123>"; on any failure the id itself is returned.
    public static String getDiscordUsername(String playerId) {
        try {
            // Strips every non-digit, so "<@123>" requests users/123, while a string with no
            // digits requests users/ with no id at all.
            HttpRequest request = HttpRequest.newBuilder(URI.create(Main.API_URL + "users/" + playerId.replaceAll("\\D", "")))
                    .header("Authorization", "Bot " + Main.BOT_TOKEN).build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                // Any status other than 200 falls through to returning the id. A 200 body without
                // a username field throws inside the try and is caught the same way.
                return JsonParser.parseString(response.body()).getAsJsonObject().get("username").getAsString();
            }
        } catch (Exception e) {
            System.out.println("Could not get the username of " + playerId + ": " + e);
        }
        return playerId;
    }
}
