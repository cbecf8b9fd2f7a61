// Stand-in for Minecraft's GameMessageS2CPacket (intermediary class_7439): a message from the server.
package net.minecraft;

/**
 * No overlay flag; the game's packet also carries one.
 */
public record class_7439(class_2561 comp_763) {
}
