// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client, with the player, world,
// screen, window focus and connection that the mod looks at. The stand-in client (client.main.Main) drives it.
package net.minecraft;

import java.io.File;
import java.io.PrintStream;

public class class_310 {
	private static class_310 instance;

	/** The game directory. */
	public final File field_1697;
	/** Where the stand-in shows the chat and the commands sent to the server. */
	public final PrintStream out;
	public class_746 field_1724;
	public Object field_1687;
	public class_437 field_1755;
	public class_634 networkHandler;
	public boolean windowFocused = true;

	public class_310(File gameDir, PrintStream out) {
		this.field_1697 = gameDir;
		this.out = out;
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	/** The stand-in only joins remote servers. */
	public boolean method_1496() {
		return false;
	}

	public boolean method_1569() {
		return windowFocused;
	}
}
