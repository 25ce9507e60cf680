// Stand-in for Paper's CommandSender: whoever runs a command. Not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
