/*
 * Turns a held click with a configured tool into a charged melee attack. onPlayerInteract starts a
 * charge by storing a start time in the plugin's shared start-time map. It then schedules a
 * per-tick task that draws the action-bar HUD and keeps a tier-based slowness effect going. The
 * next qualifying melee hit in onEntityDamageByEntity takes that start time, stops the task and
 * adds a bonus interpolated between tiers. Quitting, switching to a non-chargeable item, or a
 * cancelling left click end the charge through clearChargeHudTaskForPlayer. The tier lookups rely
 * on the tier list being ordered by ascending seconds.
 */
package com.bririnix.damageplugin.listeners;

import com.bririnix.damageplugin.DamagePlugin;
import com.bririnix.damageplugin.DamagePlugin.DamageTier;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {

    private final DamagePlugin plugin;
    private static final PotionEffectType SLOWNESS_EFFECT_TYPE = PotionEffectType.SLOWNESS;

    public PlayerListener(DamagePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Turns ampersand colour codes into an Adventure component; a null string yields an empty
     * component instead of reaching the deserializer.
     */
    private Component adventureColorize(String text) {
        if (text == null) return Component.empty();
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * Null counts as not chargeable; otherwise the item's material must be in the configured
     * chargeable set.
     */
    private boolean isChargeableTool(ItemStack item) {
        if (item == null) return false;
        return plugin.getChargeableItemsConfig().contains(item.getType());
    }

    /**
     * Removes slowness only when the map records a plugin-applied amplifier, so a player with no
     * entry keeps whatever slowness they already have.
     */
    private void removePluginSlowness(Player player) {
        Map<UUID, Integer> slownessMap = plugin.getPlayerCurrentSlownessAmplifier();
        if (slownessMap.containsKey(player.getUniqueId())) {
            player.removePotionEffect(SLOWNESS_EFFECT_TYPE);
            slownessMap.remove(player.getUniqueId());
        }
    }

    /**
     * Called every tick from the HUD task, so the 60-tick effect is refreshed long before it
     * expires. An amplifier of -1 means no plugin slowness, both in the map and as the target.
     * Example: tiers at 1s, 2s and 3s with 2.5s held find index 1, so the amplifier is 1.
     */
    private void applyOrUpdateSlownessBasedOnTier(Player player, double secondsHeld) {
        List<DamageTier> tiers = plugin.getDamageTiersConfig();
        Map<UUID, Integer> slownessMap = plugin.getPlayerCurrentSlownessAmplifier();
        int currentAppliedAmplifier = slownessMap.getOrDefault(player.getUniqueId(), -1);
        int newTargetAmplifier = -1; // Assume no slowness initially

        DamageTier activeTier = null;
        // Scanning from the end returns the highest tier whose start time has been reached; with
        // 0.5s held and a first tier at 1s, no tier matches.
        for (int i = tiers.size() - 1; i >= 0; i--) {
            if (secondsHeld >= tiers.get(i).getSeconds()) {
                activeTier = tiers.get(i);
                break;
            }
        }

        if (activeTier != null) {
            // indexOf finds the first equal element, so the index matches the loop position unless
            // two tiers compare equal.
            int tierIndex = tiers.indexOf(activeTier);
            // Slowness increases with specific tier indexes
            if (tierIndex == 0) newTargetAmplifier = 0; // Tier 1
            else if (tierIndex == 1) newTargetAmplifier = 1; // Tier 2
            else if (tierIndex >= 2) newTargetAmplifier = 2; // Tier 3 and any further tiers
        }

        // When the target changes, any previous plugin effect is removed before the new amplifier
        // is added and recorded; dropping below every tier clears the map entry.
        if (newTargetAmplifier != currentAppliedAmplifier) {
            if (currentAppliedAmplifier != -1) { // If there was an old plugin slowness, remove it first
                player.removePotionEffect(SLOWNESS_EFFECT_TYPE);
            }
            if (newTargetAmplifier != -1) { // If new slowness is needed
                PotionEffect slowness = new PotionEffect(SLOWNESS_EFFECT_TYPE, 60, newTargetAmplifier, false, false, false);
                player.addPotionEffect(slowness);
                slownessMap.put(player.getUniqueId(), newTargetAmplifier);
            } else {
                slownessMap.remove(player.getUniqueId()); // No slowness needed anymore
            }
        } else if (newTargetAmplifier != -1) { // Tier is same; refresh the effect so it does not expire
            // Re-adding the same amplifier resets the 60-tick duration.
            PotionEffect slowness = new PotionEffect(SLOWNESS_EFFECT_TYPE, 60, newTargetAmplifier, false, false, false);
            player.addPotionEffect(slowness);
        }
    }


    /**
     * Handles two things in order: a left click that cancels a running charge, then a click that
     * starts a new one.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        UUID playerId = player.getUniqueId();

        String activationMethod = plugin.getActivationMethodConfig();
        String cancellationMethod = plugin.getCancellationMethodConfig();
        boolean playerIsSneaking = player.isSneaking();
        boolean isLeftClick = (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK);
        boolean isRightClick = (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK);

        // While charging, a left click cancels only when cancellation is LEFT_CLICK and the same
        // click would not also activate. With activation LEFT_CLICK, a sneaking left click
        // cancels, while a plain left click falls through and restarts the charge.
        if (plugin.getPlayerChargeStartTimes().containsKey(playerId)) {
            boolean cancelCharge = false;
            if (cancellationMethod.equals("LEFT_CLICK") && isLeftClick) {
                boolean isPotentialActivation = false;
                if (activationMethod.equals("LEFT_CLICK") && !playerIsSneaking) isPotentialActivation = true;
                if (activationMethod.equals("SNEAK_LEFT_CLICK") && playerIsSneaking) isPotentialActivation = true;
                if (!isPotentialActivation) cancelCharge = true;
            }

            if (cancelCharge) {
                plugin.getPlayerChargeStartTimes().remove(playerId);
                clearChargeHudTaskForPlayer(player, true); // This will also remove slowness
                sendActionBarMessage(player, adventureColorize(plugin.getMsgChargeCancelled()));
                return;
            }
        }

        boolean meetsActivationConditions = false;
        // The method strings are compared case-sensitively; an unrecognised value matches no case,
        // so no charge ever starts.
        switch (activationMethod) {
            case "SNEAK_RIGHT_CLICK":
                if (playerIsSneaking && isRightClick) meetsActivationConditions = true;
                break;
            case "LEFT_CLICK":
                if (!playerIsSneaking && isLeftClick) meetsActivationConditions = true;
                break;
            case "SNEAK_LEFT_CLICK":
                if (playerIsSneaking && isLeftClick) meetsActivationConditions = true;
                break;
            default: break;
        }

        if (meetsActivationConditions) {
            ItemStack mainHandItem = player.getInventory().getItemInMainHand();
            if (isChargeableTool(mainHandItem)) {
                // A new activation while already charging resets the start time to now and
                // replaces the old HUD task.
                plugin.getPlayerChargeStartTimes().put(playerId, System.currentTimeMillis());
                BukkitRunnable existingTask = plugin.getPlayerChargeTasks().remove(playerId);
                // BukkitRunnable.cancel throws IllegalStateException when the task was never
                // scheduled; that case is ignored.
                if (existingTask != null) { try { existingTask.cancel(); } catch (IllegalStateException e) {} }
                // Clears old slowness so the new charge starts from no effect and the tier logic
                // sees -1.
                removePluginSlowness(player); // Clear any old plugin slowness before starting new charge sequence

                // Runs every tick until the charge ends. It owns the HUD display and slowness
                // refresh for this player.
                BukkitRunnable chargeHudTask = new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The start time is removed elsewhere on a hit, quit, item switch or
                        // cancel; the task notices here and shuts itself down.
                        if (!player.isOnline() || !plugin.getPlayerChargeStartTimes().containsKey(playerId)) {
                            cancel(); sendActionBarMessage(player, Component.empty());
                            plugin.getPlayerChargeTasks().remove(playerId);
                            removePluginSlowness(player); // Ensure slowness is removed if player offline or charge stopped
                            return;
                        }
                        ItemStack currentMainHandItem = player.getInventory().getItemInMainHand();
                        // Also catches item changes that fire no held-item event, ending the
                        // charge as if it were cancelled.
                        if (!isChargeableTool(currentMainHandItem)) {
                            plugin.getPlayerChargeStartTimes().remove(playerId);
                            cancel(); sendActionBarMessage(player, Component.empty());
                            plugin.getPlayerChargeTasks().remove(playerId);
                            removePluginSlowness(player); // Remove slowness if item changed
                            return;
                        }

                        long currentTime = System.currentTimeMillis();
                        // The fallback to the current time gives zero seconds held if the entry
                        // vanished between checks.
                        long clickStartTime = plugin.getPlayerChargeStartTimes().getOrDefault(playerId, currentTime);
                        double secondsHeld = (currentTime - clickStartTime) / 1000.0;

                        applyOrUpdateSlownessBasedOnTier(player, secondsHeld);

                        int hudMaxChargeSec = plugin.getHudMaxChargeSecondsConfig();
                        // Example: with a 5-second maximum and 2.5s held, the ratio is 0.5, so 50;
                        // anything past the maximum is capped at 100.
                        double overallPercentageNum = Math.min(secondsHeld / hudMaxChargeSec, 1.0) * 100.0D;

                        Component finalHudComponent;
                        String hudStyle = plugin.getHudStyleConfig();

                        // Any style other than SIMPLE_PERCENTAGE (case-insensitive) falls through
                        // to the detailed bar format.
                        if (hudStyle.equalsIgnoreCase("SIMPLE_PERCENTAGE")) {
                            String format = plugin.getMsgHudSimplePercentageFormat();
                            String color = plugin.getMsgHudPercentageColor();
                            String value = String.format("%.0f", overallPercentageNum);
                            String rawMessage = format.replace("{color}", color).replace("{value}", value);
                            finalHudComponent = adventureColorize(rawMessage);
                        } else {
                            int hudBarSegments = plugin.getHudBarSegmentsConfig();
                            String chargeBarVisual = getChargeBarDisplay(secondsHeld, hudMaxChargeSec, hudBarSegments, plugin.getDamageTiersConfig());
                            String rawMessage = plugin.getMsgHudDetailedFormat()
                                    .replace("{prefix}", plugin.getMsgHudPrefix())
                                    .replace("{percentage}", plugin.getMsgHudPercentageColor() + String.format("%.0f%%", overallPercentageNum))
                                    .replace("{bar}", chargeBarVisual);
                            finalHudComponent = adventureColorize(rawMessage);
                        }
                        sendActionBarMessage(player, finalHudComponent);
                    }
                };
                // A zero delay draws the HUD on the same tick the charge starts, then once per
                // tick after that.
                chargeHudTask.runTaskTimer(plugin, 0L, 1L);
                plugin.getPlayerChargeTasks().put(playerId, chargeHudTask);
                // Only sneak-right-click activation cancels the interaction, so its normal
                // right-click action is suppressed; left-click activations leave the event alone.
                if (isRightClick && activationMethod.equals("SNEAK_RIGHT_CLICK")) event.setCancelled(true);
            }
        }
    }

    /**
     * All filled segments share the colour of the highest tier reached. Index 0 uses tier 1, index
     * 1 uses tier 2, and any later tier uses tier 3; with no tier reached, the default string is
     * used.
     */
    private String getChargeBarDisplay(double secondsHeld, int hudMaxChargeSeconds, int totalBars, List<DamageTier> tiers) {
        double overallChargeRatio = Math.min(secondsHeld / hudMaxChargeSeconds, 1.0D);
        overallChargeRatio = Math.max(0.0D, overallChargeRatio); // Ensure it's not negative
        // The cast truncates. Example: 10 segments, a 5-second maximum and 2.4s held give 0.48 ×
        // 10 = 4.8, so 4 filled and 6 empty.
        int filledBars = (int) (overallChargeRatio * totalBars);

        DamageTier currentVisualTier = null;
        for (int i = tiers.size() - 1; i >= 0; i--) {
            if (secondsHeld >= tiers.get(i).getSeconds()) { currentVisualTier = tiers.get(i); break; }
        }

        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < totalBars; i++) {
            if (i < filledBars) {
                if (currentVisualTier != null) {
                    int tierIndex = tiers.indexOf(currentVisualTier);
                    if (tierIndex == 0) bar.append(plugin.getMsgHudBarTier1());
                    else if (tierIndex == 1) bar.append(plugin.getMsgHudBarTier2());
                    else bar.append(plugin.getMsgHudBarTier3());
                } else { bar.append(plugin.getMsgHudBarDefault()); }
            } else { bar.append(plugin.getMsgHudBarEmpty()); }
        }
        return bar.toString();
    }

    /**
     * Skips offline players, because the HUD task and cleanup paths can call this after a quit.
     */
    private void sendActionBarMessage(Player player, Component message) { if (player.isOnline()) { player.sendActionBar(message); } }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct melee hits by a player count. The damager of a projectile hit is the
        // projectile, not the player. A hit that another plug-in cancelled deals no damage, so it
        // is skipped and keeps the charge.
        if (!(event.getDamager() instanceof Player && event.getEntity() instanceof LivingEntity)) return;
        Player player = (Player) event.getDamager();
        UUID playerId = player.getUniqueId();
        // Removing the start time consumes the charge on any qualifying hit, even when the item
        // check below then grants no bonus.
        Long chargeStartTime = plugin.getPlayerChargeStartTimes().remove(playerId);
        if (chargeStartTime == null) return;
        clearChargeHudTaskForPlayer(player, true); // This also removes the plugin slowness effect

        ItemStack mainHandItem = player.getInventory().getItemInMainHand();
        // Switching away from a chargeable tool without a held-item event still loses the charge
        // here with no bonus.
        if (!isChargeableTool(mainHandItem)) { sendActionBarMessage(player, Component.empty()); return; }

        long currentTime = System.currentTimeMillis();
        double secondsHeld = (currentTime - chargeStartTime) / 1000.0;
        // Clamps against a clock that moved backwards, so the bonus is never computed from
        // negative time.
        secondsHeld = Math.max(0.0D, secondsHeld); // Ensure not negative

        double originalDamage = event.getDamage();
        double additionalDamage = 0.0D;
        DamageTier applicableTierForMessage = null;
        List<DamageTier> tiers = plugin.getDamageTiersConfig();
        final double EPSILON_SECONDS = 0.00001D; // To handle float precision

        // Example: tiers (1s, bonus 2) and (3s, bonus 6). At 2s held, progress is (2-1)/(3-1) =
        // 0.5, so the bonus is 2 + 4 × 0.5 = 4 and the message names the first tier. At 0.5s the
        // bonus is 0; at 3s or more it is 6.
        if (!tiers.isEmpty()) {
            // Check if charged time is below the first tier's time (no initial bonus)
            if (secondsHeld < tiers.get(0).getSeconds()) {
                additionalDamage = 0.0D;
            } else if (secondsHeld >= tiers.get(tiers.size() - 1).getSeconds()) {
                // If charged above the last tier's time, apply max bonus
                additionalDamage = tiers.get(tiers.size() - 1).getBonus();
                applicableTierForMessage = tiers.get(tiers.size() - 1);
            } else {
                // Interpolate between tiers
                for (int i = 0; i < tiers.size() - 1; i++) {
                    DamageTier currentTier = tiers.get(i);
                    DamageTier nextTier = tiers.get(i + 1);
                    if (secondsHeld >= currentTier.getSeconds() && secondsHeld < nextTier.getSeconds()) {
                        double tierDuration = nextTier.getSeconds() - currentTier.getSeconds();
                        double timeIntoThisTier = secondsHeld - currentTier.getSeconds();
                        // Guards against dividing by a near-zero gap between two tiers by treating
                        // the tier as fully reached.
                        double progress = (tierDuration > EPSILON_SECONDS) ? (timeIntoThisTier / tierDuration) : 1.0D;
                        progress = Math.max(0.0D, Math.min(1.0D, progress)); // Clamp progress to [0,1]
                        additionalDamage = currentTier.getBonus() + (nextTier.getBonus() - currentTier.getBonus()) * progress;
                        applicableTierForMessage = currentTier; // Message tier is the lower one we are progressing from
                        break;
                    }
                }
            }
        }
        // Charging up to the HUD maximum always grants the last tier's bonus
        if (secondsHeld >= plugin.getHudMaxChargeSecondsConfig() && !tiers.isEmpty()) {
             // Overrides any interpolated value, even when the HUD maximum is shorter than the
             // last tier's time.
             additionalDamage = tiers.get(tiers.size() -1).getBonus();
             applicableTierForMessage = tiers.get(tiers.size() -1);
        }

        // A zero or negative bonus leaves the damage unchanged and only clears the action bar.
        if (additionalDamage > 0) {
            event.setDamage(originalDamage + additionalDamage);
            String tierNameForMessage = (applicableTierForMessage != null) ? applicableTierForMessage.getName() : "Base";
            // The bonus is shown to one decimal place, so an interpolated 3.96 appears as 4.0.
            String successMessage = plugin.getMsgChargeAttackSuccess().replace("{damage}", String.format("%.1f", additionalDamage)).replace("{tier}", tierNameForMessage);
            sendActionBarMessage(player, adventureColorize(successMessage));
        } else { sendActionBarMessage(player, Component.empty()); }
    }

    /**
     * Drops the charge, stops the HUD task and removes the plugin slowness, so no per-player
     * entries outlive the session.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) { Player player = event.getPlayer(); plugin.getPlayerChargeStartTimes().remove(player.getUniqueId()); clearChargeHudTaskForPlayer(player, true); }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (plugin.getPlayerChargeStartTimes().containsKey(player.getUniqueId())) {
            // The item is read from the new slot directly, because this event fires before the
            // held slot actually changes.
            ItemStack newItemInHand = player.getInventory().getItem(event.getNewSlot());
            // Switching to another chargeable item keeps the charge and its elapsed time.
            if (!isChargeableTool(newItemInHand)) {
                plugin.getPlayerChargeStartTimes().remove(player.getUniqueId());
                clearChargeHudTaskForPlayer(player, true); // This removes slowness
                sendActionBarMessage(player, Component.empty());
            }
        }
    }

    /**
     * Shared cleanup for every path that ends a charge. It takes the task out of the map before
     * cancelling it, so the task cannot be cancelled twice through this map. Every caller shown
     * passes true, so slowness is always removed as well.
     */
    private void clearChargeHudTaskForPlayer(Player player, boolean removeSlowness) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        BukkitRunnable task = plugin.getPlayerChargeTasks().remove(playerId);
        // Cancelling an already-cancelled task is skipped, and an unscheduled task's
        // IllegalStateException is ignored.
        if (task != null) { try { if (!task.isCancelled()) task.cancel(); } catch (IllegalStateException ignored) {} }
        if (removeSlowness) {
            removePluginSlowness(player);
        }
    }
}
