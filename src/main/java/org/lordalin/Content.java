/*
 * Holds one content entry: its name, its time as text, its author's id and an ordered list of
 * participant ids. The display-name list is rebuilt from those ids, either by one Discord lookup
 * per id or from a players map. equals and hashCode cover name, time, author and participant ids
 * but not playerNames, so two entries match whatever names were last resolved into them.
 */
package org.lordalin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class Content {
    String name;
    String time;
    String authorId;
    private ArrayList<String> participantIDS = new ArrayList<>();
    ArrayList<String> playerNames = new ArrayList<>();

    public Content(String name, String time, String authorId) {
        this.name = name;
        this.time = time;
        this.authorId = authorId;
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getTime() {
        try {
            // Text such as "20:00 01/12/2026" parses to 1 December 2026 at 20:00; anything else,
            // such as "tonight", gives null instead of throwing, so callers must handle null.
            return LocalDateTime.parse(time, DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public void addPlayer(String playerId) {
        // There is no duplicate check: the same id added twice appears twice and counts twice in
        // equals.
        participantIDS.add(playerId);
    }

    public ArrayList<String> getParticipantIDS() {
        // Returns the live list, so a caller's changes to it change this content.
        return participantIDS;
    }

    public void updatePlayerNames() {
        playerNames.clear();
        for (String playerId : participantIDS) {
            // One HTTP request per participant, in list order; a failed lookup leaves the raw id
            // in place of a name.
            playerNames.add(DataConverter.getDiscordUsername(playerId));
        }
    }

    public void updatePlayerNames(Map<String, Player> players) {
        playerNames.clear();
        for (String playerId : participantIDS) {
            // Throws NullPointerException if any participant id has no entry in players, so the
            // map must hold every participant.
            playerNames.add(players.get(playerId).getPlayerName());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Content content && Objects.equals(name, content.name) && Objects.equals(time, content.time)
                && Objects.equals(authorId, content.authorId) && participantIDS.equals(content.participantIDS);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, time, authorId, participantIDS);
    }
}
