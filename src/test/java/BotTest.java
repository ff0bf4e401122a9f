import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lordalin.Content;
import org.lordalin.JsonUtil;
import org.lordalin.Main;
import org.lordalin.Player;

// Starts the stand-ins and the bot through Main.main, then types commands as the guild's members, in order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotTest {
    /**
     * The trailing space belongs to the prefix: joined with "<user id> <text>", it gives the
     * "<channel id> <user id> <text>" line that type expects.
     */
    static final String CHANNEL = "1279227800662048768 ";
    /**
     * Player keys are stored in mention form, so the tests compare against mentions.
     */
    static final String GM = "<@300000000000000001>", ADMIN = "<@300000000000000002>", OFFICER = "<@465126844585476096>";

    @BeforeAll
    static void start() throws Exception {
        // Deleting the files makes the first attendance start from an empty player map and content
        // list.
        Files.deleteIfExists(Path.of("players.json"));
        Files.deleteIfExists(Path.of("contents.json"));
        SheetsStub.start();
        // Members are looked up in the first file's guild; both guilds are announced to the bot
        // when it identifies.
        DiscordStub.start("../stubs/guild.json", "../stubs/other-guild.json");
        // Main.main returns before login completes, so the tests wait on replies rather than on
        // startup.
        Main.main(new String[0]);
    }

    static String send(String line, int seconds) throws InterruptedException {
        // Clearing drops leftover posts so the poll returns the reply to this line; it returns
        // null if nothing arrives within the given seconds.
        DiscordStub.POSTED.clear();
        DiscordStub.type(line);
        return DiscordStub.POSTED.poll(seconds, TimeUnit.SECONDS);
    }

    static String send(String line) throws InterruptedException {
        return send(CHANNEL + line, 10);
    }

    static String sheet(String name) {
        return SheetsStub.SHEETS.get(name).toString();
    }

    @Test
    @Order(1)
    void readyDeletesTheGlobalCommands() throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds, for the deletions queued in
        // onReady to empty the command list.
        for (int i = 0; i < 100 && !DiscordStub.commands.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(DiscordStub.commands.isEmpty());
    }

    @Test
    @Order(2)
    void attendanceRecordsTheAuthorsVoiceChannel() throws InterruptedException {
        assertEquals("No voice chat found", send("300000000000000004 !attendance Raid"));
        // The GM is also in the other guild, which the bot lists first, out of voice there.
        assertEquals("Successfully added content \"Raid\".", send("300000000000000001 !attendance Raid"));
        Map<String, Player> players = JsonUtil.readPlayers();
        // The three members sharing the GM's voice channel become players.
        assertEquals(Set.of(GM, ADMIN, OFFICER), players.keySet());
        assertEquals("gamemaster", players.get(GM).getPlayerName());
        assertEquals(List.of("Raid"), JsonUtil.readContents().stream().map(Content::getName).toList());
        assertTrue(sheet("Players").contains("[\"" + GM + "\",\"gamemaster\",1]"));
        assertTrue(sheet("Contents").contains("\"Raid\""));
    }

    @Test
    @Order(3)
    void contentAddsKnownPlayersAndNamesUnknownOnes() throws InterruptedException {
        // A line with only a name and a time is rejected.
        assertEquals("Please check the format for !content", send("300000000000000001 !content Dungeon;20:00 01/12/2026"));
        // The third field becomes the author, as the sheet row below shows. Of the participants,
        // only the known ADMIN is added, and "<@9>" is reported.
        assertEquals("Successfully added content \"Dungeon\".\nPlayer <@9> did not get added to the content.",
                send("300000000000000001 !content Dungeon;20:00 01/12/2026;" + GM + ";" + ADMIN + " <@9>"));
        assertEquals(List.of(ADMIN), JsonUtil.readContents().get(1).getParticipantIDS());
        // ADMIN now has both Raid and Dungeon.
        assertEquals(2, JsonUtil.readPlayers().get(ADMIN).getContentsParticipated().size());
        assertTrue(sheet("Contents").contains("[\"Dungeon\",\"20:00 01/12/2026\",\"" + GM + "\",\"admin\"]"));
    }

    @Test
    @Order(4)
    void playerinfoCountsAllAndRecentContents() throws InterruptedException {
        assertEquals("Info about player " + ADMIN + ":\nPlayer participated in 2/2 contents.\n"
                + "Player participated in 1/1 contents in the last 7 days.", send("300000000000000004 !playerinfo " + ADMIN));
        assertEquals("Player not found.", send("300000000000000004 !playerinfo <@9>"));
    }

    @Test
    @Order(5)
    void deleteplayerIsForGmsAndAdmins() throws InterruptedException {
        assertEquals("You do not have permission to use this command.", send("300000000000000004 !deleteplayer " + OFFICER));
        assertEquals("Succesfully deleted " + OFFICER + " from the database.", send("300000000000000001 !deleteplayer " + OFFICER));
        assertEquals(Set.of(GM, ADMIN), JsonUtil.readPlayers().keySet());
    }

    @Test
    @Order(6)
    void updateDropsContentsThatAreGone() throws InterruptedException {
        ArrayList<Content> contents = JsonUtil.readContents();
        // Removes Raid from contents.json directly, so !update must bring the players' lists back
        // in line with the remaining contents.
        contents.remove(0);
        JsonUtil.writeData(JsonUtil.readPlayers(), contents);
        assertEquals("Players' contents updated and spreadsheet refreshed.", send("300000000000000002 !update"));
        Map<String, Player> players = JsonUtil.readPlayers();
        assertTrue(players.get(GM).getContentsParticipated().isEmpty());
        // ADMIN's list now equals the remaining contents, which is only Dungeon.
        assertEquals(contents, players.get(ADMIN).getContentsParticipated());
        assertTrue(sheet("Players").contains("[\"" + GM + "\",\"gamemaster\",0]"));
        assertFalse(sheet("Contents").contains("\"Raid\""));
    }

    @Test
    @Order(7)
    void delcontentRemovesTheLastContentAndPlayersLeftWithNone() throws InterruptedException {
        assertEquals("You do not have permission to delete content.", send("300000000000000004 !delcontent"));
        // The player removed earlier still sends this as a guild member, and the deletion goes
        // through.
        assertEquals("Successfully deleted the last content: \"Dungeon\" and cleaned up players with no content.",
                send("465126844585476096 !delcontent"));
        assertEquals(Set.of(GM), JsonUtil.readPlayers().keySet());
        // Only the header row is left.
        assertEquals("[[\"Name\",\"Time\",\"Author\",\"Participants\"]]", sheet("Contents"));
        assertEquals("No content found to delete.", send("300000000000000001 !delcontent"));
    }

    @Test
    @Order(8)
    void otherChannelsGetNoReply() throws InterruptedException {
        // The channel id differs by its last digit; with a two-second wait, null means the bot
        // posted nothing.
        assertNull(send("1279227800662048769 300000000000000001 !playerinfo " + GM, 2));
    }

    @Test
    @Order(9)
    void attendanceTakesAStageChannelToo() throws InterruptedException {
        // User ...05 is in a stage channel rather than a voice channel.
        assertEquals("Successfully added content \"Talk\".", send("300000000000000005 !attendance Talk"));
        assertEquals(Set.of(GM, "<@300000000000000005>"), JsonUtil.readPlayers().keySet());
    }
}
