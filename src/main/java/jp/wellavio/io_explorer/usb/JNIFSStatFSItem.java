/*
 * Filesystem-wide block and file counts for one partition, as GetStatFS returns them.
 */
package jp.wellavio.io_explorer.usb;

public class JNIFSStatFSItem {
	public long f_blocks;
	public long f_bfree;
	public int f_bsize;
	public long f_bavail;
	public long f_files;
	public long f_ffree;
	public int f_type;
	public int f_namelen;
}
