package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.MulticastEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;

/**
 * Multicast event handlers registered by name (by a plugin task, a NetServer or a NetSwitch client).
 */
public final class MulticastHandlers {

	private final Map<String, List<EventHandler<MulticastEvent>>> handlers = new LinkedHashMap<>();

	public synchronized void addMulticastHandler(String name, EventHandler<MulticastEvent> handler) {
		handlers.computeIfAbsent(name, k -> new ArrayList<>()).add(handler);
	}

	public synchronized void removeEventHandler(String name, EventHandler<MulticastEvent> handler) {
		final List<EventHandler<MulticastEvent>> list = handlers.get(name);
		if (list != null && list.remove(handler) && list.isEmpty()) {
			handlers.remove(name);
		}
	}

	/**
	 * Fires a multicast event to the handlers registered under its name.
	 *
	 * @param name the multicast name
	 * @param data the multicast data
	 * @return true when some handler received it
	 */
	public boolean dispatchMulticast(String name, Object data) {
		final List<EventHandler<MulticastEvent>> list;
		synchronized (this) {
			final List<EventHandler<MulticastEvent>> found = handlers.get(name);
			if (found == null) {
				return false;
			}
			list = new ArrayList<>(found);
		}
		final MulticastEvent event = new MulticastEvent(name, data);
		for (EventHandler<MulticastEvent> handler : list) {
			handler.handle(event);
		}
		return !list.isEmpty();
	}

	public synchronized Set<String> names() {
		return new HashSet<>(handlers.keySet());
	}

	public synchronized void clear() {
		handlers.clear();
	}

}
