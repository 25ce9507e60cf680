// Stand-in for Paper's Cancellable: an event that a handler can cancel. Not Paper's code.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
