/*
 * Rewrites the kick text for whitelist refusals to the configured WHITELIST_MESSAGE. For an
 * allowed player who is not yet whitelisted, it schedules a delayed task that whitelists them if
 * they are still online and tells every holder of Antibot.spy. It runs at HIGHEST priority, so the
 * result it reads already includes what CheckProxy and Maintenance set at lower priorities.
 */
package pelvotia.antibotultra.light.source;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.permissions.Permission;

public class AutoWhite implements Listener {

	@EventHandler(priority = EventPriority.HIGHEST)

	public void login(PlayerLoginEvent event) {

		String kick = Main.config.getString("WHITELIST_MESSAGE");

		if (event.getResult() == Result.KICK_WHITELIST) {
			event.setKickMessage(kick);
		}

		else if (event.getResult() == Result.ALLOWED) {

			if (!event.getPlayer().isWhitelisted()) {

				final Player joined = event.getPlayer();
				// The delay is in server ticks: 2000 ticks is 100 seconds at the standard 20 ticks
				// per second, so a player who leaves sooner is never whitelisted.
				final int delay = 2000;

				Main.instance.getServer().getScheduler().runTaskLater(Main.instance, new Runnable() {

					public void run() {

						if (!joined.isOnline())
							return;

						// This is checked again because the player may have been whitelisted while
						// the task waited, in which case nothing is announced.
						if (!joined.isWhitelisted()) {
							joined.setWhitelisted(true);

							for (Player player : Bukkit.getOnlinePlayers()) {
								if (player.hasPermission(new Permission("Antibot.spy")))
									player.sendMessage(ChatColor.BLUE + "[AntiBotUltra] ADDED " + ChatColor.YELLOW
											+ joined.getPlayer().getDisplayName() + ChatColor.RED + " TO THE WHITE-LIST");
							}
						} else
							return;

					}
				}, delay);

			}

		}

	}

}
