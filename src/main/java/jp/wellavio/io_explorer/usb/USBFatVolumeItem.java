/*
 * Mounts one FAT volume on a USB mass-storage interface through the native bridge and exposes
 * directory listing, stat, volume-space queries and file and directory operations on it. The
 * constructor creates and mounts a native handle. A nonzero handle means mounted, and every other
 * method checks this first and returns a failure value (null, -1, false) without calling native
 * code. Handles opened through FileOpen or FileOpenReadOnly are tracked so that unmount can close
 * them before unmounting and releasing the native handle. The device identity fields are kept so
 * two items can be compared.
 */
package jp.wellavio.io_explorer.usb;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;

public class USBFatVolumeItem implements Serializable {
	static final boolean _DEBUG_MODE_ = false;

	private static final long serialVersionUID = 1L;

	/**
	 * Native volume handle from Create; 0 means not mounted, either because Mount failed or
	 * because unmount ran.
	 */
	private long msdosFatHandle = 0;
	/**
	 * File handles opened through this item and not yet closed; unmount closes each of them.
	 */
	List<Long> openFileHandles = new ArrayList<Long>();
	boolean readOnlyMount = true;
	int lastError = 0;

	long fd;
	long ifNo;
	long epIn;
	long epOut;

	public USBFatVolumeItem(long fd, long ifNo, long epIn, long epOut,
			boolean readOnly, boolean usb_opt_force_short_inquiry,
			boolean usb_opt_no_synchronize_cache,
			boolean usb_opt_no_prevent_allow,
			boolean usb_opt_custom_test_unit_ready) {
		// Create's error output is filled in here; whether the volume is usable is judged only by
		// Mount's result below.
		long[] err = { 0 };
		long flag = 0;

		// native create option bits
		readOnlyMount = readOnly;
		if (readOnly)
			flag |= MSDosFatLibJniBridge.LIB_CREATE_FLAG_READONLY;
		if (usb_opt_force_short_inquiry)
			flag |= MSDosFatLibJniBridge.LIB_CREATE_FLAG_USB_OPT_FORCE_SHORT_INQUIRY;
		if (usb_opt_no_synchronize_cache)
			flag |= MSDosFatLibJniBridge.LIB_CREATE_FLAG_USB_OPT_NO_SYNCHRONIZE_CACHE;
		if (usb_opt_no_prevent_allow)
			flag |= MSDosFatLibJniBridge.LIB_CREATE_FLAG_USB_OPT_NO_PREVENT_ALLOW;
		if (usb_opt_custom_test_unit_ready)
			flag |= MSDosFatLibJniBridge.LIB_CREATE_FLAG_USB_OPT_CUSTOM_TEST_UNIT_READY;
		// The flag word ORs together one bit per enabled option. For example, readOnly plus
		// no_synchronize_cache sets exactly those two bits.
		msdosFatHandle = MSDosFatLibJniBridge.getInstance().Create(fd, ifNo,
				epIn, epOut, flag, err);

		// mount
		lastError = (int) (MSDosFatLibJniBridge.getInstance()
				.Mount(msdosFatHandle));
		// The device identity fields below are stored even when mounting fails, so a failed item
		// still compares equal to a mounted one on the same device.
		if (lastError != 0) {
			// The handle from Create is released, and clearing it makes isMount false.
			MSDosFatLibJniBridge.getInstance().Delete(msdosFatHandle);
			msdosFatHandle = 0;
		}

		this.fd = fd;
		this.ifNo = ifNo;
		this.epIn = epIn;
		this.epOut = epOut;
		openFileHandles.clear();
	}

	public boolean isMount() {
		return msdosFatHandle != 0;
	}

