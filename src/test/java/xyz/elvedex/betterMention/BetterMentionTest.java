/*
 * Tests the plug-in end to end on a temporary plugins folder and compare what players, the console
 * and the world were printed. start can first write config.yml, then constructs the Server, which
 * loads and enables the plug-in at once, and joins Steve as an op and Alex. write puts YAML into
 * the plug-in's data folder, and it only takes effect after a later "/bm reload" or a new start.
 * type notes the output size, types each line, ticks the scheduler until it is empty, and returns
 * just the new lines, so scheduled boss bar steps are included.
 */
package xyz.elvedex.betterMention;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plug-in as the stand-in server's main does and types lines into it. */
class BetterMentionTest {
    /**
     * The expected line ends with no closing tags, while a mention followed by more text keeps
     * them, so expected strings must match that serialized form exactly.
     */
    private static final String STEVE_HI_ALEX = "<Steve> hi <bold><aqua>@Alex";
    /**
     * The three lines Alex receives after a mention with default settings, in this order; the test
     * that turns sound off expects only the last two, subList(1, 3).
     */
    private static final List<String> ALEX_NOTIFIED = List.of(
            "[Alex] sound: ENTITY_EXPERIENCE_ORB_PICKUP volume 1.0 pitch 1.0",
            "[Alex] title: <bold><aqua>HEY! | <yellow>Someone mentioned you in chat! | 500 2000 500 ms",
            "[Alex] action bar: <yellow>Steve mentioned you in chat!");

    /**
     * JUnit gives each test method a fresh folder, so config files written by one test never reach
     * another.
     */
    @TempDir
    File plugins;
    private Server server;
    /**
     * Kept so a test can call the plug-in with Alex's UUID directly, without going through a
     * command.
     */
    private Player alex;

    /** Writes the given config.yml lines first, if any, then enables the plug-in with Steve (op) and Alex online. */
    private void start(String... config) throws Exception {
        // With no lines nothing is written, so enabling saves the plug-in's own defaults; written
        // lines must exist before the Server is built, because building it enables the plug-in.
        if (config.length > 0) {
            write("config.yml", config);
        }
        server = new Server(plugins);
        server.join("Steve", true);
        alex = server.join("Alex", false);
    }

    private void write(String name, String... lines) throws IOException {
        File folder = new File(plugins, "BetterMention");
        folder.mkdirs();
        // Files.write replaces the file's whole content, so each call must state the complete YAML
        // wanted.
        Files.write(new File(folder, name).toPath(), List.of(lines));
    }

    /** Types each line as at the console, ticking until nothing is scheduled, and returns what was printed. */
    private List<String> type(String... lines) throws Exception {
        // Only lines printed after this point are returned, so earlier output of the same test
        // never enters a comparison.
        int from = server.output.size();
        for (String line : lines) {
            server.type(line);
            // tick returns false only when nothing is scheduled, so a repeating task that never
            // cancels itself would keep this loop running forever.
            while (server.tick()) {
                // as the console does after each line
            }
        }
        // Copied because subList is a view on output, which later typing keeps growing.
        return List.copyOf(server.output.subList(from, server.output.size()));
    }

    /**
     * Every online player receives each chat line, Steve before Alex in join order.
     */
    private static List<String> chat(String line) {
        return List.of("[Steve] " + line, "[Alex] " + line);
    }

    @Test
    void enableWritesDefaultsKeepsEditsAndRegistersTheListener() throws Exception {
        start();
        File folder = new File(plugins, "BetterMention");
        assertTrue(new File(folder, "config.yml").isFile() && new File(folder, "messages.yml").isFile());
        write("config.yml", "format: '<red>@{player}</red>'");
        // Disabling and then starting again builds a new Server on the same folder, so the edited
        // config.yml must survive the second enable untouched.
        server.disable();
        start();
        assertEquals("format: '<red>@{player}</red>'", Files.readString(new File(folder, "config.yml").toPath()).trim());
        // Bold still wraps the mention although the edited format has no bold, and lower-case
        // "alex" is matched.
        assertTrue(type("Steve: hi alex").contains("[Alex] <Steve> hi <bold><red>@Alex"));
    }

    @Test
    void mentionIsHighlightedEverywhereAndNotifiesOnlyTheMentioned() throws Exception {
        start();
        // A name inside a longer word is not a mention: the line passes unchanged and nobody is
        // notified.
        assertEquals(List.of("[Steve] <Steve> hi Alexander", "[Alex] <Steve> hi Alexander"), type("Steve: hi Alexander"));
        List<String> out = type("Steve: hi ALEX, alex!");
        // Case is ignored and both occurrences are highlighted, yet Alex is notified once, since
        // only the three ALEX_NOTIFIED lines follow.
        assertEquals(chat("<Steve> hi <bold><aqua>@Alex</aqua></bold>, <bold><aqua>@Alex</aqua></bold>!"), out.subList(0, 2));
        assertEquals(ALEX_NOTIFIED, out.subList(2, out.size()));
    }

