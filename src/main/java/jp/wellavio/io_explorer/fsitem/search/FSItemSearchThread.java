/*
 * Walks a folder tree on a background thread and reports each child whose name contains a keyword,
 * ignoring case, to a listener by posting callbacks to the given Handler. run posts a start event,
 * runs searchImpl over the root and keyword from searchFSItem, then posts either completion or
 * failure. searchImpl checks all children of a folder before descending into subfolders. It stops
 * at the next child once the volatile cancel flag is set, either by cancel() or by the listener
 * returning false from a step. setSearchFSItem must be called before start(), because run
 * dereferences searchFSItem.
 */
package jp.wellavio.io_explorer.fsitem.search;

import android.os.Handler;

import java.util.List;
import java.util.regex.Pattern;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualSearchFS;

public class FSItemSearchThread  extends Thread {
	
	/**
	 * Set to true at the start of run and turned false only on cancellation; the posted end
	 * callback reads it to choose between completion and failure.
	 */
	private boolean bSuccess = false;
	private FSItemVirtualSearchFS searchFSItem;
	private FSItemSearchThreadEvent eventListener;
    private Handler handler;
	/**
	 * Volatile because cancel() on a caller's thread and step callbacks on the Handler's thread
	 * write it, while the search thread polls it.
	 */
	private volatile boolean cancel = false;
	private String errorMsg = null;
	
	synchronized public FSItemVirtualSearchFS getSearchFSItem() {
		return searchFSItem;
	}

	synchronized public void setSearchFSItem(FSItemVirtualSearchFS fsItem) {
		this.searchFSItem = fsItem;
	}

	public void setEventListener(Handler handler, FSItemSearchThreadEvent event) {
        this.handler = handler;
        this.eventListener = event;
	}

	public void run() {
		bSuccess = true;

        // Callbacks are posted only when both the handler and the listener were set; otherwise the
        // search still runs, with no events.
        if (handler != null && eventListener != null) {
            handler.post(new Runnable() {
                public void run() {
                    eventListener.onSearchEventStart(getId());
                }
            });
        }

        // Blocks this thread until the whole tree has been walked or cancellation is seen.
        searchImpl(searchFSItem.getSearchRoot(), searchFSItem.getSearchKeyword());

		// Cancellation from either source is reported as a failure with a message, not as
		// completion.
		if(cancel) {
			errorMsg = "キャンセルしました。";
			bSuccess = false;
		}
		
		// 終了のイベントを発行
        if (handler != null && eventListener != null) {
            handler.post(new Runnable() {
                public void run() {
                    if(bSuccess) {
                        eventListener.onSearchEventComp(getId());
                    } else {
                        eventListener.onSearchEventFailed(getId(), errorMsg);
                    }
                }
            });
        }
	}

    public void cancel() {
        cancel = true;
    }

    /**
     * Pattern.quote makes the keyword literal, (?i) ignores case, and the surrounding .* turns the
     * whole-string match into a substring test. Example: keyword "a.b" matches "XA.Bz" but not
     * "axb"; an empty keyword matches every name.
     */
    public static boolean isMatch(FSItem fsItem, String keyword) {
        String regex = "(?i).*"+Pattern.quote(keyword)+".*";
        if (fsItem.getName().matches(regex)) return true;
        return false;
    }

	void searchImpl(FSItem fsItem, String searchKeyword) {
		List<FSItem> children = fsItem.getChildren();

        // まずはこのフォルダ内のファイルをチェック
        if(children != null) {
            for (final FSItem theChildItem : children) {
                if (cancel) return;
                if (isMatch(theChildItem, searchKeyword)) {
                    if (handler != null && eventListener != null) {
                        // setArg stores the matched child in this Runnable before it is posted, so
                        // each step event carries its own item. A false return sets cancel, which
                        // the search thread sees at its next check; steps already posted are still
                        // delivered.
                        handler.post(new Runnable() {
                            FSItem fsItem;
                            public void run() {
                                boolean res = eventListener.onSearchEventStep( getId(), fsItem);
                                if(res == false) {
                                    cancel = true;
                                }
                            }
                            public Runnable setArg(FSItem fsItem) {
                                this.fsItem = fsItem;
                                return this;
                            }
                        }.setArg(theChildItem));
                    }
                }
            }
        }

        // 次にフォルダ内へ
        if(children != null) {
            // This second pass over the same list recurses only after every child of this folder
            // has been matched, so a folder's direct matches are reported before those inside its
            // subfolders.
            for(FSItem theChildItem : children) {
                if(cancel) return;
                if (theChildItem.isDirectory()) {
                    searchImpl(theChildItem, searchKeyword);
                }
            }
        }
	}

	
}
