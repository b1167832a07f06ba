/*
 * Plugin entry point. onEnable publishes the static instance and config that the listeners read,
 * seeds the shared maps, registers the four listeners and starts a timer every 100 ticks that
 * reads the login counter. When the count exceeds SENSIBILITY, it turns the server whitelist on,
 * appends an entry to the attack log and sets the "white" flag. 2000 ticks later it resets the
 * counter, and 3000 ticks later it either lifts the whitelist or clears the flag so a new cycle
 * can start. Commands set SENSIBILITY and toggle maintenance mode.
 */
package pelvotia.antibotultra.light.source;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

	/**
	 * These are assigned at the start of onEnable, before any listener is registered, because
	 * every listener reads them statically.
	 */
	public static Main instance;
	public static FileConfiguration config;
	public FileWriter writer;
	public FileReader reader;
	public File log;

	protected Logger logger;

	public HashMap<String, Integer> Hbot = new HashMap<String, Integer>();

	/**
	 * "white" is true while a lockdown is pending, which stops the timer from starting a second
	 * one.
	 */
	public HashMap<String, Boolean> AntiWhite = new HashMap<String, Boolean>();

	public HashMap<String, Boolean> Maintenance = new HashMap<String, Boolean>();

	@Override
	public void onEnable() {

		instance = this;
		config = getConfig();

		config.options().copyDefaults(true);

		Runtime runtime = Runtime.getRuntime();
		// This converts bytes to MiB: a 2 GiB heap gives 2048, which is below 4000, so CHECKPROXY
		// is forced off and saved.
		long maxMemory = runtime.maxMemory() / 1048576L;

		if (maxMemory < 4000 && config.getBoolean("CHECKPROXY") == true) {

			config.set("CHECKPROXY", false);
			System.out.println("[AntiBotUltra] Sorry, you can't use CHECKPROXY you ram is < 4000 MB");
			saveConfig();

		}

		AntiWhite.put("white", false);
		Maintenance.put("value", false);
		// The counter must exist before Counter increments it or the timer reads it.
		Hbot.put("LoginCount", 1);

		saveConfig();

		System.out.println("[AntiBotUltra] This server is protected!");

		getServer().getPluginManager().registerEvents(new Counter(), this);
		getServer().getPluginManager().registerEvents(new AutoWhite(), this);
		getServer().getPluginManager().registerEvents(new Maintenance(), this);
		getServer().getPluginManager().registerEvents(new CheckProxy(), this);

		// The timer waits 100 ticks before its first run and then repeats every 100 ticks (5 s at
		// 20 ticks per second), so the counter measures logins per window.
		getServer().getScheduler().runTaskTimer(this, new Runnable() {

			@SuppressWarnings("deprecation")

			public void run() {

				// With SENSIBILITY 10, a count of 9 resets the window, a count of exactly 10
				// matches neither branch and keeps accumulating, and 11 starts a lockdown.
				if (Hbot.get("LoginCount") < config.getInt("SENSIBILITY"))

					Hbot.put("LoginCount", 0);

				else if (Hbot.get("LoginCount") > config.getInt("SENSIBILITY")

						&& AntiWhite.get("white") == false) {

					Bukkit.setWhitelist(true);

					instance.writeLogAttack("################################\n");

					Calendar currentDate = Calendar.getInstance();

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");

					String dateNow = formatter.format(currentDate.getTime());

					instance.writeLogAttack("The server was attacked at " + dateNow + "\n");

					instance.writeLogAttack("################################\n");

					AntiWhite.put("white", true);

					Hbot.put("LoginCount", 0);

					for (Player player : Bukkit.getOnlinePlayers()) {

						if (player.hasPermission(new Permission("Antibot.spy")))

							player.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY
									+ "Bot attack detected," + ChatColor.RED + " WHITELIST ON");

					}

					// After 2000 ticks the counter resets, so the later check counts only logins
					// from then on.
					getServer().getScheduler().runTaskLater(instance, new Runnable() {

						// C'è da analizare la situazione per un po di macro secondi
						public void run() {

							Hbot.put("LoginCount", 0);

							for (Player player : Bukkit.getOnlinePlayers()) {

								if (player.hasPermission(new Permission("Antibot.spy")))

									player.sendMessage(
											ChatColor.RED + "[AntiBotUltra] " + ChatColor.YELLOW + "Analize...");

							}

						}

					}, 2000L);

					// When this runs, a count below SENSIBILITY lifts the whitelist and clears the
					// flag. Otherwise the whitelist stays on and only the flag clears, letting the
					// timer start another cycle if the count is still above the threshold.
					getServer().getScheduler().runTaskLater(instance, new Runnable() {

						public void run() {

							if (Hbot.get("LoginCount") < config.getInt("SENSIBILITY")) {

								Bukkit.setWhitelist(false);

								AntiWhite.put("white", false);

								Hbot.put("LoginCount", 0);

								for (Player player : Bukkit.getOnlinePlayers()) {

									if (player.hasPermission(new Permission("Antibot.spy")))

										player.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GRAY
												+ "Bot attack finished," + ChatColor.GREEN + " WHITELIST OFF");

								}

							}

							else {

								for (Player player : Bukkit.getOnlinePlayers()) {

									if (player.hasPermission(new Permission("Antibot.spy"))) {

										player.sendMessage(ChatColor.RED + "[AntiBotUltra] " + ChatColor.GREEN
												+ "Bot attack persist, restart counter...");

									}

								}

								AntiWhite.put("white", false);

							}

						}

					}, 3000L);

				}

			}

		}, 100, 100);

	}

	/**
	 * Each call opens the file, appends and closes it again. The path is relative to the server's
	 * working directory, and write errors are ignored.
	 */
	public void writeLogAttack(String text) {

		log = new File("AntiBotUltraAttack.log");

		try {

			writer = new FileWriter(log, true);

			writer.write(text);

			writer.flush();

			writer.close();

		} catch (IOException e) {

		}

	}

	public void onDisable() {

	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		CommandSender player = sender;

		// If the sender lacks the permission, nothing happens except returning true, so no message
		// is sent.
		if (cmd.getName().equalsIgnoreCase("sensibility") && player.hasPermission(new Permission("Antibot.sensibility"))) {

			// Two or more arguments fall through both branches and do nothing.
			if (args.length == 0) {

				player.sendMessage(ChatColor.RED + "/sensibility <Integer>");

			}

			else if (args.length == 1) {

				String arg = args[0].toString();
				int sensibility;

				try {

					sensibility = Integer.parseInt(arg);

				} catch (NumberFormatException e) {

					player.sendMessage(ChatColor.RED + "/sensibility <Integer>");
					return true;

				}

				// Any integer is accepted, including zero or a negative number; the timer reads
				// the value on every run, so the change applies at its next run.
				config.set("SENSIBILITY", sensibility);

				saveConfig();

				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Sensibility set to " + ChatColor.GOLD + sensibility);

			}

		}

		else if (cmd.getName().equalsIgnoreCase("maintenance") && player.hasPermission(new Permission("Antibot.maintenance"))) {

			Player[] players = Bukkit.getServer().getOnlinePlayers();

			if (!config.getBoolean("MAINTENANCEMODE")) {

				Maintenance.put("value", true);
				config.set("MAINTENANCEMODE", true);
				saveConfig();

				for (int i = 0; i < players.length; i++) {

					if (!players[i].isOp()) {

						// Operators stay online; new logins are then refused by the Maintenance
						// listener.
						players[i].kickPlayer(ChatColor.GOLD + config.getString("MAINTENANCEMSG"));

					}

				}

				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Maintenance Mode " + ChatColor.GOLD + "On");

			}

			else if (config.getBoolean("MAINTENANCEMODE")) {

				Maintenance.put("value", false);
				config.set("MAINTENANCEMODE", false);
				saveConfig();

				player.sendMessage(ChatColor.GREEN + "[AntiBotUltra] Maintenance Mode " + ChatColor.GOLD + "Off");

			}

		}

		// Returning true for every command means Bukkit never prints its usage text.
		return true;

	}

}
