/*
 * When the CLEARJOIN setting is on, hides each join message and, after MUTE_TIME_DOWN ticks, kicks
 * the player unless they have moved by then, otherwise announcing the join in yellow. The move
 * handler records the first move by name in the plugin's HClearLogin map, and the quit and kick
 * handlers remove the entry, blanking the leave message for players who never moved. The setting
 * is read on every event.
 */
package pelvotia.antibot.source;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ClearJoin implements Listener{
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerJoin(PlayerJoinEvent e){
		final Player player = e.getPlayer();
		final String name = player.getName().toString();
		if(AntibotMain.config.getBoolean("CLEARJOIN")){
			e.setJoinMessage("");
			// The delay is MUTE_TIME_DOWN read as ticks; for example 100 gives about 5 seconds to
			// move.
			AntibotMain.instance.getServer().getScheduler().runTaskLater(AntibotMain.instance,
					new Runnable(){
						public void run() {
							//Kick the player if it has not moved yet
							if(AntibotMain.instance.HClearLogin.get(name) == null){
								player.kickPlayer(ChatColor.GOLD + "[AntiBotUltra]" +
										ChatColor.RED + " Please, move your player!");
							}
							else{
								Bukkit.broadcastMessage(ChatColor.YELLOW + name + " joined the game");
							}
							}
					}, AntibotMain.config.getLong("MUTE_TIME_DOWN"));
		}
	}//Evento Join
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerMove(PlayerMoveEvent e){
		Player player = e.getPlayer();
		String name = player.getName().toString();
		if(AntibotMain.config.getBoolean("CLEARJOIN")){
		// Only the first move writes an entry; later moves find it and do nothing.
		if(AntibotMain.instance.HClearLogin.get(name) == null){
			AntibotMain.instance.HClearLogin.put(name, true);
		}
		}
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerQuit(PlayerQuitEvent e){
		Player player = e.getPlayer();
		String name = player.getName().toString();
		if(AntibotMain.config.getBoolean("CLEARJOIN")){
		// Without braces only the blank message depends on this check; the removal below runs on
		// every quit while CLEARJOIN is on.
		if(AntibotMain.instance.HClearLogin.get(name) == null)
			e.setQuitMessage("");
			//Remove from hashmap
			AntibotMain.instance.HClearLogin.remove(name);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerKick(PlayerKickEvent e){
		Player player = e.getPlayer();
		String name = player.getName().toString();
		if(AntibotMain.config.getBoolean("CLEARJOIN")){
		if(AntibotMain.instance.HClearLogin.get(name) == null){
			e.setLeaveMessage("");}
			AntibotMain.instance.HClearLogin.remove(name);
		}
	}
}
