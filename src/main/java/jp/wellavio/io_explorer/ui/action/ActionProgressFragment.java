/*
 * Runs a file operation in two background phases and shows its progress. A calculation thread
 * (either the copy/move kind or the sync kind) works out what will be done, then an operation
 * thread carries it out. Both threads are kept in static fields so that a re-created instance can
 * find them; initProgressDlgs then re-attaches the listener and shows the dialog again. Control
 * flows from startOperationCalc or startSyncCalc to onFSItemCalcThreadEventComp, through the
 * overwrite and free-space confirmations to startOperation, then through repeated
 * onProgressEventStep calls to onProgressEventComp or onProgressEventFailed, which report to the
 * Event listener. Screen off pauses both threads and screen on resumes them.
 */
package jp.wellavio.io_explorer.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.List;

import jp.wellavio.io_explorer.ProgressEvent;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.Settings;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemCalcThreadBase;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemCalcThreadEvent;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationCalcThread;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationStat;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationThread;
import jp.wellavio.io_explorer.sync.FSItemSyncCalcThread;
import jp.wellavio.io_explorer.sync.LastModifiedMapMgr;

public class ActionProgressFragment extends Fragment implements ProgressEvent, FSItemCalcThreadEvent {

    /**
     * Notification IDs: the progress notification is updated in place under one ID, and the finish
     * notification is posted under the other after cancelAll clears the progress one.
     */
    final static int _NOTIFY_ID_PROGRESS_ = 1;
    final static int _NOTIFY_ID_FINISH_ = 2;

    /**
     * Created on the thread that builds the fragment; it runs the delayed dialog shows and is
     * handed to each worker thread with this fragment as listener.
     */
    Handler handler = new Handler();

    /**
     * Static so a running thread outlives a re-created fragment instance; null means that phase is
     * not running, which the delayed dialog Runnables and the resume/pause code check.
     */
    static FSItemOperationThread fsItemOperationThread = null;
    static FSItemCalcThreadBase fsItemCalcThread = null;
    ProgressDialog calcProgressDialog = null;
    ProgressDialog operationProgressDialog = null;

    LastModifiedMapMgr lastModifiedMapMgr;


    /**
     * Registered in onCreate and unregistered in onDestroy; it reacts only to the two screen
     * actions added to the filter.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                //スクリーン復帰時にはthreadを復帰する
                threadResume();
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                //スクリーンオフ時にはthreadをポーズする。
                threadPause();
            }
        }
    };


    /**
     * Creates the dialogs and registers the receiver through getActivity(), so it relies on the
     * fragment already being attached when onCreate runs.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the request code saved in onSaveInstanceState; without this a re-created
            // fragment would report completion with code 0.
            eventRequestCode = savedInstanceState.getInt("eventRequestCode", 0);
        }

        initProgressDlgs();

        lastModifiedMapMgr = new LastModifiedMapMgr(getActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override public void onDestroy() {
        // Must match the registerReceiver call in onCreate, which is made on the same activity;
        // skipping it leaves the receiver registered after the fragment is gone.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }


    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putInt("eventRequestCode", eventRequestCode);
        super.onSaveInstanceState(outState);
    }


    @Override public void onStart(){
        super.onStart();

        if (eventListener != null) {
            // The listener is notified only if setEventListener was called before the fragment
            // started.
            eventListener.onActionProgressFragmentStarted();
        }
    }


    /**
     * Callbacks to the host: Started from onStart, EventComp with the saved request code and the
     * operation thread's item list, and EventFailed with an error message from either phase.
     */
    public static interface Event {
        public void onActionProgressFragmentStarted();
        public void onActionProgressFragmentEventComp(int requestCode, List<FSItemOperationItem> operationItemList);
        public void onActionProgressFragmentEventFailed(String errorMsg);
    }
    private Event eventListener;
    public void setEventListener(Event eventListener){
        this.eventListener = eventListener;
    }
    //イベントリスナーに渡される、本Fragment内で利用する変数。
    private int eventRequestCode;
    /**
     * Set before starting an operation; onProgressEventComp passes it to the listener once and
     * then resets it to 0.
     */
    public void setEventRequestCode(int eventRequestCode){
        this.eventRequestCode = eventRequestCode;
    }

    /**
     * Asks each running thread to sleep; either field may be null, in which case that thread is
     * skipped.
     */
    void threadPause() {
        if (fsItemCalcThread != null) {
            fsItemCalcThread.sleepThread();
        }
        if (fsItemOperationThread != null) {
            fsItemOperationThread.sleepThread();
        }
    }

