// Stand-in for the Bukkit API (not the real one): only what SMTPEmail calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
