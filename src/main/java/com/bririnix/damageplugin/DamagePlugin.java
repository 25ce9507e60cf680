/*
 * Runs the plugin's lifecycle, loads its settings and messages from config.yml, and handles the
 * /chargedattack reload command. On enable it writes the default config if needed, loads every
 * setting into fields, then registers a PlayerListener that receives this instance and reads
 * settings and per-player charge state through the getters. Three maps keyed by player UUID hold
 * that charge state; the listener reaches them through getters that return the live maps.
 * Disabling and reloading both clear that state and remove slowness from online players first.
 */
package com.bririnix.damageplugin;

import com.bririnix.damageplugin.listeners.PlayerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Main plugin class for DamagePlugin.
 * Manages plugin lifecycle, loads configuration, registers listeners and manages the reload command.
 * Uses Adventure API for message sending.
 */
public class DamagePlugin extends JavaPlugin implements TabCompleter {

    // --- Cross-Class Data ---
    private final Map<UUID, Long> playerChargeStartTimes = new HashMap<>();
    /**
     * The charge-state maps are plain HashMaps handed out directly by getters, so the listener and
     * this class share and mutate the same instances.
     */
    private final Map<UUID, BukkitRunnable> playerChargeTasks = new HashMap<>();
    /**
     * A player having an entry here is what onDisable uses to decide that the plugin applied
     * slowness to them and should remove it.
     */
    private final Map<UUID, Integer> playerCurrentSlownessAmplifier = new HashMap<>();

    // --- Configuration Fields (Non-Final) ---
    private int hudMaxChargeSecondsConfig;
    /**
     * After loading, this is kept between 1 and 50 inclusive; the max-charge seconds field above
     * it is at least 1.
     */
    private int hudBarSegmentsConfig;
    /**
     * After loading, this is always either DETAILED or SIMPLE_PERCENTAGE.
     */
    private String hudStyleConfig;
    /**
     * Activation and cancellation methods are upper-cased on load but not checked against any list
     * in this class.
     */
    private String activationMethodConfig;
    private String cancellationMethodConfig;

    /**
     * Both lists are cleared and refilled in place on every load, so the same instances persist
     * across reloads. The tier list is kept sorted by ascending seconds.
     */
    private final List<DamageTier> damageTiersConfig = new ArrayList<>();
    private final List<Material> chargeableItemsConfig = new ArrayList<>();

    // --- Messages (From config.yml) ---
    private String msgHudDetailedFormat;
    /**
     * Message strings use legacy '&' color codes and are turned into components by
     * adventureColorize when sent. Some of them contain placeholders such as {prefix}, {bar},
     * {value} or {damage}.
     */
    private String msgHudPrefix;
    private String msgHudPercentageColor;
    private String msgHudBarTier1;
    private String msgHudBarTier2;
    private String msgHudBarTier3;
    private String msgHudBarDefault;
    private String msgHudBarEmpty;
    private String msgHudSimplePercentageFormat;
    private String msgChargeCancelled;
    private String msgChargeAttackSuccess;
    private String msgReloadSuccess;
    private String msgReloadFail;
    private String msgNoPermission;
    private String msgInvalidCommandUsage;

    @Override
    public void onEnable() {
        getLogger().info("DamagePlugin is enabling...");

        // Writes the bundled config.yml only if no file exists yet, so loadConfiguration always
        // has a file to read.
        saveDefaultConfig();
        loadConfiguration();

        // The listener is created after loadConfiguration, so settings are already populated when
        // it is built.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // getCommand returns null when the command is missing from plugin.yml; this check avoids a
        // NullPointerException in that case.
        if (getCommand("chargedattack") != null) {
            getCommand("chargedattack").setExecutor(this);
            getCommand("chargedattack").setTabCompleter(this);
            getLogger().info("/chargedattack command registered successfully.");
        } else {
            getLogger().severe("/chargedattack command is not defined in plugin.yml or could not be loaded!");
        }
        getLogger().info("DamagePlugin enabled successfully!");
        logCurrentConfigStatus(Level.INFO);
    }

    @Override
    public void onDisable() {
        getLogger().info("DamagePlugin is disabling...");
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        for (UUID playerId : new ArrayList<>(playerChargeTasks.keySet())) {
            BukkitRunnable task = playerChargeTasks.remove(playerId);
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
            playerChargeStartTimes.remove(playerId);
            Player player = getServer().getPlayer(playerId);
            // Slowness is removed only from online players who have an amplifier entry, meaning
            // players this plugin is tracking as slowed.
            if (player != null && player.isOnline() && playerCurrentSlownessAmplifier.containsKey(playerId)) {
                player.removePotionEffect(PotionEffectType.SLOWNESS);
            }
            playerCurrentSlownessAmplifier.remove(playerId);
        }
        // These clears also remove start-time or amplifier entries for players who had no charge
        // task, which the loop above never visits.
        playerChargeTasks.clear();
        playerChargeStartTimes.clear();
        playerCurrentSlownessAmplifier.clear();
        getLogger().info("DamagePlugin disabled successfully!");
    }

