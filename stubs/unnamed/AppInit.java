/*
 * Stand-in for a start-up call into code that is not part of this project and whose work is
 * unknown: it does nothing.
 */
package unnamed;

public final class AppInit {
	public static void init () {
	}
}
