// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

/** Particles print nothing on the stand-in. */
public enum Particle { COMPOSTER, DAMAGE_INDICATOR, DRAGON_BREATH, ENCHANT, END, END_ROD, EXPLOSION, FLAME, HAPPY_VILLAGER, NAUTILUS, PORTAL, SCULK_SOUL, SONIC_BOOM, SPORE_BLOSSOM_AIR, TOTEM_OF_UNDYING }
