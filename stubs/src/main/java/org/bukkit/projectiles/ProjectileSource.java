// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> type);
}
