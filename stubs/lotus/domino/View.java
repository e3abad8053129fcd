/*
 * Stand-in for the Notes server's Java API (lotus.domino.View), which only a running Notes server
 * provides. A view shows the documents of its database that hold its key item, in the order they
 * were made; the key item stands for the view's first sorted column.
 */
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class View extends Base {

	private final Database	database;
	private final String	keyItem;

	View(Database database, String keyItem) {
		this.database = database;
		this.keyItem = keyItem;
	}

	private List<Document> documents() {
		List<Document> shown = new ArrayList<Document>();
		for (Document doc : database.documents()) {
			if (doc.hasItem(keyItem)) {
				shown.add(doc);
			}
		}
		return shown;
	}

	public Document getDocumentByKey(Object key, boolean exact) {
		for (Document doc : documents()) {
			if (doc.holds(keyItem, key.toString(), exact)) {
				return doc;
			}
		}
		return null;
	}

	public Document getFirstDocument() {
		List<Document> shown = documents();
		return shown.isEmpty() ? null : shown.get(0);
	}

	public Document getNextDocument(Document doc) {
		List<Document> shown = documents();
		int next = shown.indexOf(doc) + 1;
		return next > 0 && next < shown.size() ? shown.get(next) : null;
	}
}
