/*
 * Counts logins by players who are not whitelisted into the shared "LoginCount" entry of
 * Main.instance.Hbot, which Main's timer compares with SENSIBILITY. It also greets joining players
 * when WELCOMEMSG is set.
 */
package pelvotia.antibotultra.light.source;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class Counter implements Listener {

	/**
	 * This key must match the "LoginCount" entry that Main seeds in onEnable; a missing key would
	 * make get return null and the unboxing would throw.
	 */
	String login = "LoginCount";

	Main plugin;

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerLogin(PlayerLoginEvent e) {

		Player p = e.getPlayer();

		if (!p.isWhitelisted()) {

			// The event result is not checked, so logins already refused by other listeners are
			// counted as well.
			int value = Main.instance.Hbot.get(login);
			Main.instance.Hbot.put(login, value + 1);

		}

	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerJoin(PlayerJoinEvent e) {

		try {
			if (Main.config.getBoolean("WELCOMEMSG")) {

				Player p = e.getPlayer();
				p.sendMessage(ChatColor.GOLD + "--------------------------------------");
				p.sendMessage(ChatColor.GREEN + "This server is protected by" + ChatColor.GOLD + " [AntiBotUltra] ");
				p.sendMessage(ChatColor.GOLD + "--------------------------------------");

			}
		} catch (Exception ex) {

		}
	}
}
