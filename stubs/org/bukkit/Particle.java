// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit;

/**
 * Few constants; a name Bukkit has but this lacks fails valueOf here.
 */
public enum Particle {
    TOTEM, HEART, FLAME, NOTE, END_ROD
}
