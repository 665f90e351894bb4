/*
 * Shows the debug preferences defined in the pref_debug_fragment XML resource. PreferenceFragment
 * keeps their values in the default shared preferences.
 */
package jp.wellavio.io_explorer.ui.pref;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.wellavio.io_explorer.R;

// デバッグ設定画面のフラグメント
public class PrefDebugFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_debug_fragment);
	}
}
