/*
 * Static helpers for a file explorer screen: choosing icon drawables for items, finding mounted SD
 * and USB volumes, turning item paths into labelled display paths, vetting attached USB devices
 * against a vendor/product list, and managing a temporary folder that holds copies of USB files
 * and assets. For icons, the medium id computed from an item's icon type or file extension is the
 * common key; the small and large lookups translate it. Volume discovery merges several probes,
 * filters and de-duplicates the result, then sorts it by name. Device checks, the volume list and
 * settings are read from the Status and Settings singletons on each call, so results follow their
 * current state.
 */
package jp.wellavio.io_explorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemPathUtil;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.status.Status;

public class MainActivityUtil
{
	public static int getToolbarIconImageResource(FSItem fsItem, boolean isDir) {
		return getToolbarIconImageResourceImpl(fsItem, isDir, false);
	}
	public static int getToolbarIconImageResourceDark(FSItem fsItem, boolean isDir) {
		return getToolbarIconImageResourceImpl(fsItem, isDir, true);
	}
	/**
	 * Directories are chosen by icon type; any other type falls back to small_ico_folder in both
	 * themes. Files go through getSmallIconImageResource, so a toolbar file icon is always a
	 * small-sized one.
	 */
	private static int getToolbarIconImageResourceImpl(FSItem fsItem, boolean isDir, boolean dark) {
		int resid = 0;
		if (isDir) {
			if (dark == false) {
				switch (fsItem.getIconType()) {
					case External:
						resid = R.drawable.phone_light;
						break;
					case SDCard:
						resid = R.drawable.sd_storage_light;
						break;
					case USB:
						resid = R.drawable.usb_light;
						break;
					default:
						resid = R.drawable.small_ico_folder;
						break;
				}
			}
			else {
				switch (fsItem.getIconType()) {
					case External:
						resid = R.drawable.phone_dark;
						break;
					case SDCard:
						resid = R.drawable.sd_storage_dark;
						break;
					case USB:
						resid = R.drawable.usb_dark;
						break;
					default:
						resid = R.drawable.small_ico_folder;
						break;
				}
			}
		}
		else {
			resid = getSmallIconImageResource(fsItem, isDir, dark);
		}
		return resid;
	}

