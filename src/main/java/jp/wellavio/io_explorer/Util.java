/*
 * Static helpers for splitting path strings, finding extensions, opening a file through an
 * ACTION_VIEW intent when some activity can handle its MIME type, and reading battery level,
 * percentages, dates and sizes for display. The path helpers split only on "/" and return null for
 * null input.
 */
package jp.wellavio.io_explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {
	
	// パスからディレクトリ部分を取得する
	public static String getPath(String str) {
		// Example: "a/b/c.txt" gives "a/b"; "/x" gives ""; a string with no slash comes back
		// unchanged.
		String ret = str;
		if (str == null) {
			ret = null;
		} else {
			int slashpos;
			slashpos=str.lastIndexOf("/");
			if (slashpos!=-1) {
				ret = str.substring(0,slashpos);
			}
		}
		return ret;
	}
	
	/**
	 * Strips the directory, then the last extension: "dir/a.tar.gz" gives "a.tar". A dot at
	 * position 0 is kept, so ".bashrc" stays ".bashrc".
	 */
	public static String getName(String str) {
		String ret = str;
		if (str == null) {
			ret = null;
		} else {
			//拡張子部分を区切る
			ret = getNameExt(str);
			int dotpos;
			dotpos=ret.lastIndexOf(".");		//最終の.を探す
			if (dotpos!=-1 && dotpos!=0) {		//見つかったときで、その位置が0以外のとき
				ret = ret.substring(0,dotpos);	//ドットで区切って格納
			}
		}
		return ret;
	}

	public static String getNameExt(String str) {
		String ret = str;
		if (str == null) {
			ret = null;
		} else {
			int slashpos;
			slashpos=str.lastIndexOf("/");	//最終のスラッシュを探す
			if (slashpos!=-1) {				//見つかった時
				ret=str.substring(slashpos+1);	//スラッシュの後を格納
			}
		}
		return ret;
	}

	/**
	 * Works on a bare file name and does not strip directories. A leading dot is dropped first, so
	 * ".bashrc" gives null, ".foo.txt" gives "txt", and "a." gives "".
	 */
	public static String getExtension(String filename) {
		String extension = null;
		if (filename != null) {
			//ドットから始まるファイルは隠しファイルとみなす
			if (filename.indexOf(".")==0) {
				filename = filename.substring(1);
			}
			//拡張子部分を区切る
			int idx = filename.lastIndexOf(".");		//最終の.を探す
			if (idx != -1) {
				extension = filename.substring(idx+1);	//ドットで区切って格納
			}
		}
		return extension;
	}
	
	public static boolean canOpen(Activity activity, String path) {
		return openIntentImpl(activity, new File(path), false);
	}
	
	public static boolean openIntent(Activity activity, File file) {
		return openIntentImpl(activity, file, true);
	}
	
	/**
	 * Returns true only when the file has an extension, the extension maps to a MIME type, and at
	 * least one activity resolves the intent; the activity is started only when open is true.
	 */
	private static boolean openIntentImpl(Activity activity, File file, boolean open) {
		boolean result = false;
		if (file != null) {
			String extention = getExtension(file.getName());
			if (extention != null) {
				// Lowercased so that "JPG" is looked up the same way as "jpg".
				String mimetype = MimeTypeMap.getSingleton().
						getMimeTypeFromExtension(extention.toLowerCase(Locale.getDefault()));
				if (mimetype != null) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), mimetype);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

					//該当intentを処理するものがあるかを調べる
					final PackageManager pm = activity.getPackageManager();
					List<ResolveInfo> recs = pm.queryIntentActivities(intent, 0);
					if (recs != null && recs.size() > 0) {
						//該当intentを処理するものがある場合、true条件とする
						if (open) {
							activity.startActivity(intent);
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	//バッテリー状態
	public static int getBatteryLevel(Context context) {
		// With a null receiver, registerReceiver only returns the current sticky battery broadcast
		// and registers nothing.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int rawlevel = batteryIntent.getIntExtra("level", 0);
		int scale = batteryIntent.getIntExtra("scale", 100);
		// Scales level to percent, e.g. level 57 on scale 100 gives 57; integer division drops any
		// fraction.
		return (rawlevel * 100) / scale;
	}

	//比率計算
	public static long calcPer(long total, long count) {
		long ret = 0;
		if (count != 0) {
			ret = (count * 100) / total;
		}
		return ret;
	}

	//表示ユーティリティ
	
	/*	File last modified date format	*/
	public static String formatLastModified(final Context context, final long lastModified) {
		String lastModifiedStr = null;
		// A timestamp of 0 is shown as "---".
		if (lastModified == 0) {
			lastModifiedStr = "---";
		} else {
			// Locale.ROOT keeps the digits and layout fixed across device locales; the default
			// time zone is used.
			SimpleDateFormat lastModifiedFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.ROOT);
			lastModifiedStr = lastModifiedFormat.format(new Date(lastModified));
		}
		return lastModifiedStr;
	}

	//format file length
	public static String formatLength(final Context context, final long length) {
		// Turns a byte count into a short readable size using the context's resources.
		return Formatter.formatFileSize(context, length);
	}

}