    @Test
    void selfMentionIsDeniedUnlessAllowed() throws Exception {
        start();
        // A self-mention cancels the chat: Steve gets only the denial and no one sees the line.
        assertEquals(List.of("[Steve] <red>You cannot mention yourself!"), type("Steve: I am steve"));
        write("config.yml", "settings: {allow-self-mention: true}");
        type("Steve: /bm reload");
        assertEquals(chat("<Steve> I am <bold><aqua>@Steve"), type("Steve: I am steve").subList(0, 2));
    }

    @Test
    void secondMentionInsideTheCooldownIsLeftAlone() throws Exception {
        start();
        type("Steve: hi alex");
        // The first mention started a cooldown, so repeating it at once gives plain text and no
        // notification.
        assertEquals(chat("<Steve> hi alex"), type("Steve: hi alex"));
        write("config.yml", "cooldown: {enabled: false}");
        type("Steve: /bm reload");
        assertEquals(chat(STEVE_HI_ALEX), type("Steve: hi alex").subList(0, 2));
    }

    @Test
    void ignoreAllAndToggleIgnoreStopMentions() throws Exception {
        start();
        assertEquals(List.of("[Steve] <green>You are now ignoring all mentions!"), type("Steve: /bm ignoreall"));
        assertEquals(chat("<Alex> hi steve"), type("Alex: hi steve"));
        assertEquals(List.of("[Steve] <yellow>You are no longer ignoring mentions!"), type("Steve: /bm ignoreall"));
        // Alex's mention of Steve is aqua without bold, unlike Steve's mentions, so the highlight
        // depends on the sender, here on Alex not being an op.
        assertEquals(chat("<Alex> hi <aqua>@Steve"), type("Alex: hi steve").subList(0, 2));

        // Called on the plug-in directly with Alex's UUID; afterwards Steve's mention of Alex is
        // left as plain text.
        BetterMention.getInstance().toggleIgnore(alex.getUniqueId());
        assertEquals(chat("<Steve> hi alex"), type("Steve: hi alex"));
    }

    @Test
    void reloadReadsEditedConfigAndMessages() throws Exception {
        start();
        write("config.yml", "format: '<red>@{player}</red>'");
        write("messages.yml", "reload: '<blue>Reloaded'");
        // Reload rereads messages.yml as well, and its own answer already uses the new text.
        assertEquals(List.of("[Steve] <blue>Reloaded"), type("Steve: /bm reload"));
        assertEquals(chat("<Steve> hi <bold><red>@Alex"), type("Steve: hi alex").subList(0, 2));
    }

    @Test
    void commandAnswers() throws Exception {
        start();
        // Bare /bm answers with two lines, version then usage, and the perm line prints nothing,
        // which keeps eight typed lines at eight answers; the backslash before <player> is
        // MiniMessage's escape, so the text is not read as a tag.
        assertEquals(List.of(
                "[Steve] <gold>BetterMention <white>v1.0.2",
                "[Steve] <yellow>Usage: /bettermention [reload|ignore|ignoreall]",
                "[Steve] <red>Usage: /bettermention ignore \\<player>",
                "[Steve] <yellow>Use /bettermention ignoreall to ignore all mentions",
                "[Steve] <red>Unknown subcommand. Usage: /bettermention [reload|ignore|ignoreall]",
                "[Alex] <red>You don't have permission to use this command!",
                "[CONSOLE] <red>This command can only be used by players!",
                "[Steve] <red>You don't have permission to reload the config!"),
                type("Steve: /bm", "Steve: /bm ignore", "Steve: /bettermention ignore Alex", "Steve: /bm what",
                        "Alex: /bm", "console: /bm", "perm Steve bettermention.reload false", "Steve: /bm reload"));
    }

    @Test
    void tabCompletesSubcommandsForOpsOnly() throws Exception {
        start();
        // A trailing space gives an empty last argument; only the op's first argument gets
        // suggestions, while a second argument, Alex and the console get an empty list.
        assertEquals(List.of("[Steve] tab: [reload, ignore, ignoreall]", "[Steve] tab: []", "[Alex] tab: []", "[CONSOLE] tab: []"),
                type("tab Steve /bm ", "tab Steve /bm reload ", "tab Alex /bm ", "tab console /bm "));
    }

