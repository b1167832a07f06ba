// Stand-in for the Bukkit API: a player is kicked; a blank leave message is not shown.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {

	private String leaveMessage;

	public PlayerKickEvent(Player player, String leaveMessage) {
		super(player);
		this.leaveMessage = leaveMessage;
	}

	public String getLeaveMessage() {
		return leaveMessage;
	}

	public void setLeaveMessage(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}
}
