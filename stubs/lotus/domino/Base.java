/*
 * Stand-in for the Notes server's Java API (lotus.domino.Base), which only a running Notes server
 * provides.
 */
package lotus.domino;

public class Base {

	/**
	 * Nothing to free: the data stays on the in-memory server.
	 */
	public void recycle() throws NotesException {
	}
}
