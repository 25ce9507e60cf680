// Stand-in for Paper's LivingEntity: a mob that can be hit, and the base of a player. Not Paper's
// code.
package org.bukkit.entity;

public class LivingEntity implements Entity {
}