	public int getLastError() {
		return lastError;
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collection methods such as
	 * List.remove still compare items by identity.
	 */
	public boolean equals(USBFatVolumeItem item) {
		return fd == item.fd && ifNo == item.ifNo && epIn == item.epIn
				&& epOut == item.epOut;
	}

	public void unmount() {
		if (isMount()) {
			// The handles are copied first because FileClose removes each one from
			// openFileHandles, which would shift indexes during the loop.
			List<Long> openFileHandlesTmp = new ArrayList<Long>(openFileHandles);

			// Files must be closed before the handle is zeroed, since FileClose does nothing while
			// isMount is false.
			for (int i = 0; i < openFileHandlesTmp.size(); ++i)
				FileClose(openFileHandlesTmp.get(i));

			openFileHandles.clear();

			// Unmount comes before Delete, the same release order as the failed-mount path in the
			// constructor, which uses Delete alone.
			MSDosFatLibJniBridge.getInstance().Unmount(msdosFatHandle);
			MSDosFatLibJniBridge.getInstance().Delete(msdosFatHandle);
			msdosFatHandle = 0;

			fd = ifNo = epIn = epOut = 0;
		}
	}

	public FSItemUSBFatFS getRootFSItem() {
		return (msdosFatHandle == 0 ? null : FSItemFactory
				.createFSItemUSBFatFS(this, "/"));
	}

	/**
	 * @param path
	 *            開きたいディレクトリ。「"/"」だったり「"/hoge/fuga"」 だったり 絶対パス
	 * @return ルートディレクトリにアクセスできなかった時にはnull
	 */
	public List<FSItemUSBFatFS> getChildren(String path) {
		return getChildren(path, null);
	}

	/**
	 * @param path
	 *            開きたいディレクトリ。「"/"」だったり「"/hoge/fuga"」 だったり 絶対パス
	 * @param parent
	 * @return ルートディレクトリにアクセスできなかった時にはnull
	 */
	public List<FSItemUSBFatFS> getChildren(String path, FSItemUSBFatFS parent) {
		// Returns null when not mounted or on a native error, and an empty list when the directory
		// has no usable entries.
		List<FSItemUSBFatFS> list = new ArrayList<FSItemUSBFatFS>();

		if (!isMount())
			return null;

		long[] err = new long[1];
		JNIFSChildItem[] listChildrenNames = MSDosFatLibJniBridge.getInstance()
				.GetChildren2(msdosFatHandle, path, err);

		if (err[0] != 0) {
			return null;
		}

		if (null != listChildrenNames) {
			for (int i = 0; i < listChildrenNames.length; i++) {

				JNIFSChildItem item = listChildrenNames[i];
				// Null entries, entries with a null name, and the "." and ".." entries are
				// skipped.
				if (null == item)
					continue;

				String name = item.name;
				if (null != name && !name.equalsIgnoreCase(".")
						&& !name.equalsIgnoreCase("..")) {
					String parentPath = path;
					// ルートディレクトリの場合にはパスの後ろに"/"はつけずにそのまま連結
					if (false == parentPath.equalsIgnoreCase("/")) {
						parentPath += "/";
					}
					String childPath = parentPath + name; // Form path
					FSItemUSBFatFS fsItem = FSItemFactory
							.createFSItemUSBFatFS(this, childPath);
					// 子供の新しいFSItemにディレクトリチェックの情報をセット
					fsItem.setDirStatCache(item.isDir);
					if (parent != null) {
						// 子供の新しいFSItemにディレクトリへの参照をセット
						fsItem.setParent(parent);
					}
					list.add(fsItem);
				}
			}
		}

		return list;
	}

	/**
	 * @param path
	 *            アイテムの絶対パス
	 * @return アクセスできなかった時にはnull
	 */
	public FSItemStat getFSStatItem(String path) {
		FSItemStat fsItemStat = null;

		if (!isMount())
			return fsItemStat;

		// Get File Information
		long err[] = new long[1];
		// The stat object is read only when err is 0, and a null result is returned otherwise.
		JNIFSStatItem stat = MSDosFatLibJniBridge.getInstance().GetStat(
				msdosFatHandle, path, err);
		if (err[0] == 0L) {
			fsItemStat = new FSItemStat(stat.length, stat.lastModified,
					stat.canRead, stat.canWrite, stat.isDirectory());
		}

		return fsItemStat;
	}

	/**
	 * ボリュームの空き領域を取得します。
	 * 
	 * @return ボリュームの空き領域をbyte单位で表した数値です。エラー時は、(-1)
	 */
	public long getVolumeFree() {
		if (!isMount())
			return -1;

		long err[] = new long[1];
		JNIFSStatFSItem stat = MSDosFatLibJniBridge.getInstance().GetStatFS(
				msdosFatHandle, 0, err);
		// The free byte count is block size times free blocks. For example, 4096 × 1000 gives
		// 4,096,000. Each of these statfs getters makes its own native call, so their values can
		// come from different moments.
		return (err[0] != 0L ? -1 : (stat.f_bsize * stat.f_bfree));
	}

	public long getBlockSize() {
		if (!isMount())
			return -1;

		long err[] = new long[1];
		JNIFSStatFSItem stat = MSDosFatLibJniBridge.getInstance().GetStatFS(
				msdosFatHandle, 0, err);
		return (err[0] != 0L ? -1 : stat.f_bsize);
	}

	public long getAvailableBlocks() {
		if (!isMount())
			return -1;

		long err[] = new long[1];
		JNIFSStatFSItem stat = MSDosFatLibJniBridge.getInstance().GetStatFS(
				msdosFatHandle, 0, err);
		return (err[0] != 0L ? -1 : stat.f_bavail);
	}

	public long getBlockCount() {
		if (!isMount())
			return -1;

		long err[] = new long[1];
		JNIFSStatFSItem stat = MSDosFatLibJniBridge.getInstance().GetStatFS(
				msdosFatHandle, 0, err);
		return (err[0] != 0L ? -1 : stat.f_blocks);
	}

	public long getFreeBlocks() {
		if (!isMount())
			return -1;

		long err[] = new long[1];
		JNIFSStatFSItem stat = MSDosFatLibJniBridge.getInstance().GetStatFS(
				msdosFatHandle, 0, err);
		return (err[0] != 0L ? -1 : stat.f_bfree);
	}

	/* File */
	public long FileOpen(String filePath, long mode) {
		if (!isMount())
			return -1;

		// Open returns -1 on failure, and such a value is not added to the tracked list.
		long handle = USBFatFSFile.Open(msdosFatHandle, filePath, mode);
		// Only a handle that opened is recorded, for Close during unmount.
		if (handle != -1)
			openFileHandles.add(handle);
		return handle;
	}

	public long FileOpenReadOnly(String filePath) {
		if (!isMount())
			return -1;

		// The read-only variant tracks its handle the same way as FileOpen, so unmount closes it
		// too.
		long handle = USBFatFSFile.OpenReadOnly(msdosFatHandle, filePath);
		if (handle != -1)
			openFileHandles.add(handle);
		return handle;
	}

	/**
	 * Returns true when not mounted, because unmount has already closed every tracked handle.
	 */
	public boolean FileClose(long handle) {
		if (!isMount())
			return true;

		// The handle is boxed so that List.remove(Object) removes the matching value instead of
		// treating it as an index.
		openFileHandles.remove(new Long(handle));
		return USBFatFSFile.Close(handle);
	}

	/**
	 * @param fileHadle
	 * @param data
	 *            read buffer
	 * @return -1 if not mounted
	 */
	public int FileRead(long fileHadle, ByteBuffer data) {
		if (!isMount())
			return -1;

		// The handle is not checked against openFileHandles; any handle is passed straight to the
		// native read.
		return USBFatFSFile.Read(fileHadle, data);
	}

	/**
	 * @param fileHadle
	 * @param data
	 *            write data
	 */
	public int FileWrite(long fileHadle, ByteBuffer data) {
		if (!isMount())
			return -1;

		return USBFatFSFile.Write(fileHadle, data);
	}

	/**
	 * @param fileHadle
	 * @param offset
	 * @param origin
	 *            seek origin
	 * @return true on success, otherwise false
	 */
	public boolean FileSeek(long fileHadle, long offset, long origin) {
		if (!isMount())
			return false;

		return USBFatFSFile.Seek(fileHadle, offset, origin);
	}

	/**
	 * @param fileHadle
	 * @param size
	 */
	public boolean FileSetLength(long fileHadle, long size) {
		if (!isMount())
			return false;

		return USBFatFSFile.SetLength(fileHadle, size);
	}

	/**
	 * 
	 * @param dirPath
	 */
	public boolean MakeDirectory(String dirPath) {
		boolean ret = false;

		if (!isMount())
			return false;

		long[] err = new long[1];
		// The err output is not inspected; success comes only from the boolean result.
		// RemoveDirectory, Rename and DeleteFile below follow the same pattern.
		if (MSDosFatLibJniBridge.getInstance().MakeDirectory(msdosFatHandle,
				dirPath, err)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * 
	 * @param dirPath
	 */
	public boolean RemoveDirectory(String dirPath) {
		boolean ret = false;

		if (!isMount())
			return false;

		long[] err = new long[1];
		if (MSDosFatLibJniBridge.getInstance().RemoveDirectory(msdosFatHandle,
				dirPath, err)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * 
	 * @param oldPath
	 * @param newPath
	 */
	public boolean Rename(String oldPath, String newPath) {
		boolean ret = false;

		if (!isMount())
			return false;

		long[] err = new long[1];
		if (MSDosFatLibJniBridge.getInstance().Rename(msdosFatHandle, oldPath,
				newPath, err)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Delete file
	 * 
	 * @param filePath
	 */
	public boolean DeleteFile(String filePath) {
		boolean ret = false;

		if (!isMount())
			return false;

		long[] err = new long[1];
		if (MSDosFatLibJniBridge.getInstance().DeleteFile(msdosFatHandle,
				filePath, err)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * ファイルを新規作成します。
	 * 
	 * @param newPath
	 * @return boolean 新規ファイル作成に成功した場合、trueを返します。
	 */
	public boolean makeFile(String newPath) {
		boolean result = false;

		if (!isMount())
			return false;

		// native open option bits
		long flag = 0;
		// Write and create are used together; the file is closed at once, so only its creation
		// is kept.
		flag |= MSDosFatLibJniBridge.LIB_FILE_OPEN_FLAG_WRITE
				| MSDosFatLibJniBridge.LIB_FILE_OPEN_FLAG_CREATE;

		// The handle is closed at once and never added to openFileHandles. The result is true only
		// when both the open and the close succeed.
		long handle = USBFatFSFile.Open(msdosFatHandle, newPath, flag);
		if (handle != -1L) {
			if (USBFatFSFile.Close(handle)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 
	 * @param path
	 * @param time
	 */
	public boolean setLastModified(String path, long time) {
		boolean ret = false;

		if (!isMount())
			return ret;

		long[] err = new long[1];
		// Returns the native boolean, and false when not mounted.
		ret = MSDosFatLibJniBridge.getInstance().SetLastModified(msdosFatHandle, path, time, err);
		return ret;
	}
}
