// Stand-in for Paper's EventPriority: handlers run in this order. Not Paper's code.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGH
}