	public static int getIconImageResource(FSItem fsItem, boolean isDir) {
		return getIconImageResourceImpl(fsItem, isDir, false);
	}
	public static int getIconImageResourceDark(FSItem fsItem, boolean isDir) {
		return getIconImageResourceImpl(fsItem, isDir, true);
	}
	/**
	 * The medium id returned here is the key that getLargeIconImageResource and
	 * getSmallIconImageResource translate, so a new medium icon needs a matching case in both.
	 */
	private static int getIconImageResourceImpl(FSItem fsItem, boolean isDir, boolean dark) {
		int resid = 0;
		if (isDir) {
			if (dark == false) {
				switch (fsItem.getIconType()) {
					case External:
						resid = R.drawable.medium_ico_phone_light;
						break;
					case SDCard:
						resid = R.drawable.medium_ico_sd_storage_light;
						break;
					case USB:
						resid = R.drawable.medium_ico_usb_light;
						break;
					default:
						resid = R.drawable.medium_ico_folder;
						break;
				}
			}
			else {
				switch (fsItem.getIconType()) {
					case External:
						resid = R.drawable.medium_ico_phone_dark;
						break;
					case SDCard:
						resid = R.drawable.medium_ico_sd_storage_dark;
						break;
					case USB:
						resid = R.drawable.medium_ico_usb_dark;
						break;
					default:
						resid = R.drawable.medium_ico_folder;
						break;
				}
			}
		}
		else {
			// Files are classified only by the extension of their name; the icon type is used only
			// for directories.
			resid = getFileIconImageResourceImpl(fsItem.getName(), dark);
		}
		return resid;
	}
	/**
	 * Checks run in order: office formats, pdf, text-like formats, then the image, video and music
	 * lists. Matching ignores case, so "Report.DOCX" gives medium_ico_doc. A null extension and
	 * anything unmatched give the generic file icon.
	 */
	private static int getFileIconImageResourceImpl(String name, boolean dark) {
		int resid = 0;
		String extension = Util.getExtension(name);
		if (extension == null) {
			resid = R.drawable.medium_ico_file;
		}
		else {
			if (extension.equalsIgnoreCase("doc")
			||  extension.equalsIgnoreCase("docx")
			||  extension.equalsIgnoreCase("docm")
			) {
				resid = R.drawable.medium_ico_doc;
			}
			else if (extension.equalsIgnoreCase("xls")
				 ||  extension.equalsIgnoreCase("xlsx")
				 ||  extension.equalsIgnoreCase("xlsm")
				 ) {
				resid = R.drawable.medium_ico_exel;
			}
			else if (extension.equalsIgnoreCase("ppt")
				 ||  extension.equalsIgnoreCase("pptx")
				 ||  extension.equalsIgnoreCase("pptm")
				 ) {
				resid = R.drawable.medium_ico_ppt;
			}
			else if (extension.equalsIgnoreCase("pdf")) {
				resid = R.drawable.medium_ico_pdf;
			}
			else if (extension.equalsIgnoreCase("txt")
			||  extension.equalsIgnoreCase("rtf")
			||  extension.equalsIgnoreCase("htm")
			||  extension.equalsIgnoreCase("html")
			||  extension.equalsIgnoreCase("xml")
			||  extension.equalsIgnoreCase("csv")
			) {
				resid = R.drawable.medium_ico_txt;
			}
			else {
				if (isImageExt(extension) == true) {
					resid = R.drawable.medium_ico_photo;
				}
				else if (isVideoExt(extension) == true) {
					resid = R.drawable.medium_ico_movie;
				}
				else if (isMusicExt(extension) == true) {
					resid = R.drawable.medium_ico_music;
				}
				else {
					resid = R.drawable.medium_ico_file;
				}
			}
		}
		// Only the generic file icon has a dark variant; every typed icon is the same in both
		// themes.
		if (resid == R.drawable.medium_ico_file) {
			if (dark == true) {
				resid = R.drawable.medium_ico_file_dark;
			}
		}

		return resid;
	}
	/**
	 * Compares the bare extension without a dot, ignoring case: "JPG" is true, ".jpg" and null are
	 * false.
	 */
	public static boolean isImageExt(String _extension) {
		if (_extension == null) {
			return false;
		}
		if (_extension.equalsIgnoreCase("gif")
		||  _extension.equalsIgnoreCase("png")
		||  _extension.equalsIgnoreCase("bmp")
		||  _extension.equalsIgnoreCase("jpg")
		||  _extension.equalsIgnoreCase("jpeg")
		||  _extension.equalsIgnoreCase("jpe")
		||  _extension.equalsIgnoreCase("jfif")
		||  _extension.equalsIgnoreCase("ico")
		||  _extension.equalsIgnoreCase("tif")
		||  _extension.equalsIgnoreCase("tiff")
		) {
			return true;
		}
		return false;
	}
	/**
	 * Same rule as isImageExt: bare extension, case ignored, null gives false.
	 */
	public static boolean isVideoExt(String _extension) {
		if (_extension == null) {
			return false;
		}
		if (_extension.equalsIgnoreCase("mp4")
		||  _extension.equalsIgnoreCase("flv")
		||  _extension.equalsIgnoreCase("mpeg")
		||  _extension.equalsIgnoreCase("ts")
		||  _extension.equalsIgnoreCase("rm")
		||  _extension.equalsIgnoreCase("rmvb")
		||  _extension.equalsIgnoreCase("mov")
		||  _extension.equalsIgnoreCase("qt")
		||  _extension.equalsIgnoreCase("avi")
		||  _extension.equalsIgnoreCase("divx")
		||  _extension.equalsIgnoreCase("wmv")
		||  _extension.equalsIgnoreCase("asf")
		||  _extension.equalsIgnoreCase("wmx")
		||  _extension.equalsIgnoreCase("mkv")
		||  _extension.equalsIgnoreCase("ogm")
		||  _extension.equalsIgnoreCase("m4v")
		||  _extension.equalsIgnoreCase("mpg")
		||  _extension.equalsIgnoreCase("vob")
		) {
			return true;
		}
		return false;
	}
	/**
	 * Same rule as isImageExt: bare extension, case ignored, null gives false.
	 */
	public static boolean isMusicExt(String _extension) {
		if (_extension == null) {
			return false;
		}
		if (_extension.equalsIgnoreCase("mp3")
		||  _extension.equalsIgnoreCase("m4a")
		||  _extension.equalsIgnoreCase("aac")
		||  _extension.equalsIgnoreCase("wav")
		||  _extension.equalsIgnoreCase("aiff")
		||  _extension.equalsIgnoreCase("aif")
		||  _extension.equalsIgnoreCase("wma")
		||  _extension.equalsIgnoreCase("oga")
		||  _extension.equalsIgnoreCase("ogg")
		||  _extension.equalsIgnoreCase("ape")
		||  _extension.equalsIgnoreCase("flac")
		||  _extension.equalsIgnoreCase("mid")
		||  _extension.equalsIgnoreCase("midi")
		) {
			return true;
		}
		return false;
	}

