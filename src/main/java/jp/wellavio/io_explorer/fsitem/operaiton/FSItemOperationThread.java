/*
 * Runs a list of file operations one after another on a background thread and reports progress and
 * the outcome through an Android Handler, so the listener is called on the handler's thread. The
 * caller sets the item list, the listener pair and the last-modified map, then starts the thread.
 * run first sums the source sizes, then processes each item, posting a step message before it and
 * throttled byte progress during it. Any exception or a cancel stops the loop. Other threads
 * pause, resume or cancel through flags that the worker checks between items and in each progress
 * callback.
 */
package jp.wellavio.io_explorer.fsitem.operaiton;

import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.LastModifiedMapMgrBase;
import jp.wellavio.io_explorer.ProgressEvent;

public class FSItemOperationThread extends Thread {
	static final boolean _DEBUG_MODE_ = false ; 
	
	private Handler eventHandler;
	private ProgressEvent eventListener;
	/**
	 * Written on the worker and read inside the final posted Runnable, which is posted only after
	 * run has set it.
	 */
	private boolean bSuccess = false;
	private volatile boolean cancel = false;
	private volatile boolean sleep = false;
	private String errorMsg = null;
	private List<FSItemOperationItem> operationItemList = new ArrayList<FSItemOperationItem>();
	private LastModifiedMapMgrBase lastModifiedMapMgr;
	/**
	 * When true and the total size is non-zero, the run always reports failure with a timing
	 * message, replacing any error or cancel message.
	 */
	private boolean dbg_useStopWatch = false;

	synchronized public List<FSItemOperationItem> getOperationItemList() {return operationItemList;}
	synchronized public void setOperationItemList(List<FSItemOperationItem> operationItemList) {this.operationItemList = operationItemList;}
	
	// セット系
	public void setEventListener(Handler eventHandler,ProgressEvent eventListener) {
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}
	public void setLastModifiedMapMgr(LastModifiedMapMgrBase lastModifiedMapMgr) {
		this.lastModifiedMapMgr = lastModifiedMapMgr;
	}
	public void setDbgUseStopWatch(boolean dbg_useStopWatch){
		this.dbg_useStopWatch = dbg_useStopWatch;
	}
	
