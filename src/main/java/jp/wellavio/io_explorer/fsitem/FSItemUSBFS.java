/*
 * Presents one USB storage location behind the "usbBase:" path prefix by forwarding nearly every
 * file operation to a delegate item built for the first attached USB FAT volume. The delegate is
 * resolved lazily: each overridden method except getFSItemPath first calls updateFSItem, which
 * binds a volume only if none is bound yet. While no volume is available, each method returns a
 * fixed fallback (0, false, null, or the local parent and children) instead of failing. Once a
 * delegate exists, all state such as parent, children and stat caching lives in the delegate.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.usb.USBFatVolumeItem;

public class FSItemUSBFS extends FSItem {
	private static final long serialVersionUID = 1L;
	public static final String FSItemTypePrefix = "usbBase:";
	/**
	 * A null prefix yields false; otherwise the prefix is compared ignoring case, so "USBBASE:"
	 * matches as well as "usbBase:".
	 */
	public static boolean equalsFSItemType(String fsItemPath) {
		return ((FSItemPathUtil.getPrefix(fsItemPath) == null) ? false : FSItemPathUtil.getPrefix(fsItemPath).equalsIgnoreCase(FSItemTypePrefix));
	}
	public boolean equalsFSItemType(FSItem fsItem) {
		return equalsFSItemType(fsItem.getFSItemPath());
	}

	/**
	 * Set by the volume constructor or by updateFSItem; once non-null, nothing in this class
	 * rebinds it to another volume.
	 */
	FSItem fsItemUSBFSImpl = null;
	/**
	 * Only read by getParent while no delegate exists; setParent forwards to the delegate instead
	 * of assigning this field.
	 */
	protected FSItem parent = null;
	/**
	 * Leaves the delegate unset, so the first call that needs it binds to whatever USB FAT volume
	 * is first at that time.
	 */
	FSItemUSBFS(String path) {
		super(path);
	}
	FSItemUSBFS(USBFatVolumeItem usbFatVolumeItem, String path) {
		super(path);
		fsItemUSBFSImpl = FSItemFactory.createFSItemUSBFatFS(usbFatVolumeItem, path);
	}
	/**
	 * With no volume attached, the delegate stays null and the lookup is repeated on every later
	 * call until a volume appears.
	 */
	private void updateFSItem() {
		if (fsItemUSBFSImpl == null) {
			USBFatVolumeItem usbFstVolume = FSItemFactory.getFirstUSBFatVolumeItem();
			if (usbFstVolume != null) {
				fsItemUSBFSImpl = FSItemFactory.createFSItemUSBFatFS(usbFstVolume, path);
			}
		}
	}
	public boolean isUSBFatFS() {
		// Compares the exact runtime class, so a subclass of FSItemUSBFatFS would not count here.
		return (fsItemUSBFSImpl != null) && (fsItemUSBFSImpl.getClass() == FSItemUSBFatFS.class);
	}
	public FSItemUSBFatFS getUSBFatFS() {
		return ((fsItemUSBFSImpl != null) && isUSBFatFS()) ? (FSItemUSBFatFS)fsItemUSBFSImpl : null;
	}

	@Override
	public void setParent(FSItem parent) {
		// If no volume can be bound, the given parent is discarded.
		updateFSItem();
		if (fsItemUSBFSImpl != null) {
			fsItemUSBFSImpl.setParent(parent);
		}
	}

	@Override
	public FSItem getParent() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? parent : fsItemUSBFSImpl.getParent();
	}

	@Override
	public List<FSItem> getChildren() {
		updateFSItem();
		// The fallback hands back the inherited children list itself, not a copy.
		return (fsItemUSBFSImpl == null) ? children : fsItemUSBFSImpl.getChildren();
	}

	@Override
	public FSItem addChild(FSItem child, boolean overrideParent) {
		updateFSItem();
		// Without a delegate the child is not kept anywhere and null is returned.
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.addChild(child, overrideParent);
	}

	@Override
	public void removeChild(FSItem child) {
		updateFSItem();
		if (fsItemUSBFSImpl != null) {
			fsItemUSBFSImpl.removeChild(child);
		}
	}

	@Override
	public String getFSItemPath() {
		// Does not resolve the delegate, so the path keeps the "usbBase:" prefix even when a
		// delegate exists; the delegate's own path carries a different prefix.
		return FSItemTypePrefix + path;
	}

	@Override
	public long getVolumeFree() {
		updateFSItem();
		// Without a volume, every size and block query below reports 0.
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.getVolumeFree();
	}

	@Override
	public long getBlockSize() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.getBlockSize();
	}
	@Override
	public long getAvailableBlocks() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.getAvailableBlocks();
	}
	@Override
	public long getBlockCount() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.getBlockCount();
	}
	@Override
	public long getFreeBlocks() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.getFreeBlocks();
	}

	@Override
	public boolean canRead() {
		updateFSItem();
		// Without a volume, permission and existence checks below report false.
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.canRead();
	}

	@Override
	public boolean canWrite() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.canWrite();
	}

	@Override
	public FSItemStat getFSItemStat() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.getFSItemStat();
	}

	@Override
	public long lastModified() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.lastModified();
	}

	@Override
	public boolean setLastModified(long time) {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.setLastModified(time);
	}

	@Override
	public long length() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? 0 : fsItemUSBFSImpl.length();
	}

	@Override
	public boolean isDirectory() {
		updateFSItem();
		// Without a delegate both isDirectory and isFile report false, whereas a bound FAT item
		// always answers one of them true.
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.isDirectory();
	}
	@Override
	public boolean isFile() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.isFile();
	}

	@Override
	public boolean delete() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.delete();
	}

	@Override
	public boolean exists() {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.exists();
	}

	@Override
	public boolean renameTo(String fsItemPath) {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.renameTo(fsItemPath);
	}

	@Override
	public boolean rename(String newName) {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? false : fsItemUSBFSImpl.rename(newName);
	}

	@Override
	public FSItem mkChildDir(String newDirName) {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.mkChildDir(newDirName);
	}

	@Override
	public FSItem mkChildFile(String newFileName) throws IOException {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.mkChildFile(newFileName);
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		updateFSItem();
		// The stream getters return null rather than throwing when no volume can be bound.
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.getOutputStream();
	}

	@Override
	public RandomWriteAccessFile getRandomWriteAccessFile() throws FileNotFoundException {
		updateFSItem();
		return (fsItemUSBFSImpl == null) ? null : fsItemUSBFSImpl.getRandomWriteAccessFile();
	}

}
