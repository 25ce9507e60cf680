// Stand-in for Paper's PotionEffectType: the one type DamagePlugin applies. Not Paper's code.
package org.bukkit.potion;

public enum PotionEffectType {
    SLOWNESS
}
