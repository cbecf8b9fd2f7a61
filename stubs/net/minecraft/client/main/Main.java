// Stand-in for the Minecraft client's game: reads the player's actions, one a line, and drives the client as the
// game would, firing Fabric API's events where the game does. Started by the loader stand-in (Knot). Packets
// arrive on a network thread; the tasks handed to the client thread run after each action and during a wait.
// Actions: connect, footer <text>, msg <text>, chat <body>[ | <content the server set>], /<command>, tick [n],
// focus on|off, pause on|off, wait <ms>, modmenu, modmenu <setting> <value>, disconnect.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2772;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_7438;
import net.minecraft.class_7439;
import net.minecraft.class_746;

public final class Main {
	public static void run(Path gameDir, Map<String, List<String>> entrypoints, BufferedReader in, PrintStream out) throws Exception {
		class_310 client = new class_310(gameDir.toFile(), out);
		// as Fabric's hook in the client's start: create the `client` entrypoints and call them
		for (String name : entrypoints.getOrDefault("client", List.of())) {
			((ClientModInitializer) create(name)).onInitializeClient();
		}
		FabricClientCommandSource source = new FabricClientCommandSource();
		CommandDispatcher<FabricClientCommandSource> dispatcher = null;
		ExecutorService network = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "Network");
			thread.setDaemon(true);
			return thread;
		});
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split(" ", 2);
			String argument = words.length > 1 ? words[1] : "";
			class_634 handler = client.networkHandler, connected = handler;
			if (handler == null && !words[0].matches("connect|wait|focus|pause|modmenu|")) {
				out.println("[client] not connected: " + line);
				continue;
			}
			switch (words[0]) {
				case "connect" -> {
					client.networkHandler = handler = new class_634();
					client.field_1687 = new Object();
					client.field_1724 = new class_746();
					dispatcher = new CommandDispatcher<>();
					ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
					ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);
				}
				case "footer" -> receive(network, () -> connected.method_11105(new class_2772(class_2561.method_43470(argument))));
				case "msg" -> receive(network, () -> connected.method_43596(new class_7439(class_2561.method_43470(argument))));
				case "chat" -> {
					String[] parts = argument.split(" \\| ", 2);
					class_2561 content = parts.length > 1 ? class_2561.method_43470(parts[1]) : null;
					receive(network, () -> connected.method_43595(new class_7438(content, new class_7438.Body(parts[0]))));
				}
				case "tick" -> {
					// Fires only the end-of-tick event, once per count, or once when no count is
					// given; Fabric API's START_CLIENT_TICK and the game's own tick work have no
					// counterpart here.
					for (int i = argument.isEmpty() ? 1 : Integer.parseInt(argument); i > 0; i--) {
						ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
					}
				}
				case "focus" -> client.windowFocused = argument.equals("on");
				case "pause" -> client.field_1755 = argument.equals("on") ? new class_433() : null;
				case "wait" -> client.runTasks(Long.parseLong(argument));
				case "modmenu" -> {
					for (String name : entrypoints.getOrDefault("modmenu", List.of())) {
						class_437 screen = ((ModMenuApi) create(name)).getModConfigScreenFactory().create(client.field_1755);
						String[] setting = argument.split(" ", 2);
						List<String> shown = setting.length == 2 ? List.of(screen.input(setting[0], setting[1])) : screen.lines();
						shown.forEach(shownLine -> out.println("[screen] " + shownLine));
					}
				}
				case "disconnect" -> {
					ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
					client.networkHandler = null;
					client.field_1687 = null;
					client.field_1724 = null;
					dispatcher = null;
				}
				case "" -> { }
				default -> {
					if (!line.startsWith("/")) {
						out.println("[client] unknown action: " + line);
					} else if (dispatcher.getRoot().getChild(line.substring(1).split(" ")[0]) != null) {
						try {
							dispatcher.execute(line.substring(1), source);
						} catch (CommandSyntaxException e) {
							source.sendError(class_2561.method_43470(e.getMessage()));
						}
					} else {
						handler.method_45731(line.substring(1));
					}
				}
			}
			client.runTasks(0);
		}
		network.shutdown();
	}

	private static void receive(ExecutorService network, Runnable handler) throws Exception {
		// Blocks until the network thread has run the handler, so any task it queued is already
		// waiting when the action's runTasks(0) runs; in the game, packets arrive on their own
		// thread without the client waiting for them.
		network.submit(handler).get();
	}

	private static Object create(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
