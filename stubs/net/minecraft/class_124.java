// Stand-in for Minecraft's Formatting (intermediary class_124): the colours the mod uses, with their codes.
package net.minecraft;

public enum class_124 {
	field_1054('e'), field_1075('b'), field_1068('f'), field_1080('7'), field_1060('a'),
	field_1061('c'), field_1065('6'), field_1078('9'), field_1076('d');

	private final char code;

	class_124(char code) {
		this.code = code;
	}

	public char method_36145() {
		return code;
	}
}
