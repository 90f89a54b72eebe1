/*
 * Has no save or load methods, unlike Bukkit's FileConfiguration.
 */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's FileConfiguration. */
public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration(Map<?, ?> data) { super(data); }
}
