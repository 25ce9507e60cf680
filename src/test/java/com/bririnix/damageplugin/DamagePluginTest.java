package com.bririnix.damageplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the stand-in server loads it from plugin.yml: players act through events on
 * the server's plug-in manager, commands go through its dispatch and the HUD runs on its ticks.
 */
class DamagePluginTest {

    // Tiers of few seconds keep the real waits short. No messages section: the defaults apply.
    private static final String FAST = String.join("\n",
            "hud-max-charge-seconds: 2",
            "hud-bar-segments: 10",
            "chargeable-items: [DIAMOND_SWORD]",
            "damage-tiers:",
            "  Light: {seconds: 0, bonus: 2}",
            "  Heavy: {seconds: 1, bonus: 6}",
            "  Crushing: {seconds: 3, bonus: 10}",
            "");

    /**
     * JUnit gives each test its own directory, but repeated enable calls within one test share it,
     * so a later server reads the config.yml an earlier one left behind.
     */
    @TempDir
    File root;
    /**
     * Both fields are replaced by every enable call; players from an earlier server stay bound to
     * that server.
     */
    private Server server;
    private DamagePlugin plugin;

    // --- Helpers ---

    // A new server that loads the plug-in; a given config.yml is written to its data folder first.
    private void enable(String config) throws Exception {
        // A new server each time means no commands, tasks or players carry over from the previous
        // load.
        server = new Server(root);
        // With null, any existing file is left untouched; on an empty root the plug-in writes its
        // bundled config itself.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // loadPlugin finds plugin.yml on the test class path, registers its commands and
        // permissions, then calls onEnable.
        plugin = (DamagePlugin) server.loadPlugin(getClass().getClassLoader());
    }

    private Path configFile() {
        return new File(root, "plugins/DamagePlugin/config.yml").toPath();
    }

    /**
     * The tests treat slot 0 as the held slot of a new player, so the sword is in hand right away.
     */
    private Player armed(String name, boolean op) {
        Player player = server.join(name, op);
        player.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        return player;
    }