    @Test
    void bossBarFallsTickByTickAndParticlesSpawnAbove() throws Exception {
        start("bossbar: {enabled: true, color: BLUE, overlay: SEGMENTED_6, duration: 3}",
                "particle: {enabled: true, particle-type: FLAME, count: 5}", "cooldown: {enabled: false}");
        // With cooldown off the first five lines are the two chat lines and the three
        // notifications, so subList(5) starts at the boss bar.
        List<String> out = type("Steve: hi alex");
        // Duration 3 falls as 3/3, 2/3 and 1/3, printed 1.00, 0.67 and 0.33, one per tick, then
        // the bar is removed; the particle is at y 65.0, one above the player's location at 64.
        assertEquals(List.of(
                "[Alex] boss bar shown: <bold><red>You were mentioned! BLUE SEGMENTED_6",
                "[Alex] boss bar progress: 1.00",
                "[world] particle: FLAME x5 at 0.0 65.0 0.0 spread 0.5 0.5 0.5",
                "[Alex] boss bar progress: 1.00",
                "[Alex] boss bar progress: 0.67",
                "[Alex] boss bar progress: 0.33",
                "[Alex] boss bar removed"), out.subList(5, out.size()));

        server.type("Steve: hi alex");
        server.tick();
        // Only one tick ran, so the bar is still up when Alex quits; the server fires no quit
        // event, so the single removed line, with no progress line, comes from the tick that type
        // runs afterwards.
        assertEquals(List.of("[Alex] boss bar removed"), type("quit Alex"));
    }

    @Test
    void disableForgetsIgnoreAllAndCooldowns() throws Exception {
        start();
        type("Steve: /bm ignoreall", "Steve: hi alex");
        server.disable();
        server.enable();
        // After disable and enable on the same server, ignore-all and the cooldown are gone: Alex
        // is highlighted again at once and Steve can be mentioned.
        assertEquals(chat(STEVE_HI_ALEX), type("Steve: hi alex").subList(0, 2));
        assertEquals(chat("<Alex> hi <aqua>@Steve"), type("Alex: hi steve").subList(0, 2));
    }

    @Test
    void settingsFallBackAsTheCodeSays() throws Exception {
        // Unknown enum names fall back: sound to ENTITY_EXPERIENCE_ORB_PICKUP, particle to TOTEM
        // with count 20, boss bar to RED SOLID.
        start("sound: {sound: NOPE}", "particle: {enabled: true, particle-type: NOPE}",
                "bossbar: {enabled: true, color: NOPE, overlay: NOPE}", "cooldown: {enabled: false}");
        List<String> out = type("Steve: hi alex");
        assertTrue(out.contains("[Alex] sound: ENTITY_EXPERIENCE_ORB_PICKUP volume 1.0 pitch 1.0"));
        assertTrue(out.contains("[world] particle: TOTEM x20 at 0.0 65.0 0.0 spread 0.5 0.5 0.5"));
        assertTrue(out.contains("[Alex] boss bar shown: <bold><red>You were mentioned! RED SOLID"));

        write("config.yml", "sound: {enabled: false}", "cooldown: {enabled: false}");
        write("messages.yml", "other: x");
        // messages.yml without a reload key makes the answer name the missing key.
        assertEquals(List.of("[Steve] <red>Message not found: reload"), type("Steve: /bm reload"));
        out = type("Steve: hi alex");
        assertEquals(chat(STEVE_HI_ALEX), out.subList(0, 2));
        assertEquals(ALEX_NOTIFIED.subList(1, 3), out.subList(2, out.size()));

        write("config.yml", "mention: {enabled: false}", "cooldown: {enabled: false}");
        type("Steve: /bm reload");
        // With mention disabled the line stays plain and no notification follows.
        assertEquals(chat("<Steve> hi alex"), type("Steve: hi alex"));
    }

    @Test
    void permissionsGateSendingBeingNotifiedAndColour() throws Exception {
        start("format: '<red>@{player}</red>'", "cooldown: {enabled: false}");
        // Although the format is set to red, Alex's mention comes out aqua without bold, so the
        // configured format applies to some senders only, here not to Alex, who is not an op.
        assertEquals(chat("<Alex> hi <aqua>@Steve"), type("Alex: hi steve").subList(0, 2));
        type("perm Steve bettermention.use false");
        assertEquals(chat("<Steve> hi alex"), type("Steve: hi alex"));
        // A perm line overrides plugin.yml defaults for that player; without bettermention.notify
        // on Alex, even Steve's mention of him stays plain.
        type("perm Steve bettermention.use true", "perm Alex bettermention.notify false");
        assertEquals(chat("<Steve> hi alex"), type("Steve: hi alex"));
    }
}
