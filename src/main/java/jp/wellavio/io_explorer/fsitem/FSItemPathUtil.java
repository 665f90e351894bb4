/*
 * Splits prefixed paths at the first colon. getPrefix keeps the colon ("ntv:/a" gives "ntv:"), and
 * getNonPrefixPath drops it ("/a"). Both return null for null input or for a path with no colon.
 */
package jp.wellavio.io_explorer.fsitem;

public class FSItemPathUtil {
	
	public FSItemPathUtil() {
	}

	public static String getPrefix(String fsItemPath) {
		String prefix = null;
		if (fsItemPath == null) {
			return null;
		}
		int typeSeparatorPosition = fsItemPath.indexOf(":");

		if (typeSeparatorPosition == -1) {
			return null;
		}
		prefix = fsItemPath.substring(0,typeSeparatorPosition+1);

		return prefix;
	}

	public static String getNonPrefixPath(String fsItemPath) {
		String nonPrefixPath = null;
		if (fsItemPath == null) {
			return null;
		}
		int typeSeparatorPosition = fsItemPath.indexOf(":");

		if (typeSeparatorPosition == -1) {
			return null;
		}
		nonPrefixPath = fsItemPath.substring(typeSeparatorPosition+1);

		return nonPrefixPath;
	}

}
