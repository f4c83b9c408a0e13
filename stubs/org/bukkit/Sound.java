// Stand-in for the server API (org.bukkit), not the real one.
package org.bukkit;

/**
 * Few constants; a name Bukkit has but this lacks fails valueOf here.
 */
public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BELL
}
