/*
 * Runs the explorer's main screen: a list or grid of the current folder's items, a side drawer of
 * volumes, public media folders, favorites and history, a swappable bottom or action toolbar, and
 * a search field. Navigation goes through setCurrentFSItemImpl, which stores the new item in the
 * shared Status singleton, hands it to whichever view fragment is added, and pushes the previous
 * item on Status's back/forward stacker. The view fragment then calls back
 * onFSItemListCurrentChanging to get the sorted, filtered children and
 * onFSItemListCurrentChangeAfter to update the path bar and toolbars. File operations go to a
 * headless ActionFragment found by tag, so onCreate adds it before anything else uses it. Volume
 * changes arrive through the VolumeMgr.Event callbacks and search progress through the
 * FSItemSearchThreadEvent callbacks posted on handler; favorites and history are saved through
 * Settings after each change.
 */
package jp.wellavio.io_explorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualFS;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualSearchFS;
import jp.wellavio.io_explorer.fsitem.search.FSItemSearchThread;
import jp.wellavio.io_explorer.fsitem.search.FSItemSearchThreadEvent;
import jp.wellavio.io_explorer.status.Status;
import jp.wellavio.io_explorer.sync.SyncActivity;
import jp.wellavio.io_explorer.ui.action.ActionFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.FSItemGridFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.FSItemListColumnFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.FSItemListFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.FSItemViewFragment;
import jp.wellavio.io_explorer.ui.fsitemlist.OnFSItemViewEventListener;
import jp.wellavio.io_explorer.ui.pref.PreferencesActivity;
import jp.wellavio.io_explorer.ui.toolbar.ToolbarFragment;
import jp.wellavio.io_explorer.ui.toolbar.ToolbarFragment_Action;
import jp.wellavio.io_explorer.ui.toolbar.ToolbarFragment_Bottom;
import jp.wellavio.io_explorer.volume.VolumeMgr;

/**
 * Main screen activity; the Wakelock lint suppression covers the static wake lock that
 * wakeLockCheck acquires and that is released only in wakeLockCheck or onDestroy.
 */
@SuppressLint("Wakelock")
public class MainActivity extends Activity implements OnFSItemViewEventListener, ActionFragment.OnActionEventListener, VolumeMgr.Event, FSItemSearchThreadEvent
{
	// 定数
	final static boolean _DEBUG_MODE_ = false;
	
	/**
	 * Request codes that onActivityResult uses to tell the settings screen (100) from the sync
	 * screen (101); they only need to differ from each other.
	 */
	final static int _REQUEST_CODE_SETTING_ = 100;
	final static int _REQUEST_CODE_SYNC_ = 101;
	
	/**
	 * Section IDs passed to DrawerListAdapter.addFSItemList; the drawer listeners read them back
	 * with getDividerID, and only the favorite and history sections allow removal by long press.
	 */
	final static int _DIVIDER_ID_FAVORITE_ = 1; 	// ドロワーメニュー divider ID (お気に入り)
	final static int _DIVIDER_ID_HISTORY_ = 2; 		// ドロワーメニュー divider ID (履歴)
	final static int _DIVIDER_ID_VOLUME_ = 3;		// ドロワーメニュー divider ID (ボリューム)
	final static int _DIVIDER_ID_PUBLIC_DIRECTORY_ = 4;		// ドロワーメニュー divider ID (パブリックディレクトリ)
	
	// WakeLock
	static PowerManager.WakeLock wl = null;
	
	// crashLog対応用
	private static final String PREF_KEY_NAME = "crashLog";
	/**
	 * Captured once when the class is initialized, before recodeCrash replaces the default
	 * handler, so CreateReportHandler can still pass each crash on to the previous handler;
	 * repeated recodeCrash calls keep chaining to this same captured handler.
	 */
	private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
	
	// 変数
	static AlertDialog autoSyncDialog = null; // 自動同期用のダイアログ
	
	/**
	 * Drawer widgets set up in onCreate; drawerToggle also needs onPostCreate and
	 * onConfigurationChanged to keep its icon in step with the drawer.
	 */
	DrawerLayout drawerLayout;
	ListView drawerList;
	ActionBarDrawerToggle drawerToggle;

	/**
	 * The toolbar fragment last placed in actionbar_space by showActionToolbarFragment; its class
	 * is compared so the fragment is replaced only when the toolbar mode actually changes.
	 */
	ToolbarFragment currentToolbarFragment = null;

	/**
	 * Built lazily by refreshSideDrowarFSItemList and refilled from the lists below plus the
	 * volume list each time any of them changes.
	 */
	DrawerListAdapter drawerListAdapter;
	/**
	 * Favorites and history are loaded from Settings in onCreate and again after the settings
	 * screen returns, and saved back after every edit; history is kept newest first.
	 */
	List<FSItem> favoriteFSItemList = new ArrayList<FSItem>();							// お気に入りパスの配列
	List<FSItem> historyFSItemList = new ArrayList<FSItem>();							// 履歴パスの配列
	/**
	 * Rebuilt in onCreate with the DCIM, Pictures, Movies and Music public folders.
	 */
	List<FSItem> contentDirFSItemList = new ArrayList<FSItem>(); 				// パブリックディレクトリ
	
	/**
	 * Set in onCreateOptionsMenu; it stays null until the menu exists, which
	 * isActionSearchViewExpanded treats as not expanded.
	 */
	MenuItem searchMenuItem = null; 		// 虫眼鏡のメニューアイテム。
	/**
	 * The only search whose events are accepted; it is cleared when cancelled or complete, so late
	 * events from an older thread fail the id checks in the event callbacks.
	 */
	FSItemSearchThread searchThread = null;
	/**
	 * Created when the activity is constructed on the main thread, so search events posted through
	 * it run on the UI thread where views may be touched.
	 */
	Handler handler = new Handler();

