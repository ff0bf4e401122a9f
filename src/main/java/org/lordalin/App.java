/*
 * Handles the bot's chat commands, which record attendance at named contents and keep players and
 * contents in JSON storage mirrored to two sheets. messageReceived picks a branch by the message
 * prefix and returns its reply text. Each branch that changes data reads the players map and
 * contents list afresh through JsonUtil, changes them and writes them back. A content is linked
 * both ways: it holds its participant IDs, and each participant's Player holds the Content object.
 */
package org.lordalin;

import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.GuildVoiceState;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.middleman.AudioChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class App 
{

    /**
     * Set by the !attendance and !content branches to the contents list just read, before the new
     * content is appended to that same list.
     */
    public static ArrayList<Content> contentArrayList;
    /**
     * Role IDs compared with each of the author's roles; holding either one passes the admin
     * checks for deleting.
     */
    private static final String GM_ID = "1256616828025835664";
    private static final String ADMIN_ID = "1263479088018882604";





    /**
     * Counts contents dated within the last 7 days. ChronoUnit.DAYS.between counts whole days and
     * drops the remainder, so a content 7 days 23 hours old gives 7 and counts, while one 8 days
     * old gives 8 and does not. A future time gives a negative count and also counts. Null times
     * are skipped.
     */
    public static int countRecentContents(ArrayList<Content> contents) {
        LocalDateTime now = LocalDateTime.now();
        int count = 0;
    
        if (contents == null || contents.isEmpty()) {
            return 0;
        }
    
        for (Content content : contents) {
            LocalDateTime contentTime = content.getTime();
            if (contentTime != null && ChronoUnit.DAYS.between(contentTime, now) <= 7) {
                count++;
            }
        }
        return count;
    }




    /**
     * Rereads both stores from JSON rather than taking data from the caller, so it must run after
     * JsonUtil.writeData. If the Players write throws, the Contents sheet is not written.
     */
    public static void exportDataToSheets() throws GeneralSecurityException {
        Map<String, Player> players = JsonUtil.readPlayers();
        ArrayList<Content> contents = JsonUtil.readContents();

        List<List<Object>> playerData = DataConverter.convertPlayersToSheetFormat(players);
        List<List<Object>> contentData = DataConverter.convertContentsToSheetFormat(contents);

        SheetsService.writeDataToSheet(playerData, "Players");
        SheetsService.writeDataToSheet(contentData, "Contents");
    }


    public static String[] getVoiceChannelMemberIds(User user) {
        Member member = null;
        
        for (Guild guild : user.getJDA().getGuilds()) {
            member = guild.getMember(user);
            if (member != null && member.getVoiceState() != null && member.getVoiceState().getChannel() != null) {
                break; 
            }
        }
        
        if (member == null) {
            return new String[0];
        }
        
        GuildVoiceState voiceState = member.getVoiceState();
        
        if (voiceState != null && voiceState.getChannel() != null) {
            AudioChannel voiceChannel = voiceState.getChannel();
            return voiceChannel.getMembers().stream()
                          .map(m -> "<@" + m.getUser().getId() + ">")
                          .toArray(String[]::new);
        }
        
        return new String[0];
    }

    public static String messageReceived(MessageReceivedEvent event) {
        String message = event.getMessage().getContentRaw();
        if (message.startsWith("!attendance ")) {
            // String.replace removes every occurrence of the prefix, not only the leading one;
            // "!attendance Raid" becomes "Raid".
            message = message.replace("!attendance ", "");
            if (message.isBlank()) {
                return "Please enter a name for the content";
            }
            Map<String, Player> players = JsonUtil.readPlayers();
            ArrayList<Content> contents = JsonUtil.readContents();
            
            // Null results from the readers are treated as empty stores so the first content can
            // still be recorded.
            if (players == null) {
                players = new HashMap<>();
            }
            if (contents == null) {
                contents = new ArrayList<>(); 
            }
        
            contentArrayList = contents;
        
            Content tempContent = new Content(message, 
            event.getMessage().getTimeCreated().format(DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")), event.getAuthor().getId());
            // An empty result means the author is in no voice channel; nothing is written in that
            // case.
            String[] parts = getVoiceChannelMemberIds(event.getAuthor());
            if (parts == null || parts.length == 0) {
                return "No voice chat found";
            }
            // All participants are added to the content before any player receives it, so every
            // player gets a content that already lists everyone.
            for (int i = 0; i < parts.length; i++) {
                String playerId = parts[i].trim();
                tempContent.addPlayer(playerId);
            }
            // Unknown mention keys become new players; the Player constructor looks up their
            // username.
            for (int i = 0; i < parts.length; i++) {
                String playerId = parts[i].trim();
        
                Player player = players.get(playerId);
                if (player != null) {
                    player.addContent(tempContent);
                } else {
                    Player newPlayer = new Player(playerId);
                    newPlayer.addContent(tempContent);
                    players.put(playerId, newPlayer);
                }
            }
            
            tempContent.updatePlayerNames();
            contents.add(tempContent); 
            // Must come before exportDataToSheets, which reads the JSON just written.
            JsonUtil.writeData(players, contents);

            try {
                exportDataToSheets();
            } catch (Exception e) {
                // The reply shows the exception class and its top stack frame. The JSON is already
                // written, so the content stays recorded even when this error is returned.
                StackTraceElement element = e.getStackTrace()[0];
                return "Something went wrong, please check your format, otherwise message a GM.\nError Type: " + e.getClass() + "\nOccurred in: " + element.getClassName() + "." + element.getMethodName() + " at line: " + element.getLineNumber();
            }
            
            return "Successfully added content \"" + tempContent.getName() + "\".";
        }


        else if (message.startsWith("!playerinfo ")) {
            message = message.replace("!playerinfo ", "");
            if (message.isBlank()) {
                return "Please enter a name for information about the player";
            }
        
            Map<String, Player> players = JsonUtil.readPlayers();
            ArrayList<Content> contents = JsonUtil.readContents();
        
            // The key must match the stored form exactly, e.g. "<@123>" for players added by
            // !attendance.
            Player player = players.get(message.trim());
        
            if (player == null) {
                return "Player not found.";
            }
        
            // Compares the player's totals with all contents, both overall and for the last 7
            // days.
            return "Info about player " + player.getPlayerID() + ":\n" +
                            "Player participated in " + player.getContentsParticipated().size() + 
                            "/" + contents.size() + " contents.\n" +
                            "Player participated in " + 
                            countRecentContents(player.getContentsParticipated()) + "/" + 
                            countRecentContents(contents) + " contents in the last 7 days.";
        }

        else if (message.startsWith("!deleteplayer ")) {
            message = message.replace("!deleteplayer ", "");

            // Permission is checked before the blank-name check, so users without permission get
            // the permission message even with no name.
            boolean isAdmin = event.getMember().getRoles().stream()
                    .anyMatch(role -> role.getId().equals(ADMIN_ID) ||
                                    role.getId().equals(GM_ID));
            if (!isAdmin) {
                return "You do not have permission to use this command.";
            }
            if (message.isBlank()) {
                return "Please enter the name of the player you wish to delete";
            }

            Map<String, Player> players = JsonUtil.readPlayers();
            ArrayList<Content> contents = JsonUtil.readContents();

            Player player = players.get(message.trim());

            if (player == null) {
                return "Player not found.";
            } 
            // Only the player entry is removed; contents keep the ID in their participant lists,
            // and this branch does not refresh the sheets.
            players.remove(message.trim());
            JsonUtil.writeData(players, contents);

            return "Succesfully deleted " + player.getPlayerID() + " from the database.";
        }


        else if (message.startsWith("!content ")) {
            message = message.replace("!content ", "");
            if (message.isBlank()) {
                return "Please check the format for !content";
            }
            
            Map<String, Player> players = JsonUtil.readPlayers();
            ArrayList<Content> contents = JsonUtil.readContents();
            
            if (players == null) {
                players = new HashMap<>();
            }
            if (contents == null) {
                contents = new ArrayList<>(); 
            }
        
            contentArrayList = contents;
        
            // Expected format: name;time;author;player ids separated by spaces
            String[] options = message.split(";");
            // Exactly four fields are required, so a semicolon inside the name, as in "a;b;c;d;e",
            // is rejected.
            if (options.length != 4) {
                return "Please check the format for !content";
            }
            Content tempContent = new Content(options[0], options[1], options[2].trim());
            String output = "";
        
            // Splitting on single spaces yields empty strings between repeated spaces; the isBlank
            // check below skips them without a message.
            String[] parts = options[3].split(" ");

            
            for (int i = 0; i < parts.length; i++) {
                String playerId = parts[i].trim(); 
                // Only players already stored are added; unknown IDs are reported in the reply, so
                // !content never creates players, unlike !attendance.
                if (players.containsKey(playerId)) {
                    tempContent.addPlayer(playerId);
                } else if (!playerId.isBlank()) { 
                    output += "\nPlayer " + playerId + " did not get added to the content.";
                }
            }
        
            // Uses the same filter as the first loop, so each player added to the content also
            // gets the content in their own list.
            for (int i = 0; i < parts.length; i++) {
                String playerId = parts[i].trim();
                if (players.containsKey(playerId)) {
                    players.get(playerId).addContent(tempContent);
                }
            }
        
            // Uses the overload taking the players map.
            tempContent.updatePlayerNames(players);
            contents.add(tempContent); 
            JsonUtil.writeData(players, contents);

            try {
                exportDataToSheets();
            } catch (Exception e) {
                StackTraceElement element = e.getStackTrace()[0];
                return "Something went wrong, please check your format, otherwise message a GM.\nError Type: " + e.getClass() + "\nOccurred in: " + element.getClassName() + "." + element.getMethodName() + " at line: " + element.getLineNumber();
            }
        
            return "Successfully added content \"" + tempContent.getName() + "\"." + output;
        }

        else if (message.startsWith("!delcontent")) {
            boolean isAdmin = event.getMember().getRoles().stream()
                    .anyMatch(role -> role.getId().equals(ADMIN_ID) ||
                                    role.getId().equals(GM_ID));
            // Besides the two roles, one fixed member ID is also allowed.
            if (isAdmin || event.getMember().getId().equals("465126844585476096")) {
                return deleteLastContent();
            } else {
                return "You do not have permission to delete content.";
            }
        } else if (message.equalsIgnoreCase("!update")) {
            update();
            return "Players' contents updated and spreadsheet refreshed.";
        }

        else {
            // Null tells the caller the message was not a command.
            return null;
        }
    }
    


    /**
     * Removes the content last in the stored list, which is the most recently appended one. It
     * unlinks that content from each participant through ArrayList.remove(Object), which matches
     * using Content.equals. Players left with no contents are dropped from the map. Both stores
     * are then written and exported.
     */
    public static String deleteLastContent() {
        ArrayList<Content> contents = JsonUtil.readContents();
        Map<String, Player> players = JsonUtil.readPlayers();
    
        if (contents == null || contents.isEmpty()) {
            return "No content found to delete.";
        }
    
        Content lastContent = contents.get(contents.size() - 1);
        contents.remove(contents.size() - 1);
    
        for (String playerId : lastContent.getParticipantIDS()) {
            Player player = players.get(playerId);
            if (player != null) {
                player.getContentsParticipated().remove(lastContent);
    
                if (player.getContentsParticipated().isEmpty()) {
                    players.remove(playerId);
                }
            }
        }
    
        JsonUtil.writeData(players, contents);
        try {
            exportDataToSheets();
        } catch (Exception e) {
            StackTraceElement element = e.getStackTrace()[0];
            return "Something went wrong while deleting content.\nError Type: " + e.getClass() + "\nOccurred in: " + element.getClassName() + "." + element.getMethodName() + " at line: " + element.getLineNumber();
        }
    
        return "Successfully deleted the last content: \"" + lastContent.getName() + "\" and cleaned up players with no content.";
    }

    /**
     * Prunes from each player every content that is no longer in the stored contents list,
     * matching with contains and so with Content.equals. Only the players store is written back.
     * The sheets are filled from these in-memory values, not reread from JSON.
     */
    public static void update() {
        ArrayList<Content> globalContents = JsonUtil.readContents(); 
        Map<String, Player> players = JsonUtil.readPlayers();
    
        for (Player player : players.values()) {
            ArrayList<Content> playerContents = player.getContentsParticipated();

            playerContents.removeIf(content -> !globalContents.contains(content));
        }
    
        JsonUtil.writePlayers(players);
        SheetsService.writeDataToSheet(DataConverter.convertPlayersToSheetFormat(players), "Players");
        SheetsService.writeDataToSheet(DataConverter.convertContentsToSheetFormat(globalContents), "Contents");
    
        System.out.println("Update complete: invalid contents removed from players, and the sheet has been updated.");
    }
    
}