	/**
	 * Computes the light-theme medium id and maps it to its large counterpart; any id without a
	 * case, such as the generic file icon, keeps the large_ico_file default.
	 */
	public static int getLargeIconImageResource(FSItem fsItem, boolean isDir) {
		int resid = R.drawable.large_ico_file;
		int iconResId = getIconImageResourceImpl(fsItem, isDir, false);

		switch (iconResId) {
			case R.drawable.medium_ico_folder:
				resid = R.drawable.large_ico_folder;
				break;
			case R.drawable.medium_ico_phone_light:
				resid = R.drawable.large_ico_phone_light;
				break;
			case R.drawable.medium_ico_phone_dark:
				resid = R.drawable.large_ico_phone_dark;
				break;
			case R.drawable.medium_ico_sd_storage_light:
				resid = R.drawable.large_ico_sd_storage_light;
				break;
			case R.drawable.medium_ico_sd_storage_dark:
				resid = R.drawable.large_ico_sd_storage_dark;
				break;
			case R.drawable.medium_ico_usb_light:
				resid = R.drawable.large_ico_usb_light;
				break;
			case R.drawable.medium_ico_usb_dark:
				resid = R.drawable.large_ico_usb_dark;
				break;
			case R.drawable.medium_ico_pdf:
				resid = R.drawable.large_ico_pdf;
				break;
			case R.drawable.medium_ico_doc:
				resid = R.drawable.large_ico_doc;
				break;
			case R.drawable.medium_ico_exel:
				resid = R.drawable.large_ico_exel;
				break;
			case R.drawable.medium_ico_ppt:
				resid = R.drawable.large_ico_ppt;
				break;
			case R.drawable.medium_ico_txt:
				resid = R.drawable.large_ico_txt;
				break;
			case R.drawable.medium_ico_photo:
				resid = R.drawable.large_ico_photo;
				break;
			case R.drawable.medium_ico_movie:
				resid = R.drawable.large_ico_movie;
				break;
			case R.drawable.medium_ico_music:
				resid = R.drawable.large_ico_music;
				break;
		}
		return resid;
	}
	/**
	 * Maps the themed medium id to its small counterpart. The default case covers both generic
	 * file icons: the dark theme returns medium_ico_file_dark, a medium-sized resource, while the
	 * light theme returns small_ico_file.
	 */
	public static int getSmallIconImageResource(FSItem fsItem, boolean isDir, boolean darkTheme) {
		int resid = R.drawable.small_ico_file;
		int iconResId = getIconImageResourceImpl(fsItem, isDir, darkTheme);

		switch (iconResId) {
			case R.drawable.medium_ico_folder:
				resid = R.drawable.small_ico_folder;
				break;
			case R.drawable.medium_ico_phone_light:
				resid = R.drawable.small_ico_phone_light;
				break;
			case R.drawable.medium_ico_phone_dark:
				resid = R.drawable.small_ico_phone_dark;
				break;
			case R.drawable.medium_ico_sd_storage_light:
				resid = R.drawable.small_ico_sd_storage_light;
				break;
			case R.drawable.medium_ico_sd_storage_dark:
				resid = R.drawable.small_ico_sd_storage_dark;
				break;
			case R.drawable.medium_ico_usb_light:
				resid = R.drawable.small_ico_usb_light;
				break;
			case R.drawable.medium_ico_usb_dark:
				resid = R.drawable.small_ico_usb_dark;
				break;
			case R.drawable.medium_ico_pdf:
				resid = R.drawable.small_ico_pdf;
				break;
			case R.drawable.medium_ico_doc:
				resid = R.drawable.small_ico_doc;
				break;
			case R.drawable.medium_ico_exel:
				resid = R.drawable.small_ico_exel;
				break;
			case R.drawable.medium_ico_ppt:
				resid = R.drawable.small_ico_ppt;
				break;
			case R.drawable.medium_ico_txt:
				resid = R.drawable.small_ico_txt;
				break;
			case R.drawable.medium_ico_photo:
				resid = R.drawable.small_ico_photo;
				break;
			case R.drawable.medium_ico_movie:
				resid = R.drawable.small_ico_movie;
				break;
			case R.drawable.medium_ico_music:
				resid = R.drawable.small_ico_music;
				break;
			default:
				resid = darkTheme ?R.drawable.medium_ico_file_dark :R.drawable.small_ico_file;
				break;
		}
		return resid;
	}

