/*
 * Stand-in for the Notes server's Java API (lotus.domino.NotesThread), which only a running Notes
 * server provides.
 */
package lotus.domino;

public class NotesThread extends lotus.notes.NotesThread {
}
