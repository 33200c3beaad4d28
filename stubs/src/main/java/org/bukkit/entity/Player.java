// Stand-in for the game server's API, not the real one: a player of the stand-in server. It holds no
// permission, and what it is sent is printed with its name before it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public void kickPlayer(String message) {
        server.getOut().println(name + " was kicked: " + ChatColor.stripColor(message));
        server.quit(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void sendMessage(String message) {
        server.getOut().println("to " + name + ": " + ChatColor.stripColor(message));
    }
}
