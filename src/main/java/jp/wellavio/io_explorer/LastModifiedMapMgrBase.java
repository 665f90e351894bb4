/*
 * Abstract store of file-system and sync last-modified times, keyed by relative path.
 */
package jp.wellavio.io_explorer;

public abstract class LastModifiedMapMgrBase {
	public abstract void save(String rel_path, long last_mod_fs, long last_mod_sync);
	public abstract long loadLastModFS(String rel_path);
	public abstract long loadLastModSync(String rel_path);
}
