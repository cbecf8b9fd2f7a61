// Stand-in for Minecraft's MutableText (intermediary class_5250): literal content, appended siblings and a style.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
	private final String content;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = new class_2583(null, null);

	class_5250(String content) {
		this.content = content;
	}

	@Override
	public String getString() {
		StringBuilder text = new StringBuilder(content);
		siblings.forEach(sibling -> text.append(sibling.getString()));
		return text.toString();
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	/** Formatting only colours the text, which the plain stand-in does not show. */
	public class_5250 method_27692(class_124 formatting) {
		// The game's method sets the colour on the style; here the style stays as it was.
		return this;
	}

	public class_5250 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return method_10862(styleUpdater.apply(style));
	}

	public class_5250 method_10862(class_2583 style) {
		this.style = style;
		return this;
	}
}
