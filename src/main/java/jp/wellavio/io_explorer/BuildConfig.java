package jp.wellavio.io_explorer;

public final class BuildConfig {
	public final static boolean DEBUG = true;

}
