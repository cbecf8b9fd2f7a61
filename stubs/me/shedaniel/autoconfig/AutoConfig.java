// Stand-in for Cloth Config's AutoConfig: registers config classes, each with a holder that loads and saves it
// through its serializer, and gives a settings screen for a registered class.
package me.shedaniel.autoconfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

import net.minecraft.class_437;

public final class AutoConfig {
	private static final Map<Class<?>, ConfigHolder<?>> holders = new HashMap<>();

	/** A class registered again, as from its own static block while its first load creates it, keeps its holder. */
	public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> serializerFactory) {
		if (holders.containsKey(configClass)) {
			return getConfigHolder(configClass);
		}
		ConfigHolder<T> holder = new ConfigHolder<>(serializerFactory.create(configClass.getAnnotation(Config.class), configClass));
		holders.put(configClass, holder);
		holder.load();
		return holder;
	}

	@SuppressWarnings("unchecked")
	public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
		ConfigHolder<T> holder = (ConfigHolder<T>) holders.get(configClass);
		if (holder == null) {
			throw new RuntimeException("Config " + configClass.getName() + " is not registered");
		}
		return holder;
	}

	public static <T extends ConfigData> Supplier<class_437> getConfigScreen(Class<T> configClass, class_437 parent) {
		return () -> new ConfigScreen(getConfigHolder(configClass));
	}

	/** Lists the fields not excluded from the GUI with their bounds; a value set within the bounds is saved. */
	private static final class ConfigScreen extends class_437 {
		private final ConfigHolder<?> holder;

		private ConfigScreen(ConfigHolder<?> holder) {
			this.holder = holder;
		}

		private List<Field> entries() {
			return Arrays.stream(holder.getConfig().getClass().getDeclaredFields())
					.filter(field -> !Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(ConfigEntry.Gui.Excluded.class))
					.toList();
		}

		@Override
		public List<String> lines() {
			return entries().stream().map(field -> {
				ConfigEntry.BoundedDiscrete bounds = field.getAnnotation(ConfigEntry.BoundedDiscrete.class);
				try {
					return field.getName() + " = " + field.get(holder.getConfig()) + (bounds != null ? " (" + bounds.min() + ".." + bounds.max() + ")" : "");
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}).toList();
		}

		@Override
		public String input(String entry, String value) {
			Field field = entries().stream().filter(f -> f.getName().equals(entry)).findFirst().orElse(null);
			if (field == null) {
				return "No setting " + entry;
			}
			int number;
			try {
				number = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return entry + ": not a whole number: " + value;
			}
			ConfigEntry.BoundedDiscrete bounds = field.getAnnotation(ConfigEntry.BoundedDiscrete.class);
			if (bounds != null && (number < bounds.min() || number > bounds.max())) {
				return entry + ": " + number + " is outside " + bounds.min() + ".." + bounds.max() + ", not saved";
			}
			try {
				field.setInt(holder.getConfig(), number);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			holder.save();
			return entry + " = " + number + " saved";
		}
	}
}
