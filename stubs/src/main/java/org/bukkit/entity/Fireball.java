// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    float getYield();
    void setYield(float yield);
    boolean isIncendiary();
    void setIsIncendiary(boolean incendiary);
}
