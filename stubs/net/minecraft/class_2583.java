// Stand-in for Minecraft's Style (intermediary class_2583): the hover and click events of a text.
package net.minecraft;

/**
 * Only hover and click are kept; the game's Style also holds colour, font and bold.
 */
public record class_2583(class_2568 hoverEvent, class_2558 clickEvent) {
	public class_2583 method_10949(class_2568 hoverEvent) {
		return new class_2583(hoverEvent, clickEvent);
	}

	public class_2583 method_10958(class_2558 clickEvent) {
		return new class_2583(hoverEvent, clickEvent);
	}
}
