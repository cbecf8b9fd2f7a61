// Stand-in for Minecraft's ChatMessageS2CPacket (intermediary class_7438): a player's chat message, its
// unsigned content (comp_1103) and its signed body (comp_1102) with the body's text (comp_1090).
package net.minecraft;

/**
 * The game's packet also carries the sender, signature, filter mask and message type.
 */
public record class_7438(class_2561 comp_1103, class_7438.Body comp_1102) {
	public record Body(String comp_1090) {
	}
}
