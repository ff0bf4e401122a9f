/*
 * Starts a Discord bot through JDA with message, message-content, member and voice-state intents,
 * sends REST calls and the gateway connection to the addresses read from system properties, and
 * registers a WhyBot listener for events.
 */
package org.lordalin;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

public class Main 
{
    public static final String BOT_TOKEN = "YOUR_BOT_TOKEN";
    // Discord's REST and gateway addresses; the settings point the bot elsewhere, e.g. at stubs/.
    public static final String API_URL = System.getProperty("discord.api", RestConfig.DEFAULT_BASE_URL);
    public static final String GATEWAY_URL = System.getProperty("discord.gateway", "wss://gateway.discord.gg/");
    public static void main(String[] args) throws LoginException
    {
        // build() begins logging in and returns before the connection is ready, so main ends while
        // JDA's own threads keep the bot running.
        JDABuilder.createDefault(BOT_TOKEN,GatewayIntent.GUILD_MESSAGES, 
                                GatewayIntent.MESSAGE_CONTENT, 
                                GatewayIntent.GUILD_MEMBERS, 
                                GatewayIntent.GUILD_VOICE_STATES)
            .setRestConfig(new RestConfig().setBaseUrl(API_URL))
            .setSessionController(new SessionControllerAdapter()
            {
                // This override makes the session controller hand out GATEWAY_URL as the websocket
                // address.
                @Override
                public String getGateway()
                {
                    return GATEWAY_URL;
                }
            })
            .addEventListeners(new WhyBot())
            .build();
    }
}
