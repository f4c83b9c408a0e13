// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit.event;

public interface Listener {
}
