/*
 * Stand-in for the Notes server's Java API (lotus.domino.Name), which only a running Notes server
 * provides. It is made from a canonical name such as "CN=Srv1/O=Org".
 */
package lotus.domino;

public class Name extends Base {

	private final String	canonical;

	Name(String canonical) {
		this.canonical = canonical;
	}

	public String getCanonical() {
		return canonical;
	}

	/**
	 * "CN=Srv1/O=Org" gives "Srv1/Org".
	 */
	public String getAbbreviated() {
		return canonical.replaceAll("(?i)(^|/)\\s*(CN|OU|O|C)=", "$1");
	}

	/**
	 * "CN=Srv1/O=Org" gives "Srv1".
	 */
	public String getCommon() {
		String abbreviated = getAbbreviated();
		int slash = abbreviated.indexOf('/');
		return slash < 0 ? abbreviated : abbreviated.substring(0, slash);
	}
}
