/*
 * A read-only, directory-like item under the "vtl:" path prefix. It always reports that it exists
 * and is a readable, non-writable directory, and it gives zero for size, date and every volume
 * figure. Every change it is asked for is refused by returning false or null, and it opens no
 * streams. getFSItemPath returns the prefix followed by the path field.
 */
package jp.wellavio.io_explorer.fsitem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.Util;

public class FSItemVirtualFS extends FSItem {

	private static final long serialVersionUID = 1L;
	public static final String FSItemTypePrefix = "vtl:";

	public static boolean equalsFSItemType(String fsItemPath) {
		// Gives false when the path has no prefix; otherwise the prefix must equal "vtl:" ignoring
		// case.
		return FSItemPathUtil.getPrefix(fsItemPath) == null ? false : FSItemPathUtil.getPrefix(fsItemPath).equalsIgnoreCase(FSItemTypePrefix);
	}

	@Override
	public boolean equalsFSItemType(FSItem fsItem) {
		return equalsFSItemType(fsItem.getFSItemPath());
	}

	public FSItemVirtualFS(String FSItemPath) {
		super(FSItemPath);
	}

	public void setPath(String FSItemPath){
		path = FSItemPath;
		// Replaces path and derives name from it in one step, so the two stay in step.
		name = Util.getNameExt(FSItemPath);
	}

	@Override
	public boolean exists(){
		return true;
	}

	@Override
	public boolean isDirectory(){
		return true;
	}

	@Override
	public boolean canRead(){
		return true;
	}

	@Override
	public boolean canWrite(){
		return false;
	}

	@Override
	public long lastModified(){
		return 0;
	}

	@Override
	public String getFSItemPath() {
		return FSItemTypePrefix + path;
	}

	@Override
	public long getVolumeFree() {
		return 0;
	}

	@Override
	public long getBlockSize() {
		// With block size and block count both 0, FSItemUtil.equalVolume treats any two items with
		// the same prefix as one volume, and getVolumeIDString gives "00".
		return 0;
	}

	@Override
	public long getAvailableBlocks() {
		return 0;
	}

	@Override
	public long getBlockCount() {
		return 0;
	}

	@Override
	public long getFreeBlocks() {
		return 0;
	}

	@Override
	public long length(){
		return 0;
	}

	@Override
	public boolean isFile(){
		return false;
	}

	@Override
	public boolean delete(){
		return false;
	}

	@Override
	public boolean rename(String newName){
		return false;
	}

	@Override
	public FSItem mkChildDir(String newDirName){
		return null;
	}

	@Override
	public FSItem mkChildFile(String newFileName){
		// A null child makes FSItemUtil.copyFile fail with FileNotFoundException before any data
		// is read.
		return null;
	}

	@Override
	public InputStream getInputStream(){
		return null;
	}

	@Override
	public OutputStream getOutputStream(){
		return null;
	}

	@Override
	public RandomWriteAccessFile getRandomWriteAccessFile() throws FileNotFoundException{
		return null;
	}

	@Override
	public boolean setLastModified(long lastModified){
		return false;
	}

	@Override
	public boolean renameTo(String nonPrefixNewPath) {
		return false;
	}

	@Override
	public FSItemStat getFSItemStat(){
		return new FSItemStat(0, 0, true, false, true);
	}
}