	/**
	 * Builds an item for the primary external storage directory and keeps only entries whose
	 * contents differ from it, so internal storage is not listed as a removable volume. The input
	 * list is left unchanged.
	 */
	static ArrayList<FSItem> removeExternal(ArrayList<FSItem> fsItems)
	{
		ArrayList<FSItem> fsItemsTmp = new ArrayList<>();
		String internalStorage = Environment.getExternalStorageDirectory().toString();
		FSItem external = FSItemFactory.createFSItemInternalFS(internalStorage);
		for (FSItem fsItemTmp : fsItems) {
			if (external.equalFSItemByContents(fsItemTmp) == false) {
				fsItemsTmp.add(fsItemTmp);
			}
		}
		return fsItemsTmp;
	}

	@SuppressLint("SdCardPath")
	public static List<FSItem> getMntFSItems(Context context)
	{
		// Probes in a fixed order: /mnt children, paths from environment variables, then
		// model-specific USB paths. Because de-duplication below keeps the first copy, a volume
		// found both under /mnt and through a variable keeps its /mnt entry.
		ArrayList<FSItem> chiledFSItemsTmp = new ArrayList<>();
		List<FSItem> chiledFSItems_mnt_children = getMntFSItemsMntChildren();
		if (chiledFSItems_mnt_children != null) {
			chiledFSItemsTmp.addAll(chiledFSItems_mnt_children);
		}
		List<FSItem> chiledFSItems_FromEnv = getMntFSItems_FromEnv();
		if (chiledFSItems_FromEnv != null) {
			chiledFSItemsTmp.addAll(chiledFSItems_FromEnv);
		}
		// A model-specific path is added when Status reports that model or the debug setting
		// forces it, and only if getMntFSItem accepts it and it exists.
		if (Status.getInstance().isGalaxyS2() || Settings.getInstance().isDbg_dbg_device_is_galaxy_s2(context)) {
			String s2UsbStorageA = "/mnt/sdcard/usbStorage/UsbDriveA";
			FSItem fsItem = getMntFSItem(s2UsbStorageA);
			if (fsItem != null && fsItem.exists()) {
				chiledFSItemsTmp.add(fsItem);
			}
		}
		if (Status.getInstance().isHTL21() || Settings.getInstance().isDbg_dbg_device_is_htl21(context)) {
			String htl21UsbStorage = "/storage/usb";
			FSItem fsItem = getMntFSItem(htl21UsbStorage);
			if (fsItem != null && fsItem.exists()) {
				chiledFSItemsTmp.add(fsItem);
			}
		}

		// Internal storage is removed before de-duplication, so no duplicate of it can survive
		// either.
		chiledFSItemsTmp = removeExternal(chiledFSItemsTmp);

		/* 物理層で重複したFSItemを除外する */
		ArrayList<FSItem> chiledFSItems = new ArrayList<>();
		// Pairwise check against the items already kept, using contents rather than paths; the
		// first occurrence wins and later ones are dropped.
		for (FSItem fsItemTmp : chiledFSItemsTmp) {
			boolean isIgnore = false;
			for (FSItem fsItem : chiledFSItems) {
				if (fsItem.equalFSItemByContents(fsItemTmp) == true) {
					isIgnore = true;
					break;
				}
			}
			if (isIgnore == false) {
				chiledFSItems.add(fsItemTmp);
			}
		}

		// Debug-only emulated volumes are folders under primary external storage, created if
		// missing. They are added after the filtering steps, so removeExternal and de-duplication
		// never drop them.
		if (Settings.getInstance().isDbg_dbg_add_emurate_sdcard(context)) {
			String external_sdPath = Environment.getExternalStorageDirectory().toString()+"/external_sd";
			FSItem fsItem = FSItemFactory.createFSItemInternalFS(external_sdPath);
			fsItem.mkdirs();
			fsItem.setIconType(FSItem.IconType.SDCard);
			chiledFSItems.add(fsItem);
		}
		if (Settings.getInstance().isDbg_dbg_add_emurate_usbvolume(context)) {
			String external_usbPath = Environment.getExternalStorageDirectory().toString()+"/external_usb";
			FSItem fsItem = FSItemFactory.createFSItemInternalFS(external_usbPath);
			fsItem.mkdirs();
			fsItem.setIconType(FSItem.IconType.USB);
			chiledFSItems.add(fsItem);
		}
		// The returned order is by name only, regardless of which probe found each volume.
		Collections.sort(chiledFSItems, new FSItemUtil.AscendingComparator_name());
		return chiledFSItems;
	}
	/**
	 * listFiles returns null when /mnt can't be listed; that null is passed up and the caller
	 * treats it as no volumes. The skipped names are matched ignoring case.
	 */
	private static List<FSItem> getMntFSItemsMntChildren()
	{
		File external = new File("/mnt");
		File chiledren[] = external.listFiles();
		if (chiledren == null) {
			return null;
		}
		ArrayList<FSItem> chiledFSItems = new ArrayList<>();
		for (int i=0; i<chiledren.length; i++)
		{
			if (chiledren[i].getName().equalsIgnoreCase("asec"))					{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase("obb"))				{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase("secure"))				{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase("shell"))				{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase("idd"))				{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase("mmb"))				{continue;}
			else if (chiledren[i].getName().equalsIgnoreCase(".private2"))			{continue;}

			// Entries here go through getMntFSItem but, unlike the other probes, are not also
			// checked with exists().
			FSItem fsItem = getMntFSItem(chiledren[i].getPath());
			if (fsItem != null) {
				chiledFSItems.add(fsItem);
			}
		}
		return chiledFSItems;
	}

