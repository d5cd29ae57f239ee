// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

/** Sounds print nothing on the stand-in. */
public enum Sound { BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDER_DRAGON_GROWL, ENTITY_PLAYER_ATTACK_STRONG, ENTITY_PLAYER_LEVELUP, ENTITY_WITHER_SPAWN, UI_BUTTON_CLICK, UI_TOAST_CHALLENGE_COMPLETE }
