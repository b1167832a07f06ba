package pelvotia.antibot.source;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class SecretName implements Listener{
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerLoginName(PlayerLoginEvent e) {
		Player p = e.getPlayer();	
		if(AntibotMain.config.getBoolean("NAMEOBFUSCATOR")){
			// Every affected player gets the same label, so the tab list stops telling them apart.
			p.setPlayerListName(ChatColor.RED + "TopSecret");
		}		
	}

}