	/**
	 * Each variable may hold several paths separated by colons, so
	 * "/storage/sdcard1:/storage/usbdisk" yields two candidates. Pieces not starting with "/",
	 * including empty ones from "::", are skipped, and a path may be added again from another
	 * variable; the caller removes such duplicates.
	 */
	private static List<FSItem> getMntFSItems_FromEnv()
	{
		ArrayList<FSItem> chiledFSItems = new ArrayList<>();
		String envs[] = {
				"EXTERNAL_STORAGE2",
				"EXTERNAL_SD_STORAGE",
				"EXTERNAL_USB_STORAGE",
				"EXTERNAL_ALT_STORAGE",
				"EXTERNAL_STORAGE_ALL",
				"SECOND_VOLUME_STORAGE",
				"THIRD_VOLUME_STORAGE",
				"SECONDARY_STORAGE",
				"EXTERNAL_REMOVABLE_SDCARD",
				"EXTERNAL_STORAGE_USB",
				"USB_STORAGE_SDA",
		};

		for (int i = 0; i < envs.length; i++)
		{
			String env = System.getenv(envs[i]);
			if (env == null) {
				continue;
			}

			String[] paths = new String[1];
			if (env.indexOf(":") != -1) {
				paths = env.split(":");
			}
			else {
				paths[0] = env;
			}

			for (int j = 0; j < paths.length; j++) {
				if (paths[j].startsWith("/")) {
					FSItem fsItem = getMntFSItem(paths[j]);
					if (fsItem != null && fsItem.exists()) {
						chiledFSItems.add(fsItem);
					}
				}
			}
		}
		return chiledFSItems;
	}

