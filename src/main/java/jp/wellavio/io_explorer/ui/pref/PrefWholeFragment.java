/*
 * Shows the general settings screen from the pref_whole_fragment resource and attaches
 * confirmation dialogs to three rows: favorites, history and cache. Pressing OK in a dialog either
 * saves an empty favorites or history list through Settings or clears the USB cache files, then
 * shows a toast. Both OK and cancel set RESULT_OK on the hosting activity. The cache row is
 * disabled unless Status reports isNexus. Listeners are attached in onActivityCreated, which runs
 * after onCreate has loaded the preferences that findPreference looks up.
 */
package jp.wellavio.io_explorer.ui.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import java.util.ArrayList;

import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.Settings;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.status.Status;

// 全般設定画面のフラグメント
public class PrefWholeFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be loaded here, before onActivityCreated, or the findPreference
		// lookups by key would find nothing.
		addPreferencesFromResource(R.xml.pref_whole_fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// タイトルバーの戻るアイコンを表示
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		// タイトルバーにタイトルを表示
		getActivity().setTitle("全般設定");

		// The key must match a key in pref_whole_fragment, because the result is used without a
		// null check.
		Preference prefClearFavorite = findPreference("prefClearFavorite");
		prefClearFavorite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String msg = "お気に入りを全て削除します。\nよろしいですか？";
				new AlertDialog.Builder(getActivity())
						.setTitle("削除")
						.setMessage(msg)
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel also reports RESULT_OK, so the caller cannot tell from
								// the result whether anything was deleted.
								getActivity().setResult(Activity.RESULT_OK);
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// お気に入りリストをクリア
								Settings.getInstance().saveFavoriteFSItemList(getActivity(), new ArrayList<FSItem>());
								// The toast shows only after the empty list has been saved, so it
								// confirms a completed save.
								Toast.makeText(getActivity(), "お気に入りを削除しました。", Toast.LENGTH_LONG).show();
								getActivity().setResult(Activity.RESULT_OK);
							}
						}).show();
				// Returning false leaves the click unhandled, so the Preference's default click
				// handling still runs after the dialog is shown.
				return false;
			}
		});

		Preference prefClearHistory = findPreference("prefClearHistory");
		prefClearHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String msg = "履歴を全て削除します。\nよろしいですか？";
				new AlertDialog.Builder(getActivity())
						.setTitle("削除")
						.setMessage(msg)
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								getActivity().setResult(Activity.RESULT_OK);
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 履歴リストをクリア
								Settings.getInstance().saveHistoryFSItemList(getActivity(), new ArrayList<FSItem>());
								// The history row follows the same pattern as favorites: the
								// stored list is replaced with an empty one rather than trimmed
								// item by item.
								Toast.makeText(getActivity(), "履歴を削除しました。", Toast.LENGTH_LONG).show();
								getActivity().setResult(Activity.RESULT_OK);
							}
						}).show();
				return false;
			}
		});

		Preference prefClearCache = findPreference("prefClearCache");
		prefClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String msg = "キャッシュファイルを全て削除します。\nよろしいですか？";
				new AlertDialog.Builder(getActivity())
						.setTitle("削除")
						.setMessage(msg)
						.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								getActivity().setResult(Activity.RESULT_OK);
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// キャッシュファイル削除
								MainActivityUtil.USBFileCache.clearCacheFiles(getActivity());
								// The cache is cleared through MainActivityUtil.USBFileCache with
								// the activity as context, then the user is told it is done.
								Toast.makeText(getActivity(),
										"キャッシュファイルを削除しました。", Toast.LENGTH_LONG).show();
								getActivity().setResult(Activity.RESULT_OK);
							}
						}).show();
				return false;
			}
		});


		// The cache row is disabled after its listener is attached, so it keeps the listener but
		// cannot be clicked unless isNexus is true.
		if ( !Status.getInstance().isNexus()) {
			prefClearCache.setEnabled(false);
		}
	}
}
