// Stand-in for the Bukkit API: a plug-in's main class. Its configuration is
// plugins/<name>/config.yml over the defaults in the plug-in's own config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

	private Server server;
	private String name;
	private ClassLoader loader;
	private FileConfiguration config;

	public final void init(Server server, String name, ClassLoader loader) {
		this.server = server;
		this.name = name;
		this.loader = loader;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		try {
			config = new FileConfiguration(configFile(), loader.getResource("config.yml"));
		} catch (IOException e) {
			// A read failure throws here, unlike Bukkit, which logs it and carries on with an
			// empty configuration.
			throw new IllegalStateException("cannot read " + configFile(), e);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File configFile() {
		return new File(new File("plugins", name), "config.yml");
	}
}
