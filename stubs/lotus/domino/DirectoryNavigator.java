/*
 * Stand-in for the Notes server's Java API (lotus.domino.DirectoryNavigator), which only a running
 * Notes server provides.
 */
package lotus.domino;

import java.util.Vector;

public class DirectoryNavigator extends Base {

	@SuppressWarnings("rawtypes")
	private final Vector	values;

	@SuppressWarnings("rawtypes")
	DirectoryNavigator(Vector values) {
		this.values = values;
	}

	/**
	 * The looked-up item's values in the first matching document, or null when nothing matched.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getFirstItemValue() {
		return values;
	}
}
