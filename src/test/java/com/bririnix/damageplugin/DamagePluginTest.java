package com.bririnix.damageplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the stand-in server loads it from plugin.yml: players act through events on
 * the server's plug-in manager, commands go through its dispatch and the HUD runs on its ticks.
 */
class DamagePluginTest {

    @TempDir
    File root;
    private Server server;
    private DamagePlugin plugin;

    // --- Helpers ---

    // A new server that loads the plug-in; a given config.yml is written to its data folder first.
    private void enable(String config) throws Exception {
        server = new Server(root);
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        plugin = (DamagePlugin) server.loadPlugin(getClass().getClassLoader());
    }

    private Path configFile() {
        return new File(root, "plugins/DamagePlugin/config.yml").toPath();
    }

    // --- One test a job ---

    @Test
    void enableWritesBundledConfigAndRegistersCommand() throws Exception {
        enable(null);
        byte[] bundled = getClass().getResourceAsStream("/config.yml").readAllBytes();
        assertEquals(new String(bundled, StandardCharsets.UTF_8), Files.readString(configFile()));
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "chargedattack reload"));

        // An existing config.yml is kept as it is, and read.
        Files.writeString(configFile(), "hud-style: simple_percentage\n");
        enable(null);
        assertEquals("hud-style: simple_percentage\n", Files.readString(configFile()));
        assertEquals("SIMPLE_PERCENTAGE", plugin.getHudStyleConfig());
    }
}
