/*
 * Static helpers that call the bridge and reduce its err[0] codes to plain results: -1 for a
 * failed open, read or write, and false for a failed close, seek or resize. A handle of 0 is taken
 * as no file: Close returns true for it, and the other handle methods fail without calling native
 * code.
 */
package jp.wellavio.io_explorer.usb;

import java.nio.ByteBuffer;

public class USBFatFSFile {
	public static long Open(long msdosFatHandle, String path, long flag) {
		long fileHadle = 0; 
		
		long[] err = new long[1];
		fileHadle = MSDosFatLibJniBridge.getInstance().FileOpen(msdosFatHandle, path, flag, err);
		// Any nonzero err[0] replaces the native result, e.g. err[0] = 3 returns -1 whatever
		// handle came back.
		if(err[0] != 0 ) {
			fileHadle = -1;
		}

		return fileHadle;
	}
	
	public static long OpenReadOnly(long msdosFatHandle, String path) {
		long fileHadle = 0; 
		
		long[] err = new long[1];
		fileHadle = MSDosFatLibJniBridge.getInstance().FileOpenReadOnly(msdosFatHandle, path, err);
		if(err[0] != 0 ) {
			fileHadle = -1;
		}

		return fileHadle;
	}	
	
	public static boolean Close(long fileHadle) {
		boolean result = true;
		if(fileHadle != 0) {
			long err = MSDosFatLibJniBridge.getInstance().FileClose(fileHadle);
			if(err != 0) {
				result = false;
			}
		}
		return result;
	}
	
	public static int Read(long fileHadle, ByteBuffer data) {
		int result = 0;
		if(fileHadle == 0) {
			result = -1;
		} else {
			long[] err = new long[1];
			// On success the result is FileRead's byte count; a nonzero err[0] overrides it with
			// -1.
			result = MSDosFatLibJniBridge.getInstance().FileRead(fileHadle, data, err);
			if(err[0] != 0 ) {
				result = -1;
			}
		}
		return result;
	}
	
	public static int Write(long fileHadle, ByteBuffer data) {
		int result = 0;
		if(fileHadle == 0) {
			result = -1;
		} else {
			long[] err = new long[1];
			result = MSDosFatLibJniBridge.getInstance().FileWrite(fileHadle, data, err);
			if(err[0] != 0 ) {
				result = -1;
			}
		}
		return result;
	}
	
	public static boolean Seek(long fileHadle, long offset, long flag) {
		boolean result = false;
		if(fileHadle == 0) {
			//nothing todo;
		} else {
			long[] err = new long[1];
			result = MSDosFatLibJniBridge.getInstance().FileSeek(fileHadle, offset
					, flag , err);
			if(err[0] != 0 ) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Returns false for a zero handle or a native error.
	 */
	public static boolean SetLength(long fileHadle, long size) {
		boolean result = false;
		if(fileHadle != 0) {
			long[] err = new long[1];
			MSDosFatLibJniBridge.getInstance().FileSetLength(fileHadle, size , err);
			result = (err[0] == 0);
		} else {
			//nothing todo;
		}
		return result;
	}
}
