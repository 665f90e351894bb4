/*
 * Size, time, access and mode of one path from GetStat; isDirectory keeps the type bits, e.g.
 * 0x41ED & 0xf000 is 0x4000, true.
 */
package jp.wellavio.io_explorer.usb;

public class JNIFSStatItem {
	public long length = 0;
	public long lastModified = 0;
	public boolean canRead = false;
	public boolean canWrite = false;
	public long mode = 0;
	
	public boolean isDirectory() {
		return (mode & 0xf000 /*S_IFMT*/) == 0x4000 /*S_IFDIR*/;
	}
}
