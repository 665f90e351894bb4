/*
 * Background calculation of a sync plan. run walks each source folder together with the
 * destination folder at the same index and builds a list of MakeDir and Copy items. It then checks
 * each destination volume for room and posts the result. The three setters must be called before
 * the thread starts. The two folder lists are paired by index, so the destination list must hold
 * at least as many entries as the source list. Between items, cancel ends the walk and sleep calls
 * _doSleep.
 */
package jp.wellavio.io_explorer.sync;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.LastModifiedMapMgrBase;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemCalcThreadBase;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem.OperationType;

/**
 * 同期元フォルダの内容を同期先フォルダへ反映するための操作を計算するクラスです。
 */
public class FSItemSyncCalcThread extends FSItemCalcThreadBase {
	private List<FSItem> srcFSItemFolderList;
	private List<FSItem> destFSItemFolderList;
	private LastModifiedMapMgrBase lastModifiedMapMgr;

	public synchronized void setSrcFSItemFolderList(List<FSItem> srcFSItemFolderList) {
		this.srcFSItemFolderList = srcFSItemFolderList;
	}

	public synchronized void setDestFSItemFolderList(List<FSItem> destFSItemFolderList) {
		this.destFSItemFolderList = destFSItemFolderList;
	}

	public synchronized void setLastModifiedMapMgr(LastModifiedMapMgrBase lastModifiedMapMgr) {
		this.lastModifiedMapMgr = lastModifiedMapMgr;
	}

	public FSItemSyncCalcThread() {
	}

	@Override
	public void run() {
		// bSuccess starts true and is cleared only when a source folder cannot be listed. A
		// cleared flag skips the volume checks below.
		this.bSuccess = true;
		// A new list on each run, so items from an earlier run are not kept.
		operationItemList = new ArrayList<FSItemOperationItem>();
		for (int i = 0; i < srcFSItemFolderList.size(); i++) {
			if (cancel) {
				break;
			}

			calcSyncOperationItemList(srcFSItemFolderList.get(i), destFSItemFolderList.get(i));

			if (sleep) {
				_doSleep();
			}
		}

		// Volume checks run only if every folder was readable and no cancel came. postResult is
		// called either way.
		for (int i = 0; i < destFSItemFolderList.size() && this.bSuccess && !cancel; i++) {
			checkDestVolumeFull(destFSItemFolderList.get(i));
		}
		postResult();
	}

	/**
	 * The children of srcFSItemFolder go straight into destFSItemFolder. A MakeDir for a folder
	 * that already exists does nothing when run, so folders are always planned. A file is copied
	 * unless its copy exists and both times match the ones saved under the copy's path.
	 */
	private void calcSyncOperationItemList(FSItem srcFSItemFolder, FSItem destFSItemFolder) {
		List<FSItem> list = srcFSItemFolder.getChildren();
		// Null children means the folder could not be read. The stat is flagged and the run is
		// marked failed, and only this subtree is skipped; the remaining source folders are still
		// walked.
		if (list == null) {
			operationStat.setCanNotReadableItem(true);
			this.bSuccess = false;
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			if (cancel) {
				break;
			}
			if (sleep) {
				_doSleep();
			}

			FSItem srcItem = list.get(i);
			if (srcItem.isDirectory()) {
				// The destination child is built from its path without checking that it exists. It
				// serves only as the destination of the recursive call, while the MakeDir item
				// names the parent folder and takes the name from srcItem.
				String childDirPath = destFSItemFolder.getFSItemPath() + '/' + srcItem.getName();
				FSItem childDestFolder = FSItemFactory.createFromFSItemPath(childDirPath);
				childDestFolder.setParent(destFSItemFolder);

				FSItemOperationItem operationItem = new FSItemOperationItem();
				operationItem.setOperationType(OperationType.MakeDir);
				operationItem.setSrcItem(srcItem);
				operationItem.setDestFolder(destFSItemFolder);

				operationItemList.add(operationItem);

				// Depth-first recursion, so each MakeDir is listed before any item that goes
				// inside that folder.
				calcSyncOperationItemList(srcItem, childDestFolder);
			} else {
				FSItemStat fsItemStat_Src = srcItem.getFSItemStat();
				String destPath = destFSItemFolder.getFSItemPath() + "/" + srcItem.getName();

				long destItemLength = 0;
				FSItem destItem = FSItemFactory.createFromFSItemPath(destPath);
				if (destItem.exists()) {
					FSItemStat fsItemStat_Dest = destItem.getFSItemStat();
					// Example: source time 1000, copy time 2000, saved pair (1000, 2000) skips the
					// file. If the source changes to 1500, the first test fails and the file is
					// planned again.
					if (fsItemStat_Src.lastModified == lastModifiedMapMgr.loadLastModFS(destPath)
							&& fsItemStat_Dest.lastModified == lastModifiedMapMgr.loadLastModSync(destPath)) {
						continue;
					}
					// An existing copy is replaced, so only the size difference counts. A 300-byte
					// source over a 100-byte copy adds 200, and a smaller source gives a negative
					// change.
					destItemLength = fsItemStat_Dest.length();
				}

				operationStat.addDestVolumeChangeSize(destFSItemFolder, fsItemStat_Src.length() - destItemLength);

				FSItemOperationItem operationItem = new FSItemOperationItem();
				operationItem.setOperationType(OperationType.Copy);
				operationItem.setSrcItem(srcItem);
				operationItem.setDestFolder(destFSItemFolder);
				operationItem.setSaveLastModMap(true);

				operationItemList.add(operationItem);
			}
		}
	}
}