	/** アクティビティが終了する時に実行されます。
	 * <p/>
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Tells the shared volume manager this activity is going away, matching the onCreate call
		// that registered it.
		Status.getInstance().getVolumeMgr().onDestroy(this);
	
		// WakeLockを解放
		if(wl != null) {
			// The wake lock is static, so it is released here rather than left held after the
			// activity ends; nulling it lets wakeLockCheck acquire a fresh one later.
			wl.release();
			wl = null;
		}
	}
	
	/** 一時停止されたアクティビティを再開します。
	 * <p/>
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		// Nothing is refreshed until one of the list or grid fragments is added.
		if(fsItemViewFragment == null) return;
				
		// Falls back to the first volume when no current item is set and the volume list is
		// non-empty, so the reload below has something to show.
		if(getCurrentFSItem() == null
				&&	( ( Status.getInstance().getVolumeMgr() != null ) && ( Status.getInstance().getVolumeMgr().getVolumeFSItemList() != null ) && ( Status.getInstance().getVolumeMgr().getVolumeFSItemList().size() != 0 ) ) )	{
		
			Status.getInstance().setCurrentFSItem(Status.getInstance().getVolumeMgr().getVolumeFSItemList().get(0));
		}
		
		// Posting defers the reload until onResume has returned and the queued message runs, so
		// the list is rebuilt after the resume finishes.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshFSItemList();
			}
		});
	}

	/**
	 * アクティビティを再開始します。
	 * アクティビティがStopStateにあるとき一度必ず呼ばれます。アクティビティがForegroundStateに遷移したときにも呼ばれます。
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		// Re-reads the volume list after a stop, since storage may have been attached or removed
		// meanwhile; this also refreshes the drawer, the volume buttons and the wake lock.
		onMainActivityVolumeMgrEventVolumeListChanged();
	}

	/**
	 * アクティビティを開始します。
	 * このとき、アクティビティは機器の画面に表示されます。また、このコールバックの実行後、ユーザ操作のイベントを待ちます。
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Forwards the start of the visible period to the shared volume manager; onStop forwards
		// its end.
		Status.getInstance().getVolumeMgr().onStart();
	}
	
	/** アクティビティが停止する時に実行されます。
	 * <p/>
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		Status.getInstance().getVolumeMgr().onStop(this);
	}
	
	/** 現在のアクティビティが一時停止する時に実行されます。
	 * <p/>
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/** アクティビティを生成する時に実行されます。
	 * <p/>
	 * @param savedInstanceState : インスタンス化された MainActivity。
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		
		// 同期用ダイアログの操作
		if(autoSyncDialog != null)
		{
			// The dialog is static and so outlives a recreated activity, but it was built on the
			// old activity's window; it is dismissed and actionAutoSync shows a new one bound to
			// this instance if auto sync is still enabled.
			autoSyncDialog.dismiss();
			autoSyncDialog = null;
			actionAutoSync(); // ダイアログ閉じ後同期再スタート
		}
		
		// Fragment取得
		FragmentManager fm = this.getFragmentManager();
		
		// In developer test mode the crash handler is installed so uncaught exceptions are stored
		// under the crashLog preference key.
		if(Settings.getInstance().isDevelopTestMode(this) == true) {
			
			recodeCrash(this);
			
			Toast.makeText(this, "開発用テストモードOn", Toast.LENGTH_LONG).show();
		}

		// ActiontFragment が未追加の場合は追加
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		// ActionFragment is looked up by tag throughout, so it is added only once; after a
		// recreation the fragment manager has already restored it and this branch is skipped.
		if(actionFragment == null) {
			actionFragment = new ActionFragment();
			
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(actionFragment, "ActionFragment");
			fragmentTransaction.commit();
			fm.executePendingTransactions();	// 追加したフラグメントが使用できるとこまで待つ
		}
		
		// 履歴スタックのクリア
		Status.getInstance().getBackForwardStacker().clear();

		// Only a fresh start (no saved state) makes the volume manager rebuild its volume list; a
		// recreation keeps the list already held in Status.
		boolean refreshVolumeList = false;
		if(savedInstanceState == null)
		{
			refreshVolumeList = true;
		}

		// Registers this activity for volume events before the manager's onCreate runs.
		Status.getInstance().getVolumeMgr().setEventListener(this);
		Status.getInstance().getVolumeMgr().onCreate(this, refreshVolumeList);

		// お気に入りをロード;
		List<FSItem> fsItemList = Settings.getInstance().loadFavoriteFSItemList(this);
		// A missing saved list becomes an empty one so the drawer and addFavList can iterate it
		// without null checks.
		if(fsItemList == null) fsItemList = new ArrayList<FSItem>();
		favoriteFSItemList = fsItemList;

		// 履歴をロード
		fsItemList = Settings.getInstance().loadHistoryFSItemList(this);
		if(fsItemList == null) fsItemList = new ArrayList<FSItem>();
		historyFSItemList = fsItemList;
		int historyListMax = Settings.getInstance().getHistoryListMax(this);
		// Trims to the configured maximum: with a limit of 10 and 12 saved entries only the first
		// 10, the newest, are kept; subList gives a view of the loaded list.
		if(historyFSItemList.size() >= historyListMax) {
			historyFSItemList = historyFSItemList.subList(0, historyListMax) ;
		}

		// パブリックディレクトリ
		contentDirFSItemList = new ArrayList<FSItem>();
		// The four public media folders appear in the drawer's content section in the order DCIM,
		// Pictures, Movies, Music.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		contentDirFSItemList.add(FSItemFactory.createFSItemInternalFS(path));
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		contentDirFSItemList.add(FSItemFactory.createFSItemInternalFS(path));
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
		contentDirFSItemList.add(FSItemFactory.createFSItemInternalFS(path));
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
		contentDirFSItemList.add(FSItemFactory.createFSItemInternalFS(path));

		// カレントFSItemの設定
		if( savedInstanceState == null ) {
			
			// On a fresh start the first volume becomes current; after a recreation the item kept
			// in Status stays current.
			Status.getInstance().setCurrentFSItem(getRootFSItemList().get(0));
		}
		
		// my intent カレントフォルダ設定
		Intent intent = getIntent();
		// A path passed in the launching intent overrides that choice and the previous item is
		// pushed on the back stack.
		intentForSetCurrentFSItem(intent);		
		
		// 表示モードの決定
		switchFSItemViewMode(Settings.getInstance().loadViewMode(this));
		
		// ドワーボタンの処理
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// Must run after drawerList is found, since it sets the adapter on that list.
		refreshSideDrowarFSItemList();
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		drawerList.setOnItemLongClickListener(new DrawerItemLongClickListener());
				
		// enable ActionBar app icon to behave as action to toggle nav drawer
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		// Both callbacks rebuild the options menu so onPrepareOptionsMenu can hide the folder
		// actions while the drawer is open and show them again when it closes.
		drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close )
		{
			/** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed( View view )
            {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened( View drawerView )
            {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
		
		// Starts with the bottom toolbar, since no item is checked yet.
		showActionToolbarFragment(false);
		
		// for Debug
		Status.getInstance().getVolumeMgr().updateDbg_set_usb_opt_flag();
	}
	
	/**
	 * 表示モードを変更します。
	 * @param showMode 0: リスト表示, 1: グリッド表示
	 */
	void switchFSItemViewMode(int showMode) {
		
		FragmentManager fm = this.getFragmentManager();
		// Both fragments are looked up by tag; a mode whose fragment already exists is not
		// recreated, only reconfigured below.
		FSItemGridFragment fsItemGridFragment = (FSItemGridFragment)fm.findFragmentByTag("fsitem_grid_view_fragment");
		FSItemListFragment fsItemListFragment = (FSItemListFragment)fm.findFragmentByTag("fsitem_list_view_fragment");	
				
		switch(showMode) {
		case Settings._VIEW_SHOW_MODE_LIST_:
			// replace puts the new fragment into fsitem_view_space and removes the other mode's
			// fragment; commit is asynchronous, so the row layout and thumbnail settings below
			// reach the fragment before it is attached.
			if(fsItemListFragment == null) {
				
				fsItemListFragment = new FSItemListFragment();
				fsItemListFragment.setCurrentFSItem(getCurrentFSItem(), 0);
	        	FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.fsitem_view_space, fsItemListFragment, "fsitem_list_view_fragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			}
			fsItemListFragment.setRowResorceID(R.layout.fsitem_list_row);
			fsItemListFragment.setUseThumbnail(Settings.getInstance().isShowThumbnail(this));
			break;
		case Settings._VIEW_SHOW_MODE_GRID_:
			// Same steps as the list case, with the grid tag and row layout.
			if(fsItemGridFragment == null) {
				
				fsItemGridFragment = new FSItemGridFragment();
				fsItemGridFragment.setCurrentFSItem(getCurrentFSItem(), 0);
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.fsitem_view_space, fsItemGridFragment, "fsitem_grid_view_fragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			}
			fsItemGridFragment.setRowResorceID(R.layout.fsitem_grid_row);
			fsItemGridFragment.setUseThumbnail(Settings.getInstance().isShowThumbnail(this));
			break;
		}

		// リスト時カラムヘッダ表示
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// The column header fragment is declared by id and stays added in both modes; hide keeps
		// it added, so the sort handling in onOptionsItemSelected still finds it in grid mode.
		FSItemListColumnFragment fsItemListColumnFragment = (FSItemListColumnFragment)fm.findFragmentById(R.id.fsitem_list_column_fragment);
		switch(showMode) {
		case Settings._VIEW_SHOW_MODE_LIST_:
			fragmentTransaction.show(fsItemListColumnFragment);
			break;
		case Settings._VIEW_SHOW_MODE_GRID_:
			fragmentTransaction.hide(fsItemListColumnFragment);
			break;
		}		
		fragmentTransaction.commit();
		
		// Skipped while the search view is expanded so the menu holding the open search field is
		// not rebuilt.
		if(isActionSearchViewExpanded() == false) {
			
			// オプションボタンの再生成
			invalidateOptionsMenu();
		}
		
	}
	
	/**
	 * ボリューム一覧の表示ボタンを更新する。
	 */
	private void refreshVolumeButtons()
	{
		// Only the bottom toolbar shows volume buttons; when the action toolbar is in place
		// nothing is rebuilt here.
		ToolbarFragment_Bottom bottomToolbarFragment = (ToolbarFragment_Bottom)getFragmentManager().findFragmentByTag("toolbar_bottom_fragment");
		if( bottomToolbarFragment != null && bottomToolbarFragment.isAdded() ) bottomToolbarFragment.createVolumeButtons();
	}

	/**
	 * サイドドロワーにリストするFSItem一覧をセットアップする。
	 */
	private void refreshSideDrowarFSItemList() {
		if ( drawerListAdapter == null ) drawerListAdapter = new DrawerListAdapter( this ); // アダプタがnull の時は新規生成
		// Cleared first so each call rebuilds every section from the current lists instead of
		// appending to the old entries.
		drawerListAdapter.clearListItem();

		// ボリューム一覧
		drawerListAdapter.addDividerItem("ストレージ");
		// Each section's items are tagged with its divider ID so the click listeners can tell
		// favorites and history apart from volumes and content folders.
		drawerListAdapter.addFSItemList(getRootFSItemList(), _DIVIDER_ID_VOLUME_);
		
		// パブリックディレクトリ
		drawerListAdapter.addDividerItem("コンテンツ");
		drawerListAdapter.addFSItemList(contentDirFSItemList, _DIVIDER_ID_PUBLIC_DIRECTORY_);

		// お気に入り
		drawerListAdapter.addDividerItem("お気に入り");
		drawerListAdapter.addFSItemList(favoriteFSItemList, _DIVIDER_ID_FAVORITE_);

		// 履歴
		int historyListMax = Settings.getInstance().getHistoryListMax(this);
		// A history limit of 0 hides the whole history section, header included.
		if(historyListMax != 0)
		{
			drawerListAdapter.addDividerItem("履歴");
			drawerListAdapter.addFSItemList(historyFSItemList, _DIVIDER_ID_HISTORY_);
		}
		
		drawerListAdapter.notifyDataSetChanged();
		drawerList.setAdapter( drawerListAdapter );
	}

	/**
	 * 指定されたFSItemをお気に入りリストから削除する。
	 */
	private void removeFevItem(final FSItem selectedItem) {
		
		// Builds a confirmation dialog; the entry is removed only when OK is pressed, and Cancel
		// changes nothing in the list.
		String displayName = MainActivityUtil.FSItemPathToDisplayName(selectedItem, this);
		final String msg =  "お気に入りリストから " + displayName +" を削除します。\nよろしいですか？";

		new AlertDialog.Builder(this)
			.setTitle("削除")		
			.setMessage(msg)
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					
					setResult(RESULT_OK);
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				FSItem item;
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// After removal the drawer is rebuilt and the list is saved so the change
					// survives restarts.
					favoriteFSItemList.remove(item);
					refreshSideDrowarFSItemList();
					Settings.getInstance().saveFavoriteFSItemList(MainActivity.this, favoriteFSItemList);
					
					setResult(RESULT_OK);
				}
				public DialogInterface.OnClickListener setArg(FSItem item) {
					this.item = item;
					return this;
				}
			}.setArg(selectedItem))
			.show();
	}
	
	/**
	 * 指定されたFSItemを履歴リストから削除する。
	 */
	private void removeHistoryItem(final FSItem selectedItem) {
		
		String displayName = MainActivityUtil.FSItemPathToDisplayName(selectedItem, this);
		final String msg =  "履歴リストから " + displayName +" を削除します。\nよろしいですか？";

		new AlertDialog.Builder(this)
			.setTitle("削除")		
			.setMessage(msg)
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					
					setResult(RESULT_OK);
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				FSItem item;
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// Removes the chosen entry, redraws the drawer and saves the shortened
					// history.
					historyFSItemList.remove(item);
					refreshSideDrowarFSItemList();
					Settings.getInstance().saveHistoryFSItemList(MainActivity.this, historyFSItemList);
					
					setResult(RESULT_OK);
				}
				public DialogInterface.OnClickListener setArg(FSItem item) {
					this.item = item;
					return this;
				}

				
			}.setArg(selectedItem))
			.show();
	}
	
	/**
	 * サイドドロワーのアイテム長押しリスナー。<br/>
	 * お気に入り・履歴のアイテムであれば、削除確認ダイアログを表示します。
	 */
	private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true in every case consumes the long press, so the normal click handler
			// does not also fire.
			if ( drawerListAdapter == null ) return true;
			// Section headers carry no FSItem and cannot be removed.
			if ( drawerListAdapter.isDivider( position ) ) return true;
			
			FSItem selectedItem = drawerListAdapter.getFSItem(position);
			if(selectedItem == null) return true;
					
			// Only favorites and history may be removed; a long press on a volume or content
			// folder does nothing.
			int dividerID = drawerListAdapter.getDividerID(position);
			if(dividerID == _DIVIDER_ID_FAVORITE_) {
				removeFevItem(selectedItem);
			} else if (dividerID == _DIVIDER_ID_HISTORY_) {
				removeHistoryItem(selectedItem);
			}
			
			return true;
		}
	}
	
	/**
	 * サイドドロワーのアイテムリストクリックリスナー
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			if ( drawerListAdapter == null ) return;
			if ( drawerListAdapter.isDivider( position ) ) return;
			
			FSItem selectedItem = drawerListAdapter.getFSItem(position);
			if(selectedItem != null) {
				// Passing false keeps items opened from the drawer out of the history list; only
				// items opened from the file list are recorded.
				actionOpen(selectedItem, false);
			}
			
			drawerList.setItemChecked(position, false); // ※ この処理が大事。これをやらないと選択状態のままサイドドロワーが閉じる。
			drawerLayout.closeDrawer(drawerList);
		}
	}
	
	/** オプションメニューを作成する: 現在の MainActivity にアクションバーがインスタンス化される場合に、起動されます。<br/>
	 * <br/>
	 * @param menu : インスタンス化された MainActivity。
	 * @return true : 作成成功時。
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.main, menu );

		// Kept in a field because isActionSearchViewExpanded, setCurrentFSItemImpl and the submit
		// listener need the search item after the menu is built.
		searchMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView)searchMenuItem.getActionView();
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0)
			{
			}
		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			public boolean onQueryTextSubmit(String query)
			{
				// Submitting starts a search for the typed text, then focus is removed from the
				// search field.
				searchStart(query);
				
				SearchView searchView = (SearchView)searchMenuItem.getActionView();
				searchView.clearFocus();
				
				return true;
			}
			
			// Text changes are consumed without searching; only submit starts a search.
			public boolean onQueryTextChange(String newText)
			{
				return true;
			}
		});
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				// ドローワー有効
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				
				// 履歴バックのチェック
				if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
					
					actionBack();
				}

				return true;
			}
			
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				// ドローワーを無効
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

				return true;
			}
		});

		return true;
	}

	/** メニューが表示される前に実行されます。
	 * <p/>
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// 表示モードアイコン
		switch(Settings.getInstance().loadViewMode(this)) {
		
		// The icon shows the mode the button switches to: list mode shows the grid icon and grid
		// mode the list icon.
		case Settings._VIEW_SHOW_MODE_LIST_:
			menu.findItem(R.id.action_view).setIcon(R.drawable.view_as_grid_dark);
			break;
		case Settings._VIEW_SHOW_MODE_GRID_:
			menu.findItem(R.id.action_view).setIcon(R.drawable.view_as_list_dark);
			break;
		}
		
		// drawerLayout is null until onCreate sets it.
		if(drawerLayout != null) {
			
			// With the drawer open every folder action is hidden.
			boolean drawerOpen = drawerLayout.isDrawerOpen( drawerList );
			menu.findItem(R.id.action_view).setVisible(!drawerOpen);
			menu.findItem(R.id.action_sort).setVisible( !drawerOpen );
			menu.findItem(R.id.action_search).setVisible(!drawerOpen);
			menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
			menu.findItem(R.id.action_help).setVisible( !drawerOpen );
			menu.findItem(R.id.action_sync).setVisible( !drawerOpen );
			
			// Unmount appears for USB FatFs items or items on a USB-icon volume, or always when
			// the debug flag is set.
			menu.findItem(R.id.action_unmount).setVisible(!drawerOpen && (isCurrenFSItemUSBFatFS() || Settings.getInstance().isDbg_dbg_always_show_unmount_menu(this)));
			// Add (new folder) shows only with the drawer closed and a writable current item.
			menu.findItem(R.id.action_add).setVisible(drawerOpen || (getCurrentFSItem().canWrite() == false) ? false:true);
		}
		
		return super.onPrepareOptionsMenu( menu );
	}

	/** アクションバーのメニューアイテムで選択されたアイテムを処理します。<br/>
	 * <br/>
	 * @param item : MainActivity にアクションバーが含まれている場合は選択されたアイテム。
	 * @return true : 選択されたアイテムタッチが処理された場合。
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean ret = true;
		
		if( drawerToggle.onOptionsItemSelected( item ) == false ) // ActionBarDrawerToggle は App アイコンのタッチを処理してNavigationDrawer の開閉動作を行います
		{
			// ソート系のアイテムを処理 ※必ず最初の方でカラムフラグメントがソート系のアイテムを処理してくれるか確認してください。
			FSItemListColumnFragment fsItemListColumnFragment = (FSItemListColumnFragment) getFragmentManager().findFragmentById(R.id.fsitem_list_column_fragment);
			// Sort items are handled only when the column header fragment is added; it stays added
			// though hidden in grid mode, so sorting works in both modes, and each sort case
			// returns at once.
			if(fsItemListColumnFragment != null && fsItemListColumnFragment.isAdded()) {

				switch( item.getItemId() ) // 処理済アイテムのID
				{
					case R.id.sort_type:
						fsItemListColumnFragment.sortByType();
						return ret;
	
					case R.id.sort_name:
						fsItemListColumnFragment.sortByName();
						return ret;
	
					case R.id.sort_size:
						fsItemListColumnFragment.sortBySize();
						return ret;
	
					case R.id.sort_date:
						fsItemListColumnFragment.sortByDate();
						return ret;
				}
			}
			
			// The remaining items map to actions; any unknown item goes to the superclass, whose
			// result becomes the return value.
			switch( item.getItemId() ) // 未処理のアイテムID
			{
				case R.id.action_selall: actionSelAll(); break;
				case R.id.action_deselall: actionDeselAll(); break;
				case R.id.action_fav: actionAddFavorite(); break;
				case R.id.action_rename: actionRename(); break;
				case R.id.action_delete: actionDelete(); break;
				case R.id.action_help: 
					ActionFragment actionFragment = (ActionFragment) getFragmentManager().findFragmentByTag("ActionFragment");
					actionFragment.actionOpenHelp(); 
					break;
					
				case R.id.action_view:
					
					// Toggles the mode, saving it first so that onPrepareOptionsMenu, which reads
					// the saved mode, shows the matching icon once switchFSItemViewMode rebuilds
					// the menu.
					switch(Settings.getInstance().loadViewMode(this)) {
					
					case Settings._VIEW_SHOW_MODE_LIST_:
						Settings.getInstance().saveViewMode(this, Settings._VIEW_SHOW_MODE_GRID_);
						switchFSItemViewMode(Settings._VIEW_SHOW_MODE_GRID_);
						break;
					case Settings._VIEW_SHOW_MODE_GRID_:
						Settings.getInstance().saveViewMode(this, Settings._VIEW_SHOW_MODE_LIST_);
						switchFSItemViewMode(Settings._VIEW_SHOW_MODE_LIST_);
						break;
					}
					
					break;

				case R.id.action_add:
					actionAdd();
					break;
					
				case R.id.action_unmount:
					// The menu item can also be visible through the debug flag, so the USB check
					// is repeated before unmounting.
					if(isCurrenFSItemUSBFatFS()) {
						
						actionUnmountUSB();
					}
					break;
					
				case R.id.action_settings:
										
					Intent intent = new Intent(this, PreferencesActivity.class );
					// The result comes back in onActivityResult under this request code.
					startActivityForResult(intent, _REQUEST_CODE_SETTING_);					
					
					break;
					
				case R.id.action_sync:
					
					Intent intentSync = new Intent(this, SyncActivity.class );
					startActivityForResult(intentSync, _REQUEST_CODE_SYNC_);
					
					break;
					
				default:
					
					ret = super.onOptionsItemSelected( item );
					break;
			}
		}
		
		return ret;
	}

	/**
	 * 検索処理を開始します。
	 * @param searchKeyWord 検索キーワード
	 */
	void searchStart(String searchKeyWord) {
		
		// Any running search is cancelled first, even when the new keyword turns out to be empty.
		if(searchThread != null) {
			
			searchThread.cancel();
			searchThread = null;
		}
		
		// An empty keyword stops here, so submitting an empty query only cancels the running
		// search.
		if(searchKeyWord.length() == 0) return;
		
		FSItemVirtualSearchFS searchResult = null;
		String displayPathString = "\"" + searchKeyWord + "\" を検索中です...";
		// A search started from a results page reuses that page: keyword and status text are
		// replaced, old results cleared and the list reloaded in place, keeping the original
		// search root and leaving the back stack unchanged.
		if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
			// 前回の検索結果を更新。
			
			searchResult = (FSItemVirtualSearchFS)getCurrentFSItem();
			searchResult.setPath(displayPathString);
			searchResult.setSearchKeyWord(searchKeyWord);
			searchResult.setSearchComplete(false);
			searchResult.resetResult();

			refreshFSItemList();
		} else {
			// 新たに検索結果一覧を生成。
			
			searchResult = new FSItemVirtualSearchFS(displayPathString);
			searchResult.setSearchRoot(getCurrentFSItem());
			searchResult.setSearchKeyWord(searchKeyWord);
			searchResult.setSearchComplete(false);
			
			// 履歴用スタックに登録
			setCurrentFSItemWithBackStack(searchResult, getCurrentFSItem(), 0);
		}
		
		// The thread reports through handler to this activity; it is only created and configured
		// here.
		searchThread = new FSItemSearchThread();
		searchThread.setSearchFSItem(searchResult);
		searchThread.setEventListener(handler, this);
		// The thread starts in onFSItemListCurrentChangeAfter, once the results page's list is
		// shown, so no found item is added to a list that the page's list then replaces.
	}
	
	@Override
	public void onSearchEventStart(long tId)
	{
		// Events from a cancelled or finished search arrive after searchThread was cleared or
		// replaced; the null check and the thread-id comparison drop them.
		if(searchThread == null) return;
		
		if(tId == searchThread.getId()) {
		
		}
	}
	
	@Override
	public boolean onSearchEventStep(long tId, FSItem foundItem)
	{
		boolean ret = false;
		
		// Returns true only when the event belongs to the current search thread, false for a stale
		// one.
		if(searchThread == null) return ret;

		if(tId == searchThread.getId()) {
		
			// Found items are added only while a results page is current; after navigating
			// elsewhere the item is dropped, though the event still counts as accepted.
			if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
				
				FSItemVirtualSearchFS searchResult = (FSItemVirtualSearchFS)getCurrentFSItem();
				String displayPathString = "\"" + searchThread.getSearchFSItem().getSearchKeyword() + "\" を検索中です...";
				searchResult.setPath(displayPathString);
				// Marking the search incomplete keeps onFSItemListCurrentChanging from sorting the
				// results during reloads while items are still arriving.
				searchResult.setSearchComplete(false);
				
				// 中断されていれば、追加しない
				FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
				if(fsItemViewFragment != null && fsItemViewFragment.isAdded() == true) {
					
					fsItemViewFragment.addChild(foundItem, false);
				}
			}
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void onSearchEventComp(long tId)
	{
		if(searchThread == null) return;
		
		if(tId == searchThread.getId()) {
			
			if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
				
				// Completion swaps the path text for a hint about checking items and marks the
				// results complete, so later reloads sort them.
				FSItemVirtualSearchFS searchResult = (FSItemVirtualSearchFS)getCurrentFSItem();
				String displayPathString = "チェックボックスにチェックを入れるとファイルの保存先が表示されます";
				searchResult.setPath(displayPathString);
				searchResult.setSearchComplete(true);
				
				setNavigationToolbarPath(displayPathString);
			}
			
			// Clearing the field drops any later events from this thread and lets the next search
			// start fresh.
			searchThread = null;
			Toast.makeText(this, "検索が終了しました。" , Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSearchEventFailed(long tId, String errorMsg)
	{
		if(searchThread == null) return;

		if(tId == searchThread.getId()) {
		
			// The error message is shown as a toast.
			Toast.makeText(this, errorMsg , Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * サーチビューがアクティブか否か判定します。
	 */
	boolean isActionSearchViewExpanded() {
	
		if(searchMenuItem == null) return false;
		
		return searchMenuItem.isActionViewExpanded();
	}
	
	/**
	 * アクティブなFSItem表示フラグメントを取得します。
	 * @return FSItem表示フラグメント
	 */
	FSItemViewFragment getFSItemViewFragment() {
		// The grid fragment wins when it is added; otherwise the list fragment if added, else
		// null, so callers must check for null.
		FSItemViewFragment ret = null;
		
		// Fragment取得
		FragmentManager fm = this.getFragmentManager();
		FSItemGridFragment fsItemGridFragment = (FSItemGridFragment)fm.findFragmentByTag("fsitem_grid_view_fragment");
		FSItemListFragment fsItemListFragment = (FSItemListFragment)fm.findFragmentByTag("fsitem_list_view_fragment");		
		
		ret = fsItemGridFragment;
		if( (ret == null) || (fsItemGridFragment.isAdded() == false)) {
			
			if(fsItemListFragment != null && fsItemListFragment.isAdded() == true) {

				ret = fsItemListFragment;
			} else {
		
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * ルートFSItemのリストを取得します。
	 * @return 取得したリスト
	 */
	public List<FSItem> getRootFSItemList()
	{
		// The volume list lives in the shared VolumeMgr; onCreate and pergeCurrentFSItemList take
		// element 0 from it, so they expect at least one volume.
		return Status.getInstance().getVolumeMgr().getVolumeFSItemList();
	}

	/**
	 * カレントFSItemを取得します。
	 * @return FSItem
	 */
	public FSItem getCurrentFSItem() {
		
		// The current item is held by the Status singleton, not by this activity, so it survives
		// an activity recreation.
		return Status.getInstance().getCurrentFSItem();
	}

	/**
	 * 表示項目を変更します。<br/>
	 * ・履歴スタックを残すモードです。<br/>
	 * @param fsItemNewCurrent new current FSItem。
	 * @param fsItemNewBackStack 旧current
	 * @param verticalScrollbarPosition 垂直スクロールバー位置
	 */
	public void setCurrentFSItemWithBackStack(
			FSItem fsItemNewCurrent,
			FSItem fsItemNewBackStack,
			int verticalScrollbarPosition)
	{
		// moveSamePath is false, so navigating to the path that is already current does nothing.
		setCurrentFSItemImpl(fsItemNewCurrent, fsItemNewBackStack, false, verticalScrollbarPosition);
	}

	/**
	 * 表示項目を変更します<br/>
	 * ・履歴スタックを残さないモードです。<br/>
	 * @param fsItemNewCurrent new current FSItem。
	 * @param verticalScrollbarPosition 垂直スクロールバー位置
	 */
	public void changeCurrentFSItemWithoutBackStack(
			FSItem fsItemNewCurrent,
			int verticalScrollbarPosition)
	{
		// No back-stack item is given, so nothing is pushed; moveSamePath is true, so the same
		// path is reloaded.
		setCurrentFSItemImpl(fsItemNewCurrent, null, true, verticalScrollbarPosition);
	}
	
	/**
	 * カレントディレクトリの再読み込みを行う。
	 */
	public void refreshFSItemList() {
		
		// Reloads the current item in place: moveSamePath true forces the reload and -1 is passed
		// to the view fragment as the scroll position.
		setCurrentFSItemImpl(getCurrentFSItem(), null, true, -1);
	}
	
	/**
	 * FSItemリストのトップ（最初のボリューム）に移動します。
	 */
	public void pergeCurrentFSItemList() {
		
		// Used before a USB FatFs volume is unmounted, so the view no longer points into it.
		changeCurrentFSItemWithoutBackStack(getRootFSItemList().get(0), 0);
	}
	
	/**
	 * 表示項目を変更します。
	 * @param fsItemNewCurrent new current FSItem。
	 * @param fsItemNewBackStack 旧current
	 * @param moveSamePath 同じパスでも移動する
	 * @param verticalScrollbarPosition 垂直スクロールバー位置
	 */
	public void setCurrentFSItemImpl( FSItem fsItemNewCurrent, FSItem fsItemNewBackStack, boolean moveSamePath, int verticalScrollbarPosition )
	{
		// パラメータチェック
		if(fsItemNewCurrent == null) return;
		
		// FSItemが同じ
		if(getCurrentFSItem() != null && getCurrentFSItem().equalFSItemPath(fsItemNewCurrent)
				&& moveSamePath == false) {
			// Same path without a forced move: nothing changes, not even the back stack.
			return;
		}
		
		// USBのタイムアウトチェック
		boolean usbFatVolumeItemNotFound = false;
		// For USB FatFs items the volume manager is asked to refresh the volume; a false result
		// means the item is treated as missing.
		if(FSItemUSBFatFS.equalsFSItemType(fsItemNewCurrent.getFSItemPath()) == true) {

			FSItemUSBFatFS fsItemUSBFatFS = (FSItemUSBFatFS)fsItemNewCurrent;
			if(Status.getInstance().getVolumeMgr().updateUSBFatVolume(fsItemUSBFatFS) == false) {
		
				// ストレージまとめアイテムから検索してもなければ、無効な、FSItem。
				usbFatVolumeItemNotFound = true;
			}
		}
		
		// 指定された current FSItem は存在しない
		if(fsItemNewCurrent.exists() == false || usbFatVolumeItemNotFound == true) {
			
			// On a missing target the current item, the view and the back stack all stay
			// unchanged.
			Toast.makeText(this, "指定されたフォルダは見つかりませんでした。" , Toast.LENGTH_LONG).show();
			return;
		}
		
		// カレントを変更する
		Status.getInstance().setCurrentFSItem(fsItemNewCurrent);

		// Status is updated before the fragment is told, so any callbacks it makes during
		// setCurrentFSItem see the new current item.
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		if(fsItemViewFragment != null && fsItemViewFragment.isAdded() == true) {

			fsItemViewFragment.setCurrentFSItem(Status.getInstance().getCurrentFSItem(), verticalScrollbarPosition);
		}
		
		// Moving to anything other than search results cancels a running search and closes the
		// search field; moving to results keeps both.
		if(fsItemNewCurrent.getClass() != FSItemVirtualSearchFS.class) {

			// 検索中なら中断
			if(searchThread != null) {

				searchThread.cancel();
				searchThread = null;
			}

			// 検索ビューを閉じる
			if(isActionSearchViewExpanded() == true) {

				// Collapsing fires onMenuItemActionCollapse, which unlocks the drawer; the current
				// item is no longer search results by then, so it does not go back.
				searchMenuItem.collapseActionView();
			}
		}
		
		// Reloads and moves without a back-stack item end here.
		if(fsItemNewBackStack == null) return;
		
		// 履歴更新
		if(fsItemNewBackStack.getClass() != FSItemVirtualSearchFS.class) {
			
			// Search result pages are never pushed, so going back skips them; the scroll position
			// stored with the pushed item is read from the view fragment at this point.
			Status.getInstance().getBackForwardStacker().pushBackStack(fsItemNewBackStack, getVerticalScrollbarPosition());
			updateToolbarButton();
		}
	}
	
	/**
	 * パスパスビューにパスを設定する。
	 * @param displayPathString ディスプレイパス
	 */
	private void setNavigationToolbarPath(String displayPathString) {
		
		// The navigation toolbar is declared in the layout by id, not added by tag like the bottom
		// and action toolbars.
		ToolbarFragment navigationToolbarFragment = (ToolbarFragment)getFragmentManager().findFragmentById(R.id.toolbar_navi_fragment);
		navigationToolbarFragment.setPathString(displayPathString);
	}

	/** ActionBarDrawerToggle  を有効にするためにDrawerLayoutのONand OFF を通知します。<br/>
	 * @param savedInstanceState : MainActivity のインスタンス。
	 */
	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
		drawerToggle.syncState(); // Sync the ActionBarDrawerToggle button with the drawer layout.
	}

	/** ActionBarDrawerToggle  有効にするためにDrawerLayoutの ON and OFF を通知します。<br/>
	 * @param newConfig : ActionBarDrawerToggle によって提供されるような Configuration。
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		drawerToggle.onConfigurationChanged( newConfig ); // Pass any configuration change to the drawer toggle
	}

	/**　キーが押されたときに実行されます。
	 * <p/>
	 * 
	 * @param keyCode : 押されたキーの番号。
	 * @param event : キーイベントのオブジェクト。
	 * @return true : イベントが終了した場合。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled: it walks the folder history first and falls through to the
		// default behaviour only when the back stack is empty; other keys return false.
		boolean ret = false;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 履歴優先
			if(Status.getInstance().getBackForwardStacker().hasBackStack()) {
				
				actionBack();
				ret = true;
			} else {
				
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		}
		
		return ret;
	}
		
	/**
	 * アクティビティが戻ったときのイベントを処理。
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {

		// The settings screen may have changed favorites, the history limit, thumbnails, test mode
		// or debug flags, so each is reloaded here.
		case _REQUEST_CODE_SETTING_: // 設定画面
			
			// お気に入り復元;
			List<FSItem> fsItemList = Settings.getInstance().loadFavoriteFSItemList(this);
			if(fsItemList == null) fsItemList = new ArrayList<FSItem>();
			favoriteFSItemList = fsItemList;

			// 履歴更新
			fsItemList = Settings.getInstance().loadHistoryFSItemList(this);
			if(fsItemList == null) fsItemList = new ArrayList<FSItem>();
			historyFSItemList = fsItemList;
			int historyListMax = Settings.getInstance().getHistoryListMax(this);
			// Same trim as in onCreate: entries beyond the limit are cut from the end.
			if(historyFSItemList.size() >= historyListMax) {
				historyFSItemList = historyFSItemList.subList(0, historyListMax) ;
			}
			
			if(getFSItemViewFragment() != null) {
			
				getFSItemViewFragment().setUseThumbnail(Settings.getInstance().isShowThumbnail(this));
			}
			
			if(Settings.getInstance().isDevelopTestMode(this) == true) {
				
				recodeCrash(this);
				
				Toast.makeText(this, "開発用テストモードOn", Toast.LENGTH_LONG).show();
			}
			
			// for Debug
			Status.getInstance().getVolumeMgr().updateDbg_set_usb_opt_flag();
			break;		
		case _REQUEST_CODE_SYNC_: // 同期設定画面
			// Sync starts only when the sync screen finishes with its start result.
			if(resultCode == SyncActivity._RESULT_CODE_SYNC_START_) {
				
				actionStartSync();
			}
			break;
		}
	}
	
	/**
	 * 履歴スタック状態に応じ、ツールバーを更新します。
	 */
	public void updateToolbarButton() {
		// The bottom toolbar is checked first; the action toolbar is updated only when the bottom
		// one is not added.
		FragmentManager fm = this.getFragmentManager();
		
		ToolbarFragment_Bottom bottomToolbarFragment = (ToolbarFragment_Bottom)fm.findFragmentByTag("toolbar_bottom_fragment");
		ToolbarFragment actionToolbarFragment = (ToolbarFragment)fm.findFragmentByTag("toolbar_action_fragment");
		if( bottomToolbarFragment != null && bottomToolbarFragment.isAdded() )
		{
			// Back and forward buttons follow the stacker, New follows write permission, and
			// Favorite is disabled on virtual and search-result items.
			bottomToolbarFragment.enableBackButton(Status.getInstance().getBackForwardStacker().hasBackStack());
			bottomToolbarFragment.enableForwardButton(Status.getInstance().getBackForwardStacker().hasForwardStack());
			
			if(getCurrentFSItem() != null) {
				
				bottomToolbarFragment.enableNewButton(getCurrentFSItem().canWrite());
				
				boolean isFSItemVirtualFS = FSItemVirtualFS.equalsFSItemType(getCurrentFSItem().getFSItemPath())
						|| FSItemVirtualSearchFS.equalsFSItemType(getCurrentFSItem().getFSItemPath());
				bottomToolbarFragment.enableFavoriteButton(!isFSItemVirtualFS);
			}
			
			// The drawer button is disabled while the search field is open, matching the drawer
			// lock set when it expands.
			bottomToolbarFragment.enableShowNavDrawerButton(isActionSearchViewExpanded() ? false:true);
		}		
		else if( actionToolbarFragment != null && actionToolbarFragment.isAdded() )
		{
			updateActionToolbarButton(actionToolbarFragment);	
		}	
	}
	
	/**
	 * アクションツールバーのボタン状態を更新します。
	 * @param actionToolbarFragment　アクションツールバーのFragment参照
	 */
	void updateActionToolbarButton(ToolbarFragment actionToolbarFragment) {

		List<FSItem> fsItemList;
		int checkedItemCount;
		boolean enable;
		
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();

		// Uses the view fragment without a null check; this is reached from updateToolbarButton
		// only when the action toolbar is added.
		fsItemList = fsItemViewFragment.getCheckedFSItem();		
		checkedItemCount = fsItemList.size();

		// Copy, move and delete need at least one checked item, rename exactly one: with 2 checked
		// the first three are enabled and rename is disabled.
		enable = checkedItemCount != 0 ? true:false;
		actionToolbarFragment.enableCopyButton(enable);
		actionToolbarFragment.enableMovekButton(enable);
		actionToolbarFragment.enableDeleteButton(enable);

		
		enable = checkedItemCount == 1 ? true:false;
		actionToolbarFragment.enableRenameButton(enable); // リネームは、１つの時のみ有効
	}
	
	/**
	 * アクションツールバーフラグメントの表示・非表示を切り替えます。
	 * @param show 表示
	 */
	private void showActionToolbarFragment(boolean show) {
		
		FragmentManager fm = this.getFragmentManager();
		
		if(show == true) {
		
			// The fragment is swapped only when the wanted toolbar class differs from
			// currentToolbarFragment, so repeated calls while checking items do not replay the
			// transition.
			if(currentToolbarFragment == null || currentToolbarFragment.getClass() != ToolbarFragment_Action.class) {
				
				ToolbarFragment actionToolbarFragment = new ToolbarFragment_Action();
								
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.actionbar_space, actionToolbarFragment, "toolbar_action_fragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
				// Recorded at once, before the asynchronous commit runs.
				currentToolbarFragment = actionToolbarFragment;

			}
			
		} else {
			
			if(currentToolbarFragment == null || currentToolbarFragment.getClass() != ToolbarFragment_Bottom.class) {

				ToolbarFragment_Bottom storageListbarFragment = new ToolbarFragment_Bottom();

				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.actionbar_space, storageListbarFragment, "toolbar_bottom_fragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				fragmentTransaction.commit();
				currentToolbarFragment = storageListbarFragment;
			}
		}
	}
	
	/**
	 * (イベント) カレントFSItem変更前
	 * @param fsItemNewCurrent 変更後のカレントFSItem
	 * @return 表示するFileSystemItemの一覧
	 */
	public List<FSItem> onFSItemListCurrentChanging(FSItem fsItemNewCurrent) {

		// Children are sorted in place by the Status sort order, by name ascending when no other
		// order matches.
		List<FSItem> children = fsItemNewCurrent.getChildren();
		if(children != null) {
						
			// ソート
			boolean useSort = true;
			// While a search is still running its results are left in arrival order; sorting
			// starts once onSearchEventComp marks the search complete.
			if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
				
				FSItemVirtualSearchFS searchResult = (FSItemVirtualSearchFS)getCurrentFSItem();
				useSort = searchResult.isSearchComplete();
			}
			
			if(useSort == true) {
				switch (Status.getInstance().getSortOrder()) {
				case _FILETYPE_ASCENDING_:
					Collections.sort(children  ,new FSItemUtil.AscendingComparator_type());
					break;
				case _FILETYPE_DESCENDING_:
					Collections.sort(children ,new FSItemUtil.DescendingComparator_type());
					break;
				case _FILENAME_DESCENDING_:
					Collections.sort(children ,new FSItemUtil.DescendingComparator_name());
					break;
				case _FILESIZE_ASCENDING_:
					Collections.sort(children ,new FSItemUtil.AscendingComparator_size());
					break;
				case _FILESIZE_DESCENDING_:
					Collections.sort(children ,new FSItemUtil.DescendingComparator_size());
					break;
				case _FILEDATE_ASCENDING_:
					Collections.sort(children ,new FSItemUtil.AscendingComparator_date());
					break;
				case _FILEDATE_DESCENDING_:
					Collections.sort(children ,new FSItemUtil.DescendingComparator_date());
					break;
					
				case _FILENAME_ASCENDING_:
				default:
					Collections.sort(children ,new FSItemUtil.AscendingComparator_name());
					break;
				}
			}
			
			// アイコンの変更（○○ストレージに戻るアイコンを変更する）。
			List<FSItem> mntFSItems = Status.getInstance().getMntFSItems();
			
			// フィルタリング
			List<FSItem> childrenTmp = new ArrayList<FSItem>();
			for(int i=0; i< children.size(); i++) {
				
				FSItem item = children.get(i);
				
				// 必要に応じてドットファイルを除去
				if(Settings.getInstance().isShowHiddenItem(this) == false) { //　ドットファイルの可視設定
					// Hidden items are skipped unless the setting to show them is on; the setting
					// is read again for each child.
					if(item.isHidden() == true) continue;
				}
				
				// FSItemアイコン変更
				for(FSItem rootFSItem : mntFSItems) {
					if(rootFSItem.equalFSItemPath(item)) {
						
						item.setIconType(rootFSItem.getIconType());
					}					
				}
				
				// リスト追加
				childrenTmp.add(item);
			}
			
			// Returns a new filtered list; the sort above has already reordered the list from
			// getChildren.
			return childrenTmp;
		}

		// null is returned when the item yields no children list.
		return null;
	}
		
	/**
	 * (イベント) カレントFSItem変更後
	 * @param fsItemNewCurrent 変更後のカレントFSItem
	 */
	public void onFSItemListCurrentChangeAfter( FSItem fsItemNewCurrent )
	{
		// The display path comes from MainActivityUtil, or from the raw FSItem path when the debug
		// flag is set.
		String displayPathString = MainActivityUtil.FSItemPathToDisplayPath(fsItemNewCurrent);
		
		// for Debug 表示ディレクトリは、fsItemNewCurrentからとってくる。
		if(Settings.getInstance().isDbg_dbg_not_use_display_path(this) == true) {
	
			displayPathString = fsItemNewCurrent.getFSItemPath();
		}
		
		// カレントディレクトリ表示更新
		setNavigationToolbarPath(displayPathString);

		// ツールバーを更新
		updateToolbarButton();

		// 検索結果一覧の表示後に検索を開始
		if(searchThread != null && searchThread.getState() == Thread.State.NEW
				&& fsItemNewCurrent == searchThread.getSearchFSItem()) {
			// Starts only a thread not yet started and only when the shown item is the same object
			// the thread searches (identity, not path), so other reloads do not start it and start
			// is never called twice.
			searchThread.start();
		}
		
		// リロード
		if(isActionSearchViewExpanded() == false) {
			
			// Skipped while the search field is open, as in switchFSItemViewMode.
			invalidateOptionsMenu();
		}
	}

	/**
	 * (イベント) チェック状態の変更
	 * @param fsItemChecked チェックの変更があったFSItem
	 * @param checked チェック状態
	 */
	public void onFSItemListCheckedChange(FSItem fsItemChecked, boolean checked) {
		
		// Fragment取得
		FragmentManager fm = this.getFragmentManager();

		// ActionBar切り替え処理
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();

		if(fsItemViewFragment != null) {
			
			int checkedItemCount = fsItemViewFragment.getCheckedFSItemCount();
			
			// Checking any item swaps in the action toolbar, and unchecking the last one swaps
			// back to the bottom toolbar.
			showActionToolbarFragment(checkedItemCount != 0 ? true:false);

			// ツールバーの状態を更新
			ToolbarFragment actionToolbarFragment = (ToolbarFragment)fm.findFragmentByTag("toolbar_action_fragment");
			// Right after showActionToolbarFragment the action toolbar may not be added yet,
			// because that commit is asynchronous; the update is then skipped.
			if( actionToolbarFragment != null && actionToolbarFragment.isAdded() ){
				
				updateToolbarButton();
			}
			
			// チェック操作後に、パスパスビューのパスを更新
			if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {

				// On search results, where items come from many folders, the path bar shows the
				// location of the item just checked, and the current item's path once it is
				// unchecked or nothing remains checked.
				if(checkedItemCount != 0 && checked == true && fsItemChecked != null) {

					String displayPathString = MainActivityUtil.FSItemPathToDisplayPath(fsItemChecked);
					setNavigationToolbarPath(displayPathString);					
				} else {

					// チェックされたアイテムが無い場合は、カレントのパスを表示。
					String displayPathString = MainActivityUtil.FSItemPathToDisplayPath(getCurrentFSItem());
					setNavigationToolbarPath(displayPathString);
				}
			}
		}
	}

	/**
	 * (イベント) リストアイテムクリック
	 * @param fsItem {@link FSItem}
	 */
	public void onFSItemListItemClick(FSItem fsItem)
	{		
		// Items opened from the file list are recorded in history.
		actionOpen(fsItem, true);
	}
	
	/**
	 * (イベント) アクションボタンクリック後の動作
	 */
	@Override
	public void onActionComplete()
	{
		// After an action the selection is cleared by ending the action mode.
		actionDeselAll();
	}
	
	/**
	 * (アクション)ナビゲーションドロワーの表示
	 */
	public void actionShowNavDrawer() {
		
		// サーチ中は無効
		if( isActionSearchViewExpanded() == false) drawerLayout.openDrawer(drawerList);
	}

	/** (アクション) 新規作成
	 */
	public void actionAdd() {
		
		ActionFragment actionFragment = (ActionFragment)getFragmentManager().findFragmentByTag("ActionFragment");
		// Creates a folder in the current item through ActionFragment.
		actionFragment.actionMkDir(getCurrentFSItem());
	}
	
	/**
	 * (アクション) ファイルを開く
	 * @param fsItem 対象のファイルインスタンス
	 * @param addHistory 履歴追加の可否
	 */
	public void actionOpen(FSItem fsItem, boolean addHistory)
	{
		ActionFragment actionFragment = (ActionFragment)getFragmentManager().findFragmentByTag("ActionFragment");
		
		// USBのタイムアウトチェック
		if(FSItemUSBFatFS.equalsFSItemType(fsItem.getFSItemPath()) == true) {

			FSItemUSBFatFS fsItemUSBFatFS = (FSItemUSBFatFS)fsItem;
			// The USB FatFs volume is refreshed before the item is used; unlike in
			// setCurrentFSItemImpl the result is ignored here.
			Status.getInstance().getVolumeMgr().updateUSBFatVolume(fsItemUSBFatFS);
		}
		
		// ディレクトリを開く
		if( fsItem.isDirectory() )
		{
			// Directories are opened with the current item pushed on the back stack; the later
			// branches apply only to non-directories.
			setCurrentFSItemWithBackStack(fsItem, getCurrentFSItem(), 0);
		}
		else if(fsItem.exists() == false) {
			
			Toast.makeText(this, "指定されたファイルは見つかりませんでした。" , Toast.LENGTH_LONG).show();
		}
		else if ( fsItem.isFile()  && Util.canOpen( this, fsItem.getNonPrefixPath() ) == false)
		{
			// Util.canOpen checks for an app that can open the file's plain path before the file
			// is handed over.
			Toast.makeText(this, "ファイルをオープンできるアプリケーションが見つかりませんでした。" , Toast.LENGTH_LONG).show();
		}
		else if ( fsItem.isFile() )
		{
			// ファイルアイテムの場合は、アプリに任せてしまう。
			
			boolean opened = actionFragment.actionOpen(fsItem);
			
			// 履歴リストに追加
			if(addHistory == true && opened == true) {
				
				// 現在の履歴を検索.
				for(FSItem item : historyFSItemList) {
					// An entry with the same path is removed so the item can be reinserted at the
					// front: history [a, b, c] with b opened becomes [b, a, c].
					if(item.equalFSItemPath(fsItem) == true) {
						
						// 一旦削除・追加し、順番を更新。
						historyFSItemList.remove(item);
						break;
					}
				}
				
				historyFSItemList.add(0, fsItem);
				int historyListMax = Settings.getInstance().getHistoryListMax(this);
				// Trimmed to the limit: with limit 3, [a, b, c] plus a new d becomes [d, a, b, c],
				// cut to [d, a, b].
				if(historyFSItemList.size() >= historyListMax) {
					historyFSItemList = historyFSItemList.subList(0, historyListMax) ;
				}
				refreshSideDrowarFSItemList();
				Settings.getInstance().saveHistoryFSItemList(this, historyFSItemList);
			}
		}
	}


	/** (アクション) コピー。
	 * <p/>
	 */
	public void actionCopy()
	{
		FragmentManager fm = this.getFragmentManager();
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			// Copy acts on every checked item of the visible fragment.
			actionFragment.actionCopy(fsItemViewFragment.getCheckedFSItem());
		}
	}

	/** (アクション) 移動
	 * <p/>
	 */
	public void actionMove()
	{
		FragmentManager fm = this.getFragmentManager();
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			// Move acts on every checked item of the visible fragment.
			actionFragment.actionMove(fsItemViewFragment.getCheckedFSItem());
		}
	}

	/**
	 * (アクション) リネーム
	 */
	public void actionRename()
	{
		FragmentManager fm = this.getFragmentManager();
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			// Rename takes the first checked item; the action toolbar enables it only when exactly
			// one is checked.
			actionFragment.actionRename(fsItemViewFragment.getCheckedFSItem().get(0));
		}
	}


	/** (アクション) 削除
	 * <p/>
	 */
	public void actionDelete()
	{
		FragmentManager fm = this.getFragmentManager();
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		ActionFragment actionFragment = (ActionFragment)fm.findFragmentByTag("ActionFragment");
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			// Delete acts on every checked item of the visible fragment.
			actionFragment.actionDelete(fsItemViewFragment.getCheckedFSItem());
		}
	}

	/** (アクション) 履歴を一つ戻す。
	 * <p/>
	 */
	public void actionBack()
	{
		boolean noUseForwardStack = false;
		// Leaving a search results page must not put the results on the forward stack, so the
		// forward stack is locked for this pop.
		if(getCurrentFSItem().getClass() == FSItemVirtualSearchFS.class) {
			
			noUseForwardStack = true;
		}
		
		// 検索結果から戻る時は、進む履歴に積まない
		if(noUseForwardStack == true) {
			
			Status.getInstance().getBackForwardStacker().setLockForwardStack(true);
		}
		
		// popBackStack receives the current item and its scroll position; a popped item with the
		// current path only refreshes the toolbar, otherwise the view moves there without pushing
		// and restores its saved scroll position.
		Status.BackForwardStacker.Item backStackItem = Status.getInstance().getBackForwardStacker().popBackStack(getCurrentFSItem(), getVerticalScrollbarPosition());
		if(backStackItem != null && !getCurrentFSItem().equalFSItemPath(backStackItem.fsItem)) {

			changeCurrentFSItemWithoutBackStack(backStackItem.fsItem, backStackItem.verticalScrollbarPosition);
		} else {

			updateToolbarButton();
		}
		
		if(noUseForwardStack == true) {
			
			// Unlocked again so later navigation fills the forward stack normally.
			Status.getInstance().getBackForwardStacker().setLockForwardStack(false);	
		}
	}
	
	/** (アクション) 履歴を一つ進める
	 * <p/>
	 */
	public void actionForward()
	{
		Status.BackForwardStacker.Item forwardStackItem = Status.getInstance().getBackForwardStacker().popForwardStack();
		if(forwardStackItem != null && !getCurrentFSItem().equalFSItemPath(forwardStackItem.fsItem)) {

			Status.getInstance().getBackForwardStacker().setLockForwardStack(true);
			// The forward stack is locked before this move, and the move pushes the current item
			// on the back stack so Back returns to it.
			setCurrentFSItemWithBackStack(forwardStackItem.fsItem, getCurrentFSItem(), forwardStackItem.verticalScrollbarPosition);
		} else {
			
			updateToolbarButton();
		}
	}

	/** (アクション) お気に入りに追加
	 * 選択されたフォルダをブックマークに追加。選択されていなければ、カレントディレクトリを追加する。  
	 */
	public void actionAddFavorite()
	{		
		// 追加したアイテムのカウント
		int addedCount = 0;

		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		// Checked items are added when there are any; otherwise the current item is added.
		if( fsItemViewFragment != null &&
				fsItemViewFragment.isAdded() == true &&
				fsItemViewFragment.getCheckedFSItem() != null &&
				fsItemViewFragment.getCheckedFSItem().size() != 0) {

			List<FSItem> fsItemList = fsItemViewFragment.getCheckedFSItem();
			for(FSItem fsItem : fsItemList) {

				if(addFavList(fsItem) == true) addedCount++;
			}
			
		} else {
			
			if(addFavList(getCurrentFSItem()) == true) addedCount++;
		}
		
		// Nothing is saved or redrawn if every candidate was rejected.
		if(addedCount != 0) {

			// お気に入りUI更新
			refreshSideDrowarFSItemList();			

			// お気に入りを保存
			Settings.getInstance().saveFavoriteFSItemList(this, favoriteFSItemList);

			// A single addition only shows a toast; adding several also clears the selection
			// through onActionComplete, so 3 checked folders give the count toast and a deselect.
			if(addedCount == 1) {

				Toast.makeText(this, "お気に入りに追加しました。", Toast.LENGTH_LONG).show();
			} else 	{

				Toast.makeText(this, addedCount + "個のファイル・フォルダをお気に入りに追加しました。" , Toast.LENGTH_LONG).show();
				
				onActionComplete();
			}
		}
	}
	
	/**
	 * (アクション) 同期開始。
	 * @see #actionAutoSync()
	 */
	public void actionStartSync() {
		
		ActionFragment actionFragment = (ActionFragment) getFragmentManager().findFragmentByTag("ActionFragment");
		// Does nothing when ActionFragment is not found.
		if(actionFragment != null) actionFragment.actionStartSync();
	}
	
	/**
	 * (アクション) USBデバイス接続時の自動同期アクション。自動同期設定の有効判定を経て、確認ダイアログを表示する。ダイアログはバックキーでは閉じない。
	 */
	public void actionAutoSync() {

		boolean autoSync = Settings.getInstance().loadAutoSync(this);
		// Nothing is shown unless auto sync is enabled in Settings.
		if(autoSync) {
			final String msg =  "自動同期を開始します。\nよろしいですか？";

			// Kept in the static field so onCreate can dismiss and reshow it after a recreation;
			// both buttons clear the field.
			autoSyncDialog = new AlertDialog.Builder(this)
				.setTitle("自動同期")		
				.setMessage(msg)
				.setCancelable(false) // キャンセル禁止
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						autoSyncDialog = null;
						
						setResult(RESULT_OK);
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						autoSyncDialog = null;
						
						actionStartSync(); // 同期を実行
						setResult(RESULT_OK);
					}

				}).show();
		}
	}
	
	/**
	 * (アクション) 上の階層に移動する。
	 */
	public void actionUp() {
		// Upward moves are allowed only below a volume and not from search results; at a volume
		// the drawer opens instead so another storage can be chosen, and on search results nothing
		// happens.
		if(isCurrentUpable()) {
			
			FSItem parent = FSItemUtil.getParentPathFSItem(getCurrentFSItem());
			// A null parent leaves the current item unchanged.
			if(parent != null) { 
			
				setCurrentFSItemWithBackStack(parent, getCurrentFSItem(), 0);
			}
		} else if(isCurrentFSItemVolume()) {
			
			// ナビゲーションドロワーを開く
			drawerLayout.openDrawer(Gravity.START);
		}
	}
	
	/**
	 * (アクション) 全ファイルを選択
	 */
	public void actionSelAll() {
		
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			fsItemViewFragment.selectAll();
		}
	}
	
	/**
	 * (アクション) 全ファイルをデセレクト
	 */
	public void actionDeselAll() {
		
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		if( fsItemViewFragment != null && fsItemViewFragment.isAdded() )
		{
			// Deselecting is done by ending the fragment's action mode.
			fsItemViewFragment.stopActionMode();
		}
	}
	
	/**
	 * (アクション) USBアンマウント
	 */
	private void actionUnmountUSB() {
		
		// Only FatFs USB items are unmounted in the app; any other current item, including folders
		// on USB-icon volumes, opens the system storage settings instead.
		if(getCurrentFSItem() != null && getCurrentFSItem().getFSItemPath() != null
				&& getCurrentFSItem().getClass() == FSItemUSBFatFS.class) {
		
			FSItemUSBFatFS fsItemUSBFatFS = (FSItemUSBFatFS)getCurrentFSItem();
			
			// VolumeListを更新する前に、カレントFSItemからFatFsを切り離す。
			pergeCurrentFSItemList();
			// Order matters: the view first moves to the first volume, then the volume is
			// unmounted and the volume list, drawer and buttons are rebuilt.
			Status.getInstance().getVolumeMgr().unmountFSItemUSBFatFS(fsItemUSBFatFS);
			onMainActivityVolumeMgrEventVolumeListChanged();
			
			Toast.makeText(this, "アンマウントしました。" , Toast.LENGTH_LONG).show();
		} else {
			// FatFsでなければ単純にUSBストレージ設定へ飛ぶ
			
			Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
			startActivity(intent);	
		}
	}
	
	/**
	 * お気に入りリストに追加します。
	 * @param newItem ファイルアイテム／フォルダアイテム
	 * @return 追加の成否
	 */
	private boolean addFavList(FSItem newItem) {
		boolean added = false;
		
		// Paths are compared case-insensitively; a volume root or a path already in favorites is
		// rejected with a toast and a false result.
		for(FSItem item : getRootFSItemList()) {
			// ボリュームリストの場合は、無視
			if(newItem.getFSItemPath().equalsIgnoreCase(item.getFSItemPath())) {
				Toast.makeText(this , "ストレージはお気に入りに追加できません。" , Toast.LENGTH_LONG).show();
				return added;
			}
		}
		
		for(FSItem item : favoriteFSItemList) {
			// すでに追加されているアイテムの場合は、無視。
			if(newItem.getFSItemPath().equalsIgnoreCase(item.getFSItemPath())) {
				Toast.makeText(this , "既にお気に入りに追加済みです。" , Toast.LENGTH_LONG).show();
				return added;
			}
		}
		
		// New favorites go to the end; the caller redraws and saves the list.
		favoriteFSItemList.add(newItem);
		added = true;
		
		return added;
	}
	
	/**
	 *　ボリューム一覧が更新された場合
	 */
	@Override
	public void onMainActivityVolumeMgrEventVolumeListChanged() {
		
		// Rebuilds the volume list first, since the drawer, the volume buttons and the wake lock
		// check all read it.
		Status.getInstance().getVolumeMgr().refreshVolumeFSItemList();
		
		refreshSideDrowarFSItemList();
		refreshVolumeButtons();		
		
		wakeLockCheck();
	}
	
	/**
	 * 新しくUSBデバイスがアタッチされた場合
	 */
	@Override
	public void onMainActivityVolumeMgrEventHasNewUSBVolume()
	{
		// A newly attached USB volume offers auto sync and may need the wake lock.
		actionAutoSync();
		
		wakeLockCheck();
	}
	
	/**
	 * カレントをFSItemリストのトップに戻すイベント
	 */
	@Override
	public void onMainActivityVolumeMgrEventPergeCurrentFSItemList()
	{
		pergeCurrentFSItemList();
	}

	/**
	 * WakeLockチェック。
	 */
	void wakeLockCheck() {
		// WakeLock処理
		if(Status.getInstance().isNexus7_2013() == true
				&& (Build.VERSION.SDK_INT == 18 || Build.VERSION.SDK_INT == 19)) { 

			// WakeLockを作成する
			List<FSItem> list = Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume();
			// On the device models checked through Status (the first only at API levels 18 and 19)
			// a partial wake lock is held while at least one USB volume is listed and released
			// once none remains.
			if(list == null || list.size() == 0) {

				if(wl != null) { // USBストレージが無いのでWakeLockを解放する
					wl.release();
					wl = null;
				}

			} else {

				// Acquired only when none is held, so the static field never holds more than one
				// lock.
				if(wl == null) {
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "io_explorer");
					wl.acquire();
				}

			}	
		} else if(Status.getInstance().isNexus9() == true) {
			
			// WakeLockを作成する
			List<FSItem> list = Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume();
			// Same handling for the second device check.
			if(list == null || list.size() == 0) {

				if(wl != null) { // USBストレージが無いのでWakeLockを解放する
					wl.release();
					wl = null;
				}

			} else {

				if(wl == null) {
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "io_explorer");
					wl.acquire();
				}

			}	
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
			
		// NOTE: getIntent() で取得すると、最初のインテントデータが返されるよ！
		
        String action = intent.getAction();
        // A USB attach delivered to the running activity is handed to the volume manager before
        // any path extra is applied.
        if ( "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals( action ) )
        {
        	Status.getInstance().getVolumeMgr().sendUsbAttachIntent(intent);
        }
        
        // MyIntent カレントフォルダ設定
        intentForSetCurrentFSItem(intent);
	}

	/**
	 * 現在の垂直スクロールバーの位置を取得します。
	 * @return	垂直スクロールバーの位置
	 */
	private int getVerticalScrollbarPosition() {
		// Returns 0 when no view fragment is added.
		int verticalScrollbarPosition = 0;
		FSItemViewFragment fsItemViewFragment = getFSItemViewFragment();
		if(fsItemViewFragment != null && fsItemViewFragment.isAdded() == true) {
	        	
			verticalScrollbarPosition = fsItemViewFragment.getVerticalScrollbarPosition();
		}
		return verticalScrollbarPosition;
	}
	
	private boolean isCurrenFSItemUSBFatFS(){
		// USB is assumed for FatFs items and for any item whose containing volume has the USB
		// icon.
		return getCurrentFSItem() != null && getCurrentFSItem().getFSItemPath() != null
				&& ((getCurrentFSItem().getClass() == FSItemUSBFatFS.class) || isCurrentVolumeIconTypeUSB());
	}
	
	// カレントが属するボリュームのアイコンがUSBか判定します。
	private boolean isCurrentVolumeIconTypeUSB() {
			
		boolean isUsb = false;
		
		List<FSItem> volumeFSItemList = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
		FSItem volumeFSItem = null;
		
		FSItem tmpFSItem = getCurrentFSItem();
		// Walks from the current item up through its parents until one matches a volume path; with
		// no match the result is false.
		while(tmpFSItem != null && volumeFSItem == null) {
		
			for(FSItem _volumeFSItem : volumeFSItemList) {

				if(tmpFSItem.equalFSItemPath(_volumeFSItem)) {

					volumeFSItem = _volumeFSItem;
					break;
				}
			}
			
			tmpFSItem = tmpFSItem.getParent();
		}
		
		if(volumeFSItem != null && volumeFSItem.getIconType() == FSItem.IconType.USB) {
			
			isUsb = true;
		}
		
		return isUsb;
	}
	
	private boolean isCurrentFSItemVolume() {

		if(getCurrentFSItem() == null || getCurrentFSItem().getFSItemPath() == null) return false;
		
		return Status.getInstance().getVolumeMgr().isVolumeFSItem(getCurrentFSItem());
	}
	
	private boolean isCurrentUpable() {
	
		// Up is allowed for any item with a path that is not itself a volume and not a search
		// results page.
		return getCurrentFSItem() != null && getCurrentFSItem().getFSItemPath() != null
				&& !isCurrentFSItemVolume()
				&& (getCurrentFSItem().getClass() != FSItemVirtualSearchFS.class);
	}
	
	// インテントで指定されたパスをカレントフォルダに設定
	void intentForSetCurrentFSItem(Intent intent) {
		if(intent == null) return;
		
		// The extra carries an internal-storage path; it must exist and be a directory, otherwise
		// a not-found toast is shown and the current item stays.
		String paramPath = intent.getStringExtra("jp.wellavio.io_explorer.intent.set_current_path.path");

		if(paramPath != null) {
			
			FSItem fsItem = FSItemFactory.createFSItemInternalFS(paramPath);
			
			if( (fsItem != null) && fsItem.exists() && fsItem.isDirectory()) {
			
				setCurrentFSItemWithBackStack(fsItem, getCurrentFSItem(), 0);
				
			} else {
				
				Toast.makeText(this, "指定されたフォルダは見つかりませんでした。" , Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * crash発生時にcrashLogを作成します。
	 * @param context コンテキスト
	 */
	public static void recodeCrash(Context context)
	{
		// The default handler is process-wide, so crashes on any thread without its own handler
		// are recorded.
		Thread.setDefaultUncaughtExceptionHandler(new CreateReportHandler(context));
	}
	
	/**
	 * デバッグログをCrashログへ追加します。
	 * @param str debugログ文字列
	 */
	public void ADD_DBG_LOG(String str) {
		
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preference.edit();
		// Each call appends a newline and the text to the stored log, so the value grows with
		// every call.
		String errLog = preference.getString(PREF_KEY_NAME, "");
		editor.putString(PREF_KEY_NAME, errLog + "\n" + str);
		editor.commit();
	}
	
	/**
	 * crashログハンドラ
	 */
	private static final class CreateReportHandler implements Thread.UncaughtExceptionHandler
	{
		private final Context mContext;

		private CreateReportHandler(Context context)
		{
			mContext = context;
		}

		public void uncaughtException(Thread pThread, Throwable pEx)
		{
			StringWriter stackTrace = new StringWriter();
			// The full stack trace is written over the crashLog value, replacing any lines added
			// by ADD_DBG_LOG.
			pEx.printStackTrace(new PrintWriter(stackTrace));

			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(PREF_KEY_NAME, stackTrace.toString());
			// commit writes synchronously, so the trace is stored before the previous handler
			// runs.
			editor.commit();
			
			DEFAULT_HANDLER.uncaughtException(pThread, pEx);
		}
	}
}
