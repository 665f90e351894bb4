/*
 * Adapts a java.io.RandomAccessFile, opened read-write on a local file, to the
 * RandomWriteAccessFile interface. setLength, write and close are forwarded to it and skipped when
 * it is null.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import jp.wellavio.io_explorer.RandomWriteAccessFile;

public class InternalFSRandomWriteAccessFile implements RandomWriteAccessFile {
    RandomAccessFile randomAccessFile = null;

    public InternalFSRandomWriteAccessFile(File file) throws FileNotFoundException {
        // Mode "rw" creates the file if it is absent. If it can't be opened or created, the
        // constructor throws FileNotFoundException and no object is built.
        this.randomAccessFile = new RandomAccessFile(file, "rw");
    }

    @Override
    public void setLength(long newLength) throws IOException {
        if (this.randomAccessFile != null) {
            this.randomAccessFile.setLength(newLength);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.randomAccessFile != null) {
            this.randomAccessFile.write(b, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        if (this.randomAccessFile != null) {
            this.randomAccessFile.close();
        }
    }
}
