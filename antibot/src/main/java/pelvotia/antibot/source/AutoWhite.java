package pelvotia.antibot.source;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.permissions.Permission;

/**
 * Replaces whitelist kick messages and whitelists newcomers who stay online.
 */
public class AutoWhite implements Listener{
	/**
	 * HIGHEST runs after HIGH listeners, so a login already refused by Maintenance is no longer
	 * ALLOWED and never gets whitelisted.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void login(PlayerLoginEvent event){
		String kick = AntibotMain.config.getString("WHITELIST_MESSAGE");
		if(event.getResult() == PlayerLoginEvent.Result.KICK_WHITELIST){
		//Message for user kick WHITE-LIST
			event.setKickMessage(kick);
		}
		else if(event.getResult() == PlayerLoginEvent.Result.ALLOWED && event.getPlayer().isWhitelisted() == false){
			final Player joined = event.getPlayer();
				/*
				 * If a BOT attempt to connect to the server, is kicked for not
				 * being included in the WHITELIST
				 */
				//If player remandin in server -> Add to WHITE-LIST
				AntibotMain.instance.getServer().getScheduler().runTaskLater(AntibotMain.instance, new Runnable(){
				@Override
				public void run() {
					// Checked 2000 ticks (100 seconds) after login. A player who has left or been
					// kicked by then is not added.
					if(joined.isOnline()){
						joined.setWhitelisted(true);
						for (Player online : Bukkit.getOnlinePlayers()){
						if(online.hasPermission(new Permission("Antibot.spy"))){
							online.sendMessage(ChatColor.BLUE + "[AntiBotUltra] ADDED " + ChatColor.YELLOW + joined.getPlayer().getDisplayName() + ChatColor.RED + " TO THE WHITE-LIST");}
						}
					}
				}
			}, 2000L);
		}
	}
}
