/*
 * Stand-in for the Notes server's Java API (lotus.domino.Database), which only a running Notes
 * server provides. Its databases live in memory and are always open.
 */
package lotus.domino;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Database extends Base {

	private final String			fileName;
	private final List<Document>	documents	= new CopyOnWriteArrayList<Document>();
	private final Map<String, View>	views		= new ConcurrentHashMap<String, View>();
	private final Map<String, Document>	profiles	= new ConcurrentHashMap<String, Document>();

	/**
	 * Null when this database is no address book, else whether it is a public one.
	 */
	private volatile Boolean		publicAddressBook;

	Database(String fileName) {
		this.fileName = fileName;
	}

	public boolean isOpen() {
		return true;
	}

	public void open() {
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isPublicAddressBook() {
		return Boolean.TRUE.equals(publicAddressBook);
	}

	/**
	 * Stand-in only: makes this database one of the server's address books, public or not.
	 */
	public void markAddressBook(boolean isPublic) {
		publicAddressBook = isPublic;
	}

	boolean isAddressBook() {
		return publicAddressBook != null;
	}

	List<Document> documents() {
		return documents;
	}

	/**
	 * Deletes this database from the server.
	 */
	public void remove() {
		Session.removeDatabase(fileName);
	}

	public Document createDocument() {
		Document doc = new Document();
		documents.add(doc);
		return doc;
	}

	/**
	 * Stand-in meaning of the second argument: the item that stands for the view's first sorted
	 * column. The view shows the documents that hold it.
	 */
	public View createView(String viewName, String keyItem) {
		View view = new View(this, keyItem);
		views.put(viewName.toLowerCase(), view);
		return view;
	}

	public View getView(String viewName) {
		return views.get(viewName.toLowerCase());
	}

	/**
	 * The same document for the same name and key, made on first use.
	 */
	public Document getProfileDocument(String profileName, String uniqueKey) {
		return profiles.computeIfAbsent(profileName.toLowerCase() + '\n' + uniqueKey, key -> new Document());
	}
}
