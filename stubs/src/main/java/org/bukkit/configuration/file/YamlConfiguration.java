package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's YamlConfiguration, read with SnakeYAML; a missing or broken file reads as empty. */
public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Object data) { super(data instanceof Map<?, ?> map ? map : null); }
    /**
     * SnakeYAML errors are thrown here, where Bukkit's Reader overload logs them and returns an
     * empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) { return new YamlConfiguration(new Yaml().load(reader)); }
    public static YamlConfiguration loadConfiguration(File file) {
        if (file.exists()) try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { return loadConfiguration(reader); }
        catch (IOException | RuntimeException error) { Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, error); }
        return new YamlConfiguration(null);
    }
}
