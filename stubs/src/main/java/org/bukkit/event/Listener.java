// Stand-in for Paper's Listener: marks a class whose @EventHandler methods handle events. Not
// Paper's code.
package org.bukkit.event;

public interface Listener {
}
