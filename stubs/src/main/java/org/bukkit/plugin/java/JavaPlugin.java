// Stand-in for Paper's JavaPlugin: a plug-in that the server loads from its plugin.yml, with its
// logger, its data folder plugins/<name>/ and its config.yml there. Not Paper's code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements CommandExecutor, TabCompleter {
    private Server server;
    private String name;
    private File dataFolder;
    private ConfigurationSection config;

    // Called by the server when it loads the plug-in, before onEnable.
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public Logger getLogger() { return Logger.getLogger(name); }
    public Server getServer() { return server; }

    // The command that plugin.yml declares under this name, else null.
    public PluginCommand getCommand(String name) { return server.getCommand(name); }

    // Copies the config.yml bundled in the jar, only when the data folder has none yet.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in bundles no config.yml");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Rereads config.yml from the data folder; a missing or empty file gives an empty section.
    public void reloadConfig() {
        Map<?, ?> values = null;
        try (InputStream in = Files.newInputStream(new File(dataFolder, "config.yml").toPath())) {
            values = new Yaml().load(in);
        } catch (NoSuchFileException e) {
            // Nothing written yet: the section stays empty.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        config = new ConfigurationSection(values == null ? Map.of() : values);
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void onEnable() {}
    public void onDisable() {}
}
