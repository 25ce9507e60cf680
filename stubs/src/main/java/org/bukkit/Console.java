// Stand-in for a Paper server's console: loads the plug-in jar named on the command line, runs the
// server's tick 20 times a second and, between ticks, carries out the lines read from standard
// input (see the README). "stop", or the end of input, disables the plug-in. Not Paper's code.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final Server server = new Server(new File("."));
    private final Map<String, Player> players = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-1.0.jar PLUGIN.jar");
            System.exit(2);
        }
        // One log line a record, with the logger's name as a server shows the plug-in's name.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Console console = new Console();
        URL jar = new File(args[0]).toURI().toURL();
        console.server.loadPlugin(new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader()));

        // Standard input is read on its own thread so that the ticks go on while nobody types.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println("Console input failed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    console.server.disablePlugins();
                    return;
                }
                try {
                    console.handle(line.trim());
                } catch (Exception e) {
                    System.out.println("Could not do '" + line + "': " + e);
                }
            }
            console.server.tick();
            // 50 ms a tick, made up after a slow one.
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }

    // One console line: a player's action, or else a console command.
    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split(" +");
        if (words[0].equals("join") && words.length > 1) {
            players.put(words[1], server.join(words[1], words.length > 2 && words[2].equals("op")));
            return;
        }
        Player player = players.get(words[0]);
        if (player == null || words.length < 2) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        String name = player.getName();
        switch (words[1]) {
            case "give" -> player.getInventory().setItem(Integer.parseInt(words[2]),
                    new ItemStack(Material.valueOf(words[3].toUpperCase())));
            case "select" -> server.selectSlot(player, Integer.parseInt(words[2]));
            case "sneak" -> player.setSneaking(words[2].equals("on"));
            case "click" -> {
                Action action = Action.valueOf(words[2].toUpperCase() + "_CLICK_" + (words.length > 3 ? "BLOCK" : "AIR"));
                PlayerInteractEvent event = new PlayerInteractEvent(player, action);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) System.out.println(name + " click: cancelled by a handler");
            }
            case "hit" -> {
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, new LivingEntity(), Double.parseDouble(words[2]));
                server.getPluginManager().callEvent(event);
                System.out.println(name + " hit: " + event.getDamage() + " damage");
            }
            case "quit" -> {
                server.quit(player);
                players.remove(name);
            }
            case "tab" -> System.out.println(name + " tab: " + server.tabComplete(player, line.substring(line.indexOf('/') + 1)));
            default -> {
                if (!words[1].startsWith("/")) throw new IllegalArgumentException("unknown action " + words[1]);
                server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            }
        }
    }
}
