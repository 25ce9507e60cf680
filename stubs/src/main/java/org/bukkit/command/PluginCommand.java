// Stand-in for Paper's PluginCommand: a command that plugin.yml declares, run by its executor and
// completed by its tab completer, both the owning plug-in until it sets others. Not Paper's code.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.executor = owner;
        this.tabCompleter = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    // The label is what the sender typed: the name or an alias.
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> offers = tabCompleter.onTabComplete(sender, this, label, args);
        return offers == null ? List.of() : offers;
    }
}
