// Stand-in for the server API: a player tries to move.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {

    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
