// Stand-in for Fabric API's FabricClientCommandSource: a client command's answers go to the player's chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
	public void sendFeedback(class_2561 message) {
		class_310.method_1551().field_1724.method_7353(message, false);
	}

	/** The game shows errors in red; the plain stand-in shows them like any answer. */
	public void sendError(class_2561 message) {
		sendFeedback(message);
	}
}
