/*
 * Callbacks that the list fragment's host implements to supply a folder's children and to hear
 * about navigation, checks and clicks.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;

public interface OnFSItemViewEventListener {
    /**
     * Called on a worker thread. Returning null makes the fragment fall back to the item's own
     * children.
     */
    List<FSItem> onFSItemListCurrentChanging(FSItem newFSItem);

    void onFSItemListCurrentChangeAfter(FSItem newFSItem);

    void onFSItemListCheckedChange(FSItem fsItem, boolean checked);

    void onFSItemListItemClick(FSItem fsItem);
}
