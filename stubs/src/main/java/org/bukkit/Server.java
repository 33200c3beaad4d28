// Stand-in for the game server and its API, not the real one: it holds the players, the main-thread
// scheduler and the plug-ins, and, started as a program in a server folder, loads each jar in plugins/
// and runs a console on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println(ChatColor.stripColor(message));
        }
    };
    private volatile boolean running = true;

    public Server(PrintStream out) {
        this.out = out;
        // The static server is simply reassigned for each new Server here, whereas Bukkit's
        // setServer throws once a server is already set.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(System.out);
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar);
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.scheduler.runTask(null, () -> server.console(command));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.scheduler.runTask(null, server::stop);
        });
        reader.setDaemon(true);
        reader.start();
        // The main thread: 20 ticks a second.
        while (server.running) {
            server.scheduler.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    private void console(String line) {
        try {
            if (line.endsWith("\t")) {
                out.println(String.join(" ", complete(console, line.substring(0, line.length() - 1))));
                return;
            }
            String[] words = line.trim().split(" +");
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(words[1], UUID.fromString(words[2]));
                case "quit" -> quit(getPlayerExact(words[1]));
                case "as" -> dispatch(getPlayerExact(words[1]), line.trim().split(" +", 3)[2]);
                default -> dispatch(console, line);
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    /** Loads a plug-in from a jar or a classes folder holding plugin.yml, and enables it. */
    public void load(File source) {
        try {
            JavaPlugin plugin = JavaPlugin.load(this, source);
            plugins.add(plugin);
            plugin.onEnable();
        } catch (Exception e) {
            out.println("Could not load " + source);
            e.printStackTrace(out);
        }
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        running = false;
    }

    /** Runs a command line, a leading / allowed, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            // The boolean that execute returns is dropped here; in Bukkit, a plugin command whose
            // executor returns false sends the sender its plugin.yml usage text.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions for a partly typed command line, as the TAB key gives them. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +", -1);
        Command command = getCommand(words[0]);
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command getCommand(String name) {
        return plugins.stream().map(p -> p.getCommand(name.toLowerCase())).filter(c -> c != null).findFirst().orElse(null);
    }

    public Player join(String name, UUID uuid) {
        Player player = new Player(this, name, uuid);
        // No join event is called here, unlike Bukkit, which fires PlayerJoinEvent when a player
        // joins.
        players.add(player);
        return player;
    }

    /** The player leaves, and PlayerQuitEvent reaches the listeners. */
    public void quit(Player player) {
        if (players.remove(player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    public PrintStream getOut() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    public Player getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
