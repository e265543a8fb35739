// Stand-in for the Bukkit API (not the real one): only what SMTPEmail and the stand-in host call.
package org.bukkit.command;

public abstract class Command {

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
