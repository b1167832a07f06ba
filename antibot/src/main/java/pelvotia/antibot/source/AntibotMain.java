/*
 * Bukkit plugin entry point that keeps a login counter, checks it every 100 ticks and turns the
 * server whitelist on when the count in one window exceeds the configured SENSIBILITY, logging the
 * attack to a file and telling holders of Antibot.spy. Two delayed tasks then reset the counter
 * and, 3000 ticks after the lockdown began, either lift the whitelist or leave it on and re-arm
 * detection. State is shared through the static instance and config fields and through public maps
 * keyed by fixed strings or player names. onEnable must run first, since it sets both statics and
 * the map entries the timer reads. Commands change the threshold, unmute players, reload the
 * config and toggle maintenance mode.
 */
package pelvotia.antibot.source;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class AntibotMain extends JavaPlugin{
	
	/**
	 * Set in onEnable; listeners and scheduled tasks reach the plugin through this, so it is null
	 * until the plugin is enabled.
	 */
	public static AntibotMain instance;
	/**
	 * Replaced on /abureload, so code that needs current settings must read this field each time
	 * rather than keep its own reference.
	 */
	public static FileConfiguration config;
	public FileWriter writer;
	public FileReader reader;
	public File log;
	protected Logger logger;
	//Hash Map
	public HashMap<String, Integer> Hbot = new HashMap<String,Integer>();
	public HashMap<String, Player> HPlayer = new HashMap<String,Player>();
	/**
	 * Holds one key, white, which is true while a lockdown runs and keeps the timer from starting
	 * another.
	 */
	public HashMap<String, Boolean> AntiWhite = new HashMap<String,Boolean>();
	public HashMap<String, Boolean> Maintenance = new HashMap<String, Boolean>();
	/**
	 * Player name to true once that player has moved; filled and emptied by ClearJoin.
	 */
	public HashMap<String, Boolean> HClearLogin = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> Update = new HashMap<String, Boolean>();
	/**
	 * Keyed by player name; /unmute removes the entry for a name.
	 */
	public ConcurrentHashMap<String, Boolean> HSpam = new ConcurrentHashMap<String, Boolean>();
	
	public void onEnable(){
		instance = this;
		config = this.getConfig();
		// With copyDefaults on, the saveConfig call below writes any default keys missing from
		// config.yml to disk.
		config.options().copyDefaults(true);
		//DEFAULT VALUES
		AntiWhite.put("white", false);
		Maintenance.put("value", false);
		// The counter starts at 1, so with a SENSIBILITY above 1 the first timer run clears it.
		Hbot.put("LoginCount", 1);
		this.saveConfig();
		System.out.println("[AntiBotUltra] This server is protected!");
		this.getServer().getPluginManager().registerEvents(new AntiBot(), this);
		this.getServer().getPluginManager().registerEvents(new AntiSpamJoin(), this);
		this.getServer().getPluginManager().registerEvents(new AutoWhite(), this);
		this.getServer().getPluginManager().registerEvents(new ClearJoin(), this);
		this.getServer().getPluginManager().registerEvents(new Maintenance(), this);
		this.getServer().getPluginManager().registerEvents(new SecretName(), this);
		//Verify is BOT attack
			this.getServer().getScheduler().runTaskTimer(this, new Runnable(){
			// Runs every 100 ticks (about 5 seconds at 20 ticks per second) on the main thread. A
			// count below SENSIBILITY is cleared. A count above it with no lockdown running starts
			// one. A count exactly equal to SENSIBILITY matches neither branch and carries into
			// the next window.
			@Override
			public void run() {
				//Current attack
				if(Hbot.get("LoginCount") < config.getInt("SENSIBILITY")){
					Hbot.put("LoginCount", 0);
				}
				else if(Hbot.get("LoginCount") > config.getInt("SENSIBILITY") && AntiWhite.get("white") == false){
					Bukkit.setWhitelist(true);
					instance.writeLogAttack("################################\n");
					Calendar currentDate = Calendar.getInstance();
					SimpleDateFormat formatter= new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
					String dateNow = formatter.format(currentDate.getTime());
					instance.writeLogAttack("The server was attacked at " + dateNow + "\n");
					instance.writeLogAttack("################################\n");
					// While white is true the timer skips this branch, so windows at or above
					// SENSIBILITY are not cleared and keep adding up until the 2000-tick reset.
					AntiWhite.put("white", true);
					Hbot.put("LoginCount", 0);
					for (Player online : Bukkit.getOnlinePlayers()) {
						if(online.hasPermission(new Permission("Antibot.spy"))){
							online.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY + "Bot attack detected," + ChatColor.RED + " WHITELIST ON");
						}
					}
					//Analyzing the incoming data
					//If the connection continues or decreases
					getServer().getScheduler().runTaskLater(instance, new Runnable(){
						// Runs 2000 ticks (about 100 seconds) after the lockdown starts; zeroing
						// here means the check at 3000 ticks sees only logins counted since then
						// that the timer has not cleared.
						public void run() {
							Hbot.put("LoginCount", 0);
							for (Player online : Bukkit.getOnlinePlayers()) {
								if(online.hasPermission(new Permission("Antibot.spy"))){
										online.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.YELLOW + "Analize...");
								}
							}
						}
				}, 2000L);
			
					getServer().getScheduler().runTaskLater(instance, new Runnable(){
						// Runs 3000 ticks (about 150 seconds) after the lockdown starts.
						public void run() {
						
						//Verify whether the bot attack continues
						if(Hbot.get("LoginCount") < config.getInt("SENSIBILITY")){
							//Makes no more attacks
							Bukkit.setWhitelist(false);
							AntiWhite.put("white", false);
							Hbot.put("LoginCount", 0);
							for (Player online : Bukkit.getOnlinePlayers()) {
								if(online.hasPermission(new Permission("Antibot.spy"))){
										online.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY + "Bot attack finished," + ChatColor.GREEN + " WHITELIST OFF");
								}
							}
						}
						
						else{
							//Is still running
							for (Player online : Bukkit.getOnlinePlayers()) {
								if(online.hasPermission(new Permission("Antibot.spy"))){
										online.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GREEN + "Bot attack persist, restart counter...");
										}
									}
								// The whitelist stays on and the counter is not reset here;
								// clearing the flag lets the next timer run that sees a count
								// above SENSIBILITY start a new lockdown, with a new log entry and
								// new delayed checks.
								AntiWhite.put("white", false);
						}
					}
				}, 3000L);
				}
				}
			}, 100L, 100L);
}
	/**
	 * Appends to AntiBotUltraAntiSpam.log in the server's working directory, opening and closing
	 * the file on each call; synchronized because the log and writer fields are shared with
	 * writeLogAttack. An IOException is dropped and the text is lost.
	 */
	public synchronized void writeLog(String s){
		log = new File("AntiBotUltraAntiSpam.log");
		try {
			writer = new FileWriter(log, true);
			writer.write(s);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			
		}
	}
	/**
	 * Same as writeLog but for AntiBotUltraAttack.log; the timer calls it three times per
	 * lockdown, each line a separate append.
	 */
	public synchronized void writeLogAttack(String s){
		log = new File("AntiBotUltraAttack.log");
		try {
			writer = new FileWriter(log, true);
			writer.write(s);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			
		}
	}
	/**
	 * Always returns true, so Bukkit never prints a usage line; a sender without the needed
	 * permission falls through every branch and gets no reply.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		CommandSender player = sender;
		//Configuration sensibility
		if(cmd.getName().equalsIgnoreCase("sensibility") && player.hasPermission(new Permission("Antibot.sensibility"))){
			if(args.length == 0){
				player.sendMessage(ChatColor.RED + "/sensibility <off,low,medium,high>");
			}
			else if(args.length == 1){
				String s = args[0].toString();
				//Low
				if(s.contains("low")){
					AntibotMain.config.set("SENSIBILITY", 4);
					instance.saveConfig();
					player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Sensibility set to " + ChatColor.GOLD + s);
				}
				//Medium
				else if(s.contains("medium")){
					AntibotMain.config.set("SENSIBILITY", 3);
					instance.saveConfig();
					player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Sensibility set to " + ChatColor.GOLD + s);
				}
				//High
				else if(s.contains("high")){
					AntibotMain.config.set("SENSIBILITY", 2);
					instance.saveConfig();
					player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Sensibility set to " + ChatColor.GOLD + s);
				}
				//OFF
				else if(s.contains("off")){
					// With 100 a window needs more than 100 counted logins before a lockdown
					// starts.
					AntibotMain.config.set("SENSIBILITY", 100);
					instance.saveConfig();
					player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] " + ChatColor.GOLD + "OFF");
				}
			}
		}
		else if(cmd.getName().equalsIgnoreCase("manual") && player.hasPermission(new Permission("Antibot.sensibility"))){
			if(args.length == 0){
				player.sendMessage(ChatColor.RED + "/manual <Integer>");
			}
			else if(args.length == 1){
				String arg = args[0].toString();
				int sensibility;
				// The argument must parse as a decimal int and becomes the exact threshold;
				// anything else gets the usage.
				try{
					// Zero and negative values are accepted: with 0 one counted login in a window
					// starts a lockdown, and with a negative value an empty window does too.
					sensibility = Integer.parseInt(arg);
				}
				catch(NumberFormatException e){
					player.sendMessage(ChatColor.RED + "/manual <Integer>");
					return true;
				}
				AntibotMain.config.set("SENSIBILITY", sensibility);
				instance.saveConfig();
				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Sensibility set to " + ChatColor.GOLD + sensibility);
			}
		}
		//Manually unmute a player
		else if(cmd.getName().equalsIgnoreCase("unmute") && player.hasPermission(new Permission("Antibot.unmute"))){
			if(args.length == 0){
				player.sendMessage(ChatColor.RED + "/unmute <player>");
			}
			
			else if(args.length == 1){
				try{
					String name = args[0].toString();
					// Removing a name that is not muted changes nothing, yet the sender still sees
					// the confirmation; the name must match the map key exactly.
					instance.HSpam.remove(name);
					player.sendMessage(ChatColor.GREEN + "Player unmuted");
				}
				catch(Exception e){
					
				}
			}
		}
		else if(cmd.getName().equalsIgnoreCase("abureload") && player.hasPermission(new Permission("Antibot.reload"))){
			instance.reloadConfig();
			// After reloadConfig, getConfig returns a new object, so the static field is
			// reassigned or every reader would keep the old values.
			config = instance.getConfig();
			player.sendMessage(ChatColor.GOLD + "[AntiBotUltra] " + ChatColor.GREEN + "Configuration Reloaded!");
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("antibotultra")){
				// Needs no permission; prints a fixed banner.
				player.sendMessage(ChatColor.GOLD +"============[" + "AntiBotUltra" +  "]============");
				player.sendMessage(ChatColor.GOLD + "Author: " + ChatColor.RED + "Sample Dev");
				player.sendMessage(ChatColor.GOLD + "Version: " + ChatColor.RED + "6.4");
				player.sendMessage(ChatColor.GOLD + "Page: " + ChatColor.RED + "http://plugins.example/antibot-ultra/");			
				player.sendMessage(ChatColor.GOLD +"============[@@@@@@@@@]============");
			return true;
		}
		//Maintenance mode
		else if(cmd.getName().equalsIgnoreCase("maintenance") && player.hasPermission(new Permission("Antibot.maintenance"))){
			Player[] players = Bukkit.getServer().getOnlinePlayers();
			// The toggle reads the config key, not the Maintenance map, so a MAINTENANCEMODE value
			// edited in the file and reloaded decides which branch runs.
			if(config.getBoolean("MAINTENANCEMODE") == false){
				Maintenance.put("value", true);
				AntibotMain.config.set("MAINTENANCEMODE", true);
				instance.saveConfig();
				for (int i = 0;i < players.length; i++) {
					// Only operators stay online; new logins are checked by permission in the
					// Maintenance listener instead.
					if (players[i].isOp() == false){
						players[i].kickPlayer(ChatColor.GOLD + AntibotMain.config.getString("MAINTENANCEMSG"));
					}
				}
				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Maintenance Mode " + ChatColor.GOLD + "On");
				return true;
			}
			else if(config.getBoolean("MAINTENANCEMODE") == true){
				Maintenance.put("value", false);
				AntibotMain.config.set("MAINTENANCEMODE", false);
				// Turning maintenance off also clears ADMINDEFENSEMODE; turning it on leaves that
				// key unchanged.
				AntibotMain.config.set("ADMINDEFENSEMODE", false);
				instance.saveConfig();
				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Maintenance Mode " + ChatColor.GOLD + "Off");
			}
		}
		return true;
	}
	public void onDisable(){}
}
