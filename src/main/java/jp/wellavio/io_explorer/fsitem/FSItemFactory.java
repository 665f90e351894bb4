/*
 * Turns a prefixed path into the matching FSItem subclass by testing the prefix against each
 * storage type in turn. It passes the path on with the prefix stripped. USB FAT items are bound to
 * the first volume that USBFatVolumeMgr lists.
 */
package jp.wellavio.io_explorer.fsitem;

import java.util.List;

import jp.wellavio.io_explorer.usb.USBFatVolumeItem;
import jp.wellavio.io_explorer.usb.USBFatVolumeMgr;

public class FSItemFactory {

	/**
	 * Returns null for a null path, for a path without a colon, or for a prefix that no type
	 * recognises. For example, "ntv:/sdcard/x" becomes FSItemInternalFS("/sdcard/x").
	 */
	public static FSItem createFromFSItemPath(String fsItemPath) {
		FSItem fsItem = null;
		String fsItemNonPrefixPath = FSItemPathUtil.getNonPrefixPath(fsItemPath);
		if (fsItemNonPrefixPath == null) {
			return null;
		}
		if (FSItemInternalFS.equalsFSItemType(fsItemPath)) {
			fsItem = FSItemFactory.createFSItemInternalFS(fsItemNonPrefixPath);
		} else if (FSItemUSBFS.equalsFSItemType(fsItemPath)) {
			fsItem = FSItemFactory.createFSItemUSBFS(fsItemNonPrefixPath);
		} else if (FSItemVirtualFS.equalsFSItemType(fsItemPath)) {
			fsItem = new FSItemVirtualFS(fsItemNonPrefixPath);
		} else if (FSItemUSBFatFS.equalsFSItemType(fsItemPath)) {
			fsItem = createFSItemUSBFatFS(getFirstUSBFatVolumeItem(),fsItemNonPrefixPath);
		}
		return fsItem;
	}

	public static FSItem createFSItemInternalFS(String path) {
		return new FSItemInternalFS(path);
	}

	public static FSItem createFSItemUSBFS(String path) {
		return new FSItemUSBFS(path);
	}

	public static FSItemUSBFatFS createFSItemUSBFatFS(USBFatVolumeItem usbFatVolumeItem,String path) {
		return new FSItemUSBFatFS(usbFatVolumeItem,path);
	}

	/**
	 * Returns null when the manager lists no volumes, and the FAT item is then created with a null
	 * volume.
	 */
	static USBFatVolumeItem getFirstUSBFatVolumeItem() {
		USBFatVolumeItem usbFatVolumeItem = null;
		List<USBFatVolumeItem> usbFatVolumeItems = USBFatVolumeMgr.getInstance().listUSBFatVolume();
		if (usbFatVolumeItems != null && usbFatVolumeItems.size() != 0) {
			usbFatVolumeItem = usbFatVolumeItems.get(0);
		}
		return usbFatVolumeItem;
	}
}
