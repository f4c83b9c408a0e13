// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit;

public class Location {
    private double x;
    private double y;
    private double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /**
     * Only "x y z"; Bukkit's Location also prints the world, yaw and pitch.
     */
    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
