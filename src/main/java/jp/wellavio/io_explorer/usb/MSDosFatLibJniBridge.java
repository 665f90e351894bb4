/*
 * A single shared bridge that loads the native libraries when the class initializes and wraps each
 * native FAT call in a synchronized instance method, so calls made through getInstance() run one
 * at a time. Create takes fd, interfaceNo, epIn, epOut and a flag and returns a handle that the
 * path and partition methods take, while FileOpen and FileOpenReadOnly return a file handle for
 * the read, write, seek, set-length and close methods. Errors come back two ways: some methods
 * return a code, the rest write one into err[0].
 */
package jp.wellavio.io_explorer.usb;

import java.nio.ByteBuffer;

public class MSDosFatLibJniBridge {
	/**
	 * Each value is a separate bit, so several options can be OR-ed into one flag; NON (0) selects
	 * none.
	 */
	static final long LIB_CREATE_FLAG_NON                        = 0x00000000;
	static final long LIB_CREATE_FLAG_READONLY                   = 0x00000001;	/*	Read only	*/
	static final long LIB_CREATE_FLAG_USB_OPT_FORCE_SHORT_INQUIRY     = 0x00000002;	/*	Force retry SCSI Inquiry cmd with 36byte response	*/
	static final long LIB_CREATE_FLAG_USB_OPT_NO_SYNCHRONIZE_CACHE    = 0x00000004;	/*	Not use SCSI SynchronizeCache cmd	*/
	static final long LIB_CREATE_FLAG_USB_OPT_NO_PREVENT_ALLOW        = 0x00000008;	/*	Not use SCSI Prevent/Allow cmd	*/
	static final long LIB_CREATE_FLAG_USB_OPT_CUSTOM_TEST_UNIT_READY  = 0x00000010;	/*	Not use SCSI test unit ready cmd	*/

	/**
	 * Bit values for FileOpen's flag; the output stream passes WRITE alone and the input stream
	 * READ alone, so CREATE is not added there.
	 */
	static final long LIB_FILE_OPEN_FLAG_NON                     = 0x00000000;
	static final long LIB_FILE_OPEN_FLAG_READ                    = 0x00000001;
	static final long LIB_FILE_OPEN_FLAG_WRITE                   = 0x00000002;
	static final long LIB_FILE_OPEN_FLAG_CREATE                  = 0x00000004;

	/**
	 * Origins for FileSeek's flag: 0, 1 and 2 are distinct choices, not bits, so they are not
	 * combined; USBFatFSInputStream.skip seeks relative to CUR.
	 */
	static final long LIB_FILE_SEEK_FLAG_SET                     = 0x00000000;
	static final long LIB_FILE_SEEK_FLAG_CUR                     = 0x00000001;
	static final long LIB_FILE_SEEK_FLAG_END                     = 0x00000002;
	
	/**
	 * Static initializers run in text order, so this runs before the libraries below are loaded,
	 * which works because the constructor calls no native code.
	 */
	private static MSDosFatLibJniBridge instance = new MSDosFatLibJniBridge();

	static {
	    // A missing library throws UnsatisfiedLinkError here, ending class initialization so the
	    // class can't be used.
	    System.loadLibrary("usbctrl");
	    System.loadLibrary("msdosfs2");
		System.loadLibrary("msdosfs");
		System.loadLibrary("FSItemLib");
	}
	
	/**
	 * Private, so getInstance's object is the only instance and its monitor the only lock the
	 * synchronized wrappers use.
	 */
	private MSDosFatLibJniBridge() {
	    super();
	}
	
	public static MSDosFatLibJniBridge getInstance() {
	    return instance;
	}
	
