/*
 * Static helpers over FSItem objects: display strings for dates and sizes, volume comparisons by
 * path prefix plus block size and count, file copying with progress reporting and cancellation,
 * reading a whole file into memory, thumbnail building, and Comparator classes for sorting
 * listings. A copy enters through copyFile, which creates the target child and picks one of two
 * private copy loops by whether both sides are internal-storage items. If either loop throws an
 * IOException, copyFile deletes the partial target. Image thumbnails read their bytes through
 * readFile, with smaller, paced reads for USB FAT items. The class keeps no state of its own.
 */
package jp.wellavio.io_explorer.fsitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.io_explorer.ProgressEvent;
import jp.wellavio.io_explorer.RandomWriteAccessFile;
import jp.wellavio.io_explorer.Util;

public class FSItemUtil {

	/**
	 * FSItemの最終更新日付を文字列に変換する。
	 * @param context
	 * @param item
	 * @return 最終更新日付の文字列
	 */
	public static String formatLastModified(Context context, FSItem item) {
		return Util.formatLastModified(context, item.lastModified());
	}

	/**
	 * FSItemのサイズを文字列に変換する。
	 * @param context
	 * @param item
	 * @return サイズの文字列
	 */
	public static String formatLength(Context context, FSItem item) {
		// Directories get an empty string instead of a size.
		return item.isDirectory() ? "" : Util.formatLength(context, item.length());
	}

	/**
	 * FSItemStatの最終更新日付を文字列に変換する。
	 * @param context
	 * @param item
	 * @return 最終更新日付の文字列
	 */
	public static String formatLastModified(Context context, FSItemStat item) {
		return Util.formatLastModified(context, item.lastModified());
	}

	/**
	 * FSItemStatのサイズを文字列に変換する。
	 * @param context
	 * @param item
	 * @return サイズの文字列
	 */
	public static String formatLength(Context context, FSItemStat item) {
		return item.isDirectory() ? "" : Util.formatLength(context, item.length());
	}

	/**
	 * 文字列を描画した時のピクセル幅を取得する。
	 * @param text
	 * @param textSize
	 * @return 描画後のピクセルサイズ
	 */
	public static int getTextWidth(String text, float textSize) {
		// A fresh Paint with only the text size set measures with the default typeface, so the
		// result can differ from a view that draws with another font.
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		float[] widths = new float[text.length()];
		int textNum = paint.getTextWidths(text, widths);
		int textWidth = 0;

		for (int i = 0; i < textNum; i++) {
			// The compound += casts back to int after each addition, so the fraction is dropped at
			// every step: widths 3.6 and 3.6 give 3, then 6, not 7.
			textWidth += widths[i];
		}
		return textWidth;
	}

	public static boolean equalFSItemType(FSItem item1, FSItem item2) {
		String pre1 = FSItemPathUtil.getPrefix(item1.getFSItemPath());
		String pre2 = FSItemPathUtil.getPrefix(item2.getFSItemPath());
		// True only when both paths have a prefix and the prefixes match ignoring case; a missing
		// prefix on either side gives false.
		return (pre1 != null && pre2 != null) ? pre1.equalsIgnoreCase(pre2) : false;
	}

	/**
	 * Compares by volume figures and one level of children, not by file bytes. Both items must
	 * report the same block size, block count and number of children. Every child of item1 must
	 * also have a child in item2 with the same name ignoring case and the same file, directory and
	 * hidden flags, modification time, read and write permissions and length. Matching runs one
	 * way only, so the test relies on the equal child counts.
	 */
	public static boolean equalFSItemByContents(FSItem item1, FSItem item2) {
		boolean equalFlag = false;
		if (item1.getBlockSize() != item2.getBlockSize()) {
			return equalFlag;
		} else if (item1.getBlockCount() != item2.getBlockCount()) {
			return equalFlag;
		}

		List<FSItem> children1 = item1.getChildren();
		List<FSItem> children2 = item2.getChildren();

		if (children1.size() != children2.size()) {
			return equalFlag;
		}

		for (FSItem fsItem1 : children1) {
			equalFlag = false;
			for (FSItem fsItem2 : children2) {
				// A name match with different attributes does not end the search; the inner loop
				// keeps looking, which matters only when two names differ just by case.
				if (fsItem1.getName().equalsIgnoreCase(fsItem2.getName())) {
					equalFlag = (fsItem1.isFile() == fsItem2.isFile() &&
							fsItem1.isDirectory() == fsItem2.isDirectory() &&
							fsItem1.isHidden() == fsItem2.isHidden() &&
							fsItem1.lastModified() == fsItem2.lastModified() &&
							fsItem1.canRead() == fsItem2.canRead() &&
							fsItem1.canWrite() == fsItem2.canWrite() &&
							fsItem1.length() == fsItem2.length()
							);
				}
				if (equalFlag) {
					break;
				}
			}
			// One child of item1 without a full match decides the result.
			if (!equalFlag) {
				return equalFlag;
			}
		}
		return true;
	}

