// Stand-in for the server API: records event handlers and delivers events to them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * The plugin argument is ignored, so null is accepted; Bukkit rejects a null or disabled
     * plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found; Bukkit also finds private handlers declared in the
        // listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Hands the event to each handler of its type in priority order; a handler that throws is logged. */
    public void callEvent(PlayerEvent event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(handler.info().ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException ex) {
                    Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass "
                            + event.getClass().getSimpleName() + " to " + handler.method().getName(), ex.getCause());
                }
            }
        }
    }
}
