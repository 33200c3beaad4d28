// Stand-in for the game server's API, not the real one: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    public PluginDescriptionFile(Reader reader) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
        // A missing name, version or main gives null here, whereas Bukkit rejects such a
        // plugin.yml with InvalidDescriptionException.
        name = yaml.getString("name");
        version = yaml.getString("version");
        main = yaml.getString("main");
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        commands = section == null ? Set.of() : section.getKeys(false);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
