// Stand-in for a Bukkit server (no registry serves one). It keeps players by name, ops, the
// whitelist and bans, loads one plug-in, fires the events of each login, join, chat, move, quit
// and kick around it, and prints what players are sent and what changes, colour codes removed.
package org.bukkit;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final PrintStream out;
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<Player> online = new ArrayList<Player>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private boolean whitelist;
	private JavaPlugin plugin;
	private Set<String> commands;

	public Server(PrintStream out) {
		this.out = out;
		Bukkit.server = this;
	}

	/** Reads plugin.yml from the loader, then creates and enables its main class. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = ((Map<String, Object>) description.get("commands")).keySet();
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, (String) description.get("name"), loader);
		plugin.onEnable();
		return plugin;
	}

	public Player player(String name) {
		Player player = players.get(name);
		if (player == null) {
			player = new Player(this, name);
			players.put(name, player);
		}
		return player;
	}

	public Player[] getOnlinePlayers() {
		return online.toArray(new Player[0]);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return new CommandSender() {
			public void sendMessage(String message) {
				show("console", message);
			}

			public boolean hasPermission(Permission permission) {
				return true;
			}
		};
	}

	public void setWhitelist(boolean value) {
		whitelist = value;
		show("server", "whitelist " + (value ? "on" : "off"));
	}

	public void broadcastMessage(String message) {
		if (message != null && !message.isEmpty()) {
			show("broadcast", message);
		}
	}

	public void show(String who, String message) {
		out.println(who + ": " + message.replaceAll("\u00a7.", ""));
	}

	/** Runs the server's own ban command, or a command that the plug-in declares. */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		// Only a one-word ban is built in here, and it just sets the flag without disconnecting an
		// online player, unlike the server's own ban command, which also kicks them.
		if (words[0].equalsIgnoreCase("ban") && args.length == 1) {
			player(args[0]).setBanned(true);
			return true;
		}
		// Commands are matched only by the names under commands in plugin.yml; aliases are ignored
		// in this stub, unlike Bukkit.
		if (!commands.contains(words[0].toLowerCase())) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		return plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], args);
	}

	public void login(String name, String address) throws UnknownHostException {
		Player player = player(name);
		PlayerLoginEvent login = new PlayerLoginEvent(player, InetAddress.getByName(address));
		if (player.isBanned()) {
			login.disallow(PlayerLoginEvent.Result.KICK_OTHER, "You are banned from this server!");
		} else if (whitelist && !player.isWhitelisted()) {
			login.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, "You are not white-listed on this server!");
		}
		pluginManager.callEvent(login);
		if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			show("refused " + name, login.getKickMessage());
			return;
		}
		online.add(player);
		PlayerJoinEvent join = new PlayerJoinEvent(player, name + " joined the game");
		pluginManager.callEvent(join);
		broadcastMessage(join.getJoinMessage());
	}

	public void chat(String name, String message) {
		AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player(name), message);
		pluginManager.callEvent(chat);
		if (!chat.isCancelled()) {
			broadcastMessage("<" + name + "> " + message);
		}
	}

	public void move(String name) {
		pluginManager.callEvent(new PlayerMoveEvent(player(name)));
	}

	public void quit(String name) {
		Player player = player(name);
		if (online.remove(player)) {
			PlayerQuitEvent quit = new PlayerQuitEvent(player, name + " left the game");
			pluginManager.callEvent(quit);
			broadcastMessage(quit.getQuitMessage());
		}
	}

	public void kick(Player player, String reason) {
		if (online.remove(player)) {
			PlayerKickEvent kick = new PlayerKickEvent(player, player.getName() + " left the game");
			pluginManager.callEvent(kick);
			show("kick " + player.getName(), reason);
			broadcastMessage(kick.getLeaveMessage());
		}
	}
}
