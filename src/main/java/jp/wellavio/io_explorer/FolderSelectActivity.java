/*
 * Lets the user browse folders under a root folder and return the chosen writable one as the
 * "SELECT_PATH" result. onCreate finds the root, sets up the list fragment and opens the first
 * folder. Every move goes through setCurrentFSItem, which hands the folder to FSItemViewFragment.
 * As the fragment's listener, the activity supplies the filtered child list in
 * onFSItemListCurrentChanging and refreshes the path, icon and buttons in
 * onFSItemListCurrentChangeAfter. A view-less ActionFragment creates new folders, and
 * onActionComplete reloads the listing afterwards.
 */
package jp.wellavio.io_explorer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualFS;
import jp.wellavio.io_explorer.status.Status;
import jp.wellavio.io_explorer.ui.action.ActionFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.FSItemViewFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.OnFSItemViewEventListener;

public class FolderSelectActivity extends Activity implements View.OnClickListener, ActionFragment.OnActionEventListener,
		OnFSItemViewEventListener {
	public static final String TAG = FolderSelectActivity.class.getName();


	/**
	 * Null until the first setCurrentFSItem; read it through getCurrentFSItem.
	 */
	FSItem currentFSItem;
	FSItem fsRootItem = null;

	/**
	 * The field is set before the fragment is told, so any callback made during that call already
	 * sees the new folder through getCurrentFSItem.
	 */
	protected void setCurrentFSItem(FSItem newCurrentFSItem) {
		currentFSItem = newCurrentFSItem;
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		fsItemViewFragment.setCurrentFSItem(currentFSItem, 0);    //カレントディレクトリセット
	}

	protected FSItem getCurrentFSItem() {
		// A virtual item named "null" stands in when no folder is current, so callers never get
		// null.
		return currentFSItem == null ? new FSItemVirtualFS("null") : currentFSItem;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_select);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");        //タイトルを得る
		// A missing or empty title keeps the layout's default title.
		if(title != null && title.length() != 0) {
			setTitle(title);                                  //タイトル設定
		}
		findViewById(R.id.buttonOK).setOnClickListener(this); //リスナ設定
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonBack).setOnClickListener(this);
		findViewById(R.id.buttonAdd).setOnClickListener(this);

		TextView textView = (TextView)findViewById(R.id.current_path);
		if(textView != null) {
			textView.setText("");
		}

		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();

		if(savedInstanceState == null) {
			// A fresh start takes the root from the "ROOT_PATH" extra; a restore reopens the folder
			// saved as "CURRENT_PATH", and the topmost parent of that folder is the root.
			fsRootItem = (FSItem)intent.getSerializableExtra("ROOT_PATH");
		}

		if(savedInstanceState != null) {
			currentFSItem = (FSItem)savedInstanceState.getSerializable("CURRENT_PATH");
			fsRootItem = currentFSItem;
			// Climbs parent links until the topmost ancestor, e.g. a/b/c gives a.
			while(fsRootItem.getParent() != null) {
				fsRootItem = fsRootItem.getParent();
			}
		}

		if(fsItemViewFragment != null) {
			// Rows use the folder-select layout and cannot be checked.
			fsItemViewFragment.setRowResorceID(R.layout.fsitem_list_folder_select_row);
			fsItemViewFragment.setChoiceMode(ListView.CHOICE_MODE_NONE);

			// With exactly one child under the root, a fresh start opens that child directly.
			// fsRootItem must not be null here.
			List<FSItem> list = fsRootItem.getChildren();
			// A restore reopens the saved folder even when the root has a single child.
			if(savedInstanceState != null) {
				setCurrentFSItem(currentFSItem);
			} else if(list.size() == 1) {    //1個あればルートを飛ばす
				setCurrentFSItem(list.get(0));
			} else {
				setCurrentFSItem(fsRootItem);
			}
		}

		FragmentManager fm = getFragmentManager();
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		// The fragment is added only when none is present under the tag.
		// executePendingTransactions makes it findable at once by the findFragmentByTag call in
		// onClick.
		if(actionFragment == null) {
			ActionFragment newActionFragment = new ActionFragment();
			fm.beginTransaction().add(newActionFragment, "ActionFragment").commit();
			fm.executePendingTransactions();    //迅速にバインドされるようにする
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the placeholder item when no folder is current.
		outState.putSerializable("CURRENT_PATH", getCurrentFSItem());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.buttonBack:
				// This button is disabled at fsRootItem by onFSItemListCurrentChangeAfter.
				setCurrentFSItem(getCurrentFSItem().getParent());
				break;

			case R.id.buttonAdd:
				ActionFragment actionFragment = (ActionFragment)getFragmentManager().findFragmentByTag("ActionFragment");
				actionFragment.actionMkDir(getCurrentFSItem());
				break;

			case R.id.buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;

			case R.id.buttonOK:
				// The OK button is only recolored for read-only folders, not disabled, so the
				// check is repeated here.
				if (!getCurrentFSItem().canWrite()) {
					Toast.makeText(this, "書き込みできないフォルダです。", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					// The FSItem itself is passed back as a Serializable extra.
					intent.putExtra("SELECT_PATH", getCurrentFSItem());
					setResult(RESULT_OK, intent);
					finish();
				}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			//ブラウザ内で戻る機能を設定する
			if(getCurrentFSItem().getParent() != null) {
				setCurrentFSItem(getCurrentFSItem().getParent());
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		}

		return ret;
	}

	@Override
	public List<FSItem> onFSItemListCurrentChanging(FSItem fsItemNewCurrent) {
		List<FSItem> children = fsItemNewCurrent.getChildren();
		// The root's children keep their given order; every other folder is sorted by name.
		if(fsItemNewCurrent.getParent() != null) {    //ルートフォルダ以外ならば
			Collections.sort(children, new FSItemUtil.AscendingComparator_name());   //名前でソートする
		}

		List<FSItem> rootList = Status.getInstance().getMntFSItems();
		List<FSItem> fsItemsTmp = new ArrayList<FSItem>();
		for(int i = 0; i < children.size(); ++i) {
			FSItem item = children.get(i);
			// Hidden items are dropped unless the setting shows them. A child that matches a mount
			// point takes that mount's icon type, which changes the item in place.
			if(Settings.getInstance().isShowHiddenItem(this) || !item.isHidden()) {
				for(FSItem rootFSItem : rootList) {
					if(rootFSItem.equalFSItemPath(item)) {
						item.setIconType(rootFSItem.getIconType());
					}
				}
				fsItemsTmp.add(item);
			}
		}
		children = fsItemsTmp;
		return children;
	}

	@Override
	public void onFSItemListCurrentChangeAfter(FSItem fsItemNewCurrent) {
		String displayName = MainActivityUtil.FSItemPathToDisplayName(fsItemNewCurrent, this);
		TextView currentPath = (TextView)findViewById(R.id.current_path);
		if(currentPath != null) {
			currentPath.setText(displayName);
		}

		FSItemStat fsItemStat = fsItemNewCurrent.getFSItemStat();
		if(fsItemStat == null) {
			// With no stat, a default FSItemStat is used: readable, not writable, a folder, so the
			// folder counts as not writable.
			fsItemStat = new FSItemStat(0, 0, true, false, true);
		}

		ImageView currentIcon = (ImageView)findViewById(R.id.current_icon);
		if(currentIcon != null) {
			currentIcon.setImageResource(MainActivityUtil.getIconImageResource(fsItemNewCurrent, fsItemNewCurrent.isDirectory()));
		}

		// This comes from the stat or the read-only default above.
		boolean enable = fsItemStat.canWrite();

		Button button = (Button)findViewById(R.id.buttonOK);
		if(enable) {
			button.setTextColor(getResources().getColor(R.color.main_content_text));
		} else {
			button.setTextColor(getResources().getColor(R.color.main_content_disable_text));
		}

		// Identity comparison: only the exact fsRootItem object disables Back and Add. Add is
		// also disabled where the folder is not writable.
		enable = (getCurrentFSItem() != fsRootItem);
		enableView(enable, findViewById(R.id.buttonBack));
		enableView(enable && fsItemStat.canWrite(), findViewById(R.id.buttonAdd));
	}

	/**
	 * Disabled views are also faded to 30% opacity.
	 */
	private void enableView(boolean enable, View view) {
		if(enable) {
			view.setEnabled(true);
			view.setAlpha(1.0f);
		} else {
			view.setEnabled(false);
			view.setAlpha(0.3f);
		}
	}

	@Override
	public void onFSItemListCheckedChange(FSItem fsItemChecked, boolean checked) {
	}

	@Override
	public void onFSItemListItemClick(FSItem fsItem) {
		// Clicks on files do nothing; only folders are opened.
		if(fsItem.isDirectory()) {
			setCurrentFSItem(fsItem);
		}
	}

	FSItemViewFragment getFSItemViewFragment() {
		FSItemViewFragment fsItemViewFragment = (FSItemViewFragment)getFragmentManager().findFragmentById(R.id.fsitem_list_fragment);
		return fsItemViewFragment;
	}

	@Override
	public void onActionComplete() {
		// Reopening the same folder reloads its listing, e.g. to show a folder just created.
		setCurrentFSItem(getCurrentFSItem());    //現在のフォルダの画面更新
	}
}
