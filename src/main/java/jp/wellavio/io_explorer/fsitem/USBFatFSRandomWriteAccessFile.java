/*
 * Adapts a USBFatFSOutputStream, created for a full path inside a USB FAT volume, to the
 * RandomWriteAccessFile interface. setLength, write and close pass straight through to that stream
 * and are skipped when it is null.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.usb.USBFatFSOutputStream;
import jp.wellavio.io_explorer.usb.USBFatVolumeItem;

public class USBFatFSRandomWriteAccessFile implements RandomWriteAccessFile {
    USBFatFSOutputStream usbFatFSOutputStream = null;

    public USBFatFSRandomWriteAccessFile(USBFatVolumeItem usbFatVolumeItem, String fullPath) throws FileNotFoundException {
        // The stream is created once here; a FileNotFoundException it raises escapes the
        // constructor, so no object is built.
        this.usbFatFSOutputStream = new USBFatFSOutputStream(usbFatVolumeItem, fullPath);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        if (this.usbFatFSOutputStream != null) {
            this.usbFatFSOutputStream.setLength(newLength);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.usbFatFSOutputStream != null) {
            this.usbFatFSOutputStream.write(b, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.usbFatFSOutputStream != null) {
            this.usbFatFSOutputStream.close();
        }
    }
}