    /**
     * Wakes each running thread while holding that thread object's monitor, in the same order as
     * threadPause.
     */
    void threadResume() {
        if (fsItemCalcThread != null) {
            synchronized (fsItemCalcThread) {
                fsItemCalcThread.wakeupThread();
            }
        }
        if (fsItemOperationThread != null) {
            synchronized (fsItemOperationThread) {
                fsItemOperationThread.wakeupThread();
            }
        }
    }

    /**
     * Builds each dialog only once and then, if a thread is already running (for example after the
     * fragment was re-created), re-attaches this fragment as its listener and shows the matching
     * dialog again.
     */
    void initProgressDlgs() {
        if (calcProgressDialog == null) {
            calcProgressDialog = new ProgressDialog(getActivity());
            calcProgressDialog.setTitle("処理中");
            calcProgressDialog.setMessage("処理内容を確認中です");
            // Not cancelable by back key or outside touch, so the Cancel button is the only way to
            // cancel; its dialog.cancel() fires the OnCancelListener below, which cancels the
            // calculation thread.
            calcProgressDialog.setCancelable(false);
            calcProgressDialog.setIndeterminate(false);
            calcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            calcProgressDialog.setCancelable(false);

            calcProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (fsItemCalcThread != null) {
                        fsItemCalcThread.cancel();
                    }
                }
            });

            calcProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        if (operationProgressDialog == null) {
            operationProgressDialog = new ProgressDialog(getActivity());
            operationProgressDialog.setTitle("処理中");
            operationProgressDialog.setMessage("");
            operationProgressDialog.setCancelable(false);
            operationProgressDialog.setIndeterminate(false);
            operationProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // ProgressDialog fills %1d with the progress and %2d with the max; onProgressEventStep
            // swaps this format for KB or MB as the total grows.
            operationProgressDialog.setProgressNumberFormat("%1dbyte/%2dbyte");
            // Placeholder max until the first onProgressEventStep sets the real scaled total.
            operationProgressDialog.setMax(100);//仮の値を設定しておく。
            operationProgressDialog.incrementProgressBy(0);

            operationProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (fsItemOperationThread != null) {
                        fsItemOperationThread.cancel();
                    }
                }
            });

            // Same cancel path as the calculation dialog: the button cancels the dialog, and its
            // OnCancelListener cancels the operation thread.
            operationProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        if (fsItemCalcThread != null) {
            fsItemCalcThread.setEventListener(handler, this);
            calcProgressDialog.show();
        }

        if (fsItemOperationThread != null) {
            fsItemOperationThread.setEventListener(handler, this);
            operationProgressDialog.show();
        }
    }

    /**
     * Sets up a copy/move calculation with the source items, destination folder, operation type,
     * volumes and the low-free-space threshold from Settings, then starts it.
     */
    public void startOperationCalc(List<FSItem> volumes, List<FSItem> srcFSItemList, FSItem destFSItemFolder, FSItemOperationItem.OperationType operationType) {
        FSItemOperationCalcThread fsItemCalcThread = new FSItemOperationCalcThread();
        fsItemCalcThread.setSrcFSItemList(srcFSItemList);
        fsItemCalcThread.setDestFSItemFolder(destFSItemFolder);
        fsItemCalcThread.setOperationType(operationType);
        fsItemCalcThread.setVolumeFSItemList(volumes);
        long volumeFreeMBThreshold = Settings.getInstance().getVolumeFreeMBThreshold(getActivity());
        fsItemCalcThread.setLowVolumeFreeMBThreshold(volumeFreeMBThreshold);

        // Published to the static field before start() so the completion callback and the delayed
        // Runnable below both see the running thread.
        ActionProgressFragment.fsItemCalcThread = fsItemCalcThread;

        if (calcProgressDialog != null) {
            //モードに応じたメッセージに変更
            calcProgressDialog.setMessage("処理内容を確認中です");
        }

        ActionProgressFragment.fsItemCalcThread.setEventListener(handler, this);
        // If the calculation finishes within a second, the completion callback nulls the field and
        // the delayed Runnable does nothing, so a quick calculation never shows the spinner.
        ActionProgressFragment.fsItemCalcThread.start();

        //1秒後にDlgが消えていない場合は表示する。
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (ActionProgressFragment.fsItemCalcThread != null) {
                    calcProgressDialog.show();
                }
            }
        }, 1000L);
    }

    /**
     * Same flow as startOperationCalc, but for folder sync: it takes paired source and destination
     * folder lists and the shared LastModifiedMapMgr, and uses a sync-specific dialog message.
     */
    public void startSyncCalc(List<FSItem> volumes, List<FSItem> srcFSItemFolderList, List<FSItem> destFSItemFolderList) {
        FSItemSyncCalcThread fsItemCalcThread = new FSItemSyncCalcThread();
        fsItemCalcThread.setSrcFSItemFolderList(srcFSItemFolderList);
        fsItemCalcThread.setDestFSItemFolderList(destFSItemFolderList);
        fsItemCalcThread.setLastModifiedMapMgr(lastModifiedMapMgr);
        fsItemCalcThread.setVolumeFSItemList(volumes);
        long volumeFreeMBThreshold = Settings.getInstance().getVolumeFreeMBThreshold(getActivity());
        fsItemCalcThread.setLowVolumeFreeMBThreshold(volumeFreeMBThreshold);

        ActionProgressFragment.fsItemCalcThread = fsItemCalcThread;

        if (calcProgressDialog != null) {
            //モードに応じたメッセージに変更
            calcProgressDialog.setMessage("同期処理内容を確認中です");
        }

        ActionProgressFragment.fsItemCalcThread.setEventListener(handler, this);
        ActionProgressFragment.fsItemCalcThread.start();

        //1秒後にDlgが消えていない場合は表示する。
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (ActionProgressFragment.fsItemCalcThread != null) {
                    calcProgressDialog.show();
                }
            }
        }, 1000L);
    }

    //-----------------------------------------------
    //FSItemCalcThreadEvent onFSItemCalcThreadEventComp
    //-----------------------------------------------
    @Override public void onFSItemCalcThreadEventComp(
            List<FSItemOperationItem> operationItemList,
            FSItemOperationStat operationStat) {
        // Chooses the next step by the exact runtime class (getClass ==), so a subclass of either
        // thread type falls into the last branch and nothing further happens.
        calcProgressDialog.dismiss();

        //計算完了後に計算スレッドで保持していたデータを取り出して、スレッドはnullにする。
        if (fsItemCalcThread.getClass() == FSItemOperationCalcThread.class) {
            // The destination folder is read from the thread before the static field is cleared,
            // because the field is the only reference kept here.
            FSItemOperationCalcThread opeCalcThread = (FSItemOperationCalcThread) fsItemCalcThread;
            FSItem destFSItemFolder = opeCalcThread.getDestFSItemFolder();
            fsItemCalcThread = null;
            onFSItemOperationCalcThreadEventComp(operationItemList, destFSItemFolder, operationStat);
        }else if(fsItemCalcThread.getClass() == FSItemSyncCalcThread.class){
            fsItemCalcThread = null;
            destFSItemFolderCheck(operationItemList, operationStat);
        }else{
            // An unrecognised thread type is just released; no operation is started and the
            // listener is not told.
            fsItemCalcThread = null;
        }
    }

    //-----------------------------------------------
    //OperationCalc 完了時に実行
    //-----------------------------------------------
    public void onFSItemOperationCalcThreadEventComp(
            final List<FSItemOperationItem> operationItemList,
            FSItem destFSItemFolder,
            FSItemOperationStat operationStat) {

        // Asks before overwriting; Cancel only sets the activity result and starts nothing, while
        // OK continues to the free-space check.
        if (operationStat.isNeedOverwrite()) {
            //上書きの可能性あり
            new AlertDialog.Builder(getActivity())
                    .setTitle("上書き確認")
                    .setCancelable(false)
                    .setMessage("既に存在しているファイル・フォルダがあります。\n上書きしますか？")
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        List<FSItemOperationItem> operationItemList;
                        FSItemOperationStat operationStat;
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            destFSItemFolderCheck(this.operationItemList, this.operationStat);
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                        // Hands the list and stat into the anonymous listener's fields and returns
                        // the listener itself so it can be passed straight to setPositiveButton.
                        public DialogInterface.OnClickListener setArg(List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat) {
                            this.operationItemList = operationItemList;
                            this.operationStat = operationStat;
                            return this;
                        }
                    }.setArg(operationItemList, operationStat))
                    .show();
        } else {
            destFSItemFolderCheck(operationItemList, operationStat);
        }
    }

    //-----------------------------------------------
    //FSItemCalcThreadEvent onFSItemCalcThreadEventFailed
    //-----------------------------------------------
    @Override public void onFSItemCalcThreadEventFailed(
            FSItemOperationStat operationStat,
            String errorMsg) {
        // Clears the calculation phase before reporting, so a new calculation can be started from
        // any of the handlers below.
        calcProgressDialog.dismiss();
        fsItemCalcThread = null;

        //　計算に失敗している
        if (operationStat.hasCanNotWritableItem()) {
            // The first matching flag wins and only one toast is shown; for example, a stat with
            // both unwritable items and a full volume shows only the unwritable message. These
            // specific cases do not call the Event listener.
            Toast.makeText(getActivity(), "書き込みできないファイル・フォルダがあります。", Toast.LENGTH_LONG).show();
        } else if (operationStat.hasCanNotReadableItem()) {
            Toast.makeText(getActivity(), "読み込みできないファイルがあります。", Toast.LENGTH_LONG).show();
        } else if (operationStat.hasNonExistsSrc()) {
            Toast.makeText(getActivity(), "操作元ファイルが見つかりませんでした。", Toast.LENGTH_LONG).show();
        } else if (operationStat.hasSameNameSrcItem()) {
            Toast.makeText(getActivity(), "操作元に同名のファイルが複数あります。", Toast.LENGTH_LONG).show();
        } else if (operationStat.isDestVolumeFull()) {
            Toast.makeText(getActivity(), "操作先ストレージの空き容量が不足しています。", Toast.LENGTH_LONG).show();
        } else {
            //その他のエラー
            if (eventListener != null) {
                // Only failures not covered by the flags above reach the listener; with no
                // listener the raw message is shown as a toast instead.
                eventListener.onActionProgressFragmentEventFailed(errorMsg);
            } else {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    //-----------------------------------------------
    // DestFSItemの空き容量をチェックする。
    //-----------------------------------------------
    void destFSItemFolderCheck(final List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat) {
        // The flag is set by the calculation thread from the threshold it was given in
        // startOperationCalc or startSyncCalc; if it is set, the user must confirm before
        // startOperation runs.
        boolean showLowVolumeFreeMsg = operationStat.hasDestVolumeFreeMBThresholdOver();

        if (showLowVolumeFreeMsg) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("ストレージの空き容量低下")
                    .setCancelable(false)
                    .setMessage("操作先ストレージの空き容量が低下しています。\n処理を続行しますか？")
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining only sets the activity result; the calculated item list is
                            // dropped and no operation starts.
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        List<FSItemOperationItem> operationItemList;

                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            startOperation(this.operationItemList);
                            getActivity().setResult(Activity.RESULT_OK);
                        }

                        public DialogInterface.OnClickListener setArg(List<FSItemOperationItem> operationItemList) {
                            this.operationItemList = operationItemList;
                            return this;
                        }
                    }.setArg(operationItemList))
                    .show();
        } else {
            startOperation(operationItemList);
        }
    }

    //-----------------------------------------------
    //OperationThread 操作開始
    //-----------------------------------------------
    void startOperation(List<FSItemOperationItem> operationItemList) {
        // Stored in the static field before start() so the progress callbacks, the cancel listener
        // and the delayed Runnable can reach it.
        fsItemOperationThread = new FSItemOperationThread();
        fsItemOperationThread.setOperationItemList(operationItemList);
        fsItemOperationThread.setEventListener(handler, this);
        // Shares the same LastModifiedMapMgr the sync calculation used, created once in onCreate.
        fsItemOperationThread.setLastModifiedMapMgr(lastModifiedMapMgr);

        if (Settings.getInstance().isDbg_use_ope_stop_watch(getActivity())) {
            // Debug timing is switched on only when the Settings flag is set.
            fsItemOperationThread.setDbgUseStopWatch(true);
        }

        if (operationProgressDialog != null) {
            // Clears the path left from an earlier run before the first progress step sets a new
            // one.
            operationProgressDialog.setMessage("");
        }

        // As with the calculation phase, an operation that finishes within a second nulls the
        // field first, so the delayed show is skipped.
        fsItemOperationThread.start();

        //1秒後にDlgが消えていない場合は表示する。
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (fsItemOperationThread != null) {
                    operationProgressDialog.show();
                }
            }
        }, 1000L);
    }

    //-----------------------------------------------
    //ProgressEvent onProgressEventStep
    //-----------------------------------------------
    NotificationCompat.Builder builder = null;
    /**
     * Both are created lazily on the first progress step and set back to null when the operation
     * ends, so the next run builds a fresh builder and clears old notifications again.
     */
    NotificationManager manager = null;

    /**
     * Scales byte counts into bytes, KB or MB so they fit the int max and progress of
     * ProgressDialog and the notification, then updates both; it always returns true.
     */
    @Override public boolean onProgressEventStep(long total, long value, String currentFsItemPath) {
        operationProgressDialog.setMessage(currentFsItemPath);
        int max, progress;
        // 10240 * 10240 = 104,857,600 bytes, i.e. 100 MB, which still fits in an int.
        final int BOUND_SIZE = 10240 * 10240;
        String strProgressMsg;
        // Example: total 300,000,000 and value 150,000,000 give max 300000000/1048576 = 286 and
        // progress 143 by integer division, shown as "143MB/286MB".
        if (total > BOUND_SIZE) {
            //100MB超はMBmax, value
            max = (int) (total / 1024L / 1024L);
            progress = (int) (value / 1024L / 1024L);
            operationProgressDialog.setProgressNumberFormat("%1dMB/%2dMB");
            strProgressMsg = progress + "MB/" + max + "MB";
        } else if (total > 102400L) {
            //100KB超は KB max value
            max = (int) (total / 1024L);
            progress = (int) (value / 1024L);
            operationProgressDialog.setProgressNumberFormat("%1dKB/%2dKB");
            strProgressMsg = progress + "KB/" + max + "KB";
        } else {
            //100KB以下は byte max value
            max = (int) total;
            progress = (int) value;
            operationProgressDialog.setProgressNumberFormat("%1dbyte/%2dbyte");
            strProgressMsg = progress + "byte/" + max + "byte";
        }
        operationProgressDialog.setMax(max);
        operationProgressDialog.setProgress(progress);

        //notification
        if (builder == null || manager == null) {
            if(builder==null){
                builder = new NotificationCompat.Builder(getActivity());
            }
            if(manager == null) {
                manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Runs only on the step that had to create a builder or manager, clearing
            // notifications left from earlier runs such as a previous finish message.
            manager.cancelAll();
        }

        // Requires builder and manager to be set, which the block above ensures.
        notifyProgress("処理中", currentFsItemPath, strProgressMsg, max, progress);

        return true;
    }


    //-----------------------------------------------
    //ProgressEvent onProgressEventComp
    //-----------------------------------------------
    @Override public void onProgressEventComp() {

        // The item list is taken from the thread before the static field is nulled, since the
        // field is the only reference.
        List<FSItemOperationItem> operationItemList = fsItemOperationThread.getOperationItemList();

        operationProgressDialog.dismiss();
        fsItemOperationThread = null;
        if (eventListener != null) {
            eventListener.onActionProgressFragmentEventComp(eventRequestCode, operationItemList);
        }
        //一度だけなのでクリアしておく。
        eventRequestCode=0;

        // Replaces the ongoing progress notification with a finish one.
        notifyFinish("完了しました");

        // Dropping both makes the next operation's first step re-create them and clear
        // notifications again.
        manager = null;
        builder = null;
    }

    //-----------------------------------------------
    //ProgressEvent onProgressEventFailed
    //-----------------------------------------------
    @Override public void onProgressEventFailed(String errorMsg) {
        // The operation phase ends here; the listener gets the message, and the same text becomes
        // the finish notification.
        operationProgressDialog.dismiss();
        fsItemOperationThread = null;

        if (eventListener != null) {
            eventListener.onActionProgressFragmentEventFailed(errorMsg);
        }

        notifyFinish(errorMsg);

        manager = null;
        builder = null;
    }

    /**
     * Reuses the shared builder and the same ID, so each step updates one ongoing notification
     * instead of adding new ones; setOngoing keeps the user from dismissing it while work runs.
     */
    void notifyProgress(String tickerText, String contentText, String contentInfo, int max, int currentValue) {
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setTicker(tickerText);
        builder.setOngoing(true);
        builder.setContentText(contentText);
        builder.setContentInfo(contentInfo);
        builder.setProgress(max, currentValue, false);
        manager.notify(_NOTIFY_ID_PROGRESS_, builder.build());
    }

    /**
     * Uses a fresh, non-ongoing builder; it fetches the manager itself because a failure can come
     * before any progress step created it, and cancelAll removes the ongoing progress notification
     * first.
     */
    void notifyFinish(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setTicker(text);
        builder.setContentText(text);
        if (manager == null) {
            manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        manager.cancelAll();
        manager.notify(_NOTIFY_ID_FINISH_, builder.build());
    }

}
