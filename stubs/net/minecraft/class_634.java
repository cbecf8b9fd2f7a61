// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the packets the mod's mixins hook
// and the commands sent to the server. Sending a command fires Fabric API's COMMAND event, as Fabric API's own
// hook in the game does. Packets arrive on the network thread: each handler first hands itself to the client
// thread and stops there, as the game's handlers do.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
	private class_2561 footer;

	public void method_45731(String command) {
		class_310.method_1551().out.println("[to server] /" + command);
		// Fabric API first runs ALLOW_COMMAND and MODIFY_COMMAND; this stub fires COMMAND alone.
		ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
	}

	public void method_43596(class_7439 packet) {
		if (handedToClientThread(() -> method_43596(packet))) return;
		showInChat(packet.comp_763());
	}

	public void method_43595(class_7438 packet) {
		if (handedToClientThread(() -> method_43595(packet))) return;
		showInChat(packet.comp_1103() != null ? packet.comp_1103() : class_2561.method_43470(packet.comp_1102().comp_1090()));
	}

	public void method_11105(class_2772 packet) {
		if (handedToClientThread(() -> method_11105(packet))) return;
		footer = packet.comp_2283();
	}

	private void showInChat(class_2561 message) {
		class_310.method_1551().field_1724.method_7353(message, false);
	}

	private static boolean handedToClientThread(Runnable handler) {
		class_310 client = class_310.method_1551();
		if (client.method_18854()) return false;
		client.execute(handler);
		return true;
	}
}
