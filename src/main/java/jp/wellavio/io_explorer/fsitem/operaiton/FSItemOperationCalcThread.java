/*
 * Plans a copy, move or delete of the selected items on a background thread. It flattens each
 * source tree into an ordered list of operation items and records problems and per-destination
 * size changes in the shared stats. run walks the sources in order and passes each to a static
 * planner that recurses through folders: a folder yields a MakeDir step before its contents, and a
 * move yields delete steps after what it copies. A move within the same storage type and volume
 * becomes a single Move step, unless a folder must merge into an existing one. The first failed
 * item stops the plan, and postResult then reports to the listener.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem.OperationType;

/**
 * 選択されたアイテムに対してコピー、移動、削除操作の実行可否を判定するクラスです。
 */
public class FSItemOperationCalcThread extends FSItemCalcThreadBase {
    /**
     * run reads these three fields without locking, so set them through the setters before
     * start().
     */
    private OperationType operationType;
    private List<FSItem> srcFSItemList;
    private FSItem destFSItemFolder;

    public synchronized OperationType getOperationType() {
        return operationType;
    }

    public synchronized void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public synchronized List<FSItem> getSrcFSItemList() {
        return srcFSItemList;
    }

    public synchronized void setSrcFSItemList(List<FSItem> srcFSItemList) {
        this.srcFSItemList = srcFSItemList;
    }

    public synchronized FSItem getDestFSItemFolder() {
        return destFSItemFolder;
    }

    public synchronized void setDestFSItemFolder(FSItem destFSItemFolder) {
        this.destFSItemFolder = destFSItemFolder;
    }

    public FSItemOperationCalcThread() {
    }

    @Override
    public void run() {
        // Starts as success, so an empty source list posts completion with an empty plan.
        this.bSuccess = true;
        // A fresh list is made for each run. Every planner call below appends to it and to
        // operationStat, so the order of the sources is the order of the steps.
        operationItemList = new ArrayList<FSItemOperationItem>();
        // srcFSItemList must be set before start(). Cancel is checked before each source, so the
        // item already being planned finishes first.
        for (int i = 0; i < srcFSItemList.size(); i++) {
            if (cancel) {
                break;
            }

            FSItem srcItem = srcFSItemList.get(i);
            // The first source that fails stops the loop with bSuccess false; the flags it set in
            // operationStat remain for the listener.
            this.bSuccess = calcOperationItemList(getVolumeFSItemList(), srcItem, destFSItemFolder, operationType, operationItemList, operationStat);
            if (!this.bSuccess) {
                break;
            }

            // The pause point sits between sources, so a pause takes effect only after the current
            // item's whole tree is planned.
            if (sleep) {
                _doSleep();
            }
        }
        // The full-volume check runs only after a complete, uncancelled copy or move plan, and
        // only for the top destination folder.
        if ((operationType == OperationType.Copy || operationType == OperationType.Move) && this.bSuccess && !cancel) {
            checkDestVolumeFull(destFSItemFolder);
        }
        // Called on success, failure and cancel alike, so the listener is posted one result per
        // run.
        postResult();
    }

