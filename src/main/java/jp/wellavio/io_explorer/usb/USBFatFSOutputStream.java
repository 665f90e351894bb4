/*
 * Writes bytes to one file on a USBFatVolumeItem: the constructor opens path with the WRITE flag
 * and throws FileNotFoundException when the volume or path is null or the open returns -1. Each
 * write copies the requested slice into a direct buffer for FileWrite, and close, which finalize
 * also calls, closes the handle once and resets it to 0.
 */
package jp.wellavio.io_explorer.usb;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class USBFatFSOutputStream extends OutputStream {
	private USBFatVolumeItem usbFatVolumeItem = null;
	private String path = null;
	private long fileHadle = 0;

    public USBFatFSOutputStream(USBFatVolumeItem usbFatVolumeItem, String path)
    		throws FileNotFoundException {
    	super();
		this.usbFatVolumeItem = usbFatVolumeItem;
		this.path = path;
		fileHadle = 0;
		if(open() != true) {
			throw new FileNotFoundException();
		}
    }

    @Override
    protected void finalize() throws Throwable {
    	close();
    	
    	super.finalize();
    }		

    private boolean open() {
    	boolean result = false;
		if(this.usbFatVolumeItem == null) {
		} else if(this.path == null) {
		} else {
			long flag = MSDosFatLibJniBridge.LIB_FILE_OPEN_FLAG_WRITE;
			fileHadle = this.usbFatVolumeItem.FileOpen(this.path, flag);
			// -1 is turned back into 0, the value close treats as no open file.
			if(fileHadle == -1) {
				fileHadle = 0;
			} else {
				result = true;
			}
		}		
    	return result;
    }

	@Override
    public void write(int arg0) throws IOException {
    }
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
    	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(count);
		byteBuffer.put(buffer, offset, count);
		// put leaves the position at count; rewinding to 0 hands over all count bytes, e.g.
		// buffer[100..611] for offset 100 and count 512.
		byteBuffer.rewind();
		// A failed write (-1), e.g. on a full or removed volume, raises an IOException.
		if(usbFatVolumeItem.FileWrite(fileHadle, byteBuffer) < 0) {
			throw new IOException();
		}
    }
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
    public void setLength(long size) throws IOException {
		// Applies to the open handle; a native failure, or a call after close (handle 0), throws.
		if(!usbFatVolumeItem.FileSetLength(fileHadle, size)) {
			throw new IOException();
		}
    }
}
