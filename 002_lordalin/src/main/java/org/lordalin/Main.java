package org.lordalin;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.requests.GatewayIntent;

public class Main {
    public static final String BOT_TOKEN = "YOUR_BOT_TOKEN";
    
    public static void main(String[] args) throws LoginException {
        JDABuilder.createDefault(BOT_TOKEN, 
                GatewayIntent.GUILD_MESSAGES, 
                GatewayIntent.MESSAGE_CONTENT,
                GatewayIntent.GUILD_MEMBERS, 
                GatewayIntent.GUILD_VOICE_STATES)
                .addEventListeners(new WhyBot())
                .build();
    }
    
}