    /**
     * Dispatches one item by operation type. The list and the stats are appended to in place and
     * shared across the whole recursion.
     */
    private static boolean calcOperationItemList(List<FSItem> volumes, FSItem srcItem, FSItem destFSItemFolder, OperationType operation, List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat) {
        boolean result = true;

        // These replacements are local only: Java passes the reference by value, so a caller that
        // passed null never sees what is added.
        if (operationItemList == null) {
            operationItemList = new ArrayList<FSItemOperationItem>();
        }
        if (operationStat == null) {
            operationStat = new FSItemOperationStat();
        }

        switch (operation) {
            case Copy:
                result = calcOperationItemList_opeCopyMove(volumes, srcItem, destFSItemFolder, operation, operationItemList, operationStat);
                break;
            case Move: {
                // Both the storage type and the resolved volume must match. Otherwise, for example
                // when moving from internal storage to USB, the move is planned as a copy plus a
                // delete.
                if (srcItem.equalsFSItemType(destFSItemFolder) && equalVolume(volumes, srcItem, destFSItemFolder)) {
                    // srcItemとdestItemが同じStorage内(Internal<->Internal, SDCARD<->SDCARD, USB内)だけ、処理をリネームにする。
                    result = calcOperationItemList_opeMove(volumes, srcItem, destFSItemFolder, operation, operationItemList, operationStat);
                } else {
                    result = calcOperationItemList_opeCopyMove(volumes, srcItem, destFSItemFolder, operation, operationItemList, operationStat);
                }
            }
            break;
            case Delete:
                result = calcOperationItemList_opeDelete(volumes, srcItem, destFSItemFolder, operation, operationItemList, operationStat);
                break;
            // Any other type, such as MakeDir, fails the item.
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Plans a delete in post-order: a folder's children get their delete steps first and the
     * folder's own step is appended last, so each folder is emptied before it is removed.
     */
    private static boolean calcOperationItemList_opeDelete(List<FSItem> volumes, FSItem srcItem, FSItem
            destFSItemFolder, OperationType operation, List<FSItemOperationItem> operationItemList, FSItemOperationStat
                                                                   operationStat) {
        boolean result = true;

        if (operation != OperationType.Delete) {
            result = false;
        } else {
            // Write permission is checked on each item before its children, so an unwritable
            // folder fails without its children being visited.
            if (!srcItem.canWrite()) {
                operationStat.setCanNotWritableItem(true);
                result = false;
            } else {
                if (srcItem.isDirectory()) {
                    // A folder whose children list is null is treated as empty and still gets its
                    // delete step.
                    if (srcItem.getChildren() != null) {
                        List<FSItem> list = srcItem.getChildren();
                        for (int i = 0; i < list.size(); i++) {
                            FSItem childSrcItem = list.get(i);
                            // Children are passed a null destination, as delete steps have none.
                            boolean childResult = calcOperationItemList(volumes, childSrcItem, null, OperationType.Delete, operationItemList, operationStat);
                            if (!childResult) {
                                result = false;
                                break;
                            }
                        }
                    }
                }

                // A failing child leaves the parent without a delete step, but the steps already
                // added for earlier siblings stay in the list.
                if (result) {
                    FSItemOperationItem operationItem = new FSItemOperationItem();
                    operationItem.setOperationType(OperationType.Delete);
                    operationItem.setSrcItem(srcItem);
                    operationItem.setDestFolder(null);

                    operationItemList.add(operationItem);
                }
            }
        }

        return result;
    }

    /**
     * Plans a copy, or a move done as a copy plus a delete, of one item into destFSItemFolder,
     * recursing into folders. It returns false at the first problem and leaves the reason flagged
     * in operationStat.
     */
    private static boolean calcOperationItemList_opeCopyMove(List<FSItem> volumes, FSItem srcItem, FSItem destFSItemFolder, OperationType operation, List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat) {
        boolean result = false;

        if (!(operation == OperationType.Copy || operation == OperationType.Move)) {
            result = false;
        } else if (!canWriteParent(destFSItemFolder)) {
            operationStat.setCanNotWritableItem(true);
            result = false;
        } else {
            if (!srcItem.isDirectory()) {
                FSItemStat fsItemStat_Src = srcItem.getFSItemStat();
                // A missing file fails the item; an unreadable one, below, is only flagged and is
                // still planned.
                if (fsItemStat_Src == null || !srcItem.exists()) {
                    operationStat.setNonExistsSrcItem(true);
                    result = false;
                } else {
                    if (!fsItemStat_Src.canRead()) {
                        operationStat.setCanNotReadableItem(true);
                    }

                    // A source whose name matches, ignoring case, an earlier step into the same
                    // destination folder fails the plan, since both would target one name. An
                    // earlier MakeDir for a folder of that name also counts.
                    String name1 = srcItem.getName();
                    for (FSItemOperationItem operationItem : operationItemList) {
                        if (operationItem.getDestFolder() != null) {
                            if (operationItem.getDestFolder().equalFSItemPath(destFSItemFolder)) {
                                String name2 = operationItem.getSrcItem().getName();
                                if (name1.equalsIgnoreCase(name2)) {
                                    operationStat.setHasSameNameSrcItem(true);
                                    return false;
                                }
                            }
                        }
                    }

                    // An existing target of the same name is flagged for overwrite, and its length
                    // is subtracted because the copy replaces it.
                    long destItemLength = 0;
                    if (destFSItemFolder.exists()) {
                        FSItem destItem = destFSItemFolder.getChild(srcItem.getName());
                        if (destItem.exists()) {
                            operationStat.setNeedOverwrite(true);
                            destItemLength = destItem.length();

                            // A source and target with the same path are flagged, but this does
                            // not fail the plan.
                            if (srcItem.equalFSItemPath(destItem)) {
                                operationStat.setHasSrcDestSameItem(true);
                            }
                        }
                    }

                    // Example: a 300-byte source over a 100-byte existing target gives a change of
                    // 200; with no existing target the change is 300.
                    long changeSize = fsItemStat_Src.length() - destItemLength;
                    if (operation == OperationType.Copy) {
                        operationStat.addDestVolumeChangeSize(destFSItemFolder, changeSize);
                    }
                    // A move to another volume grows the destination like a copy, by 200 in the
                    // example above.
                    if (operation == OperationType.Move && !equalVolume(volumes, srcItem, destFSItemFolder)) {
                        operationStat.addDestVolumeChangeSize(destFSItemFolder, changeSize);
                    }
                    // Within one volume the data is not duplicated, so only the replaced target's
                    // space is freed: 200 - 300 = -100.
                    if (operation == OperationType.Move && equalVolume(volumes, srcItem, destFSItemFolder)) {
                        operationStat.addDestVolumeChangeSize(destFSItemFolder, changeSize - fsItemStat_Src.length());
                    }

                    FSItemOperationItem operationItem = new FSItemOperationItem();
                    operationItem.setOperationType(operation);
                    operationItem.setSrcItem(srcItem);
                    operationItem.setDestFolder(destFSItemFolder);

                    operationItemList.add(operationItem);

                    // A move adds a Delete step for the source right after its Move step. The
                    // delete planner checks that the source is writable and can fail the item.
                    if (operation == OperationType.Move) {
                        boolean deleteResult = calcOperationItemList(volumes, srcItem, destFSItemFolder, OperationType.Delete, operationItemList, operationStat);
                        if (deleteResult) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = true;
                    }
                }
            } else {
                // The child destination is built from the path text joined with '/', then linked
                // to its parent so that getParent from it reaches destFSItemFolder.
                String childDirPath = destFSItemFolder.getFSItemPath() + '/' + srcItem.getName();
                FSItem childDestFolder = FSItemFactory.createFromFSItemPath(childDirPath);
                if (childDestFolder == null) {
                    // The assert fires only when assertions are enabled; otherwise the item fails
                    // as unwritable.
                    assert (false);
                    operationStat.setCanNotWritableItem(true);
                    return false;
                }

                childDestFolder.setParent(destFSItemFolder);

                // This MakeDir step comes before every step for the folder's contents. Its source
                // is the folder, and it records the parent destination.
                FSItemOperationItem operationItem = new FSItemOperationItem();
                operationItem.setOperationType(OperationType.MakeDir);
                operationItem.setSrcItem(srcItem);
                operationItem.setDestFolder(destFSItemFolder);

                operationItemList.add(operationItem);

                List<FSItem> list = srcItem.getChildren();
                // A folder whose contents can't be listed fails the plan, so a move never deletes
                // what it didn't copy.
                if (list == null) {
                    operationStat.setCanNotReadableItem(true);
                    return false;
                }
                for (int i = 0; i < list.size(); i++) {
                    FSItem childSrcItem = list.get(i);
                    // A moved child plans its own delete step inside the nested move.
                    boolean childResult = calcOperationItemList(volumes, childSrcItem, childDestFolder, operation, operationItemList, operationStat);

                    if (!childResult) {
                        return false;
                    }
                }
                if (operation == OperationType.Move) {
                    // The source folder is deleted last, after all its contents have been planned;
                    // only the folder itself is added, as its contents already have delete steps.
                    if (!srcItem.canWrite()) {
                        operationStat.setCanNotWritableItem(true);
                        result = false;
                    } else {
                        FSItemOperationItem deleteItem = new FSItemOperationItem();
                        deleteItem.setOperationType(OperationType.Delete);
                        deleteItem.setSrcItem(srcItem);
                        operationItemList.add(deleteItem);
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Plans a move within one volume as a single Move step for the whole item, folders included,
     * with no per-child steps and no delete step.
     */
    private static boolean calcOperationItemList_opeMove(List<FSItem> volumes, FSItem srcItem, FSItem destFSItemFolder, OperationType operation, List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat) {
        boolean result = false;

        if (operation != OperationType.Move) {
            result = false;
        } else {
            FSItem destItem = destFSItemFolder.getChild(srcItem.getName());
            // A folder moving onto an existing folder of the same name can't be renamed in one
            // step. It falls back to the copy-plus-delete planner, which plans each child into the
            // existing folder.
            if (destItem.exists() && srcItem.isDirectory()) {
                result = calcOperationItemList_opeCopyMove(volumes, srcItem, destFSItemFolder, operation, operationItemList, operationStat);
            } else {
                if (!canWriteParent(destFSItemFolder)) {
                    operationStat.setCanNotWritableItem(true);
                    result = false;
                } else {
                    FSItemStat fsItemStat_Src = srcItem.getFSItemStat();
                    if (fsItemStat_Src == null || !srcItem.exists()) {
                        operationStat.setNonExistsSrcItem(true);
                        result = false;
                    } else {
                        // As in the copy path, an unreadable source is flagged but does not fail.
                        if (!fsItemStat_Src.canRead()) {
                            operationStat.setCanNotReadableItem(true);
                        }

                        if (canWriteParent(destFSItemFolder)) {
                            String name1 = srcItem.getName();
                            // The same case-insensitive duplicate-name check as in the copy path,
                            // against the steps already planned for this folder.
                            for (FSItemOperationItem operationItem : operationItemList) {
                                if (operationItem.getDestFolder() != null) {
                                    if (operationItem.getDestFolder().equalFSItemPath(destFSItemFolder)) {
                                        String name2 = operationItem.getSrcItem().getName();
                                        if (name1.equalsIgnoreCase(name2)) {
                                            operationStat.setHasSameNameSrcItem(true);
                                            return false;
                                        }
                                    }
                                }
                            }

                            long destItemLength = 0;
                            if (destItem.exists()) {
                                operationStat.setNeedOverwrite(true);
                                destItemLength = destItem.length();

                                if (srcItem.equalFSItemPath(destItem)) {
                                    operationStat.setHasSrcDestSameItem(true);
                                }
                            }

                            long changeSize = fsItemStat_Src.length() - destItemLength;
                            if (operation == OperationType.Move && !equalVolume(volumes, srcItem, destFSItemFolder)) {
                                operationStat.addDestVolumeChangeSize(destFSItemFolder, changeSize);
                            }
                            // This planner is entered only when both items share a volume, so the
                            // net change is minus the overwritten target's length; it is 0 when
                            // there is no target.
                            if (operation == OperationType.Move && equalVolume(volumes, srcItem, destFSItemFolder)) {
                                operationStat.addDestVolumeChangeSize(destFSItemFolder, changeSize - fsItemStat_Src.length());
                            }

                            FSItemOperationItem operationItem = new FSItemOperationItem();
                            operationItem.setOperationType(operation);
                            operationItem.setSrcItem(srcItem);
                            operationItem.setDestFolder(destFSItemFolder);

                            operationItemList.add(operationItem);
                            result = true;
                        } else {
                            operationStat.setCanNotWritableItem(true);
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * True if any item from dir up to the root exists and is writable; missing and unwritable
     * levels are skipped. Example: if /a/b does not exist but /a is writable, the result is true.
     */
    public static boolean canWriteParent(FSItem dir) {
        // A file is replaced by its parent folder; the assert fires only when assertions are
        // enabled.
        if (dir.isFile()) {
            assert (false);
            dir = dir.getParent();
        }

        boolean res = false;
        while (dir != null) {
            if (dir.exists()) {
                res = dir.canWrite();
            }
            if (res) {
                break;
            }
            dir = dir.getParent();
        }

        return res;
    }
}
