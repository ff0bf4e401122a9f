package org.lordalin;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.unions.MessageChannelUnion;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;

public class WhyBot extends ListenerAdapter{
    
    private static final String CHANNEL_ID = "1279227800662048768";
    private static final String BOT_ID = "1278868020898299905";

    @Override
    public void onReady(ReadyEvent event) {
        JDA jda = event.getJDA();

        jda.retrieveCommands().queue(commands -> {
            for (Command command : commands) {
                command.delete().queue();
            }
            System.out.println("Commands deleted and recreated.");
        });
    }

    public void onMessageReceived(MessageReceivedEvent event) {
        MessageChannelUnion channel = event.getChannel();
        if (event.getAuthor().getId().equals(BOT_ID) || !channel.getId().equals(CHANNEL_ID)) {
            return;
        }
        printMessage(App.messageReceived(event), channel);

    }

    public static void printMessage(String message, MessageChannelUnion channel) {
        if (message == null || message.isBlank()) {
            return;
        }
        System.out.println("In: " + channel.getName() + ": " + message);
        channel.sendMessage(message).queue();
    }
}
