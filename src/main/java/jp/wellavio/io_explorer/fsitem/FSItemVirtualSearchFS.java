/*
 * A virtual directory under the "vsr:" prefix whose children are search results, kept in the
 * inherited children list. The search root, keyword and completion flag are read and written
 * through synchronized accessors. Until the search is marked complete, getChildren hands back the
 * live list itself. Afterwards it returns a new list of the results that still exist and match the
 * keyword.
 */
package jp.wellavio.io_explorer.fsitem;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.search.FSItemSearchThread;

public class FSItemVirtualSearchFS extends FSItemVirtualFS {

	private static final long serialVersionUID = 1L;
	/**
	 * Hides the parent's prefix. Static fields do not override, so getFSItemPath is redefined
	 * below; otherwise the inherited one would still add "vtl:".
	 */
	public static final String FSItemTypePrefix = "vsr:";

	public static boolean equalsFSItemType(String fsItemPath) {
		return FSItemPathUtil.getPrefix(fsItemPath) == null ? false : FSItemPathUtil.getPrefix(fsItemPath).equalsIgnoreCase(FSItemTypePrefix);
	}

	@Override
	public boolean equalsFSItemType(FSItem fsItem) {
		return equalsFSItemType(fsItem.getFSItemPath());
	}

	@Override
	public String getFSItemPath() {
		return FSItemTypePrefix + path;
	}

	private FSItem searchRoot = null;
	private String searchKeyWord;
	boolean searchComplete = false;

	public FSItemVirtualSearchFS(String FSItemPath) {
		super(FSItemPath);
	}

	public synchronized FSItem getSearchRoot() {
		return searchRoot;
	}

	public synchronized void setSearchRoot(FSItem searchRoot) {
		this.searchRoot = searchRoot;
	}

	public synchronized String getSearchKeyword() {
		return searchKeyWord;
	}

	public synchronized void setSearchKeyWord(String searchKeyWord) {
		this.searchKeyWord = searchKeyWord;
	}

	public synchronized boolean isSearchComplete() {
		return searchComplete;
	}

	public synchronized void setSearchComplete(boolean searchComplete) {
		this.searchComplete = searchComplete;
	}

	public void resetResult(){
		children.clear();
	}

	/**
	 * この階層のFSItemをリストで取得する。
	 * @return この階層のFSItemのリスト。
	 */
	@Override
	public List<FSItem> getChildren() {
		List<FSItem> newList = new ArrayList<FSItem>();

		if (isSearchComplete()) {
			for (FSItem fsItem : children) {
				if (fsItem.exists() &&	FSItemSearchThread.isMatch(fsItem, searchKeyWord)) {
					newList.add(fsItem);
				}
			}
		} else {
			// The same list object, not a copy, so a later resetResult also empties the list the
			// caller holds.
			newList = children;
		}
		return newList;
	}
}