	/**
	 * Every wrapper locks that one instance, so a slow native read holds off all other wrapped
	 * calls, even on another handle, until it returns.
	 */
	public synchronized long Init() {
	    long err = ntv_MSDosFat_init();
	    return err;
	}
	public synchronized long Exit() {
	    long err = ntv_MSDosFat_exit();
	    return err;
	}	
	/**
	 * err[0] is cleared first so a code left in a reused array isn't taken for a failure of this
	 * call.
	 */
	public synchronized long Create(long fd, long interfaceNo, long epIn, long epOut, long flag, long[] err) {
		err[0] = 0;
	    long handle = ntv_MSDosFat_create(fd, interfaceNo, epIn, epOut, flag, err);
	    return handle;
	}
	public synchronized long Delete(long handle) {
	    long err = ntv_MSDosFat_delete(handle);
	    return err;
	}
	/**
	 * Unlike Create, this and the GetChildren2, GetStat, GetStatFS, FileRead and FileWrite
	 * wrappers leave err[0] as passed in, so a reused array keeps its old value unless the native
	 * call writes it; a fresh new long[1] starts at 0.
	 */
	public synchronized long GetPartitionCount(long handle, long[] err) {
	    long count = ntv_MSDosFat_getPartitionCount(handle, err);
	    return count;
	}
	public synchronized long Mount(long handle) {
	    long err = ntv_MSDosFat_mount(handle);
	    return err;
	}
	public synchronized long Unmount(long handle) {
	    long err = ntv_MSDosFat_unmount(handle);
	    return err;
	}
	public synchronized JNIFSChildItem[] GetChildren2(long handle, String path, long[] err) {
	    JNIFSChildItem[] list = ntv_MSDosFat_getChildren2(handle, path, err);
	    return list;
	}
	public synchronized JNIFSStatItem GetStat(long handle, String path, long[] err) {
	    JNIFSStatItem item = ntv_MSDosFat_getStat(handle, path, err);
	    return item;
	}
	public synchronized JNIFSStatFSItem GetStatFS(long handle, long partition, long[] err) {
	    JNIFSStatFSItem item = ntv_MSDosFat_getStatFS(handle, partition, err);
	    return item;
	}	
	/**
	 * Passes 0 as the native option argument; USBFatFSFile turns a nonzero err[0] into a handle of
	 * -1.
	 */
	public synchronized long FileOpen(long handle, String path, long flag, long[] err) {
		err[0] = 0;
		long filehandle = ntv_MSDosFat_file_open(handle, 0, path, flag, err);
	    return filehandle;
	}
	public synchronized long FileOpenReadOnly(long handle, String path, long[] err) {
		err[0] = 0;
		long filehandle = ntv_MSDosFat_file_openReadOnly(handle, path, err);
	    return filehandle;
	}
	public synchronized long FileClose(long filehandle) {
	    long err = ntv_MSDosFat_file_close(filehandle);
	    return err;
	}
	/**
	 * The result is the byte count; USBFatFSInputStream copies that many bytes out of its direct
	 * buffer with get(), so the count must not exceed the buffer's capacity.
	 */
	public synchronized int FileRead(long filehandle, ByteBuffer data, long[] err) {
	    int readed = ntv_MSDosFat_file_read(filehandle, data, err);
	    return readed;
	}
	public synchronized int FileWrite(long filehandle, ByteBuffer data, long[] err) {
	    int written = ntv_MSDosFat_file_write(filehandle, data, err);
	    return written;
	}
	/**
	 * The native int result is discarded and err[0] alone decides, e.g. err[0] = 5 gives false and
	 * leaves 5 for the caller; FileSetLength works the same way.
	 */
	public synchronized boolean FileSeek(long filehandle, long offset, long flag, long[] err) {
		err[0] = 0;
		ntv_MSDosFat_file_seek(filehandle, offset, flag, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	public synchronized boolean FileSetLength(long fileHadle, long size, long[] err) {
		err[0] = 0;
		ntv_MSDosFat_file_setLength(fileHadle, size, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	public synchronized boolean MakeDirectory(long handle, String path, long[] err) {
		err[0] = 0;
		ntv_MSDosFat_make_directory(handle, path, err);
		//success is judged by err, not by the return value
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	/**
	 * RemoveDirectory, Rename, DeleteFile and SetLastModified follow MakeDirectory: clear err[0],
	 * call native code, report err[0] == 0.
	 */
	public synchronized boolean RemoveDirectory(long handle, String path, long[] err) {
		err[0] = 0;
	    ntv_MSDosFat_remove_directory(handle, path, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	public synchronized boolean Rename(long handle, String pathFrom, String pathTo, long[] err) {
		err[0] = 0;
	    ntv_MSDosFat_rename(handle, pathFrom, pathTo, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	public synchronized boolean DeleteFile(long handle, String path, long[] err) {
		err[0] = 0;
		ntv_MSDosFat_delete_file(handle, path, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}
	public synchronized boolean SetLastModified(long handle, String path, long lastModified, long[] err) {
		err[0] = 0;
		ntv_MSDosFat_set_last_modified(handle, path, lastModified, err);
		if(err[0] != 0) {
			return false;
		}
		return true;
	}	

	public static native JNIFSChildItem[] ntv_MSDosFat_test(long handle);
	
	public static native void ntv_MSDosFat_crash_test();
	
    /**
     * These natives are public and static, so code that calls them directly skips both the
     * wrappers' lock and their err[0] reset.
     */
    public static native long ntv_MSDosFat_init();
    public static native long ntv_MSDosFat_exit();
    public static native long ntv_MSDosFat_create(long fd, long interfaceNo, long epIn, long epOut, long flag, long[] err);
    public static native long ntv_MSDosFat_delete(long handle);
    public static native long ntv_MSDosFat_getPartitionCount(long handle, long[] err);
    public static native long ntv_MSDosFat_mount(long handle);
    public static native long ntv_MSDosFat_unmount(long handle);
    public static native JNIFSChildItem[] ntv_MSDosFat_getChildren2(long handle, String path, long[] err);
    public static native JNIFSStatItem ntv_MSDosFat_getStat(long handle, String path, long[] err);
    public static native JNIFSStatFSItem ntv_MSDosFat_getStatFS(long handle, long partition, long[] err);
    public static native long ntv_MSDosFat_file_open(long handle, long option, String path, long flag, long[] err);
    public static native long ntv_MSDosFat_file_openReadOnly(long handle, String path, long[] err);
    public static native long ntv_MSDosFat_file_close(long filehandle);
    
    public static native int ntv_MSDosFat_file_read(long filehandle, ByteBuffer data, long[] err);
    public static native int ntv_MSDosFat_file_read2(long filehandle, byte[] data, long[] err);
    public static native int ntv_MSDosFat_file_write(long filehandle, ByteBuffer data, long[] err);
    public static native int ntv_MSDosFat_file_write2(long filehandle, byte[] data, long[] err);
    
    public static native int ntv_MSDosFat_file_seek(long filehandle, long offset, long flag, long[] err);
    public static native int ntv_MSDosFat_file_setLength(long filehandle, long size, long[] err);
    public static native long ntv_MSDosFat_make_directory(long handle, String path, long[] err);
    public static native long ntv_MSDosFat_remove_directory(long handle, String path, long[] err);
    public static native long ntv_MSDosFat_rename(long handle, String pathFrom, String pathTo, long[] err);
    public static native long ntv_MSDosFat_delete_file(long handle, String path, long[] err);
    public static native long ntv_MSDosFat_set_last_modified(long handle, String path, long lastModified, long[] err);
}
