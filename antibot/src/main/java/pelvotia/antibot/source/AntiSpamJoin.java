/*
 * Screens chat and player names for any word that Guava's InetAddresses.forString accepts as an IP
 * literal, and screens chat for the configured BANWORD substrings. Players holding IP.bypass are
 * exempt. A muted player is recorded by name in the shared HSpam map, and onPlayerChatMute then
 * cancels each later message from any name in that map. Several handlers receive the same
 * AsyncPlayerChatEvent and each one cancels and logs on its own, so one offending message can
 * produce more than one log block through AntibotMain.instance.writeLog.
 */
package pelvotia.antibot.source;

import com.google.common.net.InetAddresses;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;

public class AntiSpamJoin implements Listener {
	
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {

    	if (!AntibotMain.config.getBoolean("MUTEFORSPAM")) {
			return;
		}
        Player player = event.getPlayer();
        if (player.hasPermission("IP.bypass")) {
            return;
        }
        String message = event.getMessage();
        String[] wordsInMessage = message.split(" ");
        for (int i = 0; i < wordsInMessage.length; i++) {
            try {
                InetAddresses.forString(wordsInMessage[i]);
                // Each matching word repeats the mute, the broadcast and the log, so a message
                // holding two addresses is announced twice.
                event.setCancelled(true);
                AntibotMain.instance.HSpam.put(player.getName().toString(), true);
                player.sendMessage(ChatColor.GOLD + "[AntiBotUltra] " + ChatColor.RED + AntibotMain.config.getString("MUTEMESSAGE"));

                Bukkit.broadcastMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY + "The Player " + ChatColor.RED + player.getName().toString() + ChatColor.GRAY + " has been muted for spam!");


                AntibotMain.instance.writeLog("################################\n");
                AntibotMain.instance.writeLog("Player: "+player.getName()+"\n");
                AntibotMain.instance.writeLog("MSG: "+message+"\n");
                AntibotMain.instance.writeLog("################################\n");
            } catch (Exception e) {

            }
        }
    }

    @EventHandler
    public void onPlayerName(PlayerJoinEvent event) {

        Player player = event.getPlayer();
        if (player.hasPermission("IP.bypass")) {
            return;
        }
        // A name with no spaces yields one word, so the whole name is tested as a single IP
        // literal.
        String message = player.getName().toString();
        String[] wordsInMessage = message.split(" ");
        for (int i = 0; i < wordsInMessage.length; i++) {
            try {
                InetAddresses.forString(wordsInMessage[i]);

                // The player is kicked first, then flagged as banned, then banned again through a
                // console ban command run under the same name.
                player.kickPlayer(ChatColor.RED + "[AntiBotUltra] Ban for IP-Spam!");
                player.setBanned(true);
                Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), "ban "+player.getName().toString());

                AntibotMain.instance.writeLog("################################\n");
                AntibotMain.instance.writeLog("Player: "+player.getName()+"\n");
                AntibotMain.instance.writeLog("MSG: "+message+"\n");
                AntibotMain.instance.writeLog("################################\n");
            } catch (Exception e) {

            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerEventLanguage(AsyncPlayerChatEvent e) {
    	 if (!AntibotMain.config.getBoolean("MUTEFORSPAM")) {
    			return;
    		}
    	try {
    		Player player = e.getPlayer();
    		String msg = e.getMessage();
    		for (String s : AntibotMain.config.getStringList("BANWORD")){
    			// The check is a case-sensitive substring match, so a banword inside a longer word
    			// also matches, and each matching banword repeats the log and broadcast.
    			if (msg.contains(s) && !player.hasPermission(new Permission("IP.bypass"))) {
    				e.setCancelled(true);

    				AntibotMain.instance.writeLog("################################\n");
    				AntibotMain.instance.writeLog("Player: "+player.getName()+"\n");
    				AntibotMain.instance.writeLog("MSG: "+msg+"\n");
    				AntibotMain.instance.writeLog("################################\n");
    				AntibotMain.instance.HSpam.put( player.getName().toString(), true );
    				Bukkit.broadcastMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY + "The Player " + ChatColor.RED + player.getName().toString() + ChatColor.GRAY + " has been muted for spam!");
    			}
    		}

    	}
    	catch (Exception e1) {}
    }

    /**
     * This handler does not check MUTEFORSPAM and never writes to HSpam, so banwords are cancelled
     * and logged even when muting is off, and a message muted above is logged twice.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerEventLanguageLog(AsyncPlayerChatEvent e) {

    	try {
    		Player player = e.getPlayer();
    		String msg = e.getMessage();
    		for (String s : AntibotMain.config.getStringList("BANWORD")){
    			if (msg.contains(s) && !player.hasPermission(new Permission("IP.bypass"))) {
    				e.setCancelled(true);

    				AntibotMain.instance.writeLog("################################\n");
    				AntibotMain.instance.writeLog("Player: "+player.getName()+"\n");
    				AntibotMain.instance.writeLog("MSG: "+msg+"\n");
    				AntibotMain.instance.writeLog("################################\n");

    			}
    		}

    	}
    	catch (Exception e1) {}
    }

    /**
     * This is the same IP test as onPlayerChat but without the MUTEFORSPAM check or a mute, so
     * messages containing an address are still cancelled and logged when the flag is off.
     */
    @EventHandler
    public void onPlayerChatStop(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("IP.bypass")) {
            return;
        }
        String message = event.getMessage();
        String[] wordsInMessage = message.split(" ");
        for (int i = 0; i < wordsInMessage.length; i++) {
            try {
            	 InetAddresses.forString(wordsInMessage[i]);
                 event.setCancelled(true);

                 AntibotMain.instance.writeLog("################################\n");
                 AntibotMain.instance.writeLog("Player: "+player.getName()+"\n");
                 AntibotMain.instance.writeLog("MSG: "+message+"\n");
                 AntibotMain.instance.writeLog("################################\n");
            } catch (Exception e) {

            }
        }
    }

    @EventHandler
    public void onPlayerChatMute(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Only the presence of the name matters; the stored value is never read, so a mute lasts
        // until the entry is removed elsewhere.
        if (AntibotMain.instance.HSpam.containsKey(player.getName().toString())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.GOLD + "[AntiBotUltra] " + ChatColor.RED + AntibotMain.config.getString("MUTEMESSAGE"));
        }
    }
}
