/*
 * Stand-in for the Notes server's Java API (lotus.domino.Session), which only a running Notes
 * server provides. All sessions share one in-memory server: its notes.ini settings and its
 * databases. The server's name is its notes.ini ServerName, and a session runs as the server.
 */
package lotus.domino;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class Session extends Base {

	private static final Map<String, String>	ENVIRONMENT	= new ConcurrentHashMap<String, String>();
	private static final Map<String, Database>	DATABASES	= java.util.Collections
																.synchronizedMap(new java.util.LinkedHashMap<String, Database>());

	Session() {
	}

	/**
	 * A system variable is read by its name, any other with a "$" before it, as in notes.ini.
	 */
	public String getEnvironmentString(String name, boolean isSystem) {
		String value = ENVIRONMENT.get(((isSystem ? "" : "$") + name).toLowerCase());
		return value == null ? "" : value;
	}

	public void setEnvironmentVar(String name, Object value, boolean isSystem) {
		ENVIRONMENT.put(((isSystem ? "" : "$") + name).toLowerCase(), String.valueOf(value));
	}

	public String getServerName() {
		return getEnvironmentString("ServerName", true);
	}

	public String getEffectiveUserName() {
		return getServerName();
	}

	public Name getUserNameObject() {
		return new Name(getServerName());
	}

	/**
	 * The groups of the address books' Group documents (ListName) whose Members hold the server's
	 * name.
	 */
	public Vector<Name> getUserGroupNameList() {
		Vector<Name> groups = new Vector<Name>();
		for (Database book : getAddressBooks()) {
			for (Document doc : book.documents()) {
				if ("Group".equalsIgnoreCase(doc.getItemValueString("Form"))
								&& doc.holds("Members", getServerName(), true)) {
					groups.add(new Name(doc.getItemValueString("ListName")));
				}
			}
		}
		return groups;
	}

	/**
	 * The server's one local database of that file name, made when missing and createOnFail is
	 * set, else null.
	 */
	public Database getDatabase(String server, String fileName, boolean createOnFail) {
		synchronized (DATABASES) {
			Database db = DATABASES.get(fileName.toLowerCase());
			if (db == null && createOnFail) {
				db = new Database(fileName);
				DATABASES.put(fileName.toLowerCase(), db);
			}
			return db;
		}
	}

	static void removeDatabase(String fileName) {
		DATABASES.remove(fileName.toLowerCase());
	}

	public Vector<Database> getAddressBooks() {
		Vector<Database> books = new Vector<Database>();
		synchronized (DATABASES) {
			for (Database db : DATABASES.values()) {
				if (db.isAddressBook()) {
					books.add(db);
				}
			}
		}
		return books;
	}

	public Directory getDirectory() {
		return new Directory(this);
	}
}
