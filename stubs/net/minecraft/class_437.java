// Stand-in for Minecraft's Screen (intermediary class_437). The stand-in client shows a screen as lines of
// text and hands it what the player sets there.
package net.minecraft;

import java.util.List;

public class class_437 {
	public List<String> lines() {
		return List.of();
	}

	public String input(String entry, String value) {
		return "nothing to set here";
	}
}
