/*
 * Stand-in for the Notes server's Java API (lotus.domino.NotesException), which only a running
 * Notes server provides.
 */
package lotus.domino;

public class NotesException extends Exception {

	private static final long	serialVersionUID	= 1L;
}
