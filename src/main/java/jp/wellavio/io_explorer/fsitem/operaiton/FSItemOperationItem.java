/*
 * Carries one file operation (copy, move, delete or make-directory) and carries it out on FSItem
 * objects. A caller sets the source, destination folder, type and whether to record modification
 * times, then calls Operation. Operation runs the make-directory branch, then the copy/move
 * branch, then the delete branch, so a Move passes through both copy and delete. Copy progress
 * goes to the given listener, and source and destination times can be saved to the last-modified
 * map.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.wellavio.io_explorer.LastModifiedMapMgrBase;
import jp.wellavio.io_explorer.ProgressEvent;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;

public class FSItemOperationItem {
	public enum OperationType{ Copy,Move,Delete,MakeDir }
	
	private FSItem srcItem;
	private FSItem destFolder;
	private OperationType operationType;
	/**
	 * False by default, so the last-modified map is only written when a caller opts in.
	 */
	private boolean saveLastModMap = false;
	
	synchronized public FSItem getSrcItem() {return srcItem;}
	synchronized public void setSrcItem(FSItem srcItem) {this.srcItem = srcItem;}
	
	synchronized public FSItem getDestFolder() {return destFolder;}
	synchronized public void setDestFolder(FSItem destFolder) {this.destFolder = destFolder;}
	
	synchronized public OperationType getOperationType() {return operationType;}
	synchronized public void setOperationType(OperationType operationType) {this.operationType = operationType;}
	
	synchronized public boolean getSaveLastModMap() {return saveLastModMap;}
	synchronized public void setSaveLastModMap(boolean saveLastModMap) {this.saveLastModMap = saveLastModMap;}
	
	/**
	 * Throws IllegalArgumentException for a null destination, and FileNotFoundException when the
	 * destination folder can't be created or the copy source is missing. With assertions enabled,
	 * a null destination fails at the assert instead.
	 */
	void Operation(ProgressEvent eventListener,LastModifiedMapMgrBase lastModifiedMapMgr) throws IOException{
		
		//ディレクトリ作成処理
		if(operationType == OperationType.MakeDir){
			if(destFolder == null){
				assert false;
				throw new IllegalArgumentException();
			}
			if( !destFolder.exists() && destFolder.mkdirs() == false){
				throw new FileNotFoundException();
			}
			// The new directory takes the source's name and its modification time, and a null
			// child is skipped.
			FSItem child =  destFolder.mkChildDir(srcItem.getName());
			if(child!= null)child.setLastModified(srcItem.lastModified());
		}
		
		//コピー・移動処理
		if(operationType == OperationType.Copy || operationType == OperationType.Move){
			if(srcItem.exists() == false){
				throw new FileNotFoundException();
			}
			if(destFolder == null){
				assert false;
				throw new IllegalArgumentException();
			}
			if( !destFolder.exists() && destFolder.mkdirs() == false){
				throw new FileNotFoundException();
			}
			
			
			//同名ファイルが存在すれば削除
			if( srcItem.isFile() ){
				FSItem destItem = destFolder.getChild(srcItem.getName());	
				//同じデバイス、同じ場所に移動しようとした場合は削除しない
				if(srcItem.equalFSItemPath(destItem)) return; 
				if(destItem.exists() )destItem.delete();
			}
			
			//本体
			boolean result = false;
			// The source's stat is read before a Move can rename the source away, and only when the
			// last-modified map is saved.
			FSItemStat srcStat = saveLastModMap ? srcItem.getFSItemStat() : null;
			if (operationType == OperationType.Move) {
				String destPath = destFolder.getFSItemPath() + "/" +srcItem.getName();
				result = srcItem.renameTo(destPath);
			}
			FSItem destItem = null;
			// A Copy always reaches here, but a Move only does when the rename failed; the source
			// is then removed by the delete step below.
			if ( result == false) {
				destItem = FSItemUtil.copyFile(srcItem,destFolder,eventListener);
			}
		
			
			
			//あとしまつ
			if(saveLastModMap && lastModifiedMapMgr != null){
				String destPath = destFolder.getFSItemPath() + "/" +srcItem.getName();
				// A fresh item: a USB copy caches its stat from before its time was set.
				FSItemStat destStat = destFolder.getChild(srcItem.getName()).getFSItemStat();
				lastModifiedMapMgr.save(destPath, srcStat.lastModified, destStat.lastModified);
			}
		}
		
		//削除処理、移動、リネーム対応
		if( (operationType == OperationType.Delete || operationType == OperationType.Move)
				&& srcItem.exists()){
			srcItem.deleteAll();
		}
	}
	
	

	
}
