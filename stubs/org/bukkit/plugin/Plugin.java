// Stand-in for the Bukkit API (not the real one): SMTPEmail only hands it to the scheduler.
package org.bukkit.plugin;

public interface Plugin {
}
