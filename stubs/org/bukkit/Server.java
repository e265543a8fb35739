// Stand-in for the Bukkit API (not the real one): only what SMTPEmail calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Player getPlayer(UUID id);

    BukkitScheduler getScheduler();
}
