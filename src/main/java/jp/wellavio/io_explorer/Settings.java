/*
 * Keeps the app's persistent options in the default SharedPreferences behind one eagerly created
 * instance that holds no state of its own, so each getter reads the stored value afresh and each
 * setter commits at once. Numeric options are stored as strings and parsed on every read.
 * Favorites, history and sync settings are lists flattened into a count key plus indexed keys; the
 * save helpers write that layout and the matching load helpers rebuild it. A group of debug flags
 * can be tested together through isDevelopTestMode.
 */
package jp.wellavio.io_explorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.sync.SyncSettingItem;

public class Settings {

	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static Settings instance = new Settings();
	private Settings() {
	}
	public static Settings getInstance() {
		return instance;
	}
	
	/**
	 * Values stored under view_show_mode; loadViewMode falls back to the list mode when nothing
	 * has been saved.
	 */
	static final int _VIEW_SHOW_MODE_LIST_			= 0;
	static final int _VIEW_SHOW_MODE_GRID_			= 1;
	
	/**
	 * Defaults when unset: hidden items and extensions are off, thumbnails are on.
	 */
	public boolean isShowHiddenItem(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("show_hidden_item", false);
	}
	public boolean isShowExtention(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("show_extention", false);
	}
	public boolean isShowThumbnail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("show_thumbnail", true);
	}
	/**
	 * The value is kept as a string and parsed here, so a non-numeric stored value throws
	 * NumberFormatException; the default is "5".
	 */
	public int getLowBatteryThreshold(Context context) {
		int ret = Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(context).
				getString("lowBatteryThreshold", "5"));
		return ret;
	}
	/**
	 * Parsed as an int, then multiplied as long so large values do not overflow int, e.g. the
	 * default 50 gives 50 * 1048576 = 52428800 bytes.
	 */
	public long getVolumeFreeMBThreshold(Context context) {
		long ret = Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(context).
				getString("lowVolumeFreeThreshold", "50"));
		return ret * 1024L * 1024L;			//MB -> bytes
	}

	/**
	 * Favorites and history share one layout with different prefixes, e.g. fav_list_num = 2 with
	 * paths under fav_list_0 and fav_list_1.
	 */
	public List<FSItem> loadFavoriteFSItemList(Context context) {
		return loadFSItemListImpl(context, "fav_list_num", "fav_list_");
	}
	public void saveFavoriteFSItemList(Context context, List<FSItem> fsitemList) {
		saveFSItemListImpl(context, fsitemList, "fav_list_num", "fav_list_");
	}

	public List<FSItem> loadHistoryFSItemList(Context context) {
		return loadFSItemListImpl(context, "his_list_num", "his_list_");
	}
	public void saveHistoryFSItemList(Context context, List<FSItem> fsitemList) {
		saveFSItemListImpl(context, fsitemList, "his_list_num", "his_list_");
	}
	/**
	 * Parsed from a string with default "5"; nothing in this class trims a saved history list to
	 * this size.
	 */
	public int getHistoryListMax(Context context) {
		int ret = Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(context).
				getString("historyListMax", "5"));
		return ret;
	}

	/**
	 * commit writes synchronously; its boolean result is ignored.
	 */
	public void saveViewMode(Context context, int showMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("view_show_mode", showMode);
		editor.commit();
	}
	public int loadViewMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getInt("view_show_mode", _VIEW_SHOW_MODE_LIST_);
	}

	public List<SyncSettingItem> loadSyncSettingList(Context context) {
		return loadSyncSettingListImpl(context, "sync_list_num", "sync_list_");
	}
	public void saveSyncSettingList(Context context, List<SyncSettingItem> syncSettingItemList) {
		saveSyncSettingListImpl(context, syncSettingItemList, "sync_list_num", "sync_list_");
	}
	
	public void saveAutoSync(Context context, boolean autoSync) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("auto_sync", autoSync);
		editor.commit();
	}
	public boolean loadAutoSync(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("auto_sync", false);
	}

	/**
	 * Stays false until setSyncSettingInitialized stores true.
	 */
	public boolean isSyncSettingInitialized(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("sync_setting_initialized", false);
	}
	public void setSyncSettingInitialized(Context context, boolean syncSettingInitialized) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sync_setting_initialized", syncSettingInitialized);
		editor.commit();
	}

	/**
	 * Reads the count, then one path per index. A missing path, or one the factory returns null
	 * for, is skipped, so the list can hold fewer items than the count.
	 */
	List<FSItem> loadFSItemListImpl(Context context, String numKey, String itemKeyPrefix) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int favListNum = prefs.getInt(numKey, 0);
		List<FSItem> fsitemList = null;
		// A zero or missing count returns null rather than an empty list.
		if (favListNum > 0) {
			fsitemList = new ArrayList<FSItem>();
			for (int i = 0; i < favListNum; i++) {
				String fsItemPath = prefs.getString(itemKeyPrefix + i, null);
				if (fsItemPath != null) {
					FSItem fsItem = FSItemFactory.createFromFSItemPath(fsItemPath);
					if (fsItem != null) {
						fsitemList.add(fsItem);
					}
				}
			}
		}
		return fsitemList;
	}

	/**
	 * A null list leaves the stored data untouched. Keys past the new count are not removed, but
	 * load reads only up to the count, e.g. saving 2 items after 3 leaves fav_list_2 in place,
	 * unread.
	 */
	public void saveFSItemListImpl(Context context, List<FSItem> fsitemList, String numKey, String itemKeyPrefix) {
		if (fsitemList != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(numKey, fsitemList.size());
			for (int i = 0; i < fsitemList.size(); i++) {
				FSItem fsItem = fsitemList.get(i);
				String fsItemPath = fsItem.getFSItemPath();
				editor.putString(itemKeyPrefix + i, fsItemPath);
			}
			editor.commit();
		}
	}

	/**
	 * Each entry uses four keys built from prefix, index and suffix, e.g. sync_list_0path1,
	 * sync_list_0path2, sync_list_0direction, sync_list_0title. Unlike the FSItem list, no entry
	 * is skipped: a missing path is handed to the factory as null.
	 */
	List<SyncSettingItem> loadSyncSettingListImpl(Context context, String numKey, String itemKeyPrefix) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int favListNum = prefs.getInt(numKey, 0);
		List<SyncSettingItem> syncSettingItemList = null;
		if (favListNum > 0) {
			syncSettingItemList = new ArrayList<SyncSettingItem>();
			for (int i = 0; i < favListNum; i++) {
				SyncSettingItem  syncSettingItem = new SyncSettingItem();

				String fsItemPath1 = prefs.getString(itemKeyPrefix + i + "path1", null);
				String fsItemPath2 = prefs.getString(itemKeyPrefix + i + "path2", null);
				// path1 becomes the external item and path2 the USB item, mirroring
				// saveSyncSettingListImpl.
				syncSettingItem.setExternalFSItem(FSItemFactory.createFromFSItemPath(fsItemPath1));
				syncSettingItem.setUSBFSItem(FSItemFactory.createFromFSItemPath(fsItemPath2));
				
				// A missing direction defaults to USB-to-external.
				int direction = prefs.getInt(itemKeyPrefix + i + "direction", SyncSettingItem._USB_TO_EXTERNAL_);
				syncSettingItem.setDirection(direction);

				String title = prefs.getString(itemKeyPrefix + i + "title", null);
				syncSettingItem.setTitle(title);
				
				syncSettingItemList.add(syncSettingItem);
			}
		}
		return syncSettingItemList;
	}
	
	/**
	 * Both items of each entry must be non-null, since getFSItemPath is called on them. As with
	 * the FSItem list, keys past the new count stay in place but go unread.
	 */
	void saveSyncSettingListImpl(Context context, List<SyncSettingItem> syncSettingItemList, String numKey, String itemKeyPrefix) {
		if (syncSettingItemList != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(numKey, syncSettingItemList.size());
			for (int i = 0; i < syncSettingItemList.size(); i++) {
				SyncSettingItem syncSettingItem = syncSettingItemList.get(i);
				
				editor.putString(itemKeyPrefix + i + "path1", syncSettingItem.getExternalFSItem().getFSItemPath());
				editor.putString(itemKeyPrefix + i + "path2", syncSettingItem.getUSBFSItem().getFSItemPath());
				editor.putInt(itemKeyPrefix + i + "direction", syncSettingItem.getDirection());
				editor.putString(itemKeyPrefix + i + "title", syncSettingItem.getTitle());
			}
			editor.commit();
		}
	}

	/**
	 * True as soon as any listed flag is set; evaluation stops at the first true one. The htl21
	 * flag and the three USB option sub-flags are not part of this check.
	 */
	public boolean isDevelopTestMode(Context context) {
		return isDbg_dbg_skip_usb_vid_lock(context) 			||
				isDbg_dbg_add_emurate_sdcard(context)			||
				isDbg_dbg_add_emurate_usbvolume(context)		||
				isDbg_dbg_add_filesystem_root(context)			||
				isDbg_dbg_device_is_nexus(context)				||
				isDbg_dbg_device_is_galaxy_s2(context)			||
				isDbg_dbg_not_use_display_path(context)			||
				isDbg_dbg_always_show_unmount_menu(context)		||
				isDbg_dbg_open_uri_intent(context)				||
				isDbg_dbg_show_intent_action(context)			||
				isDbg_dbg_show_usb_device_num(context)			||
				isDbg_use_ope_stop_watch(context)				||
				isDbg_set_usb_opt_flag(context);
	}

	public boolean isDbg_dbg_skip_usb_vid_lock(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_skip_usb_vid_lock", false);
	}
	public boolean isDbg_dbg_add_emurate_sdcard(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_add_emurate_sdcard", false);
	}
	public boolean isDbg_dbg_add_emurate_usbvolume(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_add_emurate_usbvolume", false);
	}
	public boolean isDbg_dbg_add_filesystem_root(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_add_filesystem_root", false);
	}
	public boolean isDbg_dbg_device_is_nexus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_device_is_nexus", false);
	}
	public boolean isDbg_dbg_device_is_galaxy_s2(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_device_is_galaxy_s2", false);
	}
	public boolean  isDbg_dbg_device_is_htl21(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_device_is_htl21", false);
	}
	public boolean isDbg_dbg_not_use_display_path(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_not_use_display_path", false);
	}
	public boolean isDbg_dbg_always_show_unmount_menu(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_always_show_unmount_menu", false);
	}
	public boolean isDbg_dbg_open_uri_intent(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_open_uri_intent", false);
	}
	public boolean isDbg_dbg_show_intent_action(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_show_intent_action", false);
	}
	public boolean isDbg_dbg_show_usb_device_num(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_show_usb_device_num", false);
	}
	public boolean isDbg_use_ope_stop_watch(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_use_ope_stop_watch", false);
	}
	
	/*	USB option flags	*/
	public boolean isDbg_set_usb_opt_flag(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_set_usb_opt_flag", false);
	}
	/**
	 * The sub-flags below are read on their own and are not checked by isDevelopTestMode.
	 */
	public boolean isDbg_set_usb_opt_force_short_inquiry(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_set_usb_opt_force_short_inquiry", false);
	}
	public boolean isDbg_set_usb_opt_no_synchronize_cache(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_set_usb_opt_no_synchronize_cache", false);
	}
	public boolean isDdg_set_usb_opt_no_prevent_allow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
			getBoolean("dbg_set_usb_opt_no_prevent_allow", false);
	}
}
