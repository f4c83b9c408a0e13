// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit;

public class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    /**
     * extra is ignored here; Bukkit uses it as the particle speed.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("world", "particle: " + particle + " x" + count + " at " + location
                + " spread " + offsetX + " " + offsetY + " " + offsetZ);
    }
}
