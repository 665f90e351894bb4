/*
 * Runs the browser's file actions for its host activity: open, copy, move, delete, rename, new
 * folder and folder sync. Copy and move first start a folder picker. Its result returns through
 * onActivityResult, where the chosen folder is checked against the source list kept in
 * fsItemsCopyMove. After a low-battery prompt, the work goes to the headless
 * ActionProgressFragment found by the tag "ActionProgressFragment", which reports back through
 * onActionProgressFragmentEventComp or onActionProgressFragmentEventFailed. A file on USB FAT
 * storage is opened either from a local web server held in usbFileServers or by copying it to a
 * cache folder along the same copy path and opening the copy when it completes.
 */
package jp.wellavio.io_explorer.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wellavio.io_explorer.FolderSelectActivity;
import jp.wellavio.io_explorer.MainActivity;
import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.Settings;
import jp.wellavio.io_explorer.Util;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemInternalFS;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.fsitem.FSItemVirtualFS;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem;
import jp.wellavio.io_explorer.mediaserver.USBFSSimpleWebServers;
import jp.wellavio.io_explorer.status.Status;
import jp.wellavio.io_explorer.sync.SyncSettingItem;

/**
 * ファイル操作系機能用フラグメント<br>
 * ファイル操作(コピー・移動・削除・名前変更・フォルダ作成)処理を提供する。<br>
 * 処理中はActionProgressFragmentを使って進捗表示する。
 */
public class ActionFragment extends Fragment implements ActionProgressFragment.Event
{
    /**
     * Request codes also serve as operation tags. Copy and move go to startActivityForResult for
     * the folder picker and come back in onActivityResult. All five are handed to
     * ActionProgressFragment through setEventRequestCode, so the completion callback can tell
     * which operation ended. The values must stay distinct from each other.
     */
    static final int _REQUEST_CODE_COPY_ = 201;
    static final int _REQUEST_CODE_DELETE_ = 204;
    static final int _REQUEST_CODE_MOVE_ = 200;
    static final int _REQUEST_CODE_SYNC_ = 203;
    /**
     * Marks the copy-to-cache-then-open path; on completion the copied file is opened instead of a
     * toast being shown.
     */
    static final int _REQUEST_CODE_TMP_COPY_OPEN_ = 202;

    /**
     * Set from the host activity in onAttach; sendEventActionComplete skips the call while it is
     * still null.
     */
    private OnActionEventListener onActionEventListener;

    //　スレッド処理完了
    public interface OnActionEventListener
    {
        /**
         * Called after copy, move or delete has been handed to the progress fragment, or after
         * rename or folder creation has finished in place; sync does not call it.
         */
        public void onActionComplete();
    }

    //　USBFat32のUSBデバイス・ファイル単位で生成される Webサーバインスタンス群
    USBFSSimpleWebServers usbFileServers = new USBFSSimpleWebServers();

