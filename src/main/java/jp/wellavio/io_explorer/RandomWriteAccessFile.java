/*
 * Declares a write-only file contract: write byte ranges, set length, close, each possibly
 * throwing IOException.
 */
package jp.wellavio.io_explorer;

import java.io.IOException;

public interface RandomWriteAccessFile {
	void write( byte[] data, int offset, int length )
		throws IOException;
    void setLength( long length )
		throws IOException;
	void close()
		throws IOException;
}
