/*
 * Stand-in for the Notes server's Java API (lotus.domino.Document), which only a running Notes
 * server provides. Item names are case-insensitive, as in Notes.
 */
package lotus.domino;

import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Document extends Base {

	/**
	 * Gives each change a later time than the one before, even within one millisecond.
	 */
	private static final AtomicLong			CLOCK			= new AtomicLong();

	private final Map<String, Vector<Object>>	items			= new ConcurrentHashMap<String, Vector<Object>>();
	private final String					universalID		= UUID.randomUUID().toString().replace("-", "")
																	.toUpperCase();
	private volatile long					lastModified	= tick();

	Document() {
	}

	private static long tick() {
		return CLOCK.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
	}

	/**
	 * A missing item gives an empty Vector.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getItemValue(String name) {
		Vector<Object> values = items.get(name.toLowerCase());
		return values == null ? new Vector<Object>() : new Vector<Object>(values);
	}

	/**
	 * The first value when it is text, else "".
	 */
	public String getItemValueString(String name) {
		Vector<?> values = getItemValue(name);
		return !values.isEmpty() && values.get(0) instanceof String ? (String) values.get(0) : "";
	}

	public boolean hasItem(String name) {
		return items.containsKey(name.toLowerCase());
	}

	/**
	 * Sets the item to the value, or to each element of a Vector.
	 */
	public void replaceItemValue(String name, Object value) {
		items.put(name.toLowerCase(), value instanceof Vector ? new Vector<Object>((Vector<?>) value)
						: new Vector<Object>(java.util.Collections.singletonList(value)));
		lastModified = tick();
	}

	public String getUniversalID() {
		return universalID;
	}

	public DateTime getLastModified() {
		return new DateTime(lastModified);
	}

	/**
	 * Whether one of the item's values is the text, whole or (not exact) as its start, ignoring case.
	 */
	boolean holds(String name, String text, boolean exact) {
		for (Object value : getItemValue(name)) {
			String s = String.valueOf(value).toLowerCase();
			if (exact ? s.equals(text.toLowerCase()) : s.startsWith(text.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
