// Stand-in for Fabric Loader's launcher (Knot): reads fabric.mod.json, applies the mod's mixins with the real
// Mixin through MixinServiceKnot and a class loader of its own, and starts the stand-in client in that loader.
// Each launch has a fresh class loader, and so fresh game and mod state.
package net.fabricmc.loader.impl.launch.knot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Knot {
	public static void main(String[] args) throws Exception {
		Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : ".");
		launch(gameDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
	}

	/** Runs the client on the player's actions read from {@code in}, showing what the player sees on {@code out}. */
	public static void launch(Path gameDir, BufferedReader in, PrintStream out) throws Exception {
		Gson gson = new Gson();
		JsonObject mod;
		// Only one fabric.mod.json, the first on the class path, is read; Fabric Loader reads one
		// from every mod it finds.
		try (BufferedReader json = new BufferedReader(new InputStreamReader(Knot.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8))) {
			mod = gson.fromJson(json, JsonObject.class);
		}
		// Entrypoints are read as plain class-name strings; Fabric also accepts objects that name
		// a language adapter.
		Map<String, List<String>> entrypoints = gson.fromJson(mod.get("entrypoints"), new TypeToken<Map<String, List<String>>>() { }.getType());
		ClassLoader gameLoader = new GameClassLoader(Knot.class.getClassLoader(), bootMixin(mod));
		gameLoader.loadClass("net.minecraft.client.main.Main")
				.getMethod("run", Path.class, Map.class, BufferedReader.class, PrintStream.class)
				.invoke(null, gameDir, entrypoints, in, out);
	}

	/** Mixin starts once a JVM: its transformer serves every launch after the first. */
	private static synchronized IMixinTransformer bootMixin(JsonObject mod) throws ReflectiveOperationException {
		if (MixinServiceKnot.transformer == null) {
			System.setProperty("mixin.service", MixinServiceKnot.class.getName());
			MixinBootstrap.init();
			mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		}
		return MixinServiceKnot.transformer;
	}

	/** Defines the game, stand-in and mod classes itself, each passed through Mixin; the rest comes from the parent. */
	private static final class GameClassLoader extends ClassLoader {
		private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
				"org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.junit.", "org.opentest4j.", "net.fabricmc.loader.impl.");
		private final IMixinTransformer transformer;

		GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
			super(parent);
			this.transformer = transformer;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				byte[] bytes;
				try {
					// no class file: Mixin may generate the class (the anonymous classes of a mixin)
					bytes = transformer.transformClassBytes(name, name, MixinServiceKnot.readClass(name));
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, bytes, 0, bytes.length);
			}
		}
	}
}
