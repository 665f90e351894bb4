/*
 * Represents a file or directory on a USB FAT volume, addressed by a slash-separated path under
 * the "usb:" prefix, and maps each file operation onto a call to the USBFatVolumeItem it holds.
 * Metadata comes from the volume's stat lookup and is cached per object, together with a separate
 * directory/file flag that a caller can seed in advance. Parents are derived lazily from the path
 * and share this item's volume, while setParent with another "usb:" item copies that item's
 * volume. When no volume is set, queries return 0, false, null or an empty list.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.usb.USBFatFSInputStream;
import jp.wellavio.io_explorer.usb.USBFatFSOutputStream;
import jp.wellavio.io_explorer.usb.USBFatVolumeItem;

public class FSItemUSBFatFS extends FSItem {
	private static final long serialVersionUID = 1L;

	public static final String FSItemTypePrefix = "usb:";
	public static boolean equalsFSItemType(String fsItemPath) {
		return ((FSItemPathUtil.getPrefix(fsItemPath) == null) ? false : FSItemPathUtil.getPrefix(fsItemPath).equalsIgnoreCase(FSItemTypePrefix));
	}
	public boolean equalsFSItemType(FSItem fsItem) {
		return equalsFSItemType(fsItem.getFSItemPath());
	}

	private USBFatVolumeItem usbFatVolumeItem = null;
	/**
	 * Lets isDirectory answer from dirStatCache and store its stat result there.
	 */
	boolean __DBG_USE_DIR_STAT_CACHE__ = true;

	FSItemUSBFatFS(USBFatVolumeItem usbFatVolumeItem, String path) {
		super(path);
		this.usbFatVolumeItem = usbFatVolumeItem;
	}
	public USBFatVolumeItem getUSBFatVolumeItem() {
		return usbFatVolumeItem;
	}
	public void setUSBFatVolumeItem(USBFatVolumeItem usbFatVolumeItem) {
		this.usbFatVolumeItem = usbFatVolumeItem;
	}

	@Override
	public List<FSItem> getChildren() {
		List<FSItem> list = new ArrayList<FSItem>();
		if (usbFatVolumeItem != null) {
			// Passes this item so the volume can build child items for this parent; locally added
			// children are appended after the volume listing.
			List<FSItemUSBFatFS> volumeChildren = usbFatVolumeItem.getChildren(path, this);
			if (volumeChildren != null) {
				list.addAll(volumeChildren);
			}
			list.addAll(children);
		}
		return list;
	}
	@Override
	public void setParent(FSItem parent) {
		super.setParent(parent);
		// A parent carrying the "usb:" prefix hands its volume to this item, so a child made
		// without one gains access to the same volume.
		if (equalsFSItemType(parent)) {
			FSItemUSBFatFS fsItemUSBFatFS = (FSItemUSBFatFS)parent;
			setUSBFatVolumeItem(fsItemUSBFatFS.getUSBFatVolumeItem());
		}
	}
	@Override
	public FSItem getParent() {
		// An existing parent, set by setParent or by an earlier call, is reused; a null path
		// leaves the parent null.
		if ((parent == null) && path != null) {
			File pathFile = new File(path);
			// Creates and caches the parent lazily from the path. For "/dir/a.txt" the parent path
			// is "/dir". For "/", File.getParent returns null, so the root has no parent.
			FSItemUSBFatFS fsItemUSBFatFS = (pathFile.getParent() == null) ? null : new FSItemUSBFatFS(getUSBFatVolumeItem(), pathFile.getParent());
			if (fsItemUSBFatFS != null) {
				parent = fsItemUSBFatFS;
			}
		}
		return parent;
	}

	@Override
	public String getFSItemPath() {
		return FSItemTypePrefix + path;
	}

	/**
	 * Three states for dirStatCache: unknown, directory, file.
	 */
	final public int DirStat_Non = 0;
	final public int DirStat_Dir = 1;
	final public int DirStat_File = 2;
	int dirStatCache = DirStat_Non;
	/**
	 * Seeding the flag lets isDirectory, isFile and delete decide without a stat lookup on the
	 * volume.
	 */
	public void setDirStatCache(boolean isDir) {
		dirStatCache = isDir ? DirStat_Dir : DirStat_File;
	}

	FSItemStat fsItemStatCache = null;
	@Override
	public FSItemStat getFSItemStat() {
		boolean __DBG_USE_STAT_CACHE__ = true;
		if (! __DBG_USE_STAT_CACHE__) {
			return usbFatVolumeItem.getFSStatItem(path);
		}
		else {
			// A null stat is not cached, so a missing item is queried again on the next call; the
			// first non-null stat is kept for the life of this object.
			if (fsItemStatCache == null) {
				fsItemStatCache = usbFatVolumeItem.getFSStatItem(path);
			}
			return fsItemStatCache;
		}
	}

	@Override
	public long length() {
		FSItemStat fsItemStat = getFSItemStat();
		if (fsItemStat == null) return 0;
		long ret = fsItemStat.length;
		// The stat uses -1 for an unknown value; both -1 and a missing stat are reported as 0.
		if (ret == -1) return 0;
		return ret;
	}

	@Override
	public long lastModified() {
		FSItemStat fsItemStat = getFSItemStat();
		if (fsItemStat == null) return 0;
		long ret = fsItemStat.lastModified;
		if (ret == -1) return 0;
		return ret;
	}

	@Override
	public boolean exists() {
		if (usbFatVolumeItem != null) {
			FSItemStat fsItemStat = getFSItemStat();
			// Existence is inferred from a stat whose lastModified is not -1.
			if ((fsItemStat != null) && (fsItemStat.lastModified != -1)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDirectory() {
		boolean ret = false;
		if (usbFatVolumeItem != null) {
			if (__DBG_USE_DIR_STAT_CACHE__) {
				// Once the state is known, the stat is never consulted again for it; DirStat_Non
				// falls through to the lookup.
				switch (dirStatCache) {
				case DirStat_Dir:
					return true;
				case DirStat_File:
					return false;
				}
			}
			// A null stat leaves the cache at DirStat_Non and returns false.
			FSItemStat fsItemStat = getFSItemStat();
			if (fsItemStat != null) {
				ret = fsItemStat.isDirectory;
				if (__DBG_USE_DIR_STAT_CACHE__) {
					if (ret) {
						dirStatCache = DirStat_Dir;
					}
					else {
						dirStatCache = DirStat_File;
					}
				}
			}
		}
		return ret;
	}
	@Override
	public boolean isFile() {
		// Because this negates isDirectory, a missing item or a null volume is reported as a file.
		return !isDirectory();
	}

	@Override
	public long getVolumeFree() {
		return (usbFatVolumeItem == null) ? 0 : usbFatVolumeItem.getVolumeFree();
	}

	@Override
	public long getBlockSize() {
		return (usbFatVolumeItem == null) ? 0 : usbFatVolumeItem.getBlockSize();
	}
	@Override
	public long getAvailableBlocks() {
		return (usbFatVolumeItem == null) ? 0 : usbFatVolumeItem.getAvailableBlocks();
	}
	@Override
	public long getBlockCount() {
		return (usbFatVolumeItem == null) ? 0 : usbFatVolumeItem.getBlockCount();
	}
	@Override
	public long getFreeBlocks() {
		return (usbFatVolumeItem == null) ? 0 : usbFatVolumeItem.getFreeBlocks();
	}

	@Override
	public boolean canRead() {
		if (usbFatVolumeItem != null) {
			FSItemStat fsItemStat = getFSItemStat();
			if (fsItemStat != null) {
				return fsItemStat.canRead;
			}
		}
		return false;
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// The streams are built from the volume and path without checking either for null.
		return new USBFatFSInputStream(usbFatVolumeItem, path);
	}

	@Override
	public boolean canWrite() {
		if (usbFatVolumeItem != null) {
			FSItemStat fsItemStat = getFSItemStat();
			if (fsItemStat != null) {
				return fsItemStat.canWrite;
			}
		}
		return false;
	}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		return new USBFatFSOutputStream(usbFatVolumeItem, path);
	}

	@Override
	public RandomWriteAccessFile getRandomWriteAccessFile() throws FileNotFoundException {
		return new USBFatFSRandomWriteAccessFile(usbFatVolumeItem, path);
	}

	@Override
	public FSItem mkChildDir(String newDirName) {
		if (usbFatVolumeItem != null) {
			// Avoids a double slash at the root: "/" with "docs" gives "/docs", "/dir" with "docs"
			// gives "/dir/docs".
			String newDirPath = (path.equals("/") ? ("/" + newDirName) : (path + "/" + newDirName));
			if (usbFatVolumeItem.MakeDirectory(newDirPath)) {
				List<FSItemUSBFatFS> volChild = usbFatVolumeItem.getChildren(path);
				if (volChild != null) {
					for(FSItemUSBFatFS fsitem : volChild) {
						// The new directory is found by re-listing the parent and matching the
						// path ignoring case; with no match, null is returned even though the
						// directory was created.
						if (fsitem.getNonPrefixPath().equalsIgnoreCase(newDirPath)) {
							fsitem.setParent(this);
							return fsitem;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean delete() {
		if (usbFatVolumeItem != null) {
			// Picks RemoveDirectory or DeleteFile from isDirectory, which may answer from the
			// seeded flag.
			if (isDirectory()) {
				return usbFatVolumeItem.RemoveDirectory(path);
			}
			else {
				return usbFatVolumeItem.DeleteFile(path);
			}
		}
		return false;
	}

	@Override
	public boolean rename(String newName) {
		if (usbFatVolumeItem != null) {
			File pathFile = new File(path);
			String parent = pathFile.getParent();
			// Renames within the same directory: "/dir/a.txt" with "b.txt" gives "/dir/b.txt", and
			// "/a.txt" gives "/b.txt".
			String newPath = parent.equals("/") ? ("/" + newName) : (parent + "/" + newName);
			return usbFatVolumeItem.Rename(path, newPath);
		}
		return false;
	}

	@Override
	public FSItem mkChildFile(String newFileName) throws IOException {
		if (usbFatVolumeItem != null) {
			String newFilePath = (path.equals("/") ? ("/" + newFileName) : (path + "/" + newFileName));
			if (usbFatVolumeItem.makeFile(newFilePath)) {
				// The returned item has no parent set; getParent derives it from the path when
				// asked.
				return new FSItemUSBFatFS(usbFatVolumeItem, newFilePath);
			}
		}
		return null;
	}

	@Override
	public boolean renameTo(String fsItemPath) {
		if (equalsFSItemType(fsItemPath) && usbFatVolumeItem != null) {
			// Only "usb:" targets are accepted and the move stays on this item's volume; any other
			// prefix returns false.
			return usbFatVolumeItem.Rename(path, FSItemPathUtil.getNonPrefixPath(fsItemPath));
		}
		return false;
	}

	@Override
	public boolean setLastModified(long time) {
		if (usbFatVolumeItem != null) {
			// The cached stat is not refreshed, so lastModified() on this object keeps returning
			// its earlier value.
			return usbFatVolumeItem.setLastModified(path, time);
		}
		return false;
	}

}
