/*
 * Stand-in for the Notes server's Java API (lotus.notes.NotesThread), which only a running Notes
 * server provides. The in-memory server of the stand-in needs no per-thread set-up.
 */
package lotus.notes;

public class NotesThread {

	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
