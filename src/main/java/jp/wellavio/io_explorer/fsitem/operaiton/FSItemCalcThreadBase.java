/*
 * Base for background threads that check a planned file operation before it runs. A subclass fills
 * operationItemList and operationStat in its run method, then calls postResult to report on the
 * handler's thread. Pausing uses the object's own monitor: sleepThread only sets a flag, the
 * worker calls _doSleep where it chooses, and it waits there until wakeupThread or cancel notifies
 * it. Free-space checks compare the size changes planned per destination in operationStat with the
 * free space of that destination's volume. The volume an item belongs to is found by walking its
 * parents against the volume list.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import android.os.Handler;

import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;

public class FSItemCalcThreadBase extends Thread {
    /**
     * Listener calls are posted to this handler, so they run on its thread rather than the
     * worker's. Both the handler and the listener must be set for a result to be delivered.
     */
    protected Handler handler;
    protected FSItemCalcThreadEvent eventListener;
    // 処理が成功したかを保持します。
    protected boolean bSuccess = false;
    // スレッドをキャンセルするかを保持します。
    protected volatile boolean cancel = false;
    // スレッドの実行を一時停止させるかを保持します。
    protected volatile boolean sleep = false;
    // Storage種類ごとのFSItemのリスト
    protected List<FSItem> volumes;

    /**
     * Filled by the subclass's run. hasDestVolumeFreeMBThresholdOver iterates it, so it must be
     * non-null before postResult is called.
     */
    protected List<FSItemOperationItem> operationItemList = null;
    /**
     * Collects problem flags and per-destination size changes; the same object is handed to the
     * listener on success and on failure.
     */
    protected FSItemOperationStat operationStat = new FSItemOperationStat();

    /**
     * Compared with each destination's projected free space. With the default of zero, the check
     * fires only when the planned growth exceeds the free space.
     */
    private long lowVolumeFreeMBThreshold;

    public FSItemCalcThreadBase() {
    }

    public void setEventListener(Handler handler, FSItemCalcThreadEvent eventListener) {
        this.handler = handler;
        this.eventListener = eventListener;
    }

    public synchronized List<FSItem> getVolumeFSItemList() {
        return volumes;
    }

    public synchronized void setVolumeFSItemList(List<FSItem> volumes) {
        this.volumes = volumes;
    }

    /**
     * スレッドのキャンセルを要求します。
     */
    public synchronized void cancel() {
        this.cancel = true;
        // Wakes a paused thread so it can end.
        this.notify();
    }

    /**
     * スレッドを休止させます。
     */
    public void sleepThread() {
        // Only raises the flag; the worker pauses at its next _doSleep call, not at once.
        this.sleep = true;
    }

    /**
     * スレッドを起動させます。
     */
    public void wakeupThread() {
        // The flag is cleared under the monitor the sleeping thread rechecks it under, so the
        // notify can't fall between its check and its wait.
        synchronized (this) {
            this.sleep = false;
            this.notify();
        }
    }

    /**
     * スレッドを一時休止状態にします。
     */
    protected void _doSleep() {
        // The loop rechecks both flags after each wake, so a spurious wakeup keeps waiting and a
        // cancel always ends the pause.
        try {
            synchronized (this) {
                while (sleep && !cancel) {
                    this.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the pause with the flag still set; the stack trace is printed and
            // the thread carries on.
            e.printStackTrace();
        }
    }

    public synchronized long getLowVolumeFreeMBThreshold() {
        return lowVolumeFreeMBThreshold;
    }

    /**
     * 最小Volume空きサイズの閾値を設定します。
     */
    public synchronized void setLowVolumeFreeMBThreshold(long lowVolumeFreeMBThreshold) {
        this.lowVolumeFreeMBThreshold = lowVolumeFreeMBThreshold;
    }

    /**
     * Stops at the first Copy or Move item whose destination would drop below the threshold, or
     * when cancelled; other item types are skipped.
     */
    protected boolean hasDestVolumeFreeMBThresholdOver() {
        boolean destVolumeFreeMBThresholdOver = false;
        for (FSItemOperationItem operationItem : operationItemList) {
            if (operationItem.getOperationType() == FSItemOperationItem.OperationType.Copy
                    || operationItem.getOperationType() == FSItemOperationItem.OperationType.Move) {
                FSItem destFolder = operationItem.getDestFolder();
                if (destFolder != null) {
                    long destVolumeChangeSize = operationStat.getDestVolumeChangeSize(destFolder);
                    long free = destFolder.getExistParentVolumeFree();

                    // Example: with threshold 100, free 500 and planned change 450, 100 > 50, so
                    // the flag is set. A negative change, such as one from overwrites within a
                    // volume, raises the projected free space.
                    if (this.lowVolumeFreeMBThreshold > (free - destVolumeChangeSize)) {
                        destVolumeFreeMBThresholdOver = true;
                        break;
                    }
                }
            }

            if (cancel) {
                break;
            }
        }

        return destVolumeFreeMBThresholdOver;
    }

    /**
     * Checks only the one folder given. On overflow it marks the volume full and turns the run
     * into a failure before postResult reads bSuccess.
     */
    protected void checkDestVolumeFull(FSItem destFSItemFolder) {
        long destVolumeChangeSize = operationStat.getDestVolumeChangeSize(destFSItemFolder);
        if (destVolumeChangeSize != 0) {
            long free = destFSItemFolder.getExistParentVolumeFree();
            // A free value of -1 skips the check, so no full flag is set for that folder.
            if (free != -1) {
                if (destVolumeChangeSize > free) {
                    operationStat.setDestVolumeFull(true);
                    this.bSuccess = false;
                }
            }
        }
    }

    /**
     * Sets the threshold flag, fails on cancel and delivers the result to the listener.
     */
    protected void postResult() {
        if (hasDestVolumeFreeMBThresholdOver()) {
            operationStat.setDestVolumeFreeMBThresholdOver(true);
        }

        // Stays null unless the run was cancelled, so other failures reach the listener with a
        // null message.
        String errorMsg = null;
        if (cancel) {
            errorMsg = "キャンセルしました。";
            this.bSuccess = false;
        }

        if (handler != null && eventListener != null) {
            final String failedMsg = errorMsg;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // bSuccess is read when the runnable runs on the handler's thread, not when it
                    // is posted.
                    if (bSuccess) {
                        eventListener.onFSItemCalcThreadEventComp(operationItemList, operationStat);
                    } else {
                        eventListener.onFSItemCalcThreadEventFailed(operationStat, failedMsg);
                    }
                }
            });
        }
    }

    /**
     * Walks from the item itself up through its parents and returns the first volume whose path
     * matches, or null if the chain ends without a match.
     */
    private static FSItem getVolumeFSItem(List<FSItem> volumes, FSItem fsItem) {
        FSItem volumeFSItem = null;
        FSItem tmpFSItem = fsItem;
        while (tmpFSItem != null && volumeFSItem == null) {
            for (FSItem _volumeFSItem : volumes) {
                if (tmpFSItem.equalFSItemPath(_volumeFSItem)) {
                    volumeFSItem = _volumeFSItem;
                    break;
                }
            }

            tmpFSItem = tmpFSItem.getParent();
        }

        return volumeFSItem;
    }

    protected static boolean equalVolume(List<FSItem> volumes, FSItem srcItem, FSItem destFSItemFolder) {
        FSItem srcVolume = getVolumeFSItem(volumes, srcItem);
        FSItem destVolume = getVolumeFSItem(volumes, destFSItemFolder);

        // True when both items resolve to volumes with equal paths.
        return srcVolume.equalFSItemPath(destVolume);
    }
}
