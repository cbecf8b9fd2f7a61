// Stand-in for Fabric API's ClientSendMessageEvents: COMMAND, fired for each command sent to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
	public static final Event<Command> COMMAND = new Event<>(listeners -> command -> listeners.forEach(l -> l.onSendCommand(command)));

	@FunctionalInterface
	public interface Command {
		void onSendCommand(String command);
	}
}
