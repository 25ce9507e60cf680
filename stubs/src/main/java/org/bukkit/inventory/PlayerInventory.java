// Stand-in for Paper's PlayerInventory: the nine hotbar slots, the held one being the main hand.
// Not Paper's code.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] hotbar = new ItemStack[9];
    private int heldSlot;

    // Null for a slot that was never filled.
    public ItemStack getItem(int slot) { return hotbar[slot]; }
    public void setItem(int slot, ItemStack item) { hotbar[slot] = item; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    // An empty hand holds AIR rather than null.
    public ItemStack getItemInMainHand() {
        ItemStack item = hotbar[heldSlot];
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
