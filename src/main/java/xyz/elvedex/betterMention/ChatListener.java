package xyz.elvedex.betterMention;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listens for chat messages and highlights player mentions using configured MiniMessage formatting.
 * <p>
 * This listener:
 * <ul>
 *     <li>Listens for {@link AsyncPlayerChatEvent}</li>
 *     <li>Uses cached patterns for mention detection</li>
 *     <li>Replaces player name mentions with formatted text (respects color permissions)</li>
 *     <li>Applies MiniMessage formatting from configuration</li>
 *     <li>Respects cooldown settings</li>
 *     <li>Respects ignore all and individual ignore settings</li>
 *     <li>Respects self-mention settings</li>
 * </ul>
 */
public class ChatListener implements Listener {
    
    /**
     * Every setting is read live from the plugin's config on each message, so changes
     * take effect after a reload with no re-registration.
     */
    private final BetterMention plugin;
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();

    public ChatListener(BetterMention plugin) {
        this.plugin = plugin;
        this.miniMessage = plugin.getMiniMessage();
    }

    /**
     * Handles chat message events and processes mentions.
     * <p>
     * Steps:
     * <ol>
     *     <li>Check permissions</li>
     *     <li>Check if mentions are enabled</li>
     *     <li>Check cooldown</li>
     *     <li>Compile message into component</li>
     *     <li>Search for player names using cached patterns</li>
     *     <li>Replace mentions with formatted text (plain aqua text without color permission)</li>
     *     <li>Schedule notifications for mentioned players</li>
     * </ol>
     *
     * @param event The chat event to process
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();


        if (!plugin.hasPermission(sender, "use")) {
            return;
        }


        if (!plugin.isMentionEnabled()) {
            return;
        }


        // A sender still on cooldown gets no mention highlighting or effects, but the chat message
        // itself is sent unchanged.
        if (plugin.isOnCooldown(sender.getUniqueId())) {
            return;
        }

        // Matching runs against the raw text, while replacements build up in messageComponent
        // across loop passes.
        String plainMessage = event.getMessage();
        Component messageComponent = Component.text(plainMessage);
        boolean mentionFound = false;


        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {

            // Players who ignore all mentions, are in the ignore set, or lack the notify
            // permission are neither highlighted nor notified.
            if (plugin.isIgnoringAll(onlinePlayer.getUniqueId())) {
                continue;
            }
            

            if (plugin.isPlayerIgnored(onlinePlayer.getUniqueId())) {
                continue;
            }
            

            if (!plugin.hasPermission(onlinePlayer, "notify")) {
                continue;
            }
            
            String playerName = onlinePlayer.getName();
            Pattern pattern = plugin.getPlayerPattern(onlinePlayer.getUniqueId(), playerName);
            Matcher matcher = pattern.matcher(plainMessage);


            if (!matcher.find()) {
                continue;
            }


            // A self-mention cancels the whole chat message, not just the highlight, and stops
            // checks for any other mentions in it.
            if (sender.getUniqueId().equals(onlinePlayer.getUniqueId()) && !plugin.isSelfMentionAllowed()) {
                event.setCancelled(true);
                sender.sendMessage(miniMessage.deserialize(plugin.getMessage("self-mention-denied")));
                return;
            }

            mentionFound = true;


            Component mentionComponent = plugin.getMentionFormat(onlinePlayer);


            if (plugin.hasPermission(sender, "color")) {
                if (plugin.isMentionBold()) {
                    mentionComponent = mentionComponent.decorate(TextDecoration.BOLD);
                }
            } else {
                // Without the color permission, the configured format and bold setting are
                // skipped, and a fixed aqua "@name" is used.
                mentionComponent = Component.text("@" + playerName).color(NamedTextColor.AQUA);
            }


            TextReplacementConfig replacementConfig = TextReplacementConfig.builder()
                    .match(pattern)
                    .replacement(mentionComponent)
                    .build();

            // replaceText replaces every match of the pattern, not just the first one found by
            // matcher.find.
            messageComponent = messageComponent.replaceText(replacementConfig);


            // This event can fire off the main thread, so effects are scheduled on the main server
            // thread. Each mentioned player gets their own task.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                showMentionEffects(sender, onlinePlayer);
            });
        }


        if (mentionFound) {
            plugin.updateCooldown(sender.getUniqueId());

            // The chat message is a String, so the formatting applied above travels as legacy
            // section codes.
            event.setMessage(legacySerializer.serialize(messageComponent));
        }
    }

    /**
     * Sends notifications to the mentioned player.
     * <p>
     * Displays configured notifications (sound, title, action bar, boss bar, particles) to the player who was mentioned.
     *
     * @param sender The player who sent the message
     * @param target The player who was mentioned
     */
    private void showMentionEffects(Player sender, Player target) {

        // This repeats the sound.enabled check; getMentionSound also returns null when it is off.
        if (plugin.getConfig().getBoolean("sound.enabled", true)) {
            Sound sound = plugin.getMentionSound();
            if (sound != null) {
                target.playSound(
                        target.getLocation(),
                        sound,
                        plugin.getSoundVolume(),
                        plugin.getSoundPitch()
                );
            }
        }

        if (plugin.isTitleEnabled()) {
            target.showTitle(Title.title(
                    plugin.getTitleText(),
                    plugin.getSubtitleText(),
                    plugin.getTitleTimes()
            ));
        }
        
        if (plugin.isActionBarEnabled()) {
            target.sendActionBar(plugin.getActionBarText(sender, target));
        }
        
        if (plugin.isBossBarEnabled()) {
            showBossBar(target);
        }
        
        if (plugin.isParticleEnabled()) {
            spawnParticles(target);
        }
    }
    
    /**
     * Shows a boss bar notification to the player.
     *
     * @param player The player to show the boss bar to
     */
    private void showBossBar(Player player) {
        // Bukkit boss bars take a String title, so the MiniMessage styling travels as legacy codes.
        String title = legacySerializer.serialize(plugin.getBossBarText());
        BossBar bossBar = plugin.getServer().createBossBar(
                title,
                plugin.getBossBarColor(),
                plugin.getBossBarOverlay()
        );
        
        bossBar.addPlayer(player);
        bossBar.setProgress(1.0);
        
        int duration = plugin.getBossBarDuration();
        // Runs every tick. Progress falls from 1.0 toward 1/duration, then the bar is removed
        // after duration ticks or when the player goes offline. A duration of 0 removes it on the
        // first run.
        new BukkitRunnable() {
            private int remaining = duration;
            
            @Override
            public void run() {
                if (remaining <= 0 || !player.isOnline()) {
                    bossBar.removeAll();
                    cancel();
                    return;
                }
                
                bossBar.setProgress((double) remaining / duration);
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    /**
     * Spawns particles at the player's location.
     *
     * @param player The player to spawn particles for
     */
    private void spawnParticles(Player player) {
        Particle particle = plugin.getParticleType();
        int count = plugin.getParticleCount();
        double spread = plugin.getParticleSpread();
        
        // Particles spawn one block above the player's feet, with the same spread on all three
        // axes and an extra value of 0.1.
        player.getWorld().spawnParticle(
                particle,
                player.getLocation().add(0, 1, 0),
                count,
                spread, spread, spread,
                0.1
        );
    }
}
