package unnamed;

/**
 * Holder of the code's hidden strings, written only so that the code compiles:
 * it hands back what it is given. The strings stay hidden.
 */
public class a {
	public static String a(String s) {
		return s;
	}
}