    /**
     * Converts a legacy color string (e.g., "&6text") to an Adventure Component.
     * Interprets '&' color codes.
     * @param message The message string to be converted.
     * @return An Adventure API Component.
     */
    public Component adventureColorize(String message) {
        // A null message yields an empty component, so callers can pass unset strings without a
        // check.
        if (message == null) {
            return Component.empty(); // Return an empty component for null
        }
        // Parses '&' codes. For example, "&6text" becomes the word text colored gold.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }


    public void loadConfiguration() {
        getLogger().info("DamagePlugin configuration is loading/reloading...");
        // Rereads config.yml from disk, so getConfig below returns the current file contents and
        // not cached values.
        reloadConfig();
        ConfigurationSection config = getConfig();

        // Load Settings
        this.hudMaxChargeSecondsConfig = config.getInt("hud-max-charge-seconds", 7);
        // Values below 1 are raised to 1; for example, 0 becomes 1. This keeps later divisions by
        // the max charge time away from zero.
        if (this.hudMaxChargeSecondsConfig < 1) this.hudMaxChargeSecondsConfig = 1;
        this.hudBarSegmentsConfig = config.getInt("hud-bar-segments", 20);
        if (this.hudBarSegmentsConfig < 1) this.hudBarSegmentsConfig = 1;
        // Caps the bar length. For example, a configured 80 becomes 50 and -3 becomes 1.
        if (this.hudBarSegmentsConfig > 50) this.hudBarSegmentsConfig = 50;
        // Upper-casing makes the check case-insensitive, so "simple_percentage" is accepted as
        // SIMPLE_PERCENTAGE.
        this.hudStyleConfig = config.getString("hud-style", "DETAILED").toUpperCase();
        List<String> validHudStyles = List.of("DETAILED", "SIMPLE_PERCENTAGE");
        if (!validHudStyles.contains(this.hudStyleConfig)) {
            getLogger().warning("Invalid 'hud-style': " + this.hudStyleConfig + ". Default 'DETAILED' will be used.");
            this.hudStyleConfig = "DETAILED";
        }
        this.activationMethodConfig = config.getString("activation-method", "SNEAK_RIGHT_CLICK").toUpperCase();
        this.cancellationMethodConfig = config.getString("cancellation-method", "LEFT_CLICK").toUpperCase();

        // Liste der ladbaren Items laden und validieren
        this.chargeableItemsConfig.clear();
        // getStringList returns an empty list when the key is absent, so a missing key and an
        // empty list both produce the warning.
        List<String> itemNames = config.getStringList("chargeable-items");
        if (itemNames.isEmpty()) {
            getLogger().warning("'chargeable-items' list is empty.");
        }
        for (String itemName : itemNames) {
            try {
                // Input is trimmed and upper-cased, so " diamond_sword" resolves to DIAMOND_SWORD.
                // Unknown names are logged and skipped, and duplicates are kept.
                Material mat = Material.valueOf(itemName.toUpperCase().trim());
                this.chargeableItemsConfig.add(mat);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid item name in 'chargeable-items' list: '" + itemName + "'");
            }
        }

        // Damage-Tiers laden und validieren
        this.damageTiersConfig.clear();
        ConfigurationSection tiersSection = config.getConfigurationSection("damage-tiers");
        if (tiersSection != null) {
            // Only the direct children of damage-tiers are read. Each child key becomes the tier's
            // name.
            for (String tierKey : tiersSection.getKeys(false)) {
                ConfigurationSection tierConfig = tiersSection.getConfigurationSection(tierKey);
                if (tierConfig != null) {
                    // The default of -1 makes a tier with no seconds value invalid. Zero seconds
                    // is allowed, and a negative bonus also rejects the tier.
                    int seconds = tierConfig.getInt("seconds", -1);
                    double bonus = tierConfig.getDouble("bonus", 0.0);
                    if (seconds >= 0 && bonus >= 0.0) {
                        this.damageTiersConfig.add(new DamageTier(tierKey, seconds, bonus));
                    } else {
                        getLogger().warning("Invalid tier configuration: " + tierKey);
                    }
                }
            }
            // Sorts ascending by seconds; List.sort is stable, so tiers with equal seconds keep
            // their config order. For example, tiers at 5 and 2 seconds end up ordered 2 then 5.
            this.damageTiersConfig.sort(Comparator.comparingInt(DamageTier::getSeconds));
        } else {
            getLogger().warning("'damage-tiers' section not found in config.yml.");
        }

        // Load messages
        ConfigurationSection msgSection = config.getConfigurationSection("messages");
        // When the whole messages section is absent, every message gets the same text as its
        // per-key default in the else branch.
        if (msgSection == null) {
            getLogger().severe("'messages' section not found in config.yml! Using default messages.");
            // Default messages
            this.msgHudDetailedFormat = "{prefix}{percentage} &7[{bar}&7]";
            this.msgHudPrefix = "&7Charge: ";
            this.msgHudPercentageColor = "&e";
            this.msgHudBarTier1 = "&6❚";
            this.msgHudBarTier2 = "&a█";
            this.msgHudBarTier3 = "&c▇";
            this.msgHudBarDefault = "&f|";
            this.msgHudBarEmpty = "&8░";
            this.msgHudSimplePercentageFormat = "{color}{value}%";
            this.msgChargeCancelled = "&eCharge cancelled!";
            this.msgChargeAttackSuccess = "&6Charged Attack! &c+{damage} &6Damage (Tier: &e{tier}&6)";
            this.msgReloadSuccess = "&aDamagePlugin configuration reloaded successfully!";
            this.msgReloadFail = "&cAn error occurred while reloading the configuration.";
            this.msgNoPermission = "&cYou do not have permission to use this command.";
            this.msgInvalidCommandUsage = "&eUsage: /{command} reload";
        } else {
            // Each key falls back to its default on its own, so a partial messages section still
            // leaves every field non-null unless a key is explicitly set to null.
            this.msgHudDetailedFormat = msgSection.getString("hud-detailed-format", "{prefix}{percentage} &7[{bar}&7]");
            this.msgHudPrefix = msgSection.getString("hud-prefix", "&7Charge: ");
            this.msgHudPercentageColor = msgSection.getString("hud-percentage-color", "&e");
            this.msgHudBarTier1 = msgSection.getString("hud-bar-tier1-char", "&6❚");
            this.msgHudBarTier2 = msgSection.getString("hud-bar-tier2-char", "&a█");
            this.msgHudBarTier3 = msgSection.getString("hud-bar-tier3-char", "&c▇");
            this.msgHudBarDefault = msgSection.getString("hud-bar-default-char", "&f|");
            this.msgHudBarEmpty = msgSection.getString("hud-bar-empty-char", "&8░");
            this.msgHudSimplePercentageFormat = msgSection.getString("hud-simple-percentage-format", "{color}{value}%");
            this.msgChargeCancelled = msgSection.getString("charge-cancelled", "&eCharge cancelled!");
            this.msgChargeAttackSuccess = msgSection.getString("charge-attack-success", "&6Charged Attack! &c+{damage} &6Damage (Tier: &e{tier}&6)");
            this.msgReloadSuccess = msgSection.getString("reload-success", "&aDamagePlugin configuration reloaded successfully!");
            this.msgReloadFail = msgSection.getString("reload-fail", "&cAn error occurred while reloading the configuration.");
            this.msgNoPermission = msgSection.getString("no-permission", "&cYou do not have permission to use this command.");
            this.msgInvalidCommandUsage = msgSection.getString("invalid-command-usage", "&eUsage: /{command} reload");
        }
        getLogger().info("Configuration loading complete.");
    }

    /**
     * Logs only the scalar settings; tiers, chargeable items and messages are not included.
     */
    private void logCurrentConfigStatus(Level logLevel) {
        // Logging can still use legacy strings directly, as getLogger() doesn't directly use Adventure
        getLogger().log(logLevel, "--- DamagePlugin Active Configuration ---");
        getLogger().log(logLevel, "Activation Method: " + this.activationMethodConfig);
        getLogger().log(logLevel, "Cancellation Method: " + this.cancellationMethodConfig);
        getLogger().log(logLevel, "HUD Style: " + this.hudStyleConfig);
        getLogger().log(logLevel, "HUD (Detailed): Max Charge Time=" + this.hudMaxChargeSecondsConfig + "s, Bar Segments=" + this.hudBarSegmentsConfig);
        getLogger().log(logLevel, "--- Configuration End ---");
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!command.getName().equalsIgnoreCase("chargedattack")) {
            return false;
        }

        // Only a first argument of "reload" (any case) triggers a reload. No arguments or any
        // other argument shows the usage message.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("damageplugin.command.reload")) {
                sender.sendMessage(adventureColorize(msgNoPermission));
                return true;
            }
            try {
                // Before reloading, slowness is removed from every tracked online player and the
                // amplifier map is emptied. Charge tasks and start times are left as they are.
                for (UUID playerId : new ArrayList<>(playerCurrentSlownessAmplifier.keySet())) {
                    Player player = getServer().getPlayer(playerId);
                    if (player != null && player.isOnline()) {
                        player.removePotionEffect(PotionEffectType.SLOWNESS);
                    }
                }
                playerCurrentSlownessAmplifier.clear();
                loadConfiguration();
                // Sent after loading, so the success text comes from the freshly loaded config.
                // Any exception during cleanup or loading sends the fail message instead.
                sender.sendMessage(adventureColorize(msgReloadSuccess));
                getLogger().info(sender.getName() + " reloaded the configuration.");
                logCurrentConfigStatus(Level.INFO);
            } catch (Exception e) {
                sender.sendMessage(adventureColorize(msgReloadFail));
                getLogger().log(Level.SEVERE, "Error reloading configuration:", e);
            }
            return true;
        } else {
            // {command} is replaced with the label the sender typed, so an alias appears in the
            // usage text as typed.
            String usageMessage = msgInvalidCommandUsage.replace("{command}", label);
            sender.sendMessage(adventureColorize(usageMessage));
            return true;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("chargedattack")) {
            // Suggestions apply only to the first argument and only for senders with the reload
            // permission. The match is a case-insensitive prefix test, so an empty argument or
            // "re" both suggest reload.
            if (args.length == 1) {
                if (sender.hasPermission("damageplugin.command.reload") ) {
                    if ("reload".toLowerCase().startsWith(args[0].toLowerCase())) {
                        return Collections.singletonList("reload");
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    // --- Getters for Configuration and States ---
    public int getHudMaxChargeSecondsConfig() { return hudMaxChargeSecondsConfig; }
    public int getHudBarSegmentsConfig() { return hudBarSegmentsConfig; }
    public String getHudStyleConfig() { return hudStyleConfig; }
    public String getActivationMethodConfig() { return activationMethodConfig; }
    public String getCancellationMethodConfig() { return cancellationMethodConfig; }
    /**
     * These are read-only views of the live lists, so they reflect later reloads, and callers
     * cannot modify them.
     */
    public List<DamageTier> getDamageTiersConfig() { return Collections.unmodifiableList(damageTiersConfig); }
    public List<Material> getChargeableItemsConfig() { return Collections.unmodifiableList(chargeableItemsConfig); }

    /**
     * Unlike the lists above, the state maps are returned mutable so the listener can add and
     * remove per-player entries.
     */
    public Map<UUID, Long> getPlayerChargeStartTimes() { return playerChargeStartTimes; }
    public Map<UUID, BukkitRunnable> getPlayerChargeTasks() { return playerChargeTasks; }
    public Map<UUID, Integer> getPlayerCurrentSlownessAmplifier() { return playerCurrentSlownessAmplifier; }

    // --- Getters for Messages ---
    public String getMsgHudDetailedFormat() { return msgHudDetailedFormat; }
    public String getMsgHudPrefix() { return msgHudPrefix; }
    public String getMsgHudPercentageColor() { return msgHudPercentageColor; }
    public String getMsgHudBarTier1() { return msgHudBarTier1; }
    public String getMsgHudBarTier2() { return msgHudBarTier2; }
    public String getMsgHudBarTier3() { return msgHudBarTier3; }
    public String getMsgHudBarDefault() { return msgHudBarDefault; }
    public String getMsgHudBarEmpty() { return msgHudBarEmpty; }
    public String getMsgHudSimplePercentageFormat() { return msgHudSimplePercentageFormat; }
    public String getMsgChargeCancelled() { return msgChargeCancelled; }
    public String getMsgChargeAttackSuccess() { return msgChargeAttackSuccess; }

    // --- Inner Class for Damage Tiers ---
    public static class DamageTier {
        /**
         * The name is the tier's key under damage-tiers. The loader only builds tiers whose
         * seconds are at least 0 and whose bonus is at least 0.0.
         */
        private final String name;
        private final int seconds;
        private final double bonus;

        /**
         * No validation happens here; loadConfiguration checks the values before constructing a
         * tier.
         */
        public DamageTier(String name, int seconds, double bonus) {
            this.name = name;
            this.seconds = seconds;
            this.bonus = bonus;
        }

        public String getName() { return name; }
        public int getSeconds() { return seconds; }
        public double getBonus() { return bonus; }
    }
}
