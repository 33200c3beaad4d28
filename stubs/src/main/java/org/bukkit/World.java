// Stand-in for the game server's API, not the real one: a world, named after its folder.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
