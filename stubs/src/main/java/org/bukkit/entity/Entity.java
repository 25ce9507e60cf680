// Stand-in for Paper's Entity. Not Paper's code.
package org.bukkit.entity;

public interface Entity {
}
