package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for Bukkit's ConfigurationSection: dotted paths into nested YAML maps, then the defaults. */
public class ConfigurationSection {
    private final Map<?, ?> data; private ConfigurationSection defaults;
    public ConfigurationSection(Map<?, ?> data) { this.data = data == null ? Map.of() : data; }
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    public Object get(String path) {
        Object value = data;
        for (String key : path.split("\\.")) {
            Object next = null;
            if (value instanceof Map<?, ?> map) for (var entry : map.entrySet()) if (String.valueOf(entry.getKey()).equals(key)) next = entry.getValue();
            value = next;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }
    public String getString(String path, String fallback) { Object value = get(path); return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number number ? number.intValue() : fallback; }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }
    public List<String> getStringList(String path) {
        List<String> lines = new ArrayList<>();
        // Every element, null included, becomes text; Bukkit keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> list) for (Object line : list) lines.add(String.valueOf(line));
        return lines;
    }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null; }
    /**
     * deep is ignored; Bukkit with deep true also lists nested keys as dotted paths.
     */
    public Set<String> getKeys(boolean deep) { Set<String> keys = new LinkedHashSet<>(); for (Object key : data.keySet()) keys.add(String.valueOf(key)); return keys; }
}
