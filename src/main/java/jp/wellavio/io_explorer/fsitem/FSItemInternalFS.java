/*
 * FSItem backed by java.io.File on the device's own storage, addressed with the "ntv:" prefix.
 * Each file operation delegates to the wrapped File, so it reflects the disk at the moment of the
 * call. Volume figures come from android.os.StatFs queried on the stripped path, and any failure
 * there yields 0. Children listed from disk get a parent link to this item, while an item built
 * from a bare path works out its parent from the File.
 */
package jp.wellavio.io_explorer.fsitem;

import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.RandomWriteAccessFile;

public class FSItemInternalFS extends FSItem {

	//--------------------------------------------------
	//-- Static Methods.
	//--------------------------------------------------

	public static final String FSItemTypePrefix = "ntv:";

	/**
	 * Tests the prefix ignoring case. A path with no colon has no prefix and yields false instead
	 * of failing.
	 */
	public static boolean equalsFSItemType(String fsItemPath) {
		return FSItemPathUtil.getPrefix(fsItemPath) == null ? false : FSItemPathUtil.getPrefix(fsItemPath).equalsIgnoreCase(FSItemTypePrefix);
	}
	
	@Override
	public boolean equalsFSItemType(FSItem fsItem) {
		return equalsFSItemType(fsItem.getFSItemPath());
	}

	//--------------------------------------------------
	//-- Properties.
	//--------------------------------------------------

	private static final long serialVersionUID = 1L;
	private File mFile;

	//--------------------------------------------------
	//-- Constructor / Destructor.
	//--------------------------------------------------

	FSItemInternalFS(String path) {
		super(path);
		mFile = new File(path);
	}

	/**
	 * Used for children produced by listing or creation, so they keep a link to the item that made
	 * them.
	 */
	private FSItemInternalFS(FSItem parent,File mFile) {
		super(mFile.getPath());
		this.mFile = mFile;
		setParent(parent);
	}

	public File getFile() {
		return mFile;
	}
	
	//--------------------------------------------------
	//-- Public Common Methods.
	//--------------------------------------------------

	@Override
	public FSItem getParent() {
		// With no explicit parent, builds a new item from the File's parent path on every call, so
		// repeated calls return distinct objects. A root path yields null.
		return parent != null ? parent : mFile.getParent() != null ? new FSItemInternalFS(mFile.getParent()) : null;
	}
	
	@Override
	public String getName() {
		// Reads the name from mFile rather than from the name field set by the base constructor.
		return mFile.getName();
	}

	@Override
	public String getFSItemPath() {
		return FSItemTypePrefix+mFile.getPath();
	}

	/**
	 * Builds a fresh list on each call: entries read from disk first, then any items attached with
	 * addChild. listFiles returns null for a non-directory or on an I/O error, which leaves only
	 * the attached items.
	 */
	@Override
	public List<FSItem> getChildren() {
		List<FSItem> list = new ArrayList<FSItem>();
		File[] files = mFile.listFiles();
		if (files != null) {
			for (int i=0;i<files.length;i++) {
				FSItem item = new FSItemInternalFS(this,files[i]);
				list.add(item);
			}
		}
		list.addAll(children);
		return list;
	}

	@Override
	public long getVolumeFree() {
		String path = FSItemPathUtil.getNonPrefixPath(getFSItemPath());
		long stateAvailableBlocks = 0;
		try {
			StatFs stateObj = new StatFs(path);
			// Both factors are widened to long before multiplying. For example, 4096-byte blocks
			// times 1,000,000 available blocks is 4,096,000,000, which is past the int limit of
			// 2,147,483,647.
			stateAvailableBlocks = ((long)stateObj.getBlockSize() * (long)stateObj.getAvailableBlocks());
		} catch (Exception e) {
		}
		return stateAvailableBlocks;
	}

    @Override
    public long getBlockSize() {
        // The block queries all follow the same pattern: a fresh StatFs on each call and 0 on any
        // exception.
        String path = FSItemPathUtil.getNonPrefixPath(getFSItemPath());
        long blockSize = 0;
        try {
            StatFs stateObj = new StatFs(path);
            blockSize = stateObj.getBlockSize();
        } catch (Exception e) {
        }
        return blockSize;
    }

