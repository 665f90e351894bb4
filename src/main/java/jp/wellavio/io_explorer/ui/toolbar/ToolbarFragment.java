/*
 * Toolbar fragment that links the buttons in its layout to MainActivity actions and manages the
 * volume buttons. onActivityCreated registers this fragment as the listener for each button it
 * finds, and onClick dispatches on the view id. MainActivity switches buttons on and off through
 * the enable methods, which also dim disabled buttons. createVolumeButtons rebuilds one volume_bar
 * view inside command_bar1. With one root item it shows a direct button; otherwise it shows a list
 * button whose popup picks a root. Both paths navigate with setCurrentFSItemWithBackStack. Every
 * method casts the host to MainActivity, so the fragment only works inside that activity.
 */
package jp.wellavio.io_explorer.ui.toolbar;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

import jp.wellavio.io_explorer.MainActivity;
import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.ui.fsitemlist.VolumeListAdapter;

// ツールバーのフラグメント
public class ToolbarFragment extends Fragment implements
		OnClickListener {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v;
		// Each lookup is null-checked, so a layout that leaves out some of these buttons still
		// works; missing buttons are just skipped.
		v = getView().findViewById(R.id.buttonShowNavDrawer);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = getView().findViewById(R.id.buttonBack);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonForward);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonFavorite);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonNew);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonDel);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonRnm);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonCpy);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonMov);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonUp);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonSelAll);
		if (v != null) {
			v.setOnClickListener(this);
		}
		
		v = getView().findViewById(R.id.buttonDeselAll);
		if (v != null) {
			v.setOnClickListener(this);
		}

		// ボタンの状態更新
		MainActivity mainActivity = (MainActivity) getActivity();
		// This runs after every listener is attached, so the toolbar's initial enabled state is
		// set once the view is fully wired.
		mainActivity.updateToolbarButton();
	}
	
	public void setPathString(String displayPathString){
		// getView is null before the view is created or after it is destroyed, and the call then
		// does nothing.
		if (getView() != null){
			TextView textViewPath = (TextView)getView().findViewById(R.id.textView_Path);
			if (textViewPath != null) {
				textViewPath.setText(displayPathString);
			}
		}
	}

	public void enableShowNavDrawerButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonShowNavDrawer);
	}
	
	public void enableDeleteButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonDel);
	}
	
	public void enableCopyButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonCpy);
	}
	
	public void enableMovekButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonMov);
	}
	
	public void enableRenameButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonRnm);
	}
	
	public void enableBackButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonBack);
	}
	
	public void enableForwardButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonForward);
	}
	
	public void enableNewButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonNew);
	}
	
	public void enableFavoriteButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonFavorite);
	}
	
	public void enableUpButton(boolean isEnable) {
		enableView(isEnable, R.id.buttonUp);
	}
	
	/**
	 * Both the fragment view and the id lookup are guarded, so calling an enable method before the
	 * view exists, or for a button the layout lacks, has no effect.
	 */
	private void enableView(boolean isEnable, int resId) {
		if (getView() != null) {
			View view = getView().findViewById(resId);
			if (view != null) {
				enableView(isEnable, view);
			}
		}
	}
	
	/**
	 * A disabled button is drawn at 30% opacity, and enabling it restores full opacity. This keeps
	 * the appearance in step with the clickable state.
	 */
	private void enableView(boolean isEnable, View v) {
		if (isEnable) {
			v.setEnabled(true);
			v.setAlpha(1f);
		} else {
			v.setEnabled(false);
			v.setAlpha(0.3f);
		}
	}
	
	/**
	 * Does nothing unless the activity is attached and its root list is non-null. Repeated calls
	 * replace the previous volume view instead of adding another.
	 */
	public void createVolumeButtons() {
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			List<FSItem> rootFSItemList = mainActivity.getRootFSItemList();
			if (rootFSItemList != null) {
				// is_tablet comes from a boolean resource, so its value depends on the current
				// resource configuration.
				final boolean	is_tablet = getResources().getBoolean(R.bool.is_tablet);
				View temp_v;
				
				// ナビゲーションドロワーボタンの非表示
				if (is_tablet == false) {
					// On non-tablets the navigation drawer button is hidden. On tablets its
					// visibility is left as the layout sets it.
					getActivity().findViewById(R.id.buttonShowNavDrawer).setVisibility(View.GONE);
				}
				
				// すでにvolume_barが存在すればリストから削除
				LinearLayout command_bar = (LinearLayout)getActivity().findViewById(R.id.command_bar1);
				if( command_bar != null ){
					// The previous volume_bar view is removed first, so command_bar1 holds at most
					// one volume view after each call.
					command_bar.removeViewInLayout( getActivity().findViewById(R.id.volume_bar) );
					// With exactly one root, the button navigates straight to that root. With zero
					// roots or two or more, the list button is used instead; for example, three
					// roots give a single list button whose popup has three rows.
					if (rootFSItemList.size() == 1) {
						FSItem w_fsItem = rootFSItemList.get( 0 );
						if (is_tablet) {
							temp_v = createVolumeButton_withText(w_fsItem);
						} else {
							temp_v = createVolumeButton(w_fsItem);
						}
						// The tag is the root-list index that VolumeButtonClickListener reads
						// back; here it is always 0.
						temp_v.setTag(Integer.valueOf(0));
						temp_v.setOnClickListener(new VolumeButtonClickListener());
					} else {
						// リスト用のアイコンを追加
						if (is_tablet) {
							temp_v = createIconButton( R.drawable.storage_list_light, "ストレージ");
						} else {
							temp_v = createIconButton( R.drawable.storage_list_light);
						}
						temp_v.setOnClickListener(new VolumeListButtonClickListener());
					}
					
					// getLayoutParams returns the LinearLayout.LayoutParams set in
					// createIconButton, so the casts below are valid.
					if( is_tablet ){
						// tabletの時は、幅を内容に合わせる
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)temp_v.getLayoutParams();
						// On tablets the fixed width of 48 or 64 is replaced by wrap_content, so
						// the button fits its icon and text. On phones only the weight is set,
						// which shares the spare width among the buttons.
						lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						temp_v.setLayoutParams(lp);
					}else{
						// 幅は、均等にする
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)temp_v.getLayoutParams();
						lp.weight = 1;
						temp_v.setLayoutParams(lp);
					}
					
					// volume_bar
					temp_v.setId(R.id.volume_bar);
					command_bar.addView(temp_v);
				}
			}
		}
	}
	
	private View createVolumeButton(FSItem w_fsItem){
		int icon_resource_id = MainActivityUtil.getToolbarIconImageResource(w_fsItem, w_fsItem.isDirectory());
		View ret_v = createIconButton(icon_resource_id);
		return ret_v;
	}
	
	private View createVolumeButton_withText(FSItem w_fsItem){
		int icon_resource_id = MainActivityUtil.getToolbarIconImageResource(w_fsItem, w_fsItem.isDirectory());
		
		String device_name = "";
		// The label comes from the item's icon type. Types not listed get an empty label, so only
		// the icon shows.
		switch (w_fsItem.getIconType()) {
		case External:
			device_name = "内部";
			break;

		case SDCard:
			device_name = "SD";
			break;

		case USB:
			device_name = "USB";
			break;

		default:
			device_name = "";
			break;
		}
		View ret_v = createIconButton(icon_resource_id, device_name);
		return ret_v;
	}
	/**
	 * ツールバーに追加するVolume用のButtonを作成します。
	 */
	private View createIconButton(int resId) {
		// ボタンに画像を設定
		ImageButton button = new ImageButton(getActivity());
		// The width of 48 is passed directly, so it is in pixels, not dp. Weight 1 then shares the
		// spare space with the other weighted children.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				48, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		button.setLayoutParams(lp);
		button.setBackgroundResource(R.drawable.background_image_button_light);
		Drawable drawable = getResources().getDrawable(resId);
		button.setImageDrawable(drawable);
		return button;
	}
	/**
	 * ツールバーに追加するVolume用のButtonを作成します。
	 */
	private View createIconButton(int resId, String txt) {
		// ボタンに画像を設定
		Button button = new Button(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				64, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;  // 等分
		button.setLayoutParams(lp);
		button.setBackgroundResource(R.drawable.background_image_button_light);
		Drawable drawable = getResources().getDrawable(resId);
		
		// The icon is placed to the left of the label, at the drawable's own size.
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		
		button.setText(txt);
		button.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small_Inverse);
		// The color is set after setTextAppearance so that it overrides the appearance's text
		// color.
		button.setTextColor(Color.rgb(0x50, 0x50, 0x50));
		return button;
	}

	@Override
	public void onClick(View v) {
		MainActivity mainActivity = (MainActivity) getActivity();

		// IDによる処理分岐
		switch (v.getId()) {
		// Each case calls the matching MainActivity action. Ids that are not listed, including
		// volume views, fall through and do nothing here.
		case R.id.buttonBack: // 戻る
			mainActivity.actionBack();
			break;
		case R.id.buttonSelAll: // 全選択
			mainActivity.actionSelAll();
			break;
		case R.id.buttonDeselAll: // 全選択解除
			mainActivity.actionDeselAll();
			break;
		case R.id.buttonFavorite: // お気に入り
			mainActivity.actionAddFavorite();
			break;
		case R.id.buttonCpy:  // コピー
			mainActivity.actionCopy();
			break;
		case R.id.buttonMov:  // 移動
			mainActivity.actionMove();
			break;
		case R.id.buttonDel: // 削除
			mainActivity.actionDelete();
			break;
		case R.id.buttonRnm: // 名前変更
			mainActivity.actionRename();
			break;
		case R.id.buttonShowNavDrawer: // ナビゲーションドロワー表示
			mainActivity.actionShowNavDrawer();
			break;
		case R.id.buttonForward: // 進む
			mainActivity.actionForward();
			break;
		case R.id.buttonUp: // 上へ
			mainActivity.actionUp();
			break;
		case R.id.buttonNew:  // 新規
			mainActivity.actionAdd();
			break;
		}
	}

	// VolumeButtonClickListener
	private class VolumeButtonClickListener implements OnClickListener {
		public void onClick(View v) {
			// Reads the index stored by createVolumeButtons. The tag must be an Integer, or the
			// cast fails.
			int index = ((Integer)v.getTag()).intValue();
			
			MainActivity mainActivity = (MainActivity) getActivity();
			List<FSItem> rootFSItemList = mainActivity.getRootFSItemList();
			if (rootFSItemList != null) {
				// The current item is passed as the back-stack entry, so going back returns to
				// where the user was before switching volume.
				mainActivity.setCurrentFSItemWithBackStack(rootFSItemList.get(index), mainActivity.getCurrentFSItem(), 0); 
			}
		}
	}
	
	// VolumeListButtonClickListener
	private class VolumeListButtonClickListener implements OnClickListener {
		public void onClick(View v) {
			
			// 選択可能なアイテムを取得
			MainActivity mainActivity = (MainActivity) getActivity();
			if (mainActivity != null) {
				List<FSItem> rootFSItemList = mainActivity.getRootFSItemList();
				if (rootFSItemList != null) {
					
					// A new popup and adapter are built on every click, so the list reflects the
					// volumes present at that moment.
					final ListPopupWindow popup = new ListPopupWindow(getActivity());
					VolumeListAdapter adapter = new VolumeListAdapter(getActivity());
					popup.setAdapter(adapter);

					// ボタンの位置を設定
					popup.setAnchorView(v);
					// ポップアップの幅を設定
					final float scale = getActivity().getResources().getDisplayMetrics().density;
					// 200 dp is converted to pixels; for example, a density of 2.0 gives a width
					// of 400 px.
					popup.setContentWidth((int)(200 * scale));
					popup.setModal(true);

					// リスト項目クリック
					popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MainActivity mainActivity = (MainActivity) getActivity();
							List<FSItem> rootFSItemList = mainActivity.getRootFSItemList();
							if (rootFSItemList != null) {
								// position indexes rootFSItemList directly, so the adapter's rows
								// must follow the same order as that list.
								mainActivity.setCurrentFSItemWithBackStack(rootFSItemList.get(position), mainActivity.getCurrentFSItem(), 0);
							}
							
							// ポップアップを閉じる
							popup.dismiss();
						}
					});

					popup.show();
				}
			}
		}
	}
}
