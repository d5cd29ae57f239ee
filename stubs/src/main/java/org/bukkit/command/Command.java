// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "";
    /**
     * Usage starts empty here, unlike Bukkit, where a new command's usage starts as "/" followed
     * by its name.
     */
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }
}
