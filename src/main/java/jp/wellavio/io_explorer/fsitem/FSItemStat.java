/*
 * Serializable value object holding one snapshot of an item's size, modification time, read and
 * write permissions and directory flag, as filled in by getFSItemStat. The fields are public and
 * the accessors only return them, so a stat never reads storage again after it is built.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.Serializable;

public class FSItemStat implements Serializable {

	private static final long serialVersionUID = 1;

	//--------------------------------------------------
	//-- Public Constructor methods.
	//--------------------------------------------------

	public FSItemStat(long length, long lastModified, boolean canRead, boolean canWrite, boolean isDirectory) {
		// Stores the values as given, with no checks. For a file that does not exist, java.io.File
		// reports a length and a lastModified of 0.
		this.length = length;
		this.lastModified = lastModified;
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.isDirectory = isDirectory;
	}

	//--------------------------------------------------
	//-- Public Common Methods.
	//--------------------------------------------------

	public long length = 0;
	public long lastModified = 0;
	public boolean canRead = false;
	public boolean canWrite = false;
	public boolean isDirectory = false;

	//--------------------------------------------------
	//-- Public methods.
	//--------------------------------------------------

	public long length() {
		return length;
	}

	public long lastModified() {
		return lastModified;
	}

	public boolean canRead() {
		return canRead;
	}

	public boolean canWrite() {
		return canWrite;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

}