    // Returns whether a handler cancelled the click.
    private boolean click(Player player, Action action) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action);
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    // Starts a charge the bundled way: sneaking right click with a chargeable item.
    private Player charging(String name) {
        Player player = armed(name, false);
        player.setSneaking(true);
        click(player, Action.RIGHT_CLICK_AIR);
        return player;
    }

    // A melee hit on a mob; returns the damage after the handlers ran.
    private double hit(Player player, double damage) {
        // A plain LivingEntity stands for a mob, so the hit is player-on-mob melee.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, new LivingEntity(), damage);
        server.getPluginManager().callEvent(event);
        return event.getDamage();
    }

    /**
     * Gives null when there is no slowness effect at all, otherwise the amplifier, where 0 is the
     * first level.
     */
    private Integer slowness(Player player) {
        return player.getPotionEffect(PotionEffectType.SLOWNESS) == null ? null
                : player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
    }

    // --- One test a job ---

    @Test
    void enableWritesBundledConfigAndRegistersCommand() throws Exception {
        // The root is empty here, so the bundled config must be copied out.
        enable(null);
        byte[] bundled = getClass().getResourceAsStream("/config.yml").readAllBytes();
        assertEquals(new String(bundled, StandardCharsets.UTF_8), Files.readString(configFile()));
        // The console sender has every permission, so reload succeeds and execute returns true.
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "chargedattack reload"));

        // An existing config.yml is kept as it is, and read.
        Files.writeString(configFile(), "hud-style: simple_percentage\n");
        enable(null);
        assertEquals("hud-style: simple_percentage\n", Files.readString(configFile()));
        // The lowercase value in the file comes back upper-cased from the getter.
        assertEquals("SIMPLE_PERCENTAGE", plugin.getHudStyleConfig());
    }

    @Test
    void sneakRightClickStartsChargeAndHudOnNextTick() throws Exception {
        enable(FAST);
        Player alice = armed("alice", false);
        alice.setSneaking(true);
        // Starting a charge cancels the click event.
        assertTrue(click(alice, Action.RIGHT_CLICK_AIR));
        // The HUD task is only scheduled on the click; nothing shows until a tick runs it.
        assertEquals("", alice.getActionBar());
        server.tick();
        assertTrue(alice.getActionBar().startsWith("&7Charge: &e0% &7["), alice.getActionBar());
    }

    @Test
    void hudShowsTierBarAndSlowness() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        // 1.1 s waits past the 1 s Heavy threshold with some margin.
        Thread.sleep(1100);
        server.tick();
        // Past Heavy (1 s) of a 2 s bar: over half of ten segments in the second tier's character.
        assertTrue(alice.getActionBar().matches("&7Charge: &e(5[5-9]|[6-9]\\d)% &7\\[&a█{5,9}&8░+&7]"), alice.getActionBar());
        // Amplifier 1 in the second tier, against 0 in the first tier as leftClickCancelsCharge
        // checks.
        assertEquals(1, slowness(alice));

        // A second server on the same root; this style prints only the percentage.
        enable(FAST + "hud-style: simple_percentage\n");
        Player bob = charging("bob");
        server.tick();
        assertEquals("&e0%", bob.getActionBar());
    }

    @Test
    void chargedHitAddsBonusOnce() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        Thread.sleep(300);
        // Between Light (0 s, +2) and Heavy (1 s, +6): 2 + 4 * 0.3 = 3.2, more on a slow machine.
        double damage = hit(alice, 4);
        // 4 base plus a bonus between 2 and 6 is more than 7 and less than 10, the full Heavy
        // total.
        assertTrue(damage > 7 && damage < 10, "damage " + damage);
        // The tier named is the one reached, Light, even though the bonus is interpolated toward
        // Heavy.
        assertTrue(alice.getActionBar().matches("&6Charged Attack! &c\\+\\d\\.\\d &6Damage \\(Tier: &eLight&6\\)"), alice.getActionBar());
        // The first hit used up the charge, so the base damage comes back unchanged.
        assertEquals(4, hit(alice, 4));
    }

    @Test
    void leftClickCancelsCharge() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        server.tick();
        assertEquals(0, slowness(alice));
        click(alice, Action.LEFT_CLICK_AIR);
        // Cancelling removes the slowness and shows the message at once.
        assertEquals("&eCharge cancelled!", alice.getActionBar());
        assertNull(slowness(alice));
        server.tick();
        // The HUD task has stopped, so this tick does not overwrite the message.
        assertEquals("&eCharge cancelled!", alice.getActionBar());
    }

    @Test
    void switchingToNonChargeableSlotEndsCharge() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        server.tick();
        // The held event fires while slot 0 is still selected; ending the charge sends an empty
        // action bar over the HUD line from the last tick.
        server.selectSlot(alice, 1);
        assertEquals("", alice.getActionBar());
        // Back on the sword, no charge is running any more.
        server.selectSlot(alice, 0);
        server.tick();
        assertEquals("", alice.getActionBar());
    }

    @Test
    void quitEndsCharge() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        // The task is read before quitting, while the plug-in's map still holds it.
        BukkitRunnable task = plugin.getPlayerChargeTasks().get(alice.getUniqueId());
        server.quit(alice);
        assertTrue(task.isCancelled());
    }

    @Test
    void reloadCommand() throws Exception {
        enable(null);
        Player alice = armed("alice", true);
        Player bob = server.join("bob", false);
        // The replace only works if the bundled file contains exactly "hud-style: DETAILED".
        Files.writeString(configFile(), Files.readString(configFile()).replace("hud-style: DETAILED", "hud-style: SIMPLE_PERCENTAGE"));
        server.dispatchCommand(alice, "chargedattack reload");
        server.dispatchCommand(bob, "chargedattack reload");
        // With no arguments, or an unknown one, the usage names the label that was typed: the
        // alias "ca" here, the full name on the next line.
        server.dispatchCommand(alice, "ca");
        server.dispatchCommand(alice, "chargedattack help");
        assertEquals(List.of("&aDamagePlugin configuration reloaded successfully!", "&eUsage: /ca reload",
                "&eUsage: /chargedattack reload"), alice.getReceivedChat());
        // Bob is no operator and gets only the refusal; alice's chat shows no reload from his
        // attempt.
        assertEquals(List.of("&cYou do not have permission to use this command."), bob.getReceivedChat());

        alice.setSneaking(true);
        click(alice, Action.RIGHT_CLICK_AIR);
        server.tick();
        // The reloaded style applies to the next charge's HUD.
        assertEquals("&e0%", alice.getActionBar());
    }

    @Test
    void tabCompletionOffersReloadToPermittedSenders() throws Exception {
        enable(FAST);
        Player alice = server.join("alice", true);
        assertEquals(List.of("reload"), server.tabComplete(alice, "chargedattack re"));
        assertEquals(List.of(), server.tabComplete(alice, "chargedattack x"));
        // The trailing space starts an empty third word, and nothing is offered past the first
        // argument.
        assertEquals(List.of(), server.tabComplete(alice, "chargedattack reload "));
        // A sender without the permission gets no completions.
        assertEquals(List.of(), server.tabComplete(server.join("bob", false), "chargedattack re"));
    }

    @Test
    void disableStopsChargesAndRemovesSlowness() throws Exception {
        enable(FAST);
        Player alice = charging("alice");
        server.tick();
        BukkitRunnable task = plugin.getPlayerChargeTasks().get(alice.getUniqueId());
        // disablePlugins runs onDisable, which stops the task and removes the effect.
        server.disablePlugins();
        assertTrue(task.isCancelled());
        assertNull(slowness(alice));
    }

    // --- Rules the jobs rest on ---

    @Test
    void bonusDamageRules() throws Exception {
        // Max charge 1 s is below Heavy's 3 s, so the bar fills before Heavy's time.
        enable(String.join("\n", "hud-max-charge-seconds: 1", "chargeable-items: [DIAMOND_SWORD]", "damage-tiers:",
                "  Light: {seconds: 1, bonus: 2}", "  Heavy: {seconds: 3, bonus: 6}", ""));
        Player early = charging("early");
        Player full = charging("full");
        Player unarmed = charging("unarmed");
        // Below the first tier: no bonus, no message.
        assertEquals(4, hit(early, 4));
        assertEquals("", early.getActionBar());
        Thread.sleep(1100);
        // At the HUD maximum the last tier's bonus, though Heavy needs 3 s.
        assertEquals(10, hit(full, 4));
        assertEquals("&6Charged Attack! &c+6.0 &6Damage (Tier: &eHeavy&6)", full.getActionBar());
        // The held item changed without a slot switch: the charge is used up for nothing.
        unarmed.getInventory().setItem(0, new ItemStack(Material.STICK));
        assertEquals(4, hit(unarmed, 4));
        assertEquals("", unarmed.getActionBar());
    }

    @Test
    void activationMethods() throws Exception {
        // The method name is matched without regard to case.
        enable(FAST + "activation-method: left_click\n");
        Player alice = armed("alice", false);
        // A click on a block counts as a left click too.
        click(alice, Action.LEFT_CLICK_BLOCK);
        // A second left click is itself an activation, so it restarts the charge.
        click(alice, Action.LEFT_CLICK_AIR);
        server.tick();
        assertTrue(alice.getActionBar().startsWith("&7Charge:"), alice.getActionBar());
        // Sneaking, a left click is no activation and cancels.
        alice.setSneaking(true);
        click(alice, Action.LEFT_CLICK_AIR);
        assertEquals("&eCharge cancelled!", alice.getActionBar());

        enable(FAST + "activation-method: SNEAK_LEFT_CLICK\n");
        Player bob = armed("bob", false);
        bob.setSneaking(true);
        click(bob, Action.LEFT_CLICK_AIR);
        server.tick();
        assertTrue(bob.getActionBar().startsWith("&7Charge:"), bob.getActionBar());

        enable(FAST + "activation-method: JUMP\n");
        Player carol = armed("carol", false);
        carol.setSneaking(true);
        // JUMP is not tied to any click, so the sneaking right click is not cancelled.
        assertFalse(click(carol, Action.RIGHT_CLICK_AIR));
        click(carol, Action.LEFT_CLICK_AIR);
        server.tick();
        // No click started a charge, so a tick shows nothing.
        assertEquals("", carol.getActionBar());
    }

    @Test
    void loadingConfigClampsAndSkipsInvalidEntries() throws Exception {
        enable(String.join("\n", "hud-max-charge-seconds: 0", "hud-bar-segments: 80", "hud-style: fancy",
                "chargeable-items: [' diamond_sword', NOT_AN_ITEM]", "damage-tiers:",
                "  Late: {seconds: 5, bonus: 4}", "  NoSeconds: {bonus: 1}", "  Negative: {seconds: 1, bonus: -2}",
                "  Early: {seconds: 2}", ""));
        // 0 is raised to the minimum of 1 and 80 is capped at 50, an unknown style falls back to
        // DETAILED, names are trimmed and upper-cased, and unknown items are dropped.
        assertEquals(1, plugin.getHudMaxChargeSecondsConfig());
        assertEquals(50, plugin.getHudBarSegmentsConfig());
        assertEquals("DETAILED", plugin.getHudStyleConfig());
        assertEquals(List.of(Material.DIAMOND_SWORD), plugin.getChargeableItemsConfig());
        assertEquals(List.of("Early", "Late"), plugin.getDamageTiersConfig().stream().map(DamagePlugin.DamageTier::getName).toList());
    }
}
