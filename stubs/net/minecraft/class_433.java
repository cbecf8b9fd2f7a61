// Stand-in for Minecraft's GameMenuScreen (intermediary class_433), the menu that pauses the game.
package net.minecraft;

/**
 * Empty here; the game's menu adds its buttons when it opens.
 */
public class class_433 extends class_437 {
}
