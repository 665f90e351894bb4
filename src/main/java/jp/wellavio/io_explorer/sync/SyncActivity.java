/*
 * Screen for editing sync pairs. The list adapter holds the pairs loaded from Settings. A tap on a
 * row or the add button opens SyncSettingDialogFragment with the pair's fields as arguments. The
 * dialog's OK callback inserts or replaces the pair and writes the whole list back, and removals
 * reported by the adapter also save the list. The auto sync switch saves its value on each change.
 */
package jp.wellavio.io_explorer.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.List;

import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.Settings;

/**
 * Sync settings screen: edits the list of sync pairs and the auto sync switch. The start button
 * finishes with result code 302, which makes MainActivity start the sync.
 */
public class SyncActivity extends Activity implements SyncSettingDialogFragment.Event, SyncSettingListAdapter.Event {

	public static final int _RESULT_CODE_SYNC_START_ = 302;

	/**
	 * Request codes travel in the dialog's arguments and come back in onSyncSettingDialogOk, where
	 * they tell an edit from an add.
	 */
	static final int _REQUEST_CODE_ADD_ = 0;
	static final int _REQUEST_CODE_EDIT_ = 1;

	/**
	 * Created in onCreate; the click handlers and callbacks all work on its item list, which is
	 * what gets saved.
	 */
	SyncSettingListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);

		adapter = new SyncSettingListAdapter(this);
		// The activity receives the adapter's removal events through onListItemRemoved.
		adapter.setEventListener(this);
		List<SyncSettingItem> list = Settings.getInstance().loadSyncSettingList(this);
		// An empty setting is loaded as null.
		if(list != null) {
			for(SyncSettingItem item : list) {
				adapter.add(item);
			}
		}

		ListView listView = (ListView)findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//	選択した同期設定を編集
				showSyncSettingDialog(_REQUEST_CODE_EDIT_, position, (SyncSettingItem)adapter.getItem(position));
			}
		});

		// Adding uses the current count as the position, so the new pair goes to the end of the
		// list.
		findViewById(R.id.button_AddSyncSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//	同期設定を追加
				showSyncSettingDialog(_REQUEST_CODE_ADD_, adapter.getCount(), null);
			}
		});

		Switch switchAutoSync = (Switch)findViewById(R.id.switch_autoSync);
		// The saved value is set before the listener is attached, so restoring it does not trigger
		// another save.
		switchAutoSync.setChecked(Settings.getInstance().loadAutoSync(this));
		switchAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.getInstance().saveAutoSync(SyncActivity.this, isChecked);
			}
		});

		findViewById(R.id.button_SyncStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//	同期開始
				setResult(_RESULT_CODE_SYNC_START_);
				// Finishing right after setResult hands the code back to the activity that started
				// this screen.
				finish();
			}
		});
	}

	/**
	 * A null item opens the dialog empty, for adding.
	 */
	void showSyncSettingDialog(int requestCode, int position, SyncSettingItem item) {
		// These keys are what the dialog fragment reads. "item1" holds the external side of the
		// pair and "item2" the USB side.
		Bundle args = new Bundle();
		args.putInt("layout", R.layout.sync_setting_dialog);
		args.putInt("request_code", requestCode);
		args.putInt("position", position);
		if(item != null) {
			args.putSerializable("item1", item.getExternalFSItem());
			args.putSerializable("item2", item.getUSBFSItem());
			args.putInt("direction", item.getDirection());
			args.putString("title", item.getTitle());
		}

		SyncSettingDialogFragment dialogFragment = new SyncSettingDialogFragment();
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), "SyncSettingDialogFragment");
	}

	@Override
	public void onSyncSettingDialogOk(int request_code, int pos, SyncSettingItem item) {
		// An edit removes the old pair at pos and inserts the new one in the same place, so the
		// order is kept. For example, editing position 1 of [A, B, C] gives [A, B', C]. An add
		// only inserts, at the end.
		if(request_code == _REQUEST_CODE_EDIT_) {
			adapter.getItemList().remove(pos);
		}
		adapter.insert(pos, item);
		// The whole list is rewritten after each change, not just the changed pair.
		Settings.getInstance().saveSyncSettingList(this, adapter.getItemList());
	}

	/**
	 * Cancelling leaves both the list and the saved settings unchanged.
	 */
	@Override
	public void onSyncSettingDialogCancel() {
	}

	@Override
	public void onListItemRemoved() {
		Settings.getInstance().saveSyncSettingList(this, adapter.getItemList());
	}
}