	/**
	 * Returns null for a null path, an unreadable or hidden item, or one with a block count of
	 * zero; otherwise it tags the item SDCard when its name matches an SD-card prefix and USB in
	 * every other case.
	 */
	private static FSItem getMntFSItem(String path)
	{
		FSItem fsItem = null;
		if (path != null) {
			fsItem = FSItemFactory.createFSItemInternalFS(path);
			if (fsItem.canRead() == false) {
				fsItem = null;
			}
			else if (fsItem.isHidden() == true) {
				fsItem = null;
			}
			else if (fsItem.getBlockCount() == 0) {
				fsItem = null;
			}
			else if (isSDCardFolderName(fsItem.getName()) == true) {
				fsItem.setIconType(FSItem.IconType.SDCard);
			}
			else {
				fsItem.setIconType(FSItem.IconType.USB);
			}
		}

		return fsItem;
	}

	/**
	 * Lower-cases with the default locale and tests prefixes, so "extSdCard" becomes "extsdcard"
	 * and matches, while "usbdisk" does not and is tagged USB.
	 */
	private static boolean isSDCardFolderName(String name)
	{
		String nameLw = name.toLowerCase(Locale.getDefault());
		if (nameLw.startsWith("sdcard") ||
				nameLw.startsWith("sdcardext_sd") ||
				nameLw.startsWith("sdcard-ext") ||
				nameLw.startsWith("external_sd") ||
				nameLw.startsWith("extsdcard") ||
				nameLw.startsWith("ext_card") ||
				nameLw.startsWith("ext_sd")
			)
		{
			return true;
		}
		return false;
	}

	/**
	 * Both strings are lower-cased with the default locale before the prefix test.
	 */
	static boolean startsWithIgnoreCase(String checkString, String prefix)
	{
		String checkStringLw = checkString.toLowerCase(Locale.getDefault());
		String prefixLw = prefix.toLowerCase(Locale.getDefault());
		return checkStringLw.startsWith(prefixLw);
	}
	/**
	 * Walks from the item up through its parents, checking each against the volume list by path,
	 * and stops at the first (deepest) match. The volume's part of the path is then replaced by a
	 * label. With an SDCard volume at "/storage/sdcard1", "/storage/sdcard1/DCIM/a.jpg" becomes
	 * "SDカード/DCIM/a.jpg". With no matching volume the path without prefix is returned; a null item
	 * or unparsable path gives null.
	 */
	public static String FSItemPathToDisplayPath(FSItem fsItem)
	{
		if (fsItem == null) {
			return null;
		}

		List<FSItem> volumeFSItemList = Status.getInstance().getVolumeMgr().getVolumeFSItemList();

		String fsItemPath = fsItem.getFSItemPath();
		String fsItemPrefix = FSItemPathUtil.getPrefix(fsItemPath);
		String fsItemNonPrefixPath = FSItemPathUtil.getNonPrefixPath(fsItemPath);
		if (fsItemPrefix == null) {
			return null;
		}
		if (fsItemNonPrefixPath == null) {
			return null;
		}

		/* 検索 */
		FSItem tmpFSItem = fsItem;
		FSItem volumeFSItem = null;
		while (tmpFSItem != null) {
			if (volumeFSItem != null) {
				break;
			}
			for (FSItem _volumeFSItem : volumeFSItemList) {
				if (tmpFSItem.equalFSItemPath(_volumeFSItem) == true) {
					volumeFSItem = _volumeFSItem;
					break;
				}
			}
			tmpFSItem = tmpFSItem.getParent();
		}
		if (volumeFSItem != null) {
			String volumeTypeName = "";
			switch (volumeFSItem.getIconType()) {
				case USB:
					volumeTypeName = "USBストレージ";
					break;
				case SDCard:
					volumeTypeName = "SDカード";
					break;
				case External:
					volumeTypeName = "内部ストレージ";
					break;
				default: break;
			}
			// An External volume rooted at "/" is labelled as the file system instead of internal
			// storage. Icon types without a case get an empty label, so the result starts with the
			// path itself.
			if (volumeFSItem.getIconType() == FSItem.IconType.External) {
				if (volumeFSItem.getNonPrefixPath().equals("/")) {
					volumeTypeName = "ファイルシステム";
				}
			}

			// Cuts off as many characters as the volume's path has, which relies on the item's
			// path starting with it. For the volume "/" and item "/system" the remainder is
			// "system", which gets a leading slash and yields "ファイルシステム/system". The volume root
			// itself leaves an empty remainder, so only the label is returned.
			String path = fsItemNonPrefixPath.substring(volumeFSItem.getNonPrefixPath().length());
			if (path.length() != 0 && path.charAt(0) != '/') {
				path = "/"+path;
			}
			return volumeTypeName+path;
		}
		return fsItemNonPrefixPath;
	}
	/**
	 * Works from the display path, not the raw path. When the extension setting is off, only files
	 * drop their extension; directories always go through getNameExt. A null item gives null.
	 */
	public static String FSItemPathToDisplayName(FSItem fsItem, Context context)
	{
		if (fsItem == null) {
			return null;
		}
		String displayPath = FSItemPathToDisplayPath(fsItem);

		if (Settings.getInstance().isShowExtention(context) == false && fsItem.isDirectory() == false) {
			return Util.getName(displayPath);
		}
		return Util.getNameExt(displayPath);
	}

