// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): shows a message in the player's chat.
package net.minecraft;

public class class_746 {
	public void method_7353(class_2561 message, boolean overlay) {
		// overlay is ignored; the game shows such a message above the hotbar, not in chat.
		class_310.method_1551().out.println("[chat] " + message.getString().replaceAll("§.", ""));
	}
}
