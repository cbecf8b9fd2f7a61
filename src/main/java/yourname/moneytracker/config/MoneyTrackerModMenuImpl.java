/*
 * Gives Mod Menu a factory that builds the AutoConfig settings screen for MoneyTrackerConfig,
 * opened on top of the parent screen it is passed.
 */
package yourname.moneytracker.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfig;

public class MoneyTrackerModMenuImpl implements ModMenuApi {

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return parent -> AutoConfig.getConfigScreen(MoneyTrackerConfig.class, parent).get();
	}
}