	/**
	 * ホワイトリストのVID/PIDにマッチするか？
	 * @param vid vendor ID
	 * @param pid product ID
	 * @return 結果
	 */
	static boolean isAllowVIDPID(int vid, int pid)
	{
		// Vendor 0x04BB passes with any product id; the other three vendors pass only with the
		// exact product id paired with them here.
		return (vid == 0x04BB) ||
				(vid == 0x0BDA && pid == 0x0109) ||
				(vid == 0x2175 && pid == 0x1FAB) ||
				(vid == 0x3991 && pid == 0x0001);
	}

	public static boolean isAllowUSBDevice(UsbDevice device)
	{
		// A null device is rejected. Because the ids belong to the whole device, one mass-storage
		// interface is enough to reject a device whose pair is not listed. A device with no
		// mass-storage interface, such as one exposing only input interfaces, passes whatever its
		// ids.
		boolean bAllow = false;
		if (device != null)
		{
			final int vid = device.getVendorId();
			final int pid = device.getProductId();
			final int count = device.getInterfaceCount();
			for (int i=0; i<count; ++i) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
					if (isAllowVIDPID(vid, pid) == false) {
						return bAllow;
					}
				}
			}
			bAllow = true;
		}
		return bAllow;
	}

	/**
	 * 許可されていないVID/PIDのMassStorageクラスがあるか確認する。
	 */
	public static boolean hasNonAllowVIDPIDMassStorage(UsbManager usbManager)
	{
		boolean bHas = false;
		// Stops at the first rejected device; an empty device list gives false.
		HashMap<String, UsbDevice> usblist = usbManager.getDeviceList();
		for (Iterator<UsbDevice> it = usblist.values().iterator(); it.hasNext(); )
		{
			UsbDevice device = it.next();
			if (isAllowUSBDevice(device) == false) {
				return true;
			}
		}
		return bHas;
	}

	/**
	 * Each cached copy lives in its own folder under the cache path, named by a key built from the
	 * source's path, length and modification time. A source whose size or time changes maps to a
	 * new folder, so a stale copy is never found.
	 */
	public static class USBFileCache {
		private static String getCacheHash(FSItem fsItem)
		{
			String fileCacheHash = null;
			if (fsItem != null) {
				// The three numbers are joined as decimal strings with no separator: hash 5,
				// length 10 and time 7 give "5107". A null item gives a null key.
				fileCacheHash = "" + fsItem.getNonPrefixPath().hashCode() + fsItem.length() + fsItem.lastModified();
			}
			return fileCacheHash;
		}

		public static FSItem getCacheDir(Context context, FSItem fsItem)
		{
			FSItem fsItemSelectDir = null;
			if (fsItem != null) {
				String path = getCachePath(context);
				// Only names the folder; nothing here creates it.
				fsItemSelectDir = FSItemFactory.createFSItemInternalFS(path+"/"+getCacheHash(fsItem));
			}
			return fsItemSelectDir;
		}

		/**
		 * Returns the copy only when both the key folder and a child with the source's name exist,
		 * and null otherwise, including for a null item.
		 */
		public static FSItem getExistCacheFSItem(Context context, FSItem fsItem)
		{
			FSItem destDir = getCacheDir(context, fsItem);
			if (destDir != null && destDir.exists()) {
				FSItem child = destDir.getChild(fsItem.getName());
				if (child != null && child.exists()) {
					return child;
				}
			}
			return null;
		}

		/**
		 * The cache path ends in "/tmp", so path+"_old" is the sibling folder "tmp_old", the same
		 * name passed to rename. That folder is emptied and deleted first, then the current cache
		 * is emptied and renamed to it.
		 */
		public static void clearCacheFiles(Context context) {
			String path = getCachePath(context);
			if (path != null) {
				FSItem cacheFolder = FSItemFactory.createFSItemInternalFS(path);
				if (cacheFolder != null) {
					cacheFolder.deleteChildren();

					FSItem oldCacheFolder = FSItemFactory.createFSItemInternalFS(path+"_old");
					oldCacheFolder.deleteChildren();
					oldCacheFolder.delete();
					cacheFolder.rename("tmp_old");
				}
			}
		}
	}

	private static String getCachePath(Context context)
	{
		// The folder is "tmp" beside the app's external cache directory, under the same parent.
		// When external storage is unavailable, getExternalCacheDir returns null and so does this
		// method.
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir != null) {
			cacheDir = cacheDir.getParentFile();
		}
		String path = null;
		if (cacheDir != null) {
			path = cacheDir.getPath() + "/tmp";
		}
		return path;
	}

	/**
	 * Copies the asset into the cache folder, keeping the existing copy unless the file is missing
	 * or its length differs from what the asset stream reports as available. It returns null when
	 * there is no cache path or the file is absent afterwards.
	 */
	public static FSItem copyAssetsToCache(Context context, String assetsFileName)
	{
		String cachePath = getCachePath(context);
		if (cachePath == null) {
			return null;
		}
		String cachedHelpFilePath = cachePath + "/" + assetsFileName;

		File outFolder = new File(cachePath);
		outFolder.mkdirs();
		File outFile = new File(cachedHelpFilePath);
		boolean bCopy = false;
		AssetManager assetManager = context.getAssets();
		// Existence is checked first, so a missing file is still copied even if opening the asset
		// for the size check fails and is only logged.
		bCopy |= outFile.exists() == false;
		try {
			InputStream input = assetManager.open(assetsFileName);
			bCopy |= outFile.length() != input.available();
			input.close();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}

		if (bCopy) {
			InputStream input = null;
			OutputStream output = null;
			try {
				outFile.createNewFile();
				input = assetManager.open(assetsFileName);
				output = new FileOutputStream(outFile);
				// Copies in 1 MiB chunks until read returns -1; each chunk writes only the n bytes
				// actually read.
				byte[] buffer = new byte[1024*1024];
				int n = 0;
				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// 途中まで書いたファイルはキャッシュとして返さない
				outFile.delete();
			}
			finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// After a failed copy the file was deleted, so this check returns null instead of a
		// partial file.
		FSItem cachedFSItem = FSItemFactory.createFSItemInternalFS(cachedHelpFilePath);
		if (cachedFSItem.exists() == false) {
			return null;
		}

		return cachedFSItem;
	}

	/**
	 * Layout params are LinearLayout ones, so the button expects a LinearLayout parent. The 48
	 * minimum is in pixels, as these setters take. An icon id of 0 means no left icon.
	 */
	public static Button createActionbarButton(Context context, int resIdLeftIcon, String text) {
		Button volumeButton = new Button(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		volumeButton.setLayoutParams(params);
		volumeButton.setBackgroundResource(R.drawable.background_image_button);
		volumeButton.setMinimumWidth(48);
		volumeButton.setMinimumHeight(48);
		if (resIdLeftIcon != 0) {
			Drawable icon = context.getResources().getDrawable(resIdLeftIcon);
			volumeButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		volumeButton.setText(text);
		volumeButton.setTextAppearance(context, android.R.style.TextAppearance_Holo_Widget_ActionMode_Title);
		volumeButton.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
		return volumeButton;
	}
}
