// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BossBar {
    private final Server server;
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();

    public BossBar(Server server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        players.add(player);
        server.print(player.getName(), "boss bar shown: " + Server.fromLegacy(title) + " " + color + " " + style);
    }

    /**
     * No range check here, unlike Bukkit, which rejects progress outside 0 to 1.
     */
    public void setProgress(double progress) {
        players.forEach(player -> server.print(player.getName(), "boss bar progress: " + String.format("%.2f", progress)));
    }

    public void removeAll() {
        players.forEach(player -> server.print(player.getName(), "boss bar removed"));
        players.clear();
    }
}
