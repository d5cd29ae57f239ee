// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, Entity source);
    @Deprecated double getMaxHealth();
}
