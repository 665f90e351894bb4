/*
 * Shows a dialog where the user picks a device-side folder, a USB folder, a sync direction and an
 * optional title, and passes them to the hosting activity as a SyncSettingItem. onCreateDialog
 * reads the layout, both folders, request code, list position, direction and title from the
 * fragment arguments, then wires the controls. The two folder buttons launch FolderSelectActivity
 * over a virtual root of matching volumes, and onActivityResult stores the chosen folder in item1
 * or item2. OK refuses to close until both folders are set. The title field's hint tracks the
 * folder name on the destination side of the chosen direction.
 */
package jp.wellavio.io_explorer.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.wellavio.io_explorer.FolderSelectActivity;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualFS;
import jp.wellavio.io_explorer.status.Status;

public class SyncSettingDialogFragment extends DialogFragment {

	/**
	 * Callbacks the host activity must implement, because onCreateDialog casts getActivity() to
	 * this type.
	 */
	interface Event {
		void onSyncSettingDialogOk(int request_code, int pos, SyncSettingItem item);
		void onSyncSettingDialogCancel();
	}

	/**
	 * Request codes tell onActivityResult which button started the folder picker, so it knows
	 * whether to fill item1 or item2.
	 */
	static final int _REQUEST_CODE_SYNC_TARGET_ = 200;
	static final int _REQUEST_CODE_SYNC_TARGET_USB_ = 201;

	Event eventListener = null;

	/**
	 * item1 is the device-side folder and item2 the USB folder; either stays null until it is
	 * supplied in the arguments or picked.
	 */
	FSItem item1, item2;
	/**
	 * Both values are only handed back unchanged through onSyncSettingDialogOk.
	 */
	int request_code = 0;
	int position = 0;