    //  アタッチ
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        //  リスナーを登録する。
        try
        {
            // The cast makes implementing OnActionEventListener a precondition for the host
            // activity. An activity without it fails at attach time with a message naming that
            // activity, not later when an action completes.
            onActionEventListener = (OnActionEventListener)activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnActionEventListener");
        }
    }

    //  生成
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        ActionProgressFragment fragment = (ActionProgressFragment) fm.findFragmentByTag("ActionProgressFragment");
        // The progress fragment is looked up by tag before one is created, so a recreated activity
        // reuses the instance the fragment manager already holds instead of adding a second one.
        // Every later lookup in this class relies on the same tag string.
        if (fragment == null)
        {
            fragment = new ActionProgressFragment();
            fm.beginTransaction().add(fragment, "ActionProgressFragment").commit();
        }
        //  イベントリスナーに自分を登録する。
        fragment.setEventListener(this);

        //  再生成時は、フォルダ選択中のコピー・移動対象を戻す。
        if (savedInstanceState != null)
        {
            // Brings back the pending copy or move source list saved under the same key in
            // onSaveInstanceState. The unchecked cast holds only because that method stores a List
            // there.
            fsItemsCopyMove = (List<FSItem>) savedInstanceState.getSerializable("fsItemsCopyMove");
        }
    }

    //　状態保存
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The cast requires the list passed to actionCopy or actionMove to be serializable; a null
        // field is stored as null and comes back as null.
        outState.putSerializable("fsItemsCopyMove", (Serializable) fsItemsCopyMove);
    }

    //　再開
    @Override
    public void onResume()
    {
        // Each time the fragment resumes, every server started by actionMediaServerOpen is
        // stopped, so a served file stays reachable only until this screen is shown again.
        super.onResume();

        //  Webサーバインスタンスを全て削除する。
        usbFileServers.deleteAllServer();
    }

    /**
     * ヘルプ表示
     */
    public void actionOpenHelp()
    {
        //	ヘルプ(PDF)をキャッシュに展開して開く
        FSItem fsHelpFile = MainActivityUtil.copyAssetsToCache(getActivity(), "help.pdf");
        // copyAssetsToCache gives null when the asset could not be extracted; in that case only a
        // toast is shown.
        if (fsHelpFile == null)
        {
            Toast.makeText(getActivity(), "ヘルプファイルを展開できませんでした。", Toast.LENGTH_LONG).show();
        }
        else
        {
            // The viewer check runs only when the extracted item is a plain file; for any other
            // item actionOpen is still tried.
            if (fsHelpFile.isFile() == true && Util.canOpen(getActivity(), fsHelpFile.getNonPrefixPath()) == false)
            {
                Toast.makeText(getActivity(), "PDFファイルをオープンできるアプリケーションが見つかりませんでした。", Toast.LENGTH_LONG).show();
            }
            else
            {
                //	PDFビューアを起動して開く
                actionOpen(fsHelpFile);
            }
        }
    }

    /**
     * ファイルを開く<br>
     * ファイルを開くことができるビューアを起動する。
     * @param fsItem    ファイル・ディレクトリ情報。
     */
    public boolean actionOpen(FSItem fsItem)
    {
        // Returns true when a viewer was started or a copy prompt was shown, and false for null
        // input, an unmatched class or a failed launch. Classes are compared exactly with
        // getClass(), so a subclass of either file-system type falls through every branch and the
        // result stays false.
        boolean bRes = false;

        //  未指定の場合は何もしない。
        if (fsItem == null)
        {
            return bRes;
        }

		//  システム内部フォルダの場合、デバッグ設定時はローカルURI経由で開く。
        if ( Settings.getInstance().isDbg_dbg_open_uri_intent(getActivity())
                && fsItem.getClass() == FSItemInternalFS.class )
        {
            // In the debug setting the file is served through a localhost URL. The result is
            // reported as true even when no app accepts it, because dbg_OpenIntent returns
            // nothing.
            dbg_OpenIntent((FSItemInternalFS)fsItem);
            bRes = true;
        }
        //  システム内部フォルダの場合はそのままファイルを開く
        else if(fsItem.getClass() == FSItemInternalFS.class)
        {
            // An internal file is a real File, so it can be handed straight to Util.openIntent,
            // whose result is returned.
            bRes = Util.openIntent( getActivity(), ((FSItemInternalFS) fsItem).getFile());
        }
        else if(fsItem.getClass() == FSItemUSBFatFS.class)
        {
            //  サーバ経由のオープンがサポートされている場合
            if( canServerOpen((FSItemUSBFatFS)fsItem) )
			{
				// When some app resolves an http URL for this file type, the file is streamed from
				// a local server and no copy is made.
				bRes = actionMediaServerOpen((FSItemUSBFatFS)fsItem);
			}
			else
			{
			    //  このアプリ内部の該当ファイルのキャッシュコピーがあれば、本体メモリ側のファイルを開く。
                FSItem fsCacheItem = MainActivityUtil.USBFileCache.getExistCacheFSItem(getActivity(), fsItem);
                // A cache copy from an earlier actionTmpCopyOpen is reused only when it is on
                // internal storage, because openIntent needs a File from FSItemInternalFS.
                if (fsCacheItem != null && fsCacheItem.getClass() == FSItemInternalFS.class)
                {
                    bRes = Util.openIntent(getActivity(), ((FSItemInternalFS) fsCacheItem).getFile());
                }
                else
                {
                    //  USBストレージ内のファイルを開くには本体側メモリにコピーされている必要があることを
                    //  アラートして、OKの場合には該当ファイルを本体メモリにコピーして開く
                    AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setTitle("開く")
                            .setMessage("NexusシリーズにてUSBストレージのファイルを開くには、本体メモリーにファイルをコピーしなければなりません。\nコピーしますか？")
                            .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling only sets RESULT_OK on the host activity; nothing
                                    // is copied or opened.
                                    getActivity().setResult(Activity.RESULT_OK);
                                }
                            }
                            )
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // Holds the item given to setArg below, which the builder
                                        // chain calls right after the listener is constructed.
                                        FSItem fsItem;

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Starts the battery check and then the temporary
                                            // copy; the file is opened only later, when the copy
                                            // completes.
                                            actionTmpCopyOpen(fsItem);		//	本体側にコピーして開く
                                        }

                                        public DialogInterface.OnClickListener setArg(FSItem fsItem) {
                                            this.fsItem = fsItem;
                                            return this;
                                        }
                                    }.setArg(fsItem)
                            ).create();
                    alertDialog.show();
                    // True here means the prompt was shown, not that the file was opened.
                    bRes = true;
                }
            }
        }
        return bRes;
    }

	/**
	 * ファイルを開く（デバッグ機能）<br>
	 * ローカルホストのURI経由でビューアを起動する。
	 * @param fsItemInternalFS	ファイル
	 */
	void dbg_OpenIntent(FSItemInternalFS fsItemInternalFS)
	{
		//  外部ストレージからの相対パスにする。
		String webRoot = Environment.getExternalStorageDirectory().toString();

		// Removes the external storage root so the URL path is relative to it. Example: with root
		// /storage/emulated/0, the path /storage/emulated/0/Music/a.mp3 becomes /Music/a.mp3.
		// String.replace removes every occurrence of the root, not only a leading one.
		String nonPrefixPath = fsItemInternalFS.getNonPrefixPath();
		nonPrefixPath = nonPrefixPath.replace(webRoot, "");

		//	拡張子MimeType
		String extention = Util.getExtension(nonPrefixPath);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// getMimeTypeFromExtension returns null for an unknown extension, and the intent then
		// carries a null type.
		String mime = mimeTypeMap.getMimeTypeFromExtension(extention.toLowerCase(Locale.getDefault()));

		try
		{
			// The whole relative path, slashes included, is form-encoded. Example: /Music/a b.mp3
			// turns into %2FMusic%2Fa+b.mp3, appended after the port and one slash.
			String url = ("http://127.0.0.1:" + 8765 + "/" + URLEncoder.encode(nonPrefixPath, "UTF-8"));

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), mime);

			List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(i, 0);
			// The viewer is started only when some activity resolves the intent. startActivity
			// would throw ActivityNotFoundException otherwise; here the method simply returns and
			// no message is shown.
			if (resolveInfoList != null && resolveInfoList.size() > 0)
			{
				startActivity(i);
			}
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
	}

	//  指定したFSItemを開く。
    //  Nexusシリーズではアプリケーション側からUSBストレージ内のフォルダ情報を「外部ストレージ」からの相対パスとして
    //  認識できないのでWebサーバを立 ち上げ、Intentで表示し、USBストレージ内のファイル・フォルダ情報へアクセスできるようにする。
    private boolean actionMediaServerOpen(FSItemUSBFatFS fsItem)
    {
        // Only one server is kept running at a time: all earlier ones are stopped before one is
        // created for this item.
        boolean bres = false;

        usbFileServers.deleteAllServer();   //  全て削除（＝全て停止）
        // A failed createNewServer gives message (2). A server that was created but cannot then be
        // found for this item gives message (1). The number tells the two failures apart.
        if( usbFileServers.createNewServer(fsItem) == false )
        {
            Toast.makeText( getActivity(), "オープンに失敗しました。(2)", Toast.LENGTH_LONG ).show();
        }
		else if( usbFileServers.existServer(fsItem) == false )
        {
            Toast.makeText( getActivity(), "オープンに失敗しました。(1)", Toast.LENGTH_LONG ).show();
        }
		else
		{
            String url = usbFileServers.getURL(fsItem);

			// The URL from getURL decides the MIME type through its extension, so it is expected
			// to end with the file name.
			Intent intent = getServerOpenIntent(url);
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent , 0);
            // Returns true only when a viewer was actually started. When no app accepts the URL,
            // no message is shown and the server stays up until the next deleteAllServer.
            if( resolveInfoList!=null && resolveInfoList.size()>0 )
            {
                startActivity(intent);
                bres = true;
            }
        }

        return bres;
    }

	//  サーバ経由でデータを開くためのIntentを生成する。
	private Intent getServerOpenIntent(String url)
	{
		// The MIME type is looked up from the extension that Util.getExtension finds in the URL,
		// so the URL is expected to end with the file name and its extension.
		String extention = Util.getExtension(url);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mime = mimeTypeMap.getMimeTypeFromExtension(extention.toLowerCase(Locale.getDefault()));

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), mime);
		// With FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, the viewer activity is cleared from the task
		// when the task is reset from the launcher, so this screen shows again instead of the
		// viewer.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return i;
	}

	//  サーバ経由で開けるアプリの一覧を取得する。
	private List<ResolveInfo> getServerOpenResolveInfoList(FSItemUSBFatFS fsItem)
	{
		// The URL has no port and is never opened. It needs only the http scheme and a path ending
		// in the file's extension, so queryIntentActivities matches the same viewers a real server
		// URL would.
		String hostname = "127.0.0.1";
		String nonPrefixPath = null;
		try
		{
			nonPrefixPath = URLEncoder.encode(fsItem.getNonPrefixPath(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// If encoding fails, the raw path is used; only its extension matters for the lookup.
			nonPrefixPath = fsItem.getNonPrefixPath();
		}
		String url = "http://" + hostname + "/" + nonPrefixPath;
		//	起動確認だけなのでダミーのURLとする

		//	Intentを生成する。
		Intent i = getServerOpenIntent(url);

		//	マッチするintentを取得する。
		return getActivity().getPackageManager().queryIntentActivities(i, 0);
	}

	//  サーバ経由のオープンが可能か？
	private boolean canServerOpen( FSItemUSBFatFS fsItem )
	{
		// Decides between the server route and the cache copy in actionOpen. On API 21 and later
		// an image type returns false before any lookup, so images from USB always take the copy
		// route there.
		boolean bRes = false;

		//  Android 5.0以降では、画像ファイルはサーバ経由で開かない。
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            String nonPrefixPath = fsItem.getNonPrefixPath();
            String extention = Util.getExtension(nonPrefixPath);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mime = mimeTypeMap.getMimeTypeFromExtension(extention.toLowerCase(Locale.getDefault()));

            // A null MIME type from an unknown extension does not block the server route; the
            // intent lookup below decides.
            if (mime != null && mime.startsWith("image") == true) {
                return bRes;
            }
        }

        // True when at least one activity accepts the http URL. Example: an .mp4 that a video app
        // accepts gives true, while a .jpg on API 21 or later has already returned false above.
        List<ResolveInfo> resolveInfoList = getServerOpenResolveInfoList(fsItem);
        if( resolveInfoList!=null && resolveInfoList.size()>0 )
        {
            //  サーバ経由で開けるので、コピーを行う必要はない。
            bRes = true;
        }

        return bRes;
    }

	//  本体側にコピーして開く
    private void actionTmpCopyOpen(FSItem fsItemSrcFile)
    {
        //  キャッシュディレクトリを取得。
        FSItem fsItemSelectDir = MainActivityUtil.USBFileCache.getCacheDir(getActivity(), fsItemSrcFile);
        // A null cache folder gives message (3), and nothing is copied.
        if( fsItemSelectDir == null )
        {
            Toast.makeText( getActivity(), "オープンに失敗しました。(3)", Toast.LENGTH_LONG ).show();
        }
        else
        {
            //  リストにコピー対象を追加する。
            List<FSItem> fsItemsTmpCopySrc = new ArrayList<FSItem>();
            fsItemsTmpCopySrc.add(fsItemSrcFile);
            // The one-item list passes through the same battery check and progress path as a user
            // copy, but it skips the folder picker, srcItemListCheck and fsItemsCopyMove. When it
            // finishes, onActionProgressFragmentEventComp sees _REQUEST_CODE_TMP_COPY_OPEN_ and
            // opens the copy.
            actionCopyMove_startCalcBefore(_REQUEST_CODE_TMP_COPY_OPEN_, fsItemsTmpCopySrc, fsItemSelectDir);
        }
    }

    /**
     * コピー<br>
     * フォルダ選択後、ActionProgressFragmentを使って進捗表示しながらコピー<br>
     * <br>
     * (入力条件)<br>
     * 「コピー」「移動」共に同一スレッドで処理する。<br>
     * フォルダ選択処理を挟んでいるので、並列処理は考慮しない<br>
     * @param fsItems	操作対象のファイル・ディレクトリ群。
     */
    public void actionCopy(List<FSItem> fsItems)
    {
        // Only starts the folder picker; the copy itself starts in onActivityResult once a folder
        // has been chosen.
        actionCopyMove(fsItems, _REQUEST_CODE_COPY_);
    }

    /**
     * 移動<br>
     * フォルダ選択後、ActionProgressFragmentを使って進捗表示しながら移動
     * @param fsItems	操作対象のファイル・ディレクトリ群。
     */
    public void actionMove(List<FSItem> fsItems)
    {
        actionCopyMove(fsItems, _REQUEST_CODE_MOVE_);
    }

    /**
     * Wraps the given storage roots, each added with addChild and true, in one virtual folder, so
     * the picker can offer every storage as a single tree.
     */
    private FSItem createDummyRootFSItem(List<FSItem> fsItems)
    {
        // Because this virtual root has a fixed path, any folder chosen in the picker is one of
        // its descendants.
        FSItemVirtualFS fsRootPath = new FSItemVirtualFS("/ストレージ一覧");
        //  操作対象のFSItem.Rootのリストからダミーとしてのルートのルートからの要素としてaddChildして、
        //  FolderSelect用のダミーのルート要素とする
        for(int i=0; i<fsItems.size(); i++)
        {
            fsRootPath.addChild(fsItems.get(i), true);
        }
        return fsRootPath;
    }

    //  移動対象がシステム、ユーザフォルダの混在可能性があるためフォルダ選択ダイアログへの考慮が必要なので
    //  一度仮想的なダミーのルートフォルダを定義し、これの配下に「内部ストレージ」「USBストレージ」のフォルダを含めるようにする。
    //  （ このフォルダ選択ダイアログを使う都合上、コピー先である選択されたフォルダ情報は、このダミールートフォルダ配下のフォルダとして選択された
    //  　ことに留意すること ）
    private void actionCopyMove(List<FSItem> fsItems, int RequestCode)
    {
        //  フォルダ選択処理
        //（フォルダ選択処理）は非同期処理になるため、状況変化しないことを期待する。

        MainActivity mainActivity = (MainActivity)getActivity();
        // The full root list of the activity is used, not the selected items, so any volume can be
        // the target. The cast makes MainActivity the required host for copy and move.
        FSItem fsItemRoot = createDummyRootFSItem(mainActivity.getRootFSItemList());
        Intent intent = new Intent( getActivity(), FolderSelectActivity.class );
        intent.putExtra("ROOT_PATH", fsItemRoot);
        // The picker result carries only the chosen folder, so the sources have to wait in this
        // field until onActivityResult.
        fsItemsCopyMove = fsItems;

        // The title depends on the request code; only the copy and move codes reach this method.
        if(RequestCode==_REQUEST_CODE_COPY_)
        {
            intent.putExtra("title", "コピー先フォルダ選択");
        }
        if(RequestCode==_REQUEST_CODE_MOVE_)
        {
            intent.putExtra("title", "移動先フォルダ選択");
        }

        try
        {
            //  フォルダ選択画面を起動。（ 結果はonActivityResultに返す。 )。
            startActivityForResult( intent, RequestCode);
        }
        catch (Exception ex)
        {
            // A launch failure is only logged. fsItemsCopyMove stays set, and the user sees no
            // message.
            Log.e("actionCopyMove_startFolderSelect", ex.getLocalizedMessage());
        }
    }
    /**
     * Never cleared after use; it keeps the last source list until the next copy or move replaces
     * it.
     */
    List<FSItem> fsItemsCopyMove = null;

    /**
     * Result codes of srcItemListCheck. The same-path and parent-path codes lead to the same
     * message in onActivityResult.
     */
    static final int _SRC_DEST_CHECK_OK_ = 0;
    static final int _SRC_DEST_CHECK_NG_HAS_SAME_PATH_ = 10;
    static final int _SRC_DEST_CHECK_NG_HAS_PARENT_PATH_ = 11;
    static final int _SRC_DEST_CHECK_NG_HAS_CHILD_PATH_ = 12;

    /**
     * FSItem群リストがフォルダに対して処理可能か判定する。<br>
     *<br>
     * 指定された destItem フォルダに対して FSItem群リストがアクセス可能か判定する。<br>
     *　destPathがfsItemsの親フォルダ・fsItems内のフォルダと同じか、もしくは fsItems 内のフォルダの配下の場合は不可とする。<br>
     *<br>
     * 上記例以外の場合は正常とする。<br>
     * フォルダやファイルの存在・クラス混在などの確認は別途行う。<br>
     *@param srcFSItems   ファイル・フォルダリスト
     *@param destItem  コピー・移動の場合：コピー・移動先フォルダ
     */
    private static int srcItemListCheck(List<FSItem> srcFSItems, FSItem destItem )
    {
        // The first conflicting source decides the result and ends the loop. Null entries, and
        // sources whose file-system type differs from the target, are skipped, so a cross-storage
        // copy is never refused here.
        int nRes = _SRC_DEST_CHECK_OK_;

        for( FSItem srcItem : srcFSItems)
        {
            if (srcItem == null) continue;

            /// ファイルシステム種別が異なる場合は対象外。
            if (srcItem.equalsFSItemType(destItem) == false) continue;

            // Checked for files and folders alike: the target may not be the folder the item
            // already sits in. Example: a source /a/b.txt has parent /a, so a target /A is
            // refused, because the comparison ignores case.
            String srcParent = new File(srcItem.getNonPrefixPath()).getParent();
            String destPath  = destItem.getNonPrefixPath();

            //  送り側の親フォルダと同じでは駄目。
            if (srcParent.equalsIgnoreCase(destPath) == true)
            {
                nRes = _SRC_DEST_CHECK_NG_HAS_PARENT_PATH_;
                break;
            }
            // The two checks below apply only to folders, since a file cannot contain the target.
            if (srcItem.isDirectory() == false) continue;

            //  送り側のフォルダと同じでは駄目。
            if( destItem.equalFSItemPath(srcItem) == true) {
                nRes = _SRC_DEST_CHECK_NG_HAS_SAME_PATH_;
                break;
            }

            //  送り側のフォルダの配下のフォルダへの「コピー」「移動」は不可とする。
            if( startsWith( srcItem, destItem ) == true ) {
                nRes = _SRC_DEST_CHECK_NG_HAS_CHILD_PATH_;
                break;
            }
        }

        return nRes;
    }

    /**
     * Tells whether dest lies at or inside src, comparing in lower case in the default locale. A
     * plain prefix test comes first; then every '/'-separated segment, up to the shorter array,
     * must match exactly. Example: src /m/Photos and dest /m/PhotosOld/x pass the prefix test, but
     * segment photos differs from photosold, so the result is false; dest /m/photos/x gives true.
     */
    private static boolean startsWith(FSItem src, FSItem dest)
    {
        String srcPathLow = src.getNonPrefixPath().toLowerCase(Locale.getDefault());
        String dstPathLow = dest.getNonPrefixPath().toLowerCase(Locale.getDefault());

        boolean bRes = false;

        if(dstPathLow.startsWith(srcPathLow) == true)
        {
            //  '/'通しの比較が必要。そうしないとZDriveとZDriveTESTの判別が出来ない。
            String s[] = srcPathLow.split("/");
            String d[] = dstPathLow.split("/");
            boolean mismatchFlag = false;
            for(int i=0; i<s.length && i < d.length; i++)
            {
                if( s[i].equals(d[i]) == false )
                {
                    mismatchFlag = true;
                    break;
                }
            }
            if( mismatchFlag == false )
            {
                bRes = true;
            }
        }

        return bRes;
    }

    /**
     * フォルダ選択結果後、実データを見て操作の事前チェック後、<br>
     * ActionProgressFragment起動
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED counts as a selection. The request code is passed
        // on unchanged, so copy stays copy and move stays move.
        if(resultCode != Activity.RESULT_CANCELED)
        {
            // SELECT_PATH carries the chosen folder, which lies under the virtual root built by
            // createDummyRootFSItem.
            FSItem fsItemSelectDir = (FSItem) data.getSerializableExtra("SELECT_PATH");

            // fsItemsCopyMove is set in actionCopyMove before the folder picker starts and kept in
            // the saved state when the activity is recreated meanwhile. It still holds that list
            // here because only one copy or move is expected to be in flight at a time.
            List<FSItem> fsSrc = fsItemsCopyMove;
            int nRes;

            //　送り元と受け側が同じか？
            nRes = srcItemListCheck(fsSrc, fsItemSelectDir);
            // The same-path and parent-path codes show one shared message; a child-path code shows
            // its own, and only code 0 goes on to the battery check.
            if( nRes == _SRC_DEST_CHECK_NG_HAS_SAME_PATH_ || nRes == _SRC_DEST_CHECK_NG_HAS_PARENT_PATH_ )
            {
                Toast.makeText(getActivity(), "送り側と受け側の名前が同じです。", Toast.LENGTH_LONG).show();
            }
            else if( nRes == _SRC_DEST_CHECK_NG_HAS_CHILD_PATH_  )
            {
                Toast.makeText(getActivity(), "受け側のフォルダーは、送り側フォルダーのサブフォルダです。", Toast.LENGTH_LONG).show();
            }
            else
                actionCopyMove_startCalcBefore(requestCode, fsSrc, fsItemSelectDir);
        }
    }

    //	コピー・移動・TMPコピーの場合を対象とする実際のコピー・移動処理の事前処理
    //　合わせて、バッテリーチェック
    void actionCopyMove_startCalcBefore(int requestCode, List<FSItem> fsItems, FSItem fsItemSelectDir )
    {
        // The work is wrapped in an OnMBOKEvent so it runs either at once or only after the user
        // accepts the low-battery prompt. setArg copies the three arguments into the listener's
        // fields before the check runs.
        lowBatteryThresholdCheck(new OnMBOKEvent()
        {
            int requestCode;
            List<FSItem> fsItems;
            FSItem fsItemSelectDir;

            @Override
            public void onMBOK()
            {
                //	コピー・移動の実行
                actionCopyMove_startCalc(requestCode, fsItems, fsItemSelectDir);
            }

            public OnMBOKEvent setArg(int requestCode, List<FSItem> fsItems, FSItem fsItemSelectDir )
            {
                this.requestCode = requestCode;
                this.fsItems = fsItems;
                this.fsItemSelectDir = fsItemSelectDir;
                return this;
            }
        }.setArg(requestCode, fsItems, fsItemSelectDir));
    }

    //  ActionProgressFragmnentを使ってコピー処理・移動処理を開始する。
    //  進捗表示は、ActionProgressFragmentにて行う。
    void actionCopyMove_startCalc(int requestCode, List<FSItem> fsItems, FSItem fsItemSelectDir)
    {
        //  非同期用フラグメントを取得
        ActionProgressFragment actionProgressFragment =
                (ActionProgressFragment) getFragmentManager().findFragmentByTag("ActionProgressFragment");
        // The listener is set again here as well as in onCreate, so callbacks reach this instance
        // even when the progress fragment was found rather than created.
        actionProgressFragment.setEventListener(this);
        // The code is stored before the start so the completion callback receives the same one.
        actionProgressFragment.setEventRequestCode(requestCode);

        // Every known volume is passed along with the sources and the target.
        List<FSItem> fsItemList = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
        switch(requestCode)
        {
            case _REQUEST_CODE_MOVE_:
                actionProgressFragment.startOperationCalc(fsItemList, fsItems, fsItemSelectDir, FSItemOperationItem.OperationType.Move);
                break;
            case _REQUEST_CODE_COPY_:
                actionProgressFragment.startOperationCalc(fsItemList, fsItems, fsItemSelectDir, FSItemOperationItem.OperationType.Copy);
                break;
            case _REQUEST_CODE_TMP_COPY_OPEN_:
                // A temporary copy uses the ordinary Copy operation; only the request code tells
                // the completion handler to open the result.
                actionProgressFragment.startOperationCalc(fsItemList, fsItems, fsItemSelectDir, FSItemOperationItem.OperationType.Copy);
                break;
            // Unknown codes start nothing, yet the completion event below is still sent.
            default: break;
        }

        //　アクション完了を通知する。
        sendEventActionComplete();
    }

    /**
     * 操作完了後の処理<br>
     * [コピー],[移動],[コピーしてから表示]の処理完了時の処理。<br>
     * 処理結果をトースト表示し、MainActivityに対して一覧リストの再表示を依頼する。
     */
    @Override
    public void onActionProgressFragmentEventComp(int requestCode, List<FSItemOperationItem> operationItemList)
    {
        // For a temporary copy, each Copy item whose target folder exists is opened, and the
        // copied item goes through actionOpen's class dispatch again.
        if( requestCode == _REQUEST_CODE_TMP_COPY_OPEN_ )
        {
            //  コピー先のファイルを開く
            for(FSItemOperationItem fsItemOperationItem : operationItemList)
            {
                if( fsItemOperationItem.getOperationType() == FSItemOperationItem.OperationType.Copy
                        && fsItemOperationItem.getDestFolder() != null && fsItemOperationItem.getDestFolder().exists() == true)
                {
                    // The copy is found by the source's name inside the target folder. Example:
                    // copying a.pdf into cache folder C opens C's child named a.pdf.
                    FSItem fsItemOpenItem = fsItemOperationItem.getDestFolder().getChild(fsItemOperationItem.getSrcItem().getName());
                    actionOpen(fsItemOpenItem);
                }
            }
        }
        else if( requestCode == _REQUEST_CODE_SYNC_ )
        {
            // A sync uses its own request code, so its completion gets a separate toast.
            Toast.makeText(getActivity(), "同期処理が完了しました。", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(getActivity(), "処理が完了しました。", Toast.LENGTH_LONG).show();
        }

        // The list is refreshed for every request code. This cast requires a MainActivity host,
        // while rename and new folder check the class first.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.refreshFSItemList();
    }

    /**
     * 操作完了後の処理<br>
     * [コピー],[移動],[コピーしてから表示]の処理失敗時の処理。<br>
     * @param errorMsg	処理結果メッセージ
     */
    @Override
    public void onActionProgressFragmentEventFailed(String errorMsg)
    {
        // On failure only the message is shown; the list is not refreshed and the listener is not
        // called.
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * No work is needed when the progress work starts.
     */
    @Override
    public void onActionProgressFragmentStarted()
    {

    }

    //  削除
    public void actionDelete(List<FSItem> fsItems)
    {
        // Deletion takes up to two confirmations: this one always, then a second from
        // actionDeleteStep2 when a storage root is among the items.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("削除")
                .setMessage("削除します。\nよろしいですか？")
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling only sets RESULT_OK; nothing is deleted.
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public List<FSItem> fsItems;

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The second step runs only after this first OK.
                                actionDeleteStep2(fsItems);
                                getActivity().setResult(Activity.RESULT_OK);
                            }

                            public DialogInterface.OnClickListener setArg(List<FSItem> fsItems) {
                                this.fsItems = fsItems;
                                return this;
                            }
                        }.setArg(fsItems)
                ).create();
        alertDialog.show();
    }

    private void actionDeleteStep2(List<FSItem> fsItems)
    {
        //  ルートが対象に含まれていないか確認
        boolean bInclude = false;
        // Each selected item is compared by path with each storage root, and the first match ends
        // both loops.
        MainActivity mainActivity = (MainActivity)getActivity();
        List<FSItem> listRoot = mainActivity.getRootFSItemList();
        //  ルートか？
        for( FSItem fsItem : listRoot)
        {
            //  選択対象をチェック
            for( FSItem fsItemSelect : fsItems)
            {
                if( fsItemSelect.equalFSItemPath(fsItem) )
                {
                    bInclude = true;
                }
                if( bInclude ) break;
            }
            if( bInclude ) break;
        }
        // A selected root means the whole contents of that storage would be deleted, so a second
        // confirmation is shown.
        if( bInclude )
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setTitle("ストレージの内容削除")
                    .setMessage("ストレージが選択されています。選択したストレージの内容は削除されます。\nよろしいですか？")
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                    }
                    )
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public List<FSItem> fsItems;

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    actionDeleteImpl(fsItems);
                                    getActivity().setResult(Activity.RESULT_OK);
                                }

                                public DialogInterface.OnClickListener setArg(List<FSItem> selectedItems) {
                                    this.fsItems = selectedItems;
                                    return this;
                                }
                            }.setArg(fsItems)
                    ).create();
            alertDialog.show();
        }
        else
        {
            // With no root selected, deletion starts without another prompt.
            actionDeleteImpl(fsItems);
        }
    }

    private void actionDeleteImpl(List<FSItem> fsItems)
    {
        //　ActionProgressFragmentを使って進捗表示：削除
        List<FSItem> fsItemVolumeList = Status.getInstance().getVolumeMgr().getVolumeFSItemList();

        //　非同期用フラグメントを取得
        ActionProgressFragment actionProgressFragment =
                (ActionProgressFragment) getFragmentManager().findFragmentByTag("ActionProgressFragment");

        //　実行
        actionProgressFragment.setEventRequestCode(_REQUEST_CODE_DELETE_);
        // Delete has no target folder, so null is passed as the destination. Unlike copy, move and
        // sync, no battery check is made.
        actionProgressFragment.startOperationCalc(fsItemVolumeList, fsItems, null, FSItemOperationItem.OperationType.Delete);

        //　アクション完了を通知する。
        sendEventActionComplete();
    }

    //  名前変更
    public void actionRename(final FSItem fsItem)
    {
        //  テーマ
        getActivity().setTheme(android.R.style.Theme_Holo_Light);

        //  テキスト選択
        final EditText editView = new EditText(getActivity());
        // The edit box starts with the current name. Once the dialog is shown, only the leading
        // part whose length comes from Util.getName is selected, so typing replaces just that
        // part.
        final String strOldName = fsItem.getName();
        editView.setText(strOldName);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);

        //  表示
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("名称変更")
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back has to be handled here because setCancelable(false) stops the
                        // default back handling. It restores the theme and closes the dialog, as
                        // the buttons do.
                        if(KeyEvent.KEYCODE_BACK == keyCode)
                        {
                            getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                            getActivity().setResult(Activity.RESULT_OK);
                            dialog.dismiss();
                            return true;
                        }
                        else
                            return false;
                    }
                })
                .setView(editView)
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The theme set before the dialog opened is switched back on each way out:
                        // OK, Cancel and Back.
                        getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public EditText editView;
                            public FSItem fsItem;

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                                String name = editView.getText().toString();
                                // The new path is built from the parent's path plus '/' and the
                                // typed name. Example: renaming b.txt inside folder a checks the
                                // item a/c.txt when c.txt is typed.
                                FSItem fsDestPath = FSItemUtil.getParentPathFSItem(fsItem);
                                FSItem fsDestPath2 = FSItemFactory.createFromFSItemPath(fsDestPath.getFSItemPath() + "/" + name);
                                // An existing item at that path blocks the rename. The check does
                                // not exclude the old name, so entering the unchanged name is
                                // refused as well.
                                if (fsDestPath2.exists() == true)
                                {
                                    //	名前の同じファイル・フォルダが存在する場合

                                    //  MainActivity以外ではトースト無効
                                    if (getActivity().getClass() == MainActivity.class) {
                                        String message = name + " は既に存在しています。別の名前を指定してください。";
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    }

                                    //  呼び出し元に結果を設定する。
                                    getActivity().setResult(Activity.RESULT_OK);
                                } else {
                                    //      実際の処理。
                                    actionRenameStep2(fsItem, name);
                                }
                            }

                            ;

                            public DialogInterface.OnClickListener setArg(EditText editView, FSItem fsItem) {
                                this.editView = editView;
                                this.fsItem = fsItem;
                                return this;
                            }
                        }

                                .setArg(editView, fsItem)

                ).create();
        alertDialog.show();
        editView.setFocusable(true);
        editView.setFocusableInTouchMode(true);

        //  ベース名だけフォーカス当ててセレクトする
        String base = Util.getName(fsItem.getName());
        // The selection runs from index 0 to the length of Util.getName's result. Example: if that
        // result is report for report.txt, the first 6 characters are selected.
        int len = base.length();
        editView.setSelection(0, len);
        editView.requestFocus();
    }

    //  実際の処理
    private void actionRenameStep2(FSItem fsItem, String name) {
        // Only forwards to actionRenameImpl.
        actionRenameImpl(fsItem, name);
    }

    //  実際の処理
    private void actionRenameImpl(FSItem fsItem, String name)
    {
        //　名前変更
        boolean bRes = fsItem.rename(name);

        //  呼び出し元のActivityがMainActivityである場合のみ以下の処理。
        if( getActivity().getClass() == MainActivity.class )
        {
            // The result toast and list refresh happen only for a MainActivity host; other hosts
            // get only the listener call below.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (bRes == true) {
                Toast.makeText(getActivity(), "変更しました。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "変更に失敗しました。", Toast.LENGTH_LONG).show();
            }
            mainActivity.refreshFSItemList();
        }

        // The listener is called whether or not the rename succeeded.
        sendEventActionComplete();
    }

    //  フォルダ作成
    public void actionMkDir(final FSItem fsItem)
    {
        //  テーマ
        getActivity().setTheme(android.R.style.Theme_Holo_Light);

        //  テキスト選択
        final EditText editView = new EditText(getActivity());
        // Unlike rename, the box starts empty, and the typed text is passed to mkChildDir as it
        // is.
        editView.setInputType(InputType.TYPE_CLASS_TEXT);

        //  表示
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("新規フォルダ作成")
                .setView(editView)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(KeyEvent.KEYCODE_BACK == keyCode)
                        {
                            getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                            getActivity().setResult(Activity.RESULT_OK);
                            dialog.dismiss();
                            return true;
                        }
                        else
                            return false;
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public EditText editView;
                    public FSItem fsItem;

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                        // mkChildDir returns the new folder, or null on failure, and that alone
                        // picks the toast.
                        FSItem fsItemCreate = fsItem.mkChildDir( editView.getText().toString());
                        if( fsItemCreate != null )
                        {
                            Toast.makeText(getActivity(), "作成しました。", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "作成に失敗しました。", Toast.LENGTH_LONG).show();
                        }
                        //　呼び出しもとがMainActivityの場合、リストの再表示を依頼する。
                        if( getActivity().getClass() == MainActivity.class )
                        {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.refreshFSItemList();
                        }

                        //　アクション完了を通知する。
                        sendEventActionComplete();
                    }

                    public DialogInterface.OnClickListener setArg(EditText editView, FSItem fsItem) {
                        this.editView = editView;
                        this.fsItem = fsItem;
                        return this;
                    }
                }.setArg(editView, fsItem)
                ).create();
        alertDialog.show();

        //  フォーカス
        editView.setFocusable(true);
        editView.setFocusableInTouchMode(true);
        editView.requestFocus();
    }

    /**
     * Sync needs at least one USB volume and one saved sync setting. Otherwise a toast says which
     * is missing and nothing starts, not even the battery check.
     */
    public void actionStartSync()
    {
        //  USBストレージ接続されているか判定。
        List<FSItem> volumeFSItemList = Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume();
        if( volumeFSItemList == null || volumeFSItemList.size() == 0 )
        {
            Toast.makeText(getActivity(), "USBストレージが見つかりませんでした。", Toast.LENGTH_LONG).show();
            return;
        }

        //	同期設定項目ロード
        List<SyncSettingItem> list = Settings.getInstance().loadSyncSettingList(getActivity());
        if(list == null || list.size() == 0)
        {
            Toast.makeText(getActivity(), "同期フォルダ設定がありません。\n同期フォルダ設定を作成後、同期開始してください。", Toast.LENGTH_LONG).show();
            return;
        }

        //	バッテリーチェック後、同期処理を開始する。
        lowBatteryThresholdCheck(new OnMBOKEvent()
        {
            List<SyncSettingItem> list;

            @Override
            public void onMBOK()
            {
                //  非同期用フラグメントを取得
                ActionProgressFragment actionProgressFragment =
                        (ActionProgressFragment) getFragmentManager().findFragmentByTag("ActionProgressFragment");
                // When the progress fragment cannot be found, the sync does not start and no
                // message is shown.
                if( actionProgressFragment != null )
                {
                    List<FSItem> srcFSItemFolderList = new ArrayList<FSItem>();
                    List<FSItem> destFSItemFolderList = new ArrayList<FSItem>();
                    // Each setting adds one source and one destination at the same index, so the
                    // two lists stay paired.
                    for (SyncSettingItem syncSettingItem : list)
                    {
                        srcFSItemFolderList.add(syncSettingItem.getSrcItem());
                        destFSItemFolderList.add(syncSettingItem.getDestItem());
                    }
                    List<FSItem> fsItemList = Status.getInstance().getVolumeMgr().getVolumeFSItemList();
                    actionProgressFragment.setEventRequestCode(_REQUEST_CODE_SYNC_);
                    // Unlike the other operations, sync does not call sendEventActionComplete. Its
                    // end is reported through onActionProgressFragmentEventComp with
                    // _REQUEST_CODE_SYNC_.
                    actionProgressFragment.startSyncCalc(fsItemList, srcFSItemFolderList, destFSItemFolderList);
                }
            }

            public OnMBOKEvent setArg(List<SyncSettingItem> list)
            {
                this.list = list;
                return this;
            }
        }.setArg(list));
    }

    //  アクション完了処理
    private void sendEventActionComplete()
    {
        // Guards calls made before onAttach has set the listener.
        if( onActionEventListener != null )
        {
            onActionEventListener.onActionComplete();
        }
    }


    //	バッテリー残量が指定値以下の場合にダイアログ表示
    void lowBatteryThresholdCheck(OnMBOKEvent okEvent)
    {
        //	バッテリーチェック。
        int thresholdInPercent = Settings.getInstance().getLowBatteryThreshold(getActivity());
        // A threshold of 0 turns the check off. Otherwise the prompt appears when the level is at
        // or below the threshold: with a threshold of 20, a level of 20 prompts and a level of 21
        // runs at once.
        if (thresholdInPercent != 0 && Util.getBatteryLevel(getActivity()) <= thresholdInPercent)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).setTitle("バッテリー残量")
                    .setMessage("バッテリー残量が低下しています。\n処理を続行してもよろしいですか？")
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Cancelling drops okEvent, so the deferred action never runs.
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                    }
                    )
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                OnMBOKEvent okEvent;

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // okEvent is null-checked in both branches, so a null event
                                    // only shows or skips the prompt.
                                    if( okEvent!=null )
                                    {
                                        okEvent.onMBOK();
                                    }
                                }

                                public DialogInterface.OnClickListener setArg(OnMBOKEvent okEvent)
                                {
                                    this.okEvent = okEvent;
                                    return this;
                                }
                            }.setArg(okEvent)
                    ).create();
            alertDialog.show();
        }
        else
        {
            if( okEvent!=null )
            {
                okEvent.onMBOK();
            }
        }
    }

    /**
     * Callback run once the low-battery check has passed, or after the user has chosen to continue
     * despite it.
     */
    interface OnMBOKEvent
    {
        void onMBOK();
    }
}
