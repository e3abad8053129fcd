/*
 * Stand-in for the Notes server's Java API (lotus.domino.Directory), which only a running Notes
 * server provides.
 */
package lotus.domino;

public class Directory extends Base {

	private final Session	session;

	Directory(Session session) {
		this.session = session;
	}

	/**
	 * Looks the name up in the view of that name of each address book, in order, and navigates to
	 * the item of the first document found.
	 */
	public DirectoryNavigator lookupNames(String viewName, String name, String itemName) throws NotesException {
		for (Database book : session.getAddressBooks()) {
			View view = book.getView(viewName);
			Document doc = view == null ? null : view.getDocumentByKey(name, true);
			if (doc != null) {
				return new DirectoryNavigator(doc.getItemValue(itemName));
			}
		}
		return new DirectoryNavigator(null);
	}
}
