package unnamed;

/**
 * Holder of the code's hidden strings, written only so that the code compiles:
 * each method hands back what it is given. The strings stay hidden.
 */
public class MessageStrings {
	public static String get(String s) {
		return s;
	}

	public static String decode(String s) {
		return s;
	}
}
