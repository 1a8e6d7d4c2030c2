// Stand-in for the game server (the host program, which is not rebuilt here): one world "world",
// the plug-ins it is given, the placeholder plug-in counted as installed, 20 ticks a second, and
// console lines from standard input. Tests drive it in-process and tick it by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private final File folder;
    private final Consumer<String> output;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console;
    private final Handler logHandler;

    public StandInServer(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                output.accept(ChatColor.stripColor(message));
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        this.logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                output.accept(record.getLevel() + " [" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Bukkit.setServer(this);
        pluginManager.addPlugin(() -> "PlaceholderAPI");
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds, and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, new File(folder, "plugins"), logHandler, commands);
        // The plug-in is kept in this list but never passed to pluginManager.addPlugin, so
        // getPlugin finds only the placeholder entry and returns null for loaded plug-ins, unlike
        // Bukkit.
        plugins.add(plugin);
        // Each plug-in is enabled as soon as it loads, so its onEnable runs before later jars are
        // loaded, whereas Bukkit loads every plug-in before enabling any.
        plugin.onEnable();
        return plugin;
    }

    /**
     * For tests: each tick first waits for the async tasks started so far.
     */
    public void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            scheduler.awaitAsync();
            scheduler.tick();
        }
    }

    public void stop() throws InterruptedException {
        // Plug-ins are disabled in load order and their sync tasks stay scheduled, unlike Bukkit,
        // which disables them in reverse order and cancels each one's tasks.
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
        scheduler.awaitAsync();
    }

    /**
     * An unknown name throws IllegalArgumentException and only an exact match is found, unlike
     * Bukkit's getPlayer, which matches a name prefix and returns null when none matches.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    /**
     * Runs one console line; a plug-in command runs as the console.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join":
                    // No join event reaches the listeners, unlike a real join, so plug-ins first
                    // see this player through later events.
                    Player joined = new Player(words[1], new Location(world, 0, 64, 0), output);
                    players.put(words[1], joined);
                    world.addEntity(joined);
                    output.accept(words[1] + " joined the game");
                    break;
                case "as":
                    dispatchOrTell(getPlayer(words[1]), line.trim().split("\\s+", 3)[2]);
                    break;
                case "tp":
                    getPlayer(words[1]).teleport(location(words, 2));
                    break;
                case "click":
                    Player clicker = getPlayer(words[1]);
                    pluginManager.callEvent(new PlayerInteractEvent(clicker,
                            Action.valueOf(words[2].toUpperCase() + "_CLICK_BLOCK"),
                            clicker.getInventory().getItemInMainHand(), location(words, 3).getBlock()));
                    break;
                case "quit":
                    Player leaving = getPlayer(words[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(leaving));
                    leaving.remove();
                    players.remove(words[1]);
                    output.accept(words[1] + " left the game");
                    break;
                case "setblock":
                    location(words, 1).getBlock().setBlockData(Bukkit.createBlockData(words[4]), true);
                    break;
                case "fill":
                    BlockData data = Bukkit.createBlockData(words[7]);
                    box(words, block -> block.setBlockData(data, true));
                    break;
                case "count":
                    Map<String, Integer> counts = new TreeMap<>();
                    box(words, block -> counts.merge(block.getBlockData().getAsString(), 1, Integer::sum));
                    counts.forEach((kind, count) -> output.accept(kind + ": " + count));
                    break;
                case "summon":
                    Entity summoned = world.spawnEntity(location(words, 2), EntityType.valueOf(words[1].toUpperCase()));
                    if (words.length > 5) {
                        summoned.setCustomName(words[5]);
                    }
                    break;
                case "entities":
                    for (Entity entity : world.getEntities()) {
                        if (!(entity instanceof Player)) {
                            Location at = entity.getLocation();
                            output.accept(entity.getType() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                                    + (entity.getCustomName() != null ? " " + entity.getCustomName() : ""));
                        }
                    }
                    break;
                case "papi":
                    output.accept(PlaceholderAPI.setPlaceholders(getPlayer(words[2]), line.trim().split("\\s+", 4)[3]));
                    break;
                case "tab":
                    output.accept(String.join(", ", tabComplete(getPlayer(words[1]), line.stripLeading().split("\\s+", 3)[2])));
                    break;
                default:
                    dispatchOrTell(console, line.trim());
            }
        } catch (RuntimeException e) {
            output.accept("Error: " + e);
        }
    }

    /**
     * Splits as the real server does, so a trailing space asks to complete a new empty word.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void dispatchOrTell(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
    }

    private Location location(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]));
    }

    private void box(String[] words, Consumer<Block> action) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(words[i + 1]);
        }
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    action.accept(world.getBlockAt(x, y, z));
                }
            }
        }
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Sends to every player and the console with no permission check and returns nothing, unlike
     * Bukkit's broadcastMessage, which returns the number of recipients.
     */
    @Override
    public void broadcastMessage(String message) {
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /**
     * Arguments: the server folder, then the plug-in jars. "wait <ticks>" holds back the lines
     * after it, so a piped session can let work finish; "stop" or the end of input stops.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), System.out::println);
        for (int i = 1; i < args.length; i++) {
            server.load(new URLClassLoader(new URL[] {new File(args[i]).toURI().toURL()},
                    StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done; type a command, or stop");
        long waitTicks = 0;
        long nextTick = System.nanoTime();
        while (true) {
            String line;
            while (waitTicks == 0 && (line = lines.poll()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("stop")) {
                    server.stop();
                    return;
                } else if (words[0].equals("wait") && words.length > 1 && words[1].matches("\\d{1,9}")) {
                    waitTicks = Long.parseLong(words[1]);
                } else if (!line.isBlank()) {
                    server.run(line);
                }
            }
            server.scheduler.tick();
            waitTicks = Math.max(0, waitTicks - 1);
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }
}
