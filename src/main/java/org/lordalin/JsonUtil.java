/*
 * Persists the player map and the content list as JSON in players.json and contents.json in the
 * working directory, through one Gson instance. Reads return an empty collection when a file is
 * missing, and every write replaces the whole file. Players and contents are serialized
 * separately, so a Content held by a player is written into players.json as its own copy. After
 * reading, the two files yield distinct objects that are equal but not shared.
 */
package org.lordalin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class JsonUtil {
    private static final Path PLAYERS_FILE = Path.of("players.json");
    private static final Path CONTENTS_FILE = Path.of("contents.json");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static Map<String, Player> readPlayers() {
        // The TypeToken keeps the generic type, so Gson builds Player values rather than plain
        // maps.
        Map<String, Player> players = read(PLAYERS_FILE, new TypeToken<HashMap<String, Player>>() {}.getType());
        return players == null ? new HashMap<>() : players;
    }

    public static ArrayList<Content> readContents() {
        ArrayList<Content> contents = read(CONTENTS_FILE, new TypeToken<ArrayList<Content>>() {}.getType());
        return contents == null ? new ArrayList<>() : contents;
    }

    public static void writeData(Map<String, Player> players, ArrayList<Content> contents) {
        // These are two separate writes: if writing contents fails, players.json has already been
        // replaced.
        writePlayers(players);
        write(CONTENTS_FILE, contents);
    }

    public static void writePlayers(Map<String, Player> players) {
        write(PLAYERS_FILE, players);
    }

    private static <T> T read(Path file, Type type) {
        try {
            // A missing file gives null, which the public readers turn into an empty collection;
            // read errors are rethrown unchecked.
            return Files.exists(file) ? GSON.fromJson(Files.readString(file), type) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, Object data) {
        try {
            Files.writeString(file, GSON.toJson(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
