// Stand-in for the Bukkit API: the colours the plug-ins use, each read as '§' and its code.
package org.bukkit;

/**
 * Only six of Bukkit's colours exist in this stub.
 */
public enum ChatColor {
	RED('c'), GOLD('6'), GREEN('a'), GRAY('7'), YELLOW('e'), BLUE('9');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
