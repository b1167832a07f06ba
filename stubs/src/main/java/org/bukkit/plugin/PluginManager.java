// Stand-in for the Bukkit API: keeps each listener's @EventHandler methods and runs those that
// take an event in priority order, LOWEST first; a handler's exception is printed and the rest run.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final List<Object[]> handlers = new ArrayList<Object[]>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		// Only public methods count here; Bukkit also registers the listener's non-public
		// handlers.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
				handlers.add(new Object[] { listener, method });
			}
		}
		handlers.sort(Comparator.comparing(handler -> ((Method) handler[1]).getAnnotation(EventHandler.class).priority()));
	}

	public void callEvent(PlayerEvent event) {
		for (Object[] handler : handlers) {
			Method method = (Method) handler[1];
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(handler[0], event);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
