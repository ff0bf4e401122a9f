/*
 * Reacts to JDA events: once the session is ready it deletes every global command, and for
 * messages in one fixed channel not written by BOT_ID it gets a reply from App.messageReceived and
 * posts any non-blank reply there.
 */
package org.lordalin;

import net.dv8tion.jda.api.entities.channel.unions.MessageChannelUnion;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;

public class WhyBot extends ListenerAdapter
{
    
    private static final String CHANNEL_ID = "1279227800662048768";
    private static final String BOT_ID = "1278868020898299905";
    
    @Override
    public void onReady(ReadyEvent event)
    {
        // Each delete is queued asynchronously, so the log line can print before any deletion
        // finishes.
        event.getJDA().retrieveCommands().queue(commands -> 
        {
            for (Command command : commands) {
                command.delete().queue();
            }
            System.out.println("Commands deleted and recreated.");
        });
    }
    
    @Override 
    public void onMessageReceived(MessageReceivedEvent event)
    {
        MessageChannelUnion channel = event.getChannel();
        // Skipping BOT_ID's messages keeps the bot from replying to its own posts in a loop.
        if (event.getAuthor().getId().equals(BOT_ID) || !channel.getId().equals(CHANNEL_ID))
        {
            // ignore the bot's own messages and other channels
        }
        else 
        {
            printMessage(App.messageReceived(event), channel);
        }
        
    }

    
    public static void printMessage(String to_print, MessageChannelUnion channel)
    {
        // A null or blank reply means no answer, so nothing is logged or sent.
        if (to_print == null || to_print.isBlank()) return;
        System.out.println("In: " + channel.getName() + ": " + to_print);
        channel.sendMessage(to_print).queue();
    }
}
