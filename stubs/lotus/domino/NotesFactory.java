/*
 * Stand-in for the Notes server's Java API (lotus.domino.NotesFactory), which only a running Notes
 * server provides.
 */
package lotus.domino;

public class NotesFactory {

	/**
	 * Every session works on the one in-memory server of the process.
	 */
	public static Session createSession() throws NotesException {
		return new Session();
	}
}
