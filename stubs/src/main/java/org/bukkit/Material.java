// Stand-in for Paper's Material: the item types the bundled config.yml names, AIR, and STICK as an
// item that no config charges. Not Paper's code.
package org.bukkit;

public enum Material {
    AIR, STICK,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE
}
