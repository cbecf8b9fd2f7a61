// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client, with the player, world,
// screen, window focus and connection that the mod looks at. The stand-in client (client.main.Main) drives it.
// As the game's client, it is the executor of its own thread: tasks handed to it from other threads wait there.
package net.minecraft;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class class_310 implements Executor {
	private static class_310 instance;
	private final Thread thread = Thread.currentThread();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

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

	/** Whether the caller is on the client's thread. */
	public boolean method_18854() {
		return Thread.currentThread() == thread;
	}

	@Override
	public void execute(Runnable task) {
		if (method_18854()) {
			task.run();
		} else {
			tasks.add(task);
		}
	}

	/** Runs the tasks handed to the client thread, for the given time and then those still waiting. */
	public void runTasks(long millis) throws InterruptedException {
		long until = System.currentTimeMillis() + millis;
		for (Runnable task; (task = tasks.poll(Math.max(0, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
			task.run();
		}
	}
}