	EditText editText1 = null;
	TextView textView1 = null, textView2 = null;
	Spinner spinner = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog opens, even though editText1 can take
		// focus.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		try {
			// If the activity does not implement Event, null is returned and no dialog is built.
			eventListener = (Event) getActivity();
		} catch (ClassCastException e) {
			return dialog;
		}
		
		dialog = new Dialog(getActivity());
		dialog.setTitle("同期フォルダ設定");
		
        Bundle args = getArguments();
        // The layout comes from the caller, so it must contain path1, path2, spinner1, editText1,
        // buttonOK and buttonCancel.
        dialog.setContentView(args.getInt("layout"));

        item1 = (FSItem) args.getSerializable("item1");
        item2 = (FSItem) args.getSerializable("item2");
        request_code = args.getInt("request_code");
        position = args.getInt("position");

        textView1 = (TextView) dialog.findViewById(R.id.path1);
        if(null != item1 ){
        	textView1.setText(item1.getNonPrefixPath());
        }else{
        	textView1.setText("");
        }
        
        textView2 = (TextView) dialog.findViewById(R.id.path2);
        if(null != item2 ){
        	textView2.setText(item2.getNonPrefixPath());
        }else{
        	textView2.setText("");
        }
        		
        spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		// The direction value is used directly as the spinner index: 0 is USB to device, 1 is
		// device to USB, matching SyncSettingItem.
		spinner.setSelection(args.getInt("direction"));
		
        editText1 = (EditText) dialog.findViewById(R.id.editText1);
        String title = args.getString("title");
        if(title != null){
        	editText1.setText(title);
        }
        
		// Enter closes the keyboard; returning true consumes every editor action, not only Enter.
		editText1.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}
		});

        // The folder buttons are optional in the layout, hence the null checks.
        Button button = (Button)dialog.findViewById(R.id.button_SelectFolder1);
        if(button != null)
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderSelect(_REQUEST_CODE_SYNC_TARGET_);
			}});

        
        button = (Button)dialog.findViewById(R.id.button_SelectFolder2);
        if(button != null)
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFolderSelect(_REQUEST_CODE_SYNC_TARGET_USB_);
			}});
        
        
        dialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both folders must be chosen before a setting is produced; the dialog stays open
				// after the toast.
				if( null == item1 )
				{
					Toast.makeText(getActivity(), "本体側フォルダを設定してください。", Toast.LENGTH_LONG).show();
					return;
				}
				else if( null == item2 )
				{
					Toast.makeText(getActivity(), "USB側フォルダを設定してください。", Toast.LENGTH_LONG).show();
					return;
				}
				
				SyncSettingItem item = new SyncSettingItem();
				item.setExternalFSItem(item1);
				item.setUSBFSItem(item2);
				// The spinner position becomes the direction code unchanged.
				item.setDirection(spinner.getSelectedItemPosition());
				item.setTitle(editText1.getText().toString());
				
				if (eventListener != null) {
					eventListener.onSyncSettingDialogOk(request_code, position, item);
				}
				dismiss();
			}
		});
        
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onSyncSettingDialogCancel();
				}
				dismiss();
			}
		});
        
        // Changing direction changes which folder is the destination, so the hint is refreshed.
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTitleEditTextHint();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            	updateTitleEditTextHint();
            }
        });
		
        return dialog;
	}

	
	/**
	 * Puts every volume under one virtual root so the folder picker can browse them all from a
	 * single top level.
	 */
	private FSItem  createDummyRootFSItem( List<FSItem> fsItemList) {
		FSItem rootFSItem = new FSItemVirtualFS("/ストレージ一覧");
		for (int i = 0; i < fsItemList.size(); i++) {
			rootFSItem.addChild(fsItemList.get(i), true);
		}
		
		return rootFSItem;
	}
	
	/**
	 * Chooses device volumes or USB volumes by request code; a null or empty list shows a toast
	 * and the picker is not opened.
	 */
	private void showFolderSelect(int requestCode) {
		
		Status status = Status.getInstance();
		
		List<FSItem> fsItemList = null;
		
		if( requestCode == _REQUEST_CODE_SYNC_TARGET_ )
		{
			fsItemList = status.getVolumeMgr().getVolumeFSItemList_External();
			if (null == fsItemList || 0== fsItemList.size())
			{
				Toast.makeText(this.getActivity(), "ストレージが見つかりませんでした。" , Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		if( requestCode == _REQUEST_CODE_SYNC_TARGET_USB_ )
		{
			fsItemList = status.getVolumeMgr().getVolumeFSItemList_USBVolume();
			if (null == fsItemList || 0== fsItemList.size())
			{
				Toast.makeText(this.getActivity(), "USBストレージが見つかりませんでした。" , Toast.LENGTH_LONG).show();
				return;
			}
		}

		FSItem rootFSItem = createDummyRootFSItem(fsItemList);
		
		// 選択ダイアログ開く
		Intent intent = new Intent(getActivity(), FolderSelectActivity.class);
		intent.putExtra("ROOT_PATH", rootFSItem);
		// タイトル
		intent.putExtra("title", "同期フォルダ選択");

		try {
			// 戻り値を受け取る用
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			// A launch failure is only logged, and the dialog stays as it was.
			Log.e("actionCopyMove_startFolderSelect",
					e.getLocalizedMessage());
		}
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		super.onActivityResult(request_code, result_code, intent);
		// Cancelling the picker leaves the current folder and its label untouched.
		if (result_code == Activity.RESULT_CANCELED) {
			return;
		}

		FSItem fsItemSelectDir = (FSItem) intent
				.getSerializableExtra("SELECT_PATH");

		if( request_code == _REQUEST_CODE_SYNC_TARGET_ ) {
			item1 = fsItemSelectDir;
			textView1.setText(item1.getNonPrefixPath());
		}
		
		if( request_code == _REQUEST_CODE_SYNC_TARGET_USB_ ) {
			item2 = fsItemSelectDir;
			textView2.setText(item2.getNonPrefixPath());
		}
		
		// The newly picked folder may be the destination, so its name may now be the hint.
		updateTitleEditTextHint();
	}
	
	/**
	 * Shows as a hint the name getDisplayTitle would fall back to when the title is left empty.
	 * With direction 0 the destination is item1, with 1 it is item2. If that folder is still null,
	 * the previous hint is kept.
	 */
	void updateTitleEditTextHint()
	{
		if( SyncSettingItem._USB_TO_EXTERNAL_ == spinner.getSelectedItemPosition() && null != item1 )
		{
			editText1.setHint(item1.getName());
		}
		
		if( SyncSettingItem._EXTERNAL_TO_USB_ == spinner.getSelectedItemPosition() && null != item2 )
		{
			editText1.setHint(item2.getName());
		}
	}
	
}
