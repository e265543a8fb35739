// Stand-in for the Bukkit API (not the real one): only what SMTPEmail and the stand-in host call.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Unlike Bukkit, skips the command's permission check and the usage message on a false
        // return.
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
