// Stand-in for the Bukkit API (no registry serves it): the static door to the running server.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Player[] getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static void setWhitelist(boolean value) {
		server.setWhitelist(value);
	}

	public static void broadcastMessage(String message) {
		server.broadcastMessage(message);
	}
}
