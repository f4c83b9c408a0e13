/*
 * Holds the plugin's settings and per-player state, and handles the /bettermention command. On
 * enable it copies the default config.yml and messages.yml, loads the messages, and registers a
 * ChatListener that calls the getters below for every chat message. Each getter reads the live
 * config, so values change after a reload with no restart. Cooldowns and ignore toggles are kept
 * only in memory and are emptied in onDisable. The reload subcommand re-reads both YAML files in
 * the order config, then messages, before it sends the reply.
 */
package xyz.elvedex.betterMention;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BetterMention extends JavaPlugin {

    /**
     * Set in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static BetterMention instance;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Keyed by the configured sound name, so a new name after a reload gets its own lookup.
     */
    private final Map<String, Sound> soundCache = new HashMap<>();
    /**
     * Per-player mention regex, compiled once per UUID by getPlayerPattern.
     */
    private final Map<UUID, Pattern> playerPatternCache = new HashMap<>();
    /**
     * Time in epoch milliseconds of each sender's last message that mentioned someone;
     * ChatListener writes it only when a mention is found.
     */
    private final Map<UUID, Long> cooldownMap = new HashMap<>();
    /**
     * ChatListener skips any online player in this set or in ignoreAllPlayers when it looks for
     * mentions.
     */
    private final Set<UUID> ignoredPlayers = new HashSet<>();
    private final Set<UUID> ignoreAllPlayers = new HashSet<>();
    private FileConfiguration messagesConfig;
    private File messagesFile;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        saveDefaultMessages();
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getLogger().info("BetterMention v1.0.2 has been enabled!");
    }

    @Override
    public void onDisable() {
        soundCache.clear();
        playerPatternCache.clear();
        cooldownMap.clear();
        ignoredPlayers.clear();
        ignoreAllPlayers.clear();
        getLogger().info("BetterMention has been disabled!");
    }

    public static BetterMention getInstance() {
        return instance;
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }

    private void saveDefaultMessages() {
        // The path is kept so that reloadMessages can re-read the same file.
        messagesFile = new File(getDataFolder(), "messages.yml");
        // Copying only when the file is missing keeps a server owner's edits, and saveResource is
        // also told not to overwrite.
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadMessages() {
        // Covers a call made before onEnable has set the path.
        if (messagesFile == null) {
            messagesFile = new File(getDataFolder(), "messages.yml");
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public String getMessage(final String path) {
        // A missing key yields visible red MiniMessage text naming the path, for example "Message
        // not found: reload", rather than null.
        return messagesConfig.getString(path, "<red>Message not found: " + path + "</red>");
    }

    public Sound getMentionSound() {
        // Returns null when sound is off, and ChatListener checks for null before it plays
        // anything.
        if (!getConfig().getBoolean("sound.enabled", true)) {
            return null;
        }

        final String soundName = getConfig().getString("sound.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        // An invalid name is cached mapped to the default sound, so its warning is logged only
        // once for each distinct name.
        return soundCache.computeIfAbsent(soundName, name -> {
            try {
                return Sound.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid sound in config: " + name + ", using default");
                return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
            }
        });
    }

    public float getSoundVolume() {
        return (float) getConfig().getDouble("sound.volume", 1.0);
    }

    public float getSoundPitch() {
        return (float) getConfig().getDouble("sound.pitch", 1.0);
    }

    public boolean isTitleEnabled() {
        return getConfig().getBoolean("title.enabled", true);
    }

    public Component getTitleText() {
        return miniMessage.deserialize(getConfig().getString("title.text", "<aqua><bold>HEY!</bold></aqua>"));
    }

    public Component getSubtitleText() {
        return miniMessage.deserialize(getConfig().getString("title.subtitle", "<yellow>Someone mentioned you in chat!</yellow>"));
    }

    public Title.Times getTitleTimes() {
        final int fadeIn = getConfig().getInt("title.fade-in", 10);
        final int stay = getConfig().getInt("title.stay", 40);
        final int fadeOut = getConfig().getInt("title.fade-out", 10);
        // Config values are in ticks at 50 ms each, so the defaults 10/40/10 become 500 ms, 2000
        // ms and 500 ms.
        return Title.Times.times(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L));
    }

    public boolean isActionBarEnabled() {
        return getConfig().getBoolean("actionbar.enabled", true);
    }

    public Component getActionBarText(Player sender, Player target) {
        String text = getConfig().getString("actionbar.text", "<yellow>@player mentioned you in chat!</yellow>");
        // The sender's name goes into the template before MiniMessage parsing, so "@player
        // mentioned you" for Steve becomes "Steve mentioned you".
        return miniMessage.deserialize(text.replace("@player", sender.getName()));
    }

    public int getActionBarDuration() {
        return getConfig().getInt("actionbar.duration", 40);
    }

    public boolean isBossBarEnabled() {
        return getConfig().getBoolean("bossbar.enabled", false);
    }

    public Component getBossBarText() {
        return miniMessage.deserialize(getConfig().getString("bossbar.text", "<red><bold>You were mentioned!</bold></red>"));
    }

    public BarColor getBossBarColor() {
        String colorName = getConfig().getString("bossbar.color", "RED");
        try {
            // Upper-casing lets "red" match RED, and an unknown name falls back to RED without a
            // warning.
            return BarColor.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.RED;
        }
    }

    public BarStyle getBossBarOverlay() {
        String overlayName = getConfig().getString("bossbar.overlay", "SOLID");
        try {
            return BarStyle.valueOf(overlayName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID;
        }
    }

    public int getBossBarDuration() {
        // Read in ticks: ChatListener drains the bar by one step per tick, so 60 shows it for
        // about three seconds.
        return getConfig().getInt("bossbar.duration", 60);
    }

    public boolean isParticleEnabled() {
        return getConfig().getBoolean("particle.enabled", false);
    }

    public Particle getParticleType() {
        String particleName = getConfig().getString("particle.particle-type", "TOTEM");
        try {
            return Particle.valueOf(particleName.toUpperCase());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid particle type: " + particleName + ", using TOTEM");
            return Particle.TOTEM;
        }
    }

    public int getParticleCount() {
        return getConfig().getInt("particle.count", 20);
    }

    public double getParticleSpread() {
        return getConfig().getDouble("particle.spread", 0.5);
    }

    public boolean isCooldownEnabled() {
        return getConfig().getBoolean("cooldown.enabled", true);
    }

    public int getCooldownDuration() {
        return getConfig().getInt("cooldown.duration", 2);
    }

    public boolean isMentionEnabled() {
        return getConfig().getBoolean("mention.enabled", true);
    }

    public boolean isMentionBold() {
        return getConfig().getBoolean("mention.bold", true);
    }

    public boolean isSelfMentionAllowed() {
        return getConfig().getBoolean("settings.allow-self-mention", false);
    }

    public Component getMentionFormat(Player mentionedPlayer) {
        String format = getConfig().getString("format", "<aqua>@{player}</aqua>");
        // With the default format and player Steve, the MiniMessage input is
        // "<aqua>@Steve</aqua>".
        return miniMessage.deserialize(format.replace("{player}", mentionedPlayer.getName()));
    }

    /**
     * The name is used only on the first call for a UUID; later calls return the cached pattern
     * whatever name is passed, until clearPlayerPattern removes it.
     */
    public Pattern getPlayerPattern(UUID playerUUID, String playerName) {
        return playerPatternCache.computeIfAbsent(playerUUID, uuid ->
            Pattern.compile("(?i)\\b" + Pattern.quote(playerName) + "\\b")
        );
    }

    public void clearPlayerPattern(UUID playerUUID) {
        playerPatternCache.remove(playerUUID);
    }

    public boolean isOnCooldown(UUID playerUUID) {
        // With cooldowns off, an existing entry is ignored and the check never blocks.
        if (!isCooldownEnabled()) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        Long lastMentionTime = cooldownMap.get(playerUUID);
        
        if (lastMentionTime == null) {
            return false;
        }
        
        // Example with the default of 2 seconds: last mention at 1000 ms and a check at 2500 ms
        // gives 1500 < 2000, so the sender is still on cooldown; a duration of 0 never blocks.
        long cooldownMillis = getCooldownDuration() * 1000L;
        return (currentTime - lastMentionTime) < cooldownMillis;
    }

    public void updateCooldown(UUID playerUUID) {
        // Nothing is recorded while cooldowns are off, so turning them on later starts with no
        // entries.
        if (isCooldownEnabled()) {
            cooldownMap.put(playerUUID, System.currentTimeMillis());
        }
    }

    public boolean isPlayerIgnored(UUID playerUUID) {
        return ignoredPlayers.contains(playerUUID);
    }

    /**
     * Returns the new state: true when the player has just been added.
     */
    public boolean toggleIgnore(UUID playerUUID) {
        if (ignoredPlayers.contains(playerUUID)) {
            ignoredPlayers.remove(playerUUID);
            return false;
        } else {
            ignoredPlayers.add(playerUUID);
            return true;
        }
    }

    public boolean isIgnoringAll(UUID playerUUID) {
        return ignoreAllPlayers.contains(playerUUID);
    }

    public boolean toggleIgnoreAll(UUID playerUUID) {
        if (ignoreAllPlayers.contains(playerUUID)) {
            ignoreAllPlayers.remove(playerUUID);
            return false;
        } else {
            ignoreAllPlayers.add(playerUUID);
            return true;
        }
    }

    public boolean hasPermission(Player player, String permission) {
        // Prefixes the plugin's permission node, so "use" checks "bettermention.use"; ChatListener
        // passes "use", "notify" and "color".
        return player.hasPermission("bettermention." + permission);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("bettermention") && !command.getName().equalsIgnoreCase("bm")) {
            // Returning false makes Bukkit show the command's usage, so every path after this
            // check returns true.
            return false;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(miniMessage.deserialize("<red>This command can only be used by players!</red>"));
            return true;
        }

        // Each subcommand is gated by bettermention.admin first, so reload needs both admin and
        // reload, and ignoreall needs both admin and use.
        if (!player.hasPermission("bettermention.admin")) {
            player.sendMessage(miniMessage.deserialize("<red>You don't have permission to use this command!</red>"));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(miniMessage.deserialize("<gold>BetterMention <white>v1.0.2</white>"));
            player.sendMessage(miniMessage.deserialize("<yellow>Usage: /bettermention [reload|ignore|ignoreall]</yellow>"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!player.hasPermission("bettermention.reload")) {
                player.sendMessage(miniMessage.deserialize("<red>You don't have permission to reload the config!</red>"));
                return true;
            }
            reloadConfig();
            reloadMessages();
            // The reply is read from the freshly reloaded messages.yml.
            player.sendMessage(miniMessage.deserialize(getMessage("reload")));
            return true;
        } else if (args[0].equalsIgnoreCase("ignore")) {
            if (!player.hasPermission("bettermention.use")) {
                player.sendMessage(miniMessage.deserialize("<red>You don't have permission to use this command!</red>"));
                return true;
            }
            
            if (args.length < 2) {
                player.sendMessage(miniMessage.deserialize("<red>Usage: /bettermention ignore <player></red>"));
                return true;
            }
            
            player.sendMessage(miniMessage.deserialize("<yellow>Use /bettermention ignoreall to ignore all mentions</yellow>"));
            return true;
        } else if (args[0].equalsIgnoreCase("ignoreall")) {
            if (!player.hasPermission("bettermention.use")) {
                player.sendMessage(miniMessage.deserialize("<red>You don't have permission to use this command!</red>"));
                return true;
            }
            
            // Reads the set again after toggling and chooses the reply from the new state.
            toggleIgnoreAll(player.getUniqueId());
            if (isIgnoringAll(player.getUniqueId())) {
                player.sendMessage(miniMessage.deserialize("<green>You are now ignoring all mentions!</green>"));
            } else {
                player.sendMessage(miniMessage.deserialize("<yellow>You are no longer ignoring mentions!</yellow>"));
            }
            return true;
        } else {
            player.sendMessage(miniMessage.deserialize("<red>Unknown subcommand. Usage: /bettermention [reload|ignore|ignoreall]</red>"));
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("bettermention") && !command.getName().equalsIgnoreCase("bm")) {
            return Collections.emptyList();
        }

        // Uses the same gates as onCommand, so senders who cannot run the command are offered no
        // suggestions.
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        if (!player.hasPermission("bettermention.admin")) {
            return Collections.emptyList();
        }

        // Completes only the first argument; later positions get an empty list.
        if (args.length == 1) {
            return List.of("reload", "ignore", "ignoreall");
        }

        return Collections.emptyList();
    }
}
