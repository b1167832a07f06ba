/*
 * Refuses logins with KICK_OTHER and the red MAINTENANCEMSG while MAINTENANCEMODE is true, unless
 * the player holds Antibot.maintenance. The shared config is read on each login, so /maintenance
 * takes effect at once.
 */
package pelvotia.antibot.source;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.permissions.Permission;

public class Maintenance implements Listener{
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerJoin(PlayerLoginEvent e){
		Player p  = e.getPlayer();
		if(AntibotMain.config.getBoolean("MAINTENANCEMODE") == true){
			if(!p.hasPermission(new Permission("Antibot.maintenance"))){
				e.setResult(PlayerLoginEvent.Result.KICK_OTHER);
				e.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + AntibotMain.config.getString("MAINTENANCEMSG"));
			}
		}
	}

}
