// Stand-in for Minecraft's PlayerListHeaderS2CPacket (intermediary class_2772): the tab list's footer.
package net.minecraft;

/**
 * Footer only; the game's packet also carries the header.
 */
public record class_2772(class_2561 comp_2283) {
}
