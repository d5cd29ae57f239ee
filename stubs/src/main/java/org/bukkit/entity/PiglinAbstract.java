// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

public interface PiglinAbstract extends Monster {
    boolean isImmuneToZombification();
    void setImmuneToZombification(boolean immune);
}
