/*
 * Stand-in for the Notes server's Java API (lotus.domino.DateTime), which only a running Notes
 * server provides.
 */
package lotus.domino;

import java.util.Date;

public class DateTime extends Base {

	private final long	time;

	DateTime(long time) {
		this.time = time;
	}

	public Date toJavaDate() {
		return new Date(time);
	}
}
