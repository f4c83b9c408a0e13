// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Server;

/** What the sender receives is printed by the server as "[NAME] ..." and kept in its output. */
public class CommandSender implements Audience {
    protected final Server server;
    private final String name;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, MiniMessage.miniMessage().serialize(message));
    }
}
