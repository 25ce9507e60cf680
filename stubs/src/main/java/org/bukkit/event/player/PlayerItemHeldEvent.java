// Stand-in for Paper's PlayerItemHeldEvent: called before the held hotbar slot changes. Not
// Paper's code.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int newSlot;

    public PlayerItemHeldEvent(Player player, int newSlot) {
        super(player);
        this.newSlot = newSlot;
    }

    public int getNewSlot() { return newSlot; }
}
