// Stand-in for the Bukkit API (not the real one): only what SMTPEmail calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();
}
