// Stand-in for Paper's EventHandler: marks a listener method that handles the event it takes. Not
// Paper's code.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    // True: the handler is skipped for an event that an earlier handler cancelled.
    boolean ignoreCancelled() default false;
}
