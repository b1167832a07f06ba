/*
 * While MAINTENANCEMODE is true, refuses each login by a player without Antibot.maintenance,
 * showing the configured MAINTENANCEMSG in red. The config is read on every login, so Main's
 * /maintenance toggle takes effect at once.
 */
package pelvotia.antibotultra.light.source;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.permissions.Permission;

public class Maintenance implements Listener {
	
	@EventHandler(priority = EventPriority.HIGH)
	
		public void onPlayerJoin(PlayerLoginEvent e){
		
		Player p = e.getPlayer();
		
		if (Main.config.getBoolean("MAINTENANCEMODE") == true) {
		if(!p.hasPermission(new Permission("Antibot.maintenance"))){
            e.setResult(Result.KICK_OTHER);
            e.disallow(Result.KICK_OTHER, ChatColor.RED +Main.config.getString("MAINTENANCEMSG"));
            
		}
		}
		
	}
}
