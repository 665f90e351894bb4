package jp.wellavio.io_explorer.usb;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.wellavio.io_explorer.fsitem.FSItemStat;

/**
 * Reads a file on a USB FAT volume through a native file handle; the file size is taken once at
 * open.
 */
public class USBFatFSInputStream extends InputStream {
	private USBFatVolumeItem usbFatVolumeItem = null;
	private String path = null;
	private long fileHadle = 0;
	private long fileSize = 0;
	private long position = 0;

    public USBFatFSInputStream(USBFatVolumeItem usbFatVolumeItem, String path)
    		throws FileNotFoundException {
    	super();
		this.usbFatVolumeItem = usbFatVolumeItem;
		this.path = path;
		fileHadle = 0;
		// A failed open leaves fileHadle at 0 and the constructor throws, so no stream exists with
		// a bad handle.
		if(open() != true) {
			throw new FileNotFoundException();
		}
    }

    @Override
    protected void finalize() throws Throwable {
    	// Releases the native handle if close was never called; close is safe to repeat since the
    	// handle is zeroed.
    	close();

    	super.finalize();
    }		

    private boolean open() {
    	boolean result = false;
		if(this.usbFatVolumeItem == null) {
		} else if(this.path == null) {
		} else {
			FSItemStat fsItemStat = this.usbFatVolumeItem.getFSStatItem(this.path);
			if(fsItemStat != null) {
				// If stat fails, fileSize stays 0, so available reports 0.
				fileSize = fsItemStat.length;
			}
			long flag = MSDosFatLibJniBridge.LIB_FILE_OPEN_FLAG_READ;
			fileHadle = this.usbFatVolumeItem.FileOpen(this.path, flag);
			// FileOpen signals failure with -1; it is turned into 0 so the zero-handle checks
			// elsewhere apply.
			if(fileHadle == -1) {
				fileHadle = 0;
			} else {
				result = true;
			}
		}		
    	return result;
    }

    public int read() throws IOException {
    	return 0;
    }
    
	@Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
		int readed;
		if(usbFatVolumeItem == null) {
			readed = -1;
		} else {
			// A direct buffer is handed to native code; get() then copies out the data.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
			readed = usbFatVolumeItem.FileRead(fileHadle, byteBuffer);
			// -1 is a failed read, e.g. on a removed volume, not the end of the file.
			if(readed < 0) {
				throw new IOException();
			}
			if(readed > 0) {
				byteBuffer.get(buffer, offset, readed);
				position += readed;
			}
			// A zero-byte read with a nonzero request is reported as end of stream, since
			// InputStream callers stop on -1.
			if(length != 0 && readed == 0) {
				//１バイト以上要求したにもかかわらずバッファサイズが０だったら EOF とする
				readed = -1;
			}
		}
		
		return readed;
    }
    
    public int read(byte[] buffer) throws IOException {
    	return read(buffer, 0, buffer.length);
    }
    public int available() throws IOException {
    	// The bytes left of the size at open; sizes over Integer.MAX_VALUE are cut by the int cast.
    	return (int)(fileSize - position);
    }
    @Override
    public long skip(long byteCount) throws IOException {
		if(usbFatVolumeItem == null) {
			byteCount = -1;
		} else {
			// No further than the end of the file; a failed seek skips nothing.
			long offset = Math.min(byteCount, fileSize - position);
			long flag = MSDosFatLibJniBridge.LIB_FILE_SEEK_FLAG_CUR;
			byteCount = usbFatVolumeItem.FileSeek(fileHadle, offset, flag) ? offset : 0;
			position += byteCount;
		}
		return byteCount;
    }
    @Override
    public void close() throws IOException {
		if(usbFatVolumeItem == null) {
			//nothing todo;
		} else {
			if(fileHadle != 0) {
				usbFatVolumeItem.FileClose(fileHadle);
				fileHadle = 0;
			}
		}
    	super.close();
    }
}