	/**
	 * Walks up from the parent, not from item itself. It returns the first ancestor whose exists()
	 * is true, or null when the getParent() chain ends first.
	 */
	public static FSItem getExistParent(FSItem item) {
		FSItem existParent = null;
		FSItem dir = item.getParent();
		while (dir != null) {
			if (dir.exists()){
				existParent = dir;
			}
			if (existParent != null) {
				break;
			}
			dir = dir.getParent();
		}
		return existParent;
	}

	/**
	 * Builds a volume key from the item, or from item.getExistParent() when the item does not
	 * exist. Block size and block count are appended as decimal text with no separator, so 4096
	 * and 1000 give "40961000". Returns null when no existing item is found.
	 */
	public static String getVolumeIDString(FSItem item) {
		String volumeIDString = null;
		FSItem existFSItem = item;
		if (!item.exists()) {
			existFSItem	= item.getExistParent();
		}
		if (existFSItem != null) {
			volumeIDString = new String();
			volumeIDString += existFSItem.getBlockSize();
			volumeIDString += existFSItem.getBlockCount();
		}
		return volumeIDString;
	}

	/**
	 * Same volume means the same prefix ignoring case, plus equal block size and block count. For
	 * an item that does not exist, the figures come from its nearest existing ancestor. If either
	 * side has no existing item, the answer is false.
	 */
	public static boolean equalVolume(FSItem item1, FSItem item2) {
		boolean ret = false;
		if (equalFSItemType(item1, item2)) {
			FSItem existFSItem1 = item1;
			FSItem existFSItem2 = item2;
			if (!item1.exists()) {
				existFSItem1	= item1.getExistParent();
			}
			if (!item2.exists()) {
				existFSItem2	= item2.getExistParent();
			}
			if (existFSItem1 != null && existFSItem2 != null) {
				if (existFSItem1.getBlockSize() == existFSItem2.getBlockSize()) {
					if (existFSItem1.getBlockCount() == existFSItem2.getBlockCount()) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * ファイルをコピーする。
	 * @param src コピー元のファイルのFSItem。
	 * @param outDir コピー先のFSItem。
	 * @param eventListener ProgressEvent
	 * @return コピーしたファイルのFSItem。
	 * @throws IOException 入出力の例外。
	 * @throws IllegalArgumentException srcがnull, srcがディレクトリ、outDirがnull, outDirがファイルの場合。
	 */
	public static FSItem copyFile(FSItem src, FSItem outDir, ProgressEvent eventListener) throws IOException, IllegalArgumentException{
		// A null or directory source, or a null or file target directory, is rejected before
		// anything is created.
		if(( null == src ) || (src.isDirectory()) || ( null == outDir ) || (outDir.isFile())){
			throw new IllegalArgumentException();
		}
		FSItem ret;
		// The target takes the source's name inside outDir. A null result, as FSItemVirtualFS
		// always gives, is reported as FileNotFoundException.
		FSItem newFile = outDir.mkChildFile(src.getName());
		if(newFile == null){
			throw new FileNotFoundException();
		}
		try {
			// コピー元・コピー先共に内部のファイルの場合は、RandomWriteAccessFileを使う。
			if (FSItemInternalFS.equalsFSItemType(src.getFSItemPath()) && FSItemInternalFS.equalsFSItemType(outDir.getFSItemPath())) {
				ret = copyFileImpl_RandomWriteAccessFile(src, newFile, eventListener);
			} else {
				ret = copyFileImpl(src, newFile, eventListener);
			}
		} catch (IOException e) {
			// ファイルの作成を中断する。
			newFile.delete();
			// Rethrowing after the delete leaves no partial file behind and still passes the
			// failure on to the caller.
			throw e;
		}
		return ret;
	}

	/**
	 * RandomWriteAccessFileでファイルをコピーする。内部ファイル用
	 * @param in コピー元のFSItem。
	 * @param out コピー先のFSItem。
	 * @return コピーしたファイルのFSItem。
	 * @throws IOException 入出力の例外。
	 * @throws IllegalArgumentException inがnull, outがnull,ディレクトリの場合。
	 */
	private static FSItem copyFileImpl_RandomWriteAccessFile(FSItem in, FSItem out, ProgressEvent eventListener) throws IOException, IllegalArgumentException{
		boolean isCanceled = false;
		long totalLength = 0;
		long currentLength = 0;
		String currentFilename = null;
		if(( null == in ) || ( null == out ) || ( out.isDirectory() )){
			throw new IllegalArgumentException();
		}
		currentFilename = in.getName();
		totalLength = in.length();
		InputStream fis = in.getInputStream();
		// Both handles are opened before either is checked, so each failure branch closes
		// whichever one did open.
		RandomWriteAccessFile outRandomAccessFile = out.getRandomWriteAccessFile();
		if(fis == null){
			if (outRandomAccessFile != null) {
				outRandomAccessFile.close();
			}
			throw new IOException();
		}
		if(outRandomAccessFile == null){
			fis.close();
			throw new IOException();
		}

		try {
			// The target is sized to the full source length before any write.
			outRandomAccessFile.setLength(totalLength);
			byte buf[]= new byte[1024*1024];
			while (true) {
				int len = fis.read(buf);
				// A read of 0 also ends the loop, the same as end of stream.
				if (len == -1 || len == 0) break;
				outRandomAccessFile.write(buf, 0, len);
				currentLength += len;
				if (eventListener != null ) {
					// The listener gets the total from in.length(), taken at the start, and the
					// running byte count after every 1 MiB chunk; returning true asks to cancel.
					isCanceled = eventListener.onProgressEventStep(totalLength, currentLength, currentFilename);
				}
				if (isCanceled) {
					if (eventListener != null ) {
						eventListener.onProgressEventFailed("キャンセルしました。");
					}
					// Cancellation is signalled by throwing, so the cleanup in finally runs and the
					// caller sees the failure.
					throw new IOException();
				}
			}
		} catch(IOException e) {
			// Logged and rethrown so the finally block still runs and copyFile can delete the
			// file.
			e.printStackTrace();
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (outRandomAccessFile != null) {
				outRandomAccessFile.close();
			}
			// The byte count is checked against the starting length on every exit, so a cancelled,
			// failed or short copy removes the target. A zero-length source copies nothing and
			// counts as complete.
			if (totalLength != currentLength) {
				// ファイルの作成を中断する。
				out.delete();
			}
		}

		// Completion is reported only when the loop finished without an exception.
		if (eventListener != null ) {
			eventListener.onProgressEventComp();
		}

		// 日付変更
		out.setLastModified(in.lastModified());

		return out;
	}

	/**
	 * InputStream/OutputStreamでファイルをコピーする。外部ファイル用
	 * @param in コピー元のFSItem。
	 * @param out コピー先のFSItem。
	 * @return コピーしたファイルのFSItem。
	 * @throws IOException 入出力の例外。
	 * @throws IllegalArgumentException inがnull, outがnull,ディレクトリの場合。
	 */
	private static FSItem copyFileImpl(FSItem in, FSItem out, ProgressEvent eventListener) throws IOException, IllegalArgumentException{
		// The same loop as the random-write copy, but through plain streams, without pre-sizing
		// the target and without logging the exception.
		boolean isCanceled = false;
		long totalLength = 0;
		long currentLength = 0;
		String currentFilename = null;
		if(( null == in ) || ( null == out ) || ( out.isDirectory() )){
			throw new IllegalArgumentException();
		}
		currentFilename = in.getName();
		totalLength = in.length();
		InputStream fis = in.getInputStream();
		// The input is opened and checked before the output is requested, so a missing input never
		// creates an output stream.
		if(fis == null){
			throw new IOException();
		}
		OutputStream fos = out.getOutputStream();
		if(fos == null){
			if (fis != null) {
				fis.close();
			}
			throw new IOException();
		}

		try {
			byte buf[]= new byte[1024*1024];
			while (true) {
				int len = fis.read(buf);
				if (len == -1 || len == 0) break;
				fos.write(buf, 0, len);
				currentLength += len;
				if (eventListener != null ) {
					isCanceled = eventListener.onProgressEventStep(totalLength, currentLength, currentFilename);
				}
				if (isCanceled) {
					if (eventListener != null ) {
						eventListener.onProgressEventFailed("キャンセルしました。");
					}
					throw new IOException();
				}
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
			// As in the other copy loop, any mismatch between the bytes written and the starting
			// length deletes the target.
			if (totalLength != currentLength) {
				// ファイルの作成を中断する。
				out.delete();
			}
		}

		if (eventListener != null ) {
			eventListener.onProgressEventComp();
		}

		// 日付変更
		out.setLastModified(in.lastModified());

		return out;
	}

	/**
	 * ファイルを読み込む。
	 * @param fsItem 読み込み元を指すFSItem。
	 * @return ファイルのbyte配列。
	 * @throws IOException 入出力の例外。
	 * @throws IllegalArgumentException fsItemがnullの場合。
	 */
	public static byte[] readFile(FSItem fsItem, int bufSize, long loopSleepMillis)  throws IOException, IllegalArgumentException{
		// A null item is an argument error, but a null stream gives a null result rather than an
		// exception.
		if( null == fsItem ){
			throw new IllegalArgumentException();
		}
		InputStream inputStream = fsItem.getInputStream();
		if(null == inputStream){
			return null;
		}
		byte[] ret = null;
		ByteBuffer bbuf = null;
		try {
			// The buffer is sized from available(), which is only an estimate; it grows when the
			// stream delivers more bytes than that.
			bbuf = ByteBuffer.allocate(inputStream.available());
			byte[] buf = new byte[bufSize];
			while(true) {
				int readLen = inputStream.read(buf);
				if(readLen == -1 || readLen == 0) break;
				if(bbuf.remaining() < readLen) {
					// Growth to capacity*2+readLen always leaves room for this chunk: from
					// capacity 0, a 65536-byte read makes 65536, and the next one makes 196608.
					// The flip turns the old buffer to read mode, so put copies only its filled
					// bytes.
					bbuf = ByteBuffer.allocate(bbuf.capacity() * 2 + readLen).put((ByteBuffer)bbuf.flip());
				}
				bbuf.put(buf, 0, readLen);
				try {
					// The caller-chosen pause after each chunk spaces out reads; an interrupt is
					// only logged, and reading goes on.
					Thread.sleep(loopSleepMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Closed on every exit; a read exception still propagates, so no partial array is
			// returned.
			inputStream.close();
		}
		// Only the bytes read, without the buffer's unfilled tail.
		ret = Arrays.copyOf(bbuf.array(), bbuf.position());
		return ret;
	}

	/**
	 * 画像ファイルからサムネイルを取得する。
	 * @param fsItem サムネイルを取得する対象ファイルのFSItem。
	 * @param context
	 * @return サムネイルのBitmap。
	 */
	public static Bitmap getImageThumbnail(FSItem fsItem, Context context){
		Bitmap imgBitmap = null;
		byte[] data;
		try {
			// USB FAT items are read in 64 KiB chunks with 50 ms pauses; other items in 1 MiB
			// chunks without a pause.
			if (FSItemUSBFatFS.equalsFSItemType(fsItem.getFSItemPath())) {
				data = FSItemUtil.readFile(fsItem, 65536, 50);
			} else {
				data = FSItemUtil.readFile(fsItem, 1048576, 0);
			}
			if (data == null) {
				return null;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, so the sample size is chosen
			// before any pixels are allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);

			float density = context.getResources().getDisplayMetrics().density;
			// PX is 96 density-independent pixels plus one; at density 2.0 it is 193.
			int PX = (int) (density * 96)+1;
			int wrate = opts.outWidth / PX;
			int hrate = opts.outHeight / PX;
			// The smaller ratio keeps the shorter side at or above PX: a 4000x3000 image at
			// density 2.0 gives ratios 20 and 15, so inSampleSize is 15. Images smaller than PX
			// give 0, which decodes at full size.
			int rate = Math.min(wrate, hrate);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = rate;
			imgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (imgBitmap != null) {
				Bitmap srcBmp = imgBitmap;
				// Crops a centred square on the shorter side: a 500x375 bitmap gives x = 250 - 187
				// = 63 and a 375x375 square.
				if(srcBmp.getWidth() >= srcBmp.getHeight()){
					imgBitmap = Bitmap.createBitmap(srcBmp, srcBmp.getWidth()/2 - srcBmp.getHeight()/2, 0, srcBmp.getHeight(), srcBmp.getHeight());
				}else{
					imgBitmap = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight()/2 - srcBmp.getWidth()/2, srcBmp.getWidth(), srcBmp.getWidth());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgBitmap;
	}

	/**
	 * 動画ファイルからサムネイルを取得する。
	 * （内部ストレージのみ）
	 * @param fsItem サムネイルを取得する対象ファイルのFSItem。
	 * @return サムネイルのBitmap。
	 */
	public static Bitmap getVideoThumbnail(FSItem fsItem){
		Bitmap imgBitmap = null;
		// Only internal-storage items are handled, because the thumbnail is made from the plain
		// file path; any other type returns null.
		if (FSItemInternalFS.equalsFSItemType(fsItem.getFSItemPath())) {
			FSItemInternalFS fsItemInternalFS = (FSItemInternalFS)fsItem;
			imgBitmap = ThumbnailUtils.createVideoThumbnail(fsItemInternalFS.getNonPrefixPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
		}
		return imgBitmap;
	}

	/**
	 * 音楽ファイルからサムネイルを取得する。
	 * （内部ストレージのみ）
	 * @param fsItem サムネイルを取得する対象ファイルのFSItem。
	 * @return サムネイルのBitmap。
	 */
	public static Bitmap getMusicThumbnail(FSItem fsItem){
		Bitmap imgBitmap = null;
		// Returns the embedded cover art of an internal-storage item; any failure in the retriever
		// is swallowed and gives null.
		if (FSItemInternalFS.equalsFSItemType(fsItem.getFSItemPath())) {
			FSItemInternalFS fsItemInternalFS = (FSItemInternalFS)fsItem;
			MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
			try {
				mediaRetriever.setDataSource(fsItemInternalFS.getNonPrefixPath());
				byte[] data = mediaRetriever.getEmbeddedPicture();
				if (data != null) {
					imgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (Exception e) {

			} finally {
				release(mediaRetriever);
			}
		}
		return imgBitmap;
	}

	/**
	 * 動画ファイルからサムネイルを取得する。文字列でのパス指定
	 * @param url サムネイルを取得する対象ファイルのパス。
	 * @return サムネイルのBitmap。
	 */
	public static Bitmap getVideoThumbnailByUrl(String url) {
		Bitmap result = null;
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		try {
			// The string source is opened with an empty header map. A time of -1 lets the
			// retriever return any frame it considers representative.
			mediaRetriever.setDataSource(url, new HashMap());
			result = mediaRetriever.getFrameAtTime(-1L);
		} catch (Exception e)
		{
		} finally {
			release(mediaRetriever);
		}
		return result;
	}

	/**
	 * 音楽ファイルからサムネイルを取得する。文字列でのパス指定
	 * @param url サムネイルを取得する対象ファイルのパス。
	 * @return サムネイルのBitmap。
	 */
	public static Bitmap getMusicThumbnailByUrl(String url) {
		Bitmap result = null;
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		try {
			mediaRetriever.setDataSource(url, new HashMap());
			byte[] data = mediaRetriever.getEmbeddedPicture();
			if (data != null)
				result = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (Exception e)
		{
		} finally {
			release(mediaRetriever);
		}
		return result;
	}

	/**
	 * MediaMetadataRetrieverを解放する。
	 * @param mediaRetriever 解放するMediaMetadataRetriever。
	 */
	private static void release(MediaMetadataRetriever mediaRetriever) {
		// Exceptions from release are ignored so they cannot replace the result the callers
		// already hold.
		try {
			mediaRetriever.release();
		} catch (Exception e) {
		}
	}

	/**
	 * 指定されたFSItem（描画のカレントディレクトリとする）の親ディレクトリのFSItemを取得する。
	 *（ただしパスなのでjavaAPIによる解決）
	 * @param fsItem 描画する階層。
	 * @return 親のFSItem。
	 */
	public static FSItem getParentPathFSItem(FSItem fsItem){
		// Resolves the parent with java.io.File on the path without its prefix, then reattaches
		// the prefix. At a root, getParent() returns null and so does this method.
		String prefix = FSItemPathUtil.getPrefix(fsItem.getFSItemPath());
		File currentFSRoot = new File(fsItem.getNonPrefixPath());
		String currentFSRootParent = currentFSRoot.getParent();
		return (currentFSRootParent == null) ? null : FSItemFactory.createFromFSItemPath(prefix + currentFSRootParent);
	}

	/**
	 * Four sort keys, each in an ascending and a descending form, named like the comparator
	 * classes below.
	 */
	public enum SortOrder {
		_FILETYPE_ASCENDING_, _FILETYPE_DESCENDING_,
		_FILENAME_ASCENDING_, _FILENAME_DESCENDING_,
		_FILESIZE_ASCENDING_, _FILESIZE_DESCENDING_,
		_FILEDATE_ASCENDING_, _FILEDATE_DESCENDING_
	};

	/**
	 * Directories come before files. Items are then ordered by extension ignoring case, with
	 * extensionless files after those that have one, and by name only when neither has an
	 * extension. Two items with the same extension compare as 0.
	 */
	public static class AscendingComparator_type implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = -1;
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return ret;
				} else if (rhs.isDirectory()) {
					return 1;
				}
			}
			String lhsName = lhs.getName();
			String rhsName = rhs.getName();

			String lhsExt = Util.getExtension(lhsName);
			String rhsExt = Util.getExtension(rhsName);

			if (lhsExt == null && rhsExt == null) {
				ret = lhsName.compareToIgnoreCase(rhsName);
			} else if (lhsExt == null) {
				ret = 1;
			} else if (rhsExt != null){
				ret = lhsExt.compareToIgnoreCase(rhsExt);
			}
			return ret;
		}
	}

	/**
	 * Directories still come first, while the extension and name comparisons are reversed and
	 * extensionless files move before those with one.
	 */
	public static class DescendingComparator_type implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = -1;
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return ret;
				} else if (rhs.isDirectory()) {
					return 1;
				}
			}
			String lhsName = lhs.getName();
			String rhsName = rhs.getName();

			String lhsExt = Util.getExtension(lhsName);
			String rhsExt = Util.getExtension(rhsName);

			if (lhsExt == null && rhsExt == null) {
				ret = rhsName.compareToIgnoreCase(lhsName);
			} else if (lhsExt != null) {
				ret = (rhsExt != null) ? (rhsExt.compareToIgnoreCase(lhsExt)) : 1;
			}
			return ret;
		}
	}

	/**
	 * Directories first, then by name ignoring case.
	 */
	public static class AscendingComparator_name implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return -1;
				} else if (rhs.isDirectory()) {
					return 1;
				}
			}
			int ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			return ret;
		}
	}

	/**
	 * Reverses the whole order, so directories come after files.
	 */
	public static class DescendingComparator_name implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return 1;
				} else if (rhs.isDirectory()) {
					return -1;
				}
			}
			int ret = rhs.getName().compareToIgnoreCase(lhs.getName());
			return ret;
		}
	}

	/**
	 * Directories first, ordered by name among themselves; files by length, smaller first. The
	 * long subtraction only supplies a sign, so the difference never has to fit in an int.
	 */
	public static class AscendingComparator_size implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = -1;
			if (lhs.isDirectory() && rhs.isDirectory()) {
				ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			} else {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					if (lhs.isDirectory()) {
						return ret;
					} else if (rhs.isDirectory()) {
						return 1;
					}
				}
				if (lhs.length() - rhs.length() >= 0){
					ret = (lhs.length() - rhs.length() > 0) ? 1 : 0;
				}
			}
			return ret;
		}
	}

	/**
	 * Directories come last yet keep ascending name order among themselves; files go larger first.
	 */
	public static class DescendingComparator_size implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = 1;
			if (lhs.isDirectory() && rhs.isDirectory()) {
				ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			} else {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					if (lhs.isDirectory()) {
						return ret;
					} else if (rhs.isDirectory()) {
						return -1;
					}
				}
				if (rhs.length() - lhs.length() < 0){
					ret = -1;
				} else if (rhs.length() - lhs.length() <= 0){
					ret = 0;
				}
			}
			return ret;
		}
	}

	/**
	 * Directories first, then older modification times first within each group.
	 */
	public static class AscendingComparator_date implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = -1;
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return ret;
				} else if (rhs.isDirectory()) {
					return 1;
				}
			}
			if (lhs.lastModified() - rhs.lastModified() >= 0){
				ret = (lhs.lastModified() - rhs.lastModified() > 0) ? 1 : 0;
			}
			return ret;
		}
	}

	/**
	 * Directories last; within each group the newest modification time comes first.
	 */
	public static class DescendingComparator_date implements Comparator<FSItem> {
		@Override
		public int compare(FSItem lhs, FSItem rhs) {
			int ret = 1;
			if (lhs.isDirectory() != rhs.isDirectory()) {
				if (lhs.isDirectory()) {
					return ret;
				} else if (rhs.isDirectory()) {
					return -1;
				}
			}
			ret = (rhs.lastModified() - lhs.lastModified() < 0) ? -1 : 0;
			if (rhs.lastModified() - lhs.lastModified() > 0){
				ret = 1;
			}
			return ret;
		}
	}


}
