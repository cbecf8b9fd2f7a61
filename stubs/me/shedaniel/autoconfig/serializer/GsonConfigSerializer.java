// Stand-in for Cloth Config's GsonConfigSerializer: the config as JSON in <game directory>/config/<name>.json;
// a config with no file yet starts from its defaults.
package me.shedaniel.autoconfig.serializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

import net.minecraft.class_310;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final Class<T> configClass;
	private final Path path;

	public GsonConfigSerializer(Config definition, Class<T> configClass) {
		this.configClass = configClass;
		this.path = class_310.method_1551().field_1697.toPath().resolve("config").resolve(definition.name() + ".json");
	}

	@Override
	public void serialize(T config) {
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, gson.toJson(config));
		} catch (IOException e) {
			// Failures surface as RuntimeException here; Cloth Config's serializer throws its
			// checked SerializationException instead.
			throw new RuntimeException("Could not save " + path, e);
		}
	}

	@Override
	public T deserialize() {
		try {
			return Files.exists(path) ? gson.fromJson(Files.readString(path), configClass) : configClass.getDeclaredConstructor().newInstance();
		} catch (IOException | ReflectiveOperationException e) {
			throw new RuntimeException("Could not load " + path, e);
		}
	}
}
