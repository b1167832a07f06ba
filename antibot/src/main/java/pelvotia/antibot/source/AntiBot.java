/*
 * Listens to player login and join events. It counts the logins of players who are not
 * whitelisted, in the shared Hbot map under the key LoginCount. It can reject a login whose
 * address a remote proxy lookup flags, and it sends join messages controlled by the CHECKPROXY and
 * WELCOMEMSG config flags. All state is read through AntibotMain.instance and AntibotMain.config,
 * so both must be set before any event arrives. The LOWEST-priority proxy check runs before the
 * HIGH-priority counter on the same login, and the counter still counts a login the check has
 * disallowed.
 */
package pelvotia.antibot.source;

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

public class AntiBot implements Listener{

        String login = "LoginCount";
		AntibotMain plugin;
		
		@EventHandler(priority = EventPriority.HIGH)
	    public void onPlayerLogin(PlayerLoginEvent e)
	    {
            Player p = e.getPlayer();
            
            // Whitelisted players are skipped; for anyone else a stored count of 4 becomes 5.
            if(!p.isWhitelisted()) {
            	// The key must already hold a value, because the result is unboxed to int.
            	int value = AntibotMain.instance.Hbot.get("LoginCount");
	            AntibotMain.instance.Hbot.put("LoginCount", value +1);
            }
	    }
		
		@EventHandler(priority = EventPriority.LOWEST)
        public void onLogin(PlayerLoginEvent event) {
        	Player p = event.getPlayer();

            if(AntibotMain.config.getBoolean("CHECKPROXY")== true){

                try
                {
                	// This is a blocking HTTP request made inside the login event, so each login
                	// waits on the remote reply, for at most the timeouts below; a login whose
                	// lookup times out is let through.
                	String url = "http://botscout.com/test/?ip=" + event.getAddress().getHostAddress();
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    Scanner scanner = new Scanner(connection.getInputStream());
                    // findInLine searches only up to the first line break of the reply, so a Y
                    // anywhere on that first line is enough to refuse the login.
                    if (scanner.findInLine("Y") != null)
                    {
                    	
                    	 // The player sees this text in red as the reason the login was refused.
                    	 event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + "You are using a proxy!");
            			 p.setWhitelisted(false);
                    }
                   
                    
                    
                    scanner.close();
                }
                
                catch (MalformedURLException e){}catch (IOException e) {}
            }
        }
		
		 @EventHandler(priority = EventPriority.HIGH)
		    public void onPlayerJoinProxy(PlayerJoinEvent e)
		    {
			  try
		        {
		            if (AntibotMain.config.getBoolean("CHECKPROXY")){
		                Player p = e.getPlayer();

		                // Only operators get the notice; other joining players see nothing from
		                // this handler.
		                if (p.isOp())
		                {
		                	p.sendMessage(ChatColor.GOLD + "--------------------------------------");
		                    p.sendMessage(ChatColor.GOLD + "[AntiBotUltra] " + ChatColor.GREEN + "CHECKPROXY is enabled, this increases the protection, but can cause some lag!");
		                    p.sendMessage(ChatColor.GOLD + "--------------------------------------");
		                }
		            }
		        }
		        catch (Exception e1) {}
		    }
		 
		 @EventHandler(priority = EventPriority.HIGH)
		    public void onPlayerJoin(PlayerJoinEvent e)
		    {
		       	try
		            {
		                // When the flag is set, every joining player gets the banner, operators
		                // included, on top of any proxy notice.
		                if (AntibotMain.config.getBoolean("WELCOMEMSG"))
		                {
		                    Player p = e.getPlayer();
		 
		                    p.sendMessage(ChatColor.GOLD + "--------------------------------------");
		                    p.sendMessage(ChatColor.GREEN + "This server is protected by" + ChatColor.GOLD + " [AntiBotUltra] ");
		                    p.sendMessage(ChatColor.GOLD + "--------------------------------------");
		                }
		            }
		            catch (Exception e1) {}
		    }
		 
}
