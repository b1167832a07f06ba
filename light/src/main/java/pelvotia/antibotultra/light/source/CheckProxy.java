/*
 * When CHECKPROXY is on, each login's IP is looked up at botscout during the login event. A "Y" in
 * the reply refuses the login and removes the player from the whitelist. It runs at LOWEST
 * priority so later listeners such as AutoWhite see the refusal. Operators are reminded on join
 * that the check is active.
 */
package pelvotia.antibotultra.light.source;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;

public class CheckProxy implements Listener {

	@EventHandler(priority = EventPriority.LOWEST)

	public void onLogin(PlayerLoginEvent event) {

		Player p = event.getPlayer();

		if (Main.config.getBoolean("CHECKPROXY") == true) {

			try {

				String url = "http://botscout.com/test/?ip=" + event.getAddress().getHostAddress();
				Scanner scanner;

				URLConnection connection = new URL(url).openConnection();
				// The 3000 ms connect and read limits cap how long a login waits; a timeout raises
				// IOException, which is swallowed, so the login goes ahead unchanged.
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				scanner = new Scanner(connection.getInputStream());
				// findInLine searches only up to the first line separator, so a "Y" anywhere on
				// the reply's first line counts as a match.
				if (scanner.findInLine("Y") != null) {

					event.disallow(Result.KICK_OTHER, ChatColor.RED + "You are using a proxy!");
					// Removing the player from the whitelist means that, while Main has the
					// whitelist locked on, this player is also refused.
					p.setWhitelisted(false);

				}
				scanner.close();

			} catch (MalformedURLException e) {

			} catch (IOException e) {
			}

		}

	}

	@EventHandler(priority = EventPriority.HIGH)

	public void onPlayerJoinProxy(PlayerJoinEvent e) {

		try {

			if (Main.config.getBoolean("CHECKPROXY")) {

				Player p = e.getPlayer();

				if (p.isOp()) {

					p.sendMessage(ChatColor.GOLD + "--------------------------------------");
					p.sendMessage(ChatColor.GOLD + "[AntiBotUltra] " + ChatColor.GREEN
							+ "CHECKPROXY is enabled, this increases the protection, but can cause some lag!");
					p.sendMessage(ChatColor.GOLD + "--------------------------------------");

				}

			}

		}

		catch (Exception ex) {

		}

	}

}
