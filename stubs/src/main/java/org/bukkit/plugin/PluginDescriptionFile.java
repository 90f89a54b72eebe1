package org.bukkit.plugin;

import java.io.Reader;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Stand-in for Bukkit's PluginDescriptionFile: the name, version, main class and commands of plugin.yml. */
public final class PluginDescriptionFile {
    private final ConfigurationSection yaml;
    /**
     * A missing name, version or main gives null; Bukkit throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(Reader reader) { yaml = YamlConfiguration.loadConfiguration(reader); }
    public String getName() { return yaml.getString("name", null); }
    public String getVersion() { return yaml.getString("version", null); }
    public String getMain() { return yaml.getString("main", null); }
    public ConfigurationSection getCommands() { return yaml.getConfigurationSection("commands"); }
}
