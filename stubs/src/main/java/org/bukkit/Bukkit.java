// Stand-in for the game server's API, not the real one: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    /** The system property bukkit.version gives another version, to try an older server. */
    public static String getBukkitVersion() {
        return System.getProperty("bukkit.version", "1.20.4-R0.1-SNAPSHOT");
    }

    /** One world, "world": the folder world/ under the working directory. */
    public static List<World> getWorlds() {
        return List.of(new World("world"));
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }
}
