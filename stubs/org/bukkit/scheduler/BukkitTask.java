// Stand-in for the Bukkit API (not the real one): SMTPEmail only receives it.
package org.bukkit.scheduler;

public interface BukkitTask {
}
