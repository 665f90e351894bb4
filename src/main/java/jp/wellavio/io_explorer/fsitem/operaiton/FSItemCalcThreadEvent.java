/*
 * Receives a calculation thread's outcome: completion with the planned items and statistics, or
 * failure with the statistics and a message.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import java.util.List;

public interface FSItemCalcThreadEvent {
    /**
     * 計算処理終了を受け取ります。
     */
    public void onFSItemCalcThreadEventComp(List<FSItemOperationItem> operationItemList, FSItemOperationStat operationStat);

    public void onFSItemCalcThreadEventFailed(FSItemOperationStat operationStat, String errorMsg);
}
