// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;

public class Player extends org.bukkit.command.CommandSender {
    private final UUID uniqueId;

    public Player(Server server, String name) {
        super(server, name);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    /** A new Location each call, as it is moved by add. */
    public Location getLocation() {
        // Always 0 64 0 in this stub; Bukkit gives the player's real position.
        return new Location(0, 64, 0);
    }

    public World getWorld() {
        return server.getWorld();
    }

    /**
     * The location is ignored here; Bukkit plays the sound at it.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(getName(), "sound: " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void showTitle(Title title) {
        MiniMessage miniMessage = MiniMessage.miniMessage();
        Title.Times times = title.times();
        server.print(getName(), "title: " + miniMessage.serialize(title.title()) + " | " + miniMessage.serialize(title.subtitle())
                + " | " + times.fadeIn().toMillis() + " " + times.stay().toMillis() + " " + times.fadeOut().toMillis() + " ms");
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(getName(), "action bar: " + MiniMessage.miniMessage().serialize(message));
    }
}
