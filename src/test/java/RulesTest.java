/*
 * Unit checks, run without the stubs, of how App counts recent contents and of JsonUtil reading
 * back what it wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lordalin.App;
import org.lordalin.Content;
import org.lordalin.JsonUtil;
import org.lordalin.Player;

class RulesTest {
    static Content content(LocalDateTime time) {
        // Formats the time with the same pattern Content.getTime parses, so the text reads back as
        // the same minute.
        return new Content("Raid", time.format(DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")), "1");
    }

    @Test
    void recentContentsAreThoseOfTheLastSevenDaysWithATime() {
        LocalDateTime now = LocalDateTime.now();
        // Three days ago counts, ten days ago is too old, and "tonight" does not parse, so one is
        // expected.
        ArrayList<Content> contents = new ArrayList<>(List.of(content(now.minusDays(3)), content(now.minusDays(10)),
                new Content("Raid", "tonight", "1")));
        assertEquals(1, App.countRecentContents(contents));
    }

    @Test
    void jsonUtilReadsBackWhatItWrote() throws Exception {
        // Deleting the files tests the missing-file case; BotTest uses these same files in the
        // working directory.
        Files.deleteIfExists(Path.of("players.json"));
        Files.deleteIfExists(Path.of("contents.json"));
        assertTrue(JsonUtil.readPlayers().isEmpty());
        assertTrue(JsonUtil.readContents().isEmpty());
        Content content = content(LocalDateTime.now());
        content.addPlayer("<@1>");
        Player player = new Player("<@1>");
        player.addContent(content);
        JsonUtil.writeData(Map.of("<@1>", player), new ArrayList<>(List.of(content)));
        // Content equality ignores playerNames, and the player's copy is read from its own file,
        // so both reads compare equal to the original.
        assertEquals(List.of(content), JsonUtil.readContents());
        assertEquals(List.of(content), JsonUtil.readPlayers().get("<@1>").getContentsParticipated());
    }
}
