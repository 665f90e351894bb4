/*
 * Search callbacks, each given the thread id; a false step return cancels the search.
 */
package jp.wellavio.io_explorer.fsitem.search;

import jp.wellavio.io_explorer.fsitem.FSItem;

public interface FSItemSearchThreadEvent {
	void onSearchEventStart(long Id);
	boolean onSearchEventStep(long Id, FSItem fsItem);
	void onSearchEventComp(long Id);
	void onSearchEventFailed(long Id, String errorMsg);
}
