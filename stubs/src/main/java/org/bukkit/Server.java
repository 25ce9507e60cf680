// Stand-in for Paper's Server: loads a plug-in from its plugin.yml, keeps the online players,
// dispatches commands and runs scheduled tasks on its ticks. Tests and the console drive it through
// the same methods. Not Paper's code.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();

    // The console may do everything, and prints what it is sent.
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public void sendMessage(@NotNull Component message) {
            System.out.println(LegacyComponentSerializer.legacyAmpersand().serialize(message));
        }
    };

    // Plug-ins keep their data under root/plugins/<name>/.
    public Server(File root) {
        this.root = root;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public Player getPlayer(UUID id) { return players.get(id); }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    // plugin.yml's "default:" for a permission; one it does not declare is for operators.
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    // --- Plug-ins ---

    // Reads plugin.yml from the loader (a jar, or the test class path), creates its main class,
    // registers the commands and permissions it declares, and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml found");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((commandName, spec) -> {
            PluginCommand command = new PluginCommand(commandName, plugin);
            commands.put(commandName.toLowerCase(), command);
            for (String alias : (List<String>) spec.getOrDefault("aliases", List.of())) commands.put(alias.toLowerCase(), command);
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, spec) -> permissionDefaults.put(permission, String.valueOf(spec.getOrDefault("default", "op"))));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    // --- Players ---

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        players.put(player.getUniqueId(), player);
        return player;
    }

    // The quit event runs while the player is still online.
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    // The event runs before the held slot changes, as on a server.
    public void selectSlot(Player player, int slot) {
        pluginManager.callEvent(new PlayerItemHeldEvent(player, slot));
        player.getInventory().setHeldItemSlot(slot);
    }

    // --- Commands: a line such as "chargedattack reload", without the slash ---

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // A trailing space starts a new, empty argument to complete.
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // --- Scheduler ---

    public void schedule(BukkitRunnable task) { tasks.add(task); }

    // One server tick: every scheduled task that is due runs; cancelled ones are dropped.
    public void tick() {
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.tick()) tasks.remove(task);
        }
    }
}
