// Stand-in for the game server's API, not the real one: dotted paths over the maps that SnakeYAML reads.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /** The keys in file order; deep adds the dotted paths of nested keys after their section. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof Map) {
                new ConfigurationSection(asMap(value)).getKeys(true).forEach(k -> keys.add(key + "." + k));
            }
        });
        return keys;
    }

    /** The value at the path; a nested map comes back as a section over it. */
    public Object get(String path) {
        Object value = map;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> m)) {
                return null;
            }
            value = m.get(part);
        }
        return value instanceof Map ? new ConfigurationSection(asMap(value)) : value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Sets the value at the path, making the sections on the way; a section is copied in. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(m.get(parts[i]) instanceof Map)) {
                m.put(parts[i], new LinkedHashMap<>());
            }
            m = asMap(m.get(parts[i]));
        }
        m.put(parts[parts.length - 1], value instanceof ConfigurationSection s ? copy(s.map) : value);
    }

    /** A deep copy of a YAML value, with every key as a string. */
    protected static Object copy(Object value) {
        if (!(value instanceof Map<?, ?> m)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        m.forEach((k, v) -> copy.put(String.valueOf(k), copy(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
