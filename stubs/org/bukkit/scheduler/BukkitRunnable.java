// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private Server server;

    /** Runs first after delay ticks, then every period ticks until cancel. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        server = plugin.getServer();
        // Unlike Bukkit, scheduling twice does not throw IllegalStateException here.
        server.schedule(this, delay, period);
    }

    public void cancel() {
        server.cancel(this);
    }
}
