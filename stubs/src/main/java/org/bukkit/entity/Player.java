// Stand-in for the Bukkit API: a player known to the server, online or not. An op holds every
// permission; what a player is sent, and each change to it, the server prints.
package org.bukkit.entity;

import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender {

	private final Server server;
	private final String name;
	private boolean op;
	private boolean whitelisted;
	private boolean banned;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public Player getPlayer() {
		return this;
	}

	public boolean isOnline() {
		return Arrays.asList(server.getOnlinePlayers()).contains(this);
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean value) {
		op = value;
	}

	public boolean isWhitelisted() {
		return whitelisted;
	}

	public void setWhitelisted(boolean value) {
		whitelisted = value;
		server.show("server", name + (value ? " whitelisted" : " off the whitelist"));
	}

	/**
	 * Every permission name gives the op flag in this stub, unlike Bukkit, which also applies
	 * permission defaults and attachments.
	 */
	public boolean hasPermission(String permission) {
		return op;
	}

	public boolean hasPermission(Permission permission) {
		return hasPermission(permission.getName());
	}

	public void kickPlayer(String message) {
		server.kick(this, message);
	}

	public boolean isBanned() {
		return banned;
	}

	public void setBanned(boolean value) {
		banned = value;
		server.show("server", name + (value ? " banned" : " unbanned"));
	}

	public void setPlayerListName(String listName) {
		server.show("server", "list name of " + name + " set to " + listName);
	}

	public void sendMessage(String message) {
		server.show("to " + name, message);
	}
}
