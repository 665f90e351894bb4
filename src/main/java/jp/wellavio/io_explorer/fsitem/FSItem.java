/*
 * Abstract node for one file-system entry, addressed by a prefixed path such as
 * "ntv:/sdcard/a.txt" where the text up to the first colon selects the storage type. Subclasses
 * supply the storage-specific operations: streams, rename, create, delete, attributes and volume
 * space. This class builds shared behaviour on top of them: recursive directory creation and
 * deletion, icon choice, child lookup through FSItemFactory, and free space taken from the nearest
 * existing ancestor. Parent links and an in-memory child list let items form a tree apart from
 * what is on disk.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.TreeNode;
import jp.wellavio.io_explorer.Util;

public abstract class FSItem implements Serializable,TreeNode<FSItem> {

	public enum IconType {
		Non,
		External,
		SDCard,
		USB,
		Folder,
		File;
	}
	
	public static final String FSItemTypePrefix = "non:";

	static final boolean _DEBUG_MODE_ = false;

	//--------------------------------------------------
	//-- Property.
	//--------------------------------------------------

	protected ArrayList<FSItem> children = new ArrayList<FSItem>();

	//--------------------------------------------------
	//-- Property.
	//--------------------------------------------------

	protected String name = new String();		// FS object name. e.g.) "abc.txt".
	protected String path = new String();		// FS object path.
	protected FSItem parent = null;
	private IconType iconType = IconType.Non;

	public void setParent(FSItem parent) {
		this.parent = parent;
	}

	public FSItem getParent() {
		return parent;
	}

	public List<FSItem> getChildren() {
		return children;
	}

	/**
	 * Appends without checking for duplicates. With overrideParent false the child keeps whatever
	 * parent it already had, so it can sit in this list while linked to another parent.
	 */
	public FSItem addChild(FSItem child,boolean overrideParent) {
		if (overrideParent) {
			child.setParent(this);
		}
		children.add(child);
		return child;
	}

	public void removeChild(FSItem child) {
		children.remove(child);
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	/**
	 * When no icon was set explicitly, derives Folder or File from the live isDirectory and isFile
	 * checks. An item that is neither, such as a missing one, still reports Non.
	 */
	public IconType getIconType() {
		if (iconType == IconType.Non) {
			if (isDirectory() == true) {
				return IconType.Folder;
			} else if (isFile() == true) {
				return IconType.File;
			}
		}
		return iconType;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so items come from FSItemFactory or subclasses. The name is derived from
	 * the path once here.
	 */
	FSItem(String path) {
		this.path = path;
		this.name = Util.getNameExt(path);
	}

	//--------------------------------------------------
	//-- Public Common Methods.
	//--------------------------------------------------

	public String getName() {
		return name;
	}

	/**
	 * Compares the full prefixed paths ignoring case, so "ntv:/A" and "NTV:/a" count as equal.
	 */
	public boolean equalFSItemPath(FSItem item) {
		return getFSItemPath().equalsIgnoreCase(item.getFSItemPath());
	}

	public boolean equalFSItemByContents(FSItem item) {
		return FSItemUtil.equalFSItemByContents(this, item);
	}

	/**
	 * An empty path is never hidden; otherwise a name starting with a dot decides.
	 */
	public boolean isHidden() {
		if (path.isEmpty() == true)	return false;
		return getName().startsWith(".");
	}

	//--------------------------------------------------
	//-- Public methods.
	//--------------------------------------------------

	public abstract boolean equalsFSItemType(FSItem fsItem);

	/**
	 * Full path including the type prefix, which equality, child lookup and type checks all rely
	 * on.
	 */
	public abstract String getFSItemPath();

	public abstract long getVolumeFree();

    public abstract long getBlockSize();

    public abstract long getAvailableBlocks();

    public abstract long getBlockCount();

    public abstract long getFreeBlocks();


    //--------------------------------------------------
	//-- FSItem type interface for java.io.file.
	//--------------------------------------------------

	public abstract FSItemStat getFSItemStat();		// Get size, date and readable and writable attribute.

	public abstract InputStream getInputStream() throws FileNotFoundException;

	public abstract OutputStream getOutputStream() throws FileNotFoundException;

	public abstract RandomWriteAccessFile getRandomWriteAccessFile() throws FileNotFoundException;

	public abstract boolean renameTo(String fsItemPath);

	public abstract boolean rename(String newName);

	public abstract FSItem mkChildDir(String newName);

	/**
	 * Asks the parent's mkChildDir to create this directory. If that fails, it first creates the
	 * parent chain recursively and then retries once. Returns false when the item already exists
	 * or has no parent, so true means only that this call created it.
	 */
	public boolean mkdirs() {
		boolean created = false;
		if (exists() == false) {
			if (getParent() != null) {
				if (getParent().mkChildDir(name) != null) {
					created = true;
				} else {
					FSItem parentDir = getParent();
					if (getParent() != null) {
						if (parentDir.mkdirs() == true) {
							if (getParent().mkChildDir(name) != null) {
								created = true;
							}
						}
					}
				}
			}
		}
		return created;
	}

	public abstract FSItem mkChildFile(String newName) throws IOException;

	/**
	 * Only directories are walked. Each child is removed depth-first through deleteAll, and the
	 * results of the individual deletes are not reported.
	 */
	public void deleteChildren() {
		if (isDirectory() == false)	return;
		List<FSItem> children = getChildren();
		if (children == null)	return;
		int childCount = children.size();
		for (int i=0;i<childCount;i++) {
			FSItem fsItem = children.get(i);
			if (fsItem != null) {
				fsItem.deleteAll();
			}
		}
	}

	/**
	 * Children go first because a directory generally has to be empty before delete can remove it.
	 */
	public void deleteAll() {
		deleteChildren();
		delete();
	}

	public abstract boolean canRead();

	public abstract boolean canWrite();

	public abstract long lastModified();

	public abstract long length();

	public abstract boolean setLastModified(long time);

	public abstract boolean isDirectory();

	public abstract boolean isFile();

	public abstract boolean delete();

	public abstract boolean exists();


	//--------------------------------------------------
	//-- Get Info methods.
	//--------------------------------------------------

	public FSItem getChild(String name) {
		FSItem fsChild;
		// Files have no children. For anything else the child path is this path plus "/" plus
		// name, resolved through the factory whether or not the entry exists. The factory call
		// sets no parent link on the returned item.
		if (isFile()) {
			fsChild = null;
		} else {
			String destItemPath = getFSItemPath() + "/" + name;
			fsChild = FSItemFactory.createFromFSItemPath(destItemPath);
		}
		return fsChild;
	}

	public String getNonPrefixPath() {
		return FSItemPathUtil.getNonPrefixPath(getFSItemPath());
	}

	public FSItem getExistParent() {
		return FSItemUtil.getExistParent(this);
	}

	public String getVolumeIDString() {
		return FSItemUtil.getVolumeIDString(this);
	}

	/**
	 * Returns the free space of this item's volume, or of its nearest existing ancestor when the
	 * item is missing. Returns -1 when no existing ancestor is found.
	 */
	public long getExistParentVolumeFree() {
		long free = -1;
		if (exists() == true) {
			free = getVolumeFree();
		} else {
			if (getExistParent() != null) {
				free = getExistParent().getVolumeFree();
			}
		}
		return free;
	}
}
