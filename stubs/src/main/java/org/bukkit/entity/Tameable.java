// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tamed);
    AnimalTamer getOwner();
    void setOwner(AnimalTamer owner);
}
