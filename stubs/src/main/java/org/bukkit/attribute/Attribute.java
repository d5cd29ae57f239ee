// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED, ATTACK_DAMAGE, ARMOR }
