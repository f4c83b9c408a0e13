// Stand-in for the server API (org.bukkit), not the real one: the server's part of loading and running
// the plug-in, driven by typed lines (see README). It is its own plugin manager and scheduler.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Every line a player, the console or the world received, as printed. */
    public final List<String> output = new ArrayList<>();
    private final Map<String, Object> description;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender(this, "CONSOLE");
    private final World world = new World(this);
    private final List<Player> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private static final class Task {
        private final Runnable body;
        private final long period;
        private long due;

        private Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    /** Reads plugin.yml, creates its main class with the data folder pluginsFolder/NAME, and enables it. */
    public Server(File pluginsFolder) throws ReflectiveOperationException {
        description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, Logger.getLogger(name), new File(pluginsFolder, name));
        enable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.type(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
            while (server.tick()) {
                // runs what is scheduled until nothing is left
            }
        }
        server.disable();
    }

    public void enable() {
        plugin.onEnable();
    }

    /** Disables the plug-in and drops its listeners and tasks, as a server does. */
    public void disable() {
        plugin.onDisable();
        handlers.clear();
        tasks.clear();
    }

    /** One typed line: join, quit, perm, tab, or "NAME: text" (a chat line, or a command when it starts with /). */
    public void type(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            // Quitting fires no event here; a server fires PlayerQuitEvent.
            case "quit" -> players.remove(getPlayer(words[1]));
            case "perm" -> {
                String[] parts = line.split(" ");
                permissions.put(parts[1] + " " + parts[2], Boolean.parseBoolean(parts[3]));
            }
            case "tab" -> {
                CommandSender sender = sender(words[1]);
                print(sender.getName(), "tab: " + tabComplete(sender, words[2]));
            }
            default -> {
                String name = line.substring(0, line.indexOf(": "));
                String text = line.substring(name.length() + 2);
                if (text.startsWith("/")) {
                    dispatch(sender(name), text);
                } else {
                    chat(getPlayer(name), text);
                }
            }
        }
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name);
        players.add(player);
        if (op) {
            ops.add(name);
        }
        return player;
    }

    private Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player online named " + name));
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : getPlayer(name);
    }

    /** Fires the chat event to the listeners; unless it is cancelled, every online player receives the line. */
    public void chat(Player player, String message) throws ReflectiveOperationException {
        // The chat event runs here on the calling thread; a server usually fires it off the main
        // thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(event.isCancelled() && handler.annotation().ignoreCancelled())) {
                handler.method().invoke(handler.listener(), event);
            }
        }
        if (!event.isCancelled()) {
            String line = "<" + player.getName() + "> " + fromLegacy(event.getMessage());
            players.forEach(receiver -> print(receiver.getName(), line));
        }
    }

    /** Runs "/label args" through onCommand when label is a command of plugin.yml or one of its aliases. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        Command command = command(words[0]);
        if (command == null) {
            print(sender.getName(), "Unknown command: " + words[0]);
        } else {
            // The result of onCommand is ignored; a server sends the command's usage from
            // plugin.yml when it is false.
            plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions for "/label args"; a line ending in a space has an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        Command command = command(words[0]);
        // A null from onTabComplete is passed on; a server offers online player names instead.
        return command == null ? List.of() : plugin.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command command(String label) {
        Map<?, ?> commands = (Map<?, ?>) description.get("commands");
        for (Map.Entry<?, ?> entry : commands.entrySet()) {
            Object aliases = ((Map<?, ?>) entry.getValue()).get("aliases");
            if (entry.getKey().equals(label) || aliases instanceof List<?> list && list.contains(label)) {
                return new Command((String) entry.getKey());
            }
        }
        return null;
    }

    /** What was set for the player, else the node's default in plugin.yml, else whether the player is an op. */
    public boolean hasPermission(Player player, String node) {
        Boolean set = permissions.get(player.getName() + " " + node);
        if (set != null) {
            return set;
        }
        Object permission = ((Map<?, ?>) description.get("permissions")).get(node);
        Object def = permission instanceof Map<?, ?> map ? map.get("default") : null;
        boolean op = ops.contains(player.getName());
        return switch (String.valueOf(def)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public Server getScheduler() {
        return this;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(task, 0, -1);
    }

    /** A period below 0 runs the task once. */
    public void schedule(Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
    }

    public void cancel(Runnable task) {
        tasks.removeIf(scheduled -> scheduled.body == task);
    }

    /** Runs one tick: every task that is due. Returns whether anything is still scheduled. */
    public boolean tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due <= currentTick && tasks.contains(task)) {
                if (task.period < 0) {
                    tasks.remove(task);
                } else {
                    task.due = currentTick + Math.max(task.period, 1);
                }
                task.body.run();
            }
        }
        return !tasks.isEmpty();
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public World getWorld() {
        return world;
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(this, title, color, style);
    }

    /** Prints "[NAME] text" and keeps it in output. */
    public void print(String name, String text) {
        String line = "[" + name + "] " + text;
        System.out.println(line);
        output.add(line);
    }

    /** A String with § formatting codes, as chat lines and boss bar titles carry them, in MiniMessage form. */
    public static String fromLegacy(String text) {
        return MiniMessage.miniMessage().serialize(LegacyComponentSerializer.legacySection().deserialize(text));
    }
}