    @Override
    public long getAvailableBlocks() {
        String path = FSItemPathUtil.getNonPrefixPath(getFSItemPath());
        long stateAvailableBlocks = 0;
        try {
            StatFs stateObj = new StatFs(path);
            stateAvailableBlocks = stateObj.getAvailableBlocks();
        } catch (Exception e) {
        }
        return stateAvailableBlocks;
    }

    @Override
    public long getBlockCount() {
        String path = FSItemPathUtil.getNonPrefixPath(getFSItemPath());
        long blockCount = 0;
        try {
            StatFs stateObj = new StatFs(path);
            blockCount = stateObj.getBlockCount();
        } catch (Exception e) {
        }
        return blockCount;
    }

    @Override
    public long getFreeBlocks() {
        String path = FSItemPathUtil.getNonPrefixPath(getFSItemPath());
        long freeBlocks = 0;
        try {
            StatFs stateObj = new StatFs(path);
            freeBlocks = stateObj.getFreeBlocks();
        } catch (Exception e) {
        }
        return freeBlocks;
    }

    //--------------------------------------------------
	//-- Public methods.
	//--------------------------------------------------

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// Throws FileNotFoundException for a missing or unreadable file. The caller owns the
		// returned stream and must close it.
		return new FileInputStream(mFile);
	}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		return new FileOutputStream(mFile);
	}

	@Override
	public RandomWriteAccessFile getRandomWriteAccessFile() throws FileNotFoundException {
		return new InternalFSRandomWriteAccessFile(mFile);
	}

	@Override
	public boolean renameTo(String fsItemPath) {
		// Accepts only a target path with the same prefix type. The prefix is stripped before the
		// File rename.
		if (equalsFSItemType(fsItemPath) == false) {
			return false;
		}
		return mFile.renameTo(new File(FSItemPathUtil.getNonPrefixPath(fsItemPath)));
	}

	@Override
	public boolean rename(String newName) {
		// Keeps the item in its current directory by joining the parent path and the new name.
		// This object still wraps the old File afterwards.
		return mFile.renameTo(new File(mFile.getParent() + "/" + newName));
	}

	@Override
	public FSItem mkChildDir(String newDirName) {
		// mkdir creates one level only, so this directory must already exist. An existing entry or
		// any other failure gives null, and mkdirs uses that to decide whether to build the
		// ancestors.
		File newDirFile = new File(mFile.getPath()+"/"+newDirName);
		return newDirFile.mkdir() ? new FSItemInternalFS(this,newDirFile) : null;
	}

	@Override
	public FSItem mkChildFile(String newFileName) throws IOException {
		File newFile = new File(mFile.getPath()+"/"+newFileName);
		// createNewFile returns false when the name is already taken, which gives null here. An
		// I/O problem, such as a missing directory, throws instead.
		return newFile.createNewFile() ? new FSItemInternalFS(this,newFile) : null;
	}

	@Override
	public FSItemStat getFSItemStat() {
		// The snapshot is taken with five separate File queries, so the values can disagree if the
		// file changes in between.
		return new FSItemStat(length(),lastModified(),canRead(),canWrite(),isDirectory());
	}

	@Override
	public boolean canRead() {
		return mFile.canRead();
	}

	@Override
	public boolean canWrite() {
		return mFile.canWrite();
	}

	@Override
	public long lastModified() {
		return mFile.lastModified();
	}

	@Override
	public long length() {
		return mFile.length();
	}

	@Override
	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return mFile.isFile();
	}

	@Override
	public boolean isHidden() {
		// Uses the platform's hidden check instead of the base class's dot-prefix rule.
		return mFile.isHidden();
	}

	@Override
	public boolean delete() {
		return mFile.delete();
	}

	@Override
	public boolean exists() {
		return mFile.exists();
	}

	@Override
	public boolean setLastModified(long time) {
		return mFile.setLastModified(time);
	}


}
