// Stand-in for Cloth Config's ConfigHolder: the loaded config, loaded and saved through its serializer, with
// listeners told of each load and save.
package me.shedaniel.autoconfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public class ConfigHolder<T extends ConfigData> {
	private final ConfigSerializer<T> serializer;
	private final List<ConfigSerializeEvent.Load<T>> loadListeners = new ArrayList<>();
	private final List<ConfigSerializeEvent.Save<T>> saveListeners = new ArrayList<>();
	private T config;

	ConfigHolder(ConfigSerializer<T> serializer) {
		this.serializer = serializer;
	}

	public T getConfig() {
		return config;
	}

	public void load() {
		T loaded = serializer.deserialize();
		try {
			loaded.validatePostLoad();
		} catch (ConfigData.ValidationException e) {
			throw new RuntimeException("Config is not valid after loading", e);
		}
		config = loaded;
		loadListeners.forEach(listener -> listener.onLoad(this, loaded));
	}

	public void save() {
		// Listener results are ignored here; in Cloth Config a listener returning FAIL stops the
		// save, and likewise the load.
		saveListeners.forEach(listener -> listener.onSave(this, config));
		serializer.serialize(config);
	}

	public void registerLoadListener(ConfigSerializeEvent.Load<T> listener) {
		loadListeners.add(listener);
	}

	public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) {
		saveListeners.add(listener);
	}
}
