/*
 * Collects pre-check results for a batch of file operations: a set of yes/no flags and a running
 * byte change for each destination volume. The flags are only stored here, each through its own
 * setter. The volume totals are keyed by the volume ID string of the destination item, so every
 * item on the same volume adds to one total.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import java.util.LinkedHashMap;

import jp.wellavio.io_explorer.fsitem.FSItem;

public class FSItemOperationStat
{

	// *************************************************************************
	// 内部クラス
	// *************************************************************************
	
	class VolumeChangeSizeMap{
		/**
		 * Initial capacity 5, load factor 0.75, and access order, so reads as well as writes move
		 * a volume to the end of the iteration order.
		 */
		LinkedHashMap<String,Long> map = new LinkedHashMap<String,Long>(5,0.75f,true);
		long getVolumeChangeSize(String volumeIDString){
			// A volume that was never recorded counts as 0; without this check, unboxing the
			// missing value would fail.
			if( map.containsKey(volumeIDString) == false) return 0;
			return map.get(volumeIDString);
		}
		void setDestVolumeChangeSize(String volumeIDString,long destVolumeChangeSize){
			map.put(volumeIDString, destVolumeChangeSize);
		}
		/**
		 * Adds to the stored total or starts a new one. For example, 100 stored plus 50 gives 150,
		 * while 50 on a new volume stores 50.
		 */
		void addDestVolumeChangeSize(String volumeIDString,long changeSize){
			if( map.containsKey(volumeIDString) ){
				changeSize += getVolumeChangeSize(volumeIDString);
			}
			map.put(volumeIDString, changeSize);
		}
	}
	

	// *************************************************************************
	// メンバ変数
	// *************************************************************************

	// フラグ群
	private boolean hasSrcDestSameItem = false;
	/**
	 * Every flag starts false and changes only through its setter.
	 */
	private boolean needOverwrite = false;
	private boolean canNotWritableItem = false;
	private boolean canNotReadableItem = false;
	private boolean nonExistsSrc = false;
	private boolean hasSameNameSrcItem = false;
	private boolean destVolumeFull = false;
	private boolean destVolumeFreeMBThresholdOver = false;
	


	VolumeChangeSizeMap volumeChangeSizeMap = new VolumeChangeSizeMap();
	

	// *************************************************************************
	// 公開関数
	// *************************************************************************

	public boolean hasSrcDestSameItem(){	return hasSrcDestSameItem;	}
	public void setHasSrcDestSameItem(boolean hasSrcDestSameItem){	this.hasSrcDestSameItem = hasSrcDestSameItem;	}
	
	public boolean isNeedOverwrite(){	return needOverwrite;	}
	public void setNeedOverwrite(boolean needOverwrite){	this.needOverwrite = needOverwrite;	}
	
	public boolean hasCanNotWritableItem(){	return canNotWritableItem; }
	public void setCanNotWritableItem(boolean canNotWritableItem){	this.canNotWritableItem = canNotWritableItem;	}
	
	public boolean hasCanNotReadableItem(){	return canNotReadableItem; }
	public void setCanNotReadableItem(boolean canNotReadableItem) {	this.canNotReadableItem = canNotReadableItem; }

	public boolean hasNonExistsSrc(){return nonExistsSrc; }
	public void setNonExistsSrcItem(boolean nonExistsSrcItem) {	this.nonExistsSrc = nonExistsSrcItem; }

	public boolean hasSameNameSrcItem() {	return hasSameNameSrcItem; }
	public void setHasSameNameSrcItem(boolean hasSameNameSrcItem) { this.hasSameNameSrcItem = hasSameNameSrcItem; }

	public boolean isDestVolumeFull() {return destVolumeFull;}
	public void setDestVolumeFull(boolean destVolumeFull) {	this.destVolumeFull = destVolumeFull; }

	public boolean hasDestVolumeFreeMBThresholdOver() {return destVolumeFreeMBThresholdOver;}
	public void setDestVolumeFreeMBThresholdOver(boolean destVolumeFreeMBThresholdOver) {this.destVolumeFreeMBThresholdOver = destVolumeFreeMBThresholdOver;}

	
	/**
	 * A null item yields 0, and the two writers below ignore a null item. These three methods
	 * share this object's lock, so an add made through them is not lost between its read and its
	 * write of the total.
	 */
	public synchronized long getDestVolumeChangeSize(FSItem fsDestItem){
		if(fsDestItem == null) return 0;
		String volumeIDString = fsDestItem.getVolumeIDString();
		return volumeChangeSizeMap.getVolumeChangeSize(volumeIDString);
	}
	public synchronized void setDestVolumeChangeSize(FSItem fsDestItem,long destVolumeChangeSize){
		if(fsDestItem == null) return ;
		String volumeIDString = fsDestItem.getVolumeIDString();
		volumeChangeSizeMap.setDestVolumeChangeSize(volumeIDString, destVolumeChangeSize);
	}
	/**
	 * Negative sizes are not rejected, so a total can fall below zero.
	 */
	public synchronized void addDestVolumeChangeSize(FSItem fsDestItem,long destVolumeChangeSize){
		if(fsDestItem == null) return ;
		String volumeIDString = fsDestItem.getVolumeIDString();
		volumeChangeSizeMap.addDestVolumeChangeSize(volumeIDString, destVolumeChangeSize);
	}


}
