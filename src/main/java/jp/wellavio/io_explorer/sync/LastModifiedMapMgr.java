package jp.wellavio.io_explorer.sync;

import android.content.Context;
import android.content.SharedPreferences;

import jp.wellavio.io_explorer.LastModifiedMapMgrBase;

/**
 * Keeps the two times per path in its own preferences file, as "<path>_fs" and "<path>_sync"; a
 * path never saved reads as 0.
 */
public class LastModifiedMapMgr extends LastModifiedMapMgrBase {

	private SharedPreferences prefs;

	public LastModifiedMapMgr(Context context) {
		// Kept apart from the default preferences, so these keys never mix with settings.
		prefs = context.getSharedPreferences("lastModifiedMap", Context.MODE_PRIVATE);
	}

	@Override
	public void save(String rel_path, long last_mod_fs, long last_mod_sync) {
		// Both times go in one edit, and commit writes them before returning, so they are stored
		// together.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(rel_path + "_fs", last_mod_fs);
		editor.putLong(rel_path + "_sync", last_mod_sync);
		editor.commit();
	}

	@Override
	public long loadLastModFS(String rel_path) {
		return prefs.getLong(rel_path + "_fs", 0);
	}

	@Override
	public long loadLastModSync(String rel_path) {
		return prefs.getLong(rel_path + "_sync", 0);
	}
}
