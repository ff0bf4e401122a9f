/*
 * Holds one participant's ID, a display name resolved once when created, and the Content objects
 * they attended, in the order they were added.
 */
package org.lordalin;

import java.util.ArrayList;

public class Player {
    private String PlayerID;
    private String PlayerName;
    private ArrayList<Content> contentsParticipated;

    /**
     * Sets only the list; ID and name stay null.
     */
    public Player() {
        this.contentsParticipated = new ArrayList<>();
    } 

    public Player(String playerID) {
        this.contentsParticipated = new ArrayList<>();

        this.PlayerID = playerID;
        PlayerName = DataConverter.getDiscordUsername(playerID);
    }

    public void deleteLastContent() {
        if (!contentsParticipated.isEmpty()) {
            contentsParticipated.remove(contentsParticipated.size() - 1);
        }
    }

    public void addContent(Content content) {
        contentsParticipated.add(content);
    }

    public String getPlayerID() {
        return PlayerID;
    }

    public String getPlayerName() {
        return PlayerName;
    }

    /**
     * Returns the live list, which App.update and App.deleteLastContent modify directly.
     */
    public ArrayList<Content> getContentsParticipated() {
        return contentsParticipated;
    }

}
