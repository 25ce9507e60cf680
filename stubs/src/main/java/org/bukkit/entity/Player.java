// Stand-in for Paper's Player: an online player with a hotbar, sneaking, potion effects and what
// reaches the player's chat and action bar. What the player sees is printed for the console and
// kept for tests. Not Paper's code.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

public class Player extends LivingEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private final UUID uniqueId = UUID.randomUUID();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final List<String> chat = new ArrayList<>();
    private String actionBar = "";
    private boolean sneaking;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public UUID getUniqueId() { return uniqueId; }
    @Override
    public String getName() { return name; }
    // Online while the server lists this player, from joining until quitting.
    public boolean isOnline() { return server.getPlayer(uniqueId) == this; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public PlayerInventory getInventory() { return inventory; }

    // plugin.yml's "default:" of the permission decides; an undeclared one is for operators.
    @Override
    public boolean hasPermission(String permission) {
        return switch (server.getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // --- What the player sees, as legacy '&' text ---
    @Override
    public void sendMessage(@NotNull Component message) {
        chat.add(show("chat", message));
    }

    // Printed only when it changes, so the per-tick HUD does not flood the console.
    @Override
    public void sendActionBar(@NotNull Component message) {
        String text = LegacyComponentSerializer.legacyAmpersand().serialize(message);
        if (!text.equals(actionBar)) show("action bar", message);
        actionBar = text;
    }

    public List<String> getReceivedChat() { return chat; }
    public String getActionBar() { return actionBar; }

    private String show(String where, Component message) {
        String text = LegacyComponentSerializer.legacyAmpersand().serialize(message);
        System.out.println(name + " " + where + ": " + text);
        return text;
    }

    // --- Potion effects: one of each type, a new one replaces the old ---
    public void addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.put(effect.getType(), effect);
        if (old == null || old.getAmplifier() != effect.getAmplifier()) {
            System.out.println(name + " effect: " + effect.getType() + " amplifier " + effect.getAmplifier());
        }
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) System.out.println(name + " effect: " + type + " removed");
    }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
}