	@Override
	public void run() {
		
		//サイズカウント用
		long totalSize = 0;
		long sizeCount = 0;
		
		bSuccess = true;
		
		long opeStartTime = System.currentTimeMillis();
		
		//取得系
		for(int i=0;i<operationItemList.size();i++){
			FSItemOperationItem operationItem = operationItemList.get(i); 
			// Totals the sizes known before any item runs; this is the total passed with every
			// progress event.
			totalSize += operationItem.getSrcItem().length();
		}
		long lastTime = System.currentTimeMillis();
		
		//ファイル処理
		for(int i=0;i<operationItemList.size();i++){
			// Cancel and sleep are checked only between items here, or inside an item's progress
			// callback. Cancel is checked after the pause, as a cancel also ends the pause.
			if(sleep) _doSleep();
			if(cancel) break;
			FSItemOperationItem operationItem = operationItemList.get(i);
			sendProgressStepEvent(getOperationDetailMessage(operationItem), totalSize, sizeCount);
			// Read before the item runs, since a Move or Delete can remove the source.
			long fileSize = operationItem.getSrcItem().length(); 
			try{
				// Values reach the anonymous listener through setArg because sizeCount is
				// reassigned in the loop, and an anonymous class can only capture effectively
				// final locals.
				operationItem.Operation( new ProgressEvent(){
					long lastTime;
					long totalSize;
					long sizeCount;
					FSItemOperationItem operationItem;
					public ProgressEvent setArg(
							long lastTime,
							long totalSize,
							long sizeCount,
							FSItemOperationItem operationItem){
						this.lastTime = lastTime;
						this.totalSize = totalSize;
						this.sizeCount = sizeCount;
						this.operationItem = operationItem;
						return this;
					}
					
					@Override
					public boolean onProgressEventStep(long total, long count,String msg) {
						
						long nowTime = System.currentTimeMillis();
						// Throttles step events to one per 100 ms. With lastTime 1000, a callback
						// at 1050 posts nothing, while one at 1101 posts and moves lastTime to
						// 1101. Reported progress is the bytes of finished items plus this item's
						// count.
						if(nowTime > lastTime + 100){
							sendProgressStepEvent(getOperationDetailMessage(operationItem),totalSize,sizeCount+count);
							lastTime = nowTime;
						}
						
						if(sleep) _doSleep();
						// Hands the cancel flag back to the code that called this callback.
						return cancel;
					}
					
					public void onProgressEventFailed(String errorMsg){
					}
					@Override
					public void onProgressEventComp() {
					}
					
				}.setArg(lastTime,totalSize,sizeCount,operationItem),lastModifiedMapMgr);
				// Only reached when the item finished, so a failed item's size is never counted.
				sizeCount += fileSize;
			} catch (IllegalArgumentException e ){
				errorMsg = e.toString();
				e.printStackTrace();
				bSuccess = false;
				break;
			} catch (FileNotFoundException  e) {
				errorMsg = getOperationErrorMessage(operationItem); 
				errorMsg += "\n" + "ファイルが見つからないか、作成できませんでした。" + "\n" + e.toString();
				e.printStackTrace();
				bSuccess = false;
				break;
			} catch (IOException e) {
				errorMsg = getOperationErrorMessage(operationItem); 
				errorMsg += "\n" + e.toString();
				e.printStackTrace();
				bSuccess = false;
				break;
			}
		
		}
	
				
		// A cancel replaces the error message of an item that failed at the same time.
		if(cancel){
			errorMsg = "キャンセルしました。";
			bSuccess= false;
		}
		// Timing mode always ends as a failure so the message reaches onProgressEventFailed. For
		// example, 1,000,000 B in 500 ms shows 2000 B/ms. A run that takes under 1 ms is rated as
		// taking 1 ms.
		if(dbg_useStopWatch && totalSize != 0){
			long opeEndTime = System.currentTimeMillis();
			errorMsg = "Success(" + totalSize + "Byte) / " + (opeEndTime-opeStartTime) + "ms [" + (totalSize / Math.max(1, opeEndTime-opeStartTime)) +"B/ms]";
			bSuccess= false;

		}
		
		// With no handler or listener, the run ends without reporting.
		if(eventHandler != null && eventListener != null) {
			eventHandler.post( new Runnable(){
				@Override
				public void run() {
					if(bSuccess)
						eventListener.onProgressEventComp();
					else
						eventListener.onProgressEventFailed(errorMsg);
				}
			});
		}
		
	}
	
	
	private void sendProgressStepEvent(String msg,long total,long count) {
		if(eventHandler != null && eventListener != null) {
			long f_total = total;
			long f_count = count;
			String f_msg = msg;
			
			eventHandler.post( new Runnable(){
				@Override
				public void run() {
					eventListener.onProgressEventStep(f_total, f_count,f_msg);
				}
			});
		}
		
	}
	
	
	//スレッドスリープ用
	public synchronized void cancel() {
		cancel = true;
		// Wakes a paused thread so it can end.
		this.notify();
	}
	/**
	 * Only sets the flag; the worker pauses at its next check, between items or in a progress
	 * callback.
	 */
	public void sleepThread() {
		sleep = true;
	}
	/**
	 * sleep is cleared under the monitor that the worker rechecks it under before each wait, so a
	 * wakeup that comes before the worker starts wait() is not lost.
	 */
	public void wakeupThread() {
		synchronized (this) {
			sleep = false;
			this.notify();
		}
	}
	/**
	 * Waits while paused and not cancelled, rechecking after every wakeup. An interrupt ends the
	 * pause and lets the run continue.
	 */
	private void _doSleep() {
		try {
			synchronized (this) {
				while (sleep && !cancel) {
					this.wait();
				}
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	private static String getOperationDetailMessage(FSItemOperationItem operationItem){
		String msg;
		switch(operationItem.getOperationType() ){
		case Copy: msg = operationItem.getSrcItem().getName() + " をコピーしています。"; break;
		case Move: msg = operationItem.getSrcItem().getName() + " を移動しています。"; break;
		case Delete: msg = operationItem.getSrcItem().getName() + " を削除しています。"; break;
		// MakeDir items take this generic message.
		default:
			msg = operationItem.getSrcItem().getName() + " を処理しています。"; break;
		}
		return msg;
	}
	private static String getOperationErrorMessage(FSItemOperationItem operationItem){
		String msg;
		switch(operationItem.getOperationType() ){
		case Copy: msg = operationItem.getSrcItem().getName() + " のコピーに失敗しました。"; break;
		case Move: msg = operationItem.getSrcItem().getName() + " の移動に失敗しました。"; break;
		case Delete: msg = operationItem.getSrcItem().getName() + " の削除に失敗しました。"; break;
		default:
			msg = operationItem.getSrcItem().getName() + " の処理に失敗しました。"; break;
		}
		return msg;
	}
	
	
}
