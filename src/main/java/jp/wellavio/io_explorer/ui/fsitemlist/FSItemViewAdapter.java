/*
 * Backs a list or grid of file-system entries, binding each entry's name, date, size, check state
 * and icon into recycled row views, and loads thumbnails for image, video and music files on a
 * background thread. On a cache miss, getView queues the row's position. The worker builds the
 * bitmap, stores it in an LRU cache keyed by item path, and posts to the UI handler, whose
 * notifyDataSetChanged makes getView run again and find the cached bitmap. While the user touches
 * or flings, the scroll listener pauses the worker. On idle it rebuilds the queue from the visible
 * positions only and resumes the worker. Entries of the USB FatFS type are thumbnailed through a
 * per-item HTTP server, and every clear of the queue deletes all such servers.
 */
package jp.wellavio.io_explorer.ui.fsitemlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.TextViewEllipsizer;
import jp.wellavio.io_explorer.Util;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemStat;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.mediaserver.USBFSSimpleWebServers;

public class FSItemViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private Context context;
    /**
     * Bound to the looper of the thread that constructs the adapter; worker callbacks post through
     * it so notifyDataSetChanged and view lookups run there rather than on the worker.
     */
    private Handler handler = new Handler();

    private boolean useLargeIcon = false;
    private boolean useThumbnail = true;
    /**
     * Passed to TextViewEllipsizer on every bind, so a change shows on the next getView.
     */
    private int displayNameMaxLines = 1;

    private int resourceId;
    private List<FSItem> fsItemList = new ArrayList<FSItem>();

    /**
     * Used by the worker to expose USB FatFS items over HTTP for video and music thumbnails;
     * clearQueue deletes every server in it.
     */
    private USBFSSimpleWebServers usbFileServers = new USBFSSimpleWebServers();

    /**
     * Started in the constructor; it shares context, usbFileServers and the thumbnail cache with
     * the UI-thread code.
     */
    ImgLoadQueueThread imgLoadQueue = new ImgLoadQueueThread();

    /**
     * Set when a thumbnail arrives while scrolling; the idle branch of onScrollStateChanged turns
     * any number of such arrivals into one deferred refresh.
     */
    boolean reflesh = false;
    /**
     * True from the start of a touch scroll or fling until the list goes idle; read by the handler
     * runnables before refreshing.
     */
    boolean mBusy = false;



    /**
     * Kept as the row view's tag and also as the checkbox's tag, so the click listener can reach
     * the row's current position and list.
     */
    private class ViewHolder {
        TextView textViewDisplayName;
        TextView textViewDate;
        TextView textViewSize;
        CheckBox checkBox;
        ImageView imageView;
        /**
         * Rewritten on every bind, so after recycling the checkbox listener acts on the row the
         * view now shows.
         */
        int position;
        AbsListView parentListView;
    }

    /**
     * The worker starts immediately and keeps polling until end() is called.
     */
    public FSItemViewAdapter(Context context, int resourceId) {
        this.resourceId = resourceId;
        this.context = context;

        imgLoadQueue.setPriority(Thread.MIN_PRIORITY);
        imgLoadQueue.setName("imgLoadQueue");
        imgLoadQueue.start();
    }

    // 値設定系
    public void setUseLargeIcon(boolean useLargeIcon) {
        this.useLargeIcon = useLargeIcon;
    }

    public void setDisplayNameMaxLines(int displayNameMaxLines) {
        this.displayNameMaxLines = displayNameMaxLines;
    }

    public void setUseThumbnail(boolean useThumbnail) {
        this.useThumbnail = useThumbnail;
    }

    /**
     * Pending requests hold positions in the previous list, so they are dropped before the swap;
     * the bitmap cache and failed paths are keyed by path and survive.
     */
    void setFSItemList(List<FSItem> fsItemList) {
        imgLoadQueue.clearQueue();
        this.fsItemList = fsItemList;
    }

    /**
     * Neither notifies the list nor touches the load queue.
     */
    public void addFSItem(FSItem fsItem) {
        fsItemList.add(fsItem);
    }

    /* フィールドのエントリ状態をUSBFatFS用に更新 */
    public void updateUSBFatFSFSItemStatCache() {
        for(FSItem fsItem : fsItemList) {
            // Exact class comparison, so subclasses of FSItemUSBFatFS are not included.
            if (fsItem.getClass() == FSItemUSBFatFS.class) {

                // The returned stat is discarded; only the call's effect on the item matters here.
                fsItem.getFSItemStat();

            }
        }
    }



    @Override
    public int getCount() {
        return fsItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return fsItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list changes.
        return position;
    }

    //ListViewの各Viewを生成
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates the layout and caches its child views in a new ViewHolder;
        // otherwise the holder comes from the recycled view's tag. Each child view may be absent
        // from the layout, so each is null-checked before use.
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, null);

            holder = new ViewHolder();
            // Viewの機能を生成
            holder.textViewDisplayName  = (TextView) convertView.findViewById(R.id.textView_DisplayName);
            holder.textViewDate         = (TextView) convertView.findViewById(R.id.textView_Date);
            holder.textViewSize         = (TextView) convertView.findViewById(R.id.textView_Size);
            holder.checkBox             = (CheckBox) convertView.findViewById(R.id.checkBox_Select);
            holder.imageView            = (ImageView)convertView.findViewById(R.id.imageView_Icon);
            // Only an AbsListView parent works; any other parent throws ClassCastException here.
            holder.parentListView       = (AbsListView) parent;

            // Viewを設定
            convertView.setTag(holder);
        } else {
            // Viewを再利用
            holder = (ViewHolder)convertView.getTag();
        }


        FSItem fsItem = fsItemList.get(position);
        if (fsItem != null) {

            //ファイル名を表示
            String displayName = MainActivityUtil.FSItemPathToDisplayName(fsItem, context);
            if (holder.textViewDisplayName != null) {
                TextViewEllipsizer.SetTextAsEllipsizeMiddle(holder.textViewDisplayName, displayName, displayNameMaxLines);
            }

            FSItemStat fsItemStat = fsItem.getFSItemStat();

            if (fsItemStat == null) {
                // nullの場合はディレクトリとして処理
                fsItemStat = new FSItemStat(0, 0, true, false, false);
            }

            //日付を表示
            if (holder.textViewDate != null) {
                holder.textViewDate.setText(FSItemUtil.formatLastModified(context, fsItemStat));
            }

            //ファイルサイズを表示
            if (holder.textViewSize != null) {
                holder.textViewSize.setText(FSItemUtil.formatLength(context, fsItemStat));
            }

            // Stored for the checkbox listener, which reads the position from the holder when
            // clicked.
            holder.position = position;

            // アイコンを表示
            if (holder.imageView != null) {
                // The worker callback finds the row with findViewWithTag on this string; since a
                // recycled view's tag is overwritten here, only a view currently showing that
                // position matches.
                holder.imageView.setTag("imageView" + position);

                boolean imageLoaded = false;
                // ファイルごとのサムネイルを生成可能ならば、生成する
                if (isUseImageCacheFSItem(fsItem)) {
                    // True also for paths whose load failed; getImageCache then returns null, so
                    // imageLoaded stays false and the default icon is shown without queueing the
                    // item again.
                    if (imgLoadQueue.hasImageCache(fsItem)) {
                        // サムネイルを読み込み済みな場合は表示
                        Bitmap imgBitmap = imgLoadQueue.getImageCache(fsItem);
                        if (imgBitmap != null) {
                            holder.imageView.setImageBitmap(imgBitmap);
                            // The border appears only behind real thumbnails.
                            holder.imageView.setBackgroundResource(R.drawable.border); //背景を描画
                            imageLoaded = true;
                        }
                    } else {
                        // サムネイルを読み込み待ちキューに入れる
                        AbsListView listParent = (AbsListView) parent;
                        // Queued even during scrolling; addQueue drops a second request for the
                        // same position.
                        addImgLoadQueue(position, listParent);
                    }
                }

                if (!imageLoaded) {
                    if (useLargeIcon) {
                        // デフォルトのサムネイルを設定
                        holder.imageView.setImageResource(MainActivityUtil.getLargeIconImageResource(fsItem, fsItemStat.isDirectory()));
                    } else {
                        holder.imageView.setImageResource(MainActivityUtil.getIconImageResource(fsItem, fsItemStat.isDirectory()));
                    }
                    // A recycled view may still carry the border of a previous thumbnail row, so
                    // it is cleared here.
                    holder.imageView.setBackgroundResource(0); //背景を消す

                }
            }

            // チェックボックス処理
            if (holder.checkBox != null) {
                //チェックマーク状態をセット
                holder.checkBox.setChecked(holder.parentListView.isItemChecked(position));
                // The listener reads everything through this tag rather than captured locals, so
                // the one created per bind stays correct after the view is reused.
                holder.checkBox.setTag(holder);

                //表示する際指定するonClickリスナー
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pushes the box's new state into the list's checked state for the
                        // holder's current position.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder != null) {
                            holder.parentListView.setItemChecked(holder.position, holder.checkBox.isChecked());
                        }
                    }
                });
            }
        }

        return convertView;
    }


    /**
     * Returns true only when thumbnails are enabled, the stat is non-null, the entry is not a
     * directory and its extension is an image, video or music one. With useThumbnail false every
     * item gets false, and a directory gets false whatever its name.
     */
    boolean isUseImageCacheFSItem(FSItem fsItem) {
        boolean res = false;
        if (useThumbnail) {
            FSItemStat fsItemStat = fsItem.getFSItemStat();
            if (fsItemStat != null) {
                // A null extension skips all type checks and leaves the result false.
                String ext = Util.getExtension(fsItem.getName());

                if (fsItemStat.isDirectory()) {
                    // ディレクトリ
                    // 未対応
                } else if (ext != null) {

                    if (MainActivityUtil.isImageExt(ext)) {
                        // 画像
                        res = true;
                    } else if (MainActivityUtil.isVideoExt(ext)) {
                        // ビデオ
                        res = true;
                    } else if (MainActivityUtil.isMusicExt(ext)) {
                        // 音楽
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    /**
     * The listener's onLoaded is called on the worker thread, so it only posts work to the
     * handler.
     */
    void addImgLoadQueue(int position, AbsListView parent) {
        FSItem fsItem = fsItemList.get(position);
        if (fsItem != null) {
            // キューを生成し登録
            ImgLoadQueueItem imgLoadQueueItem = new ImgLoadQueueItem();
            imgLoadQueueItem.fsItem = fsItem;
            imgLoadQueueItem.position = position;
            imgLoadQueueItem.parentListView = parent;

            imgLoadQueueItem.eventListener = new ImgLoadThreadEvent() {
                @Override
                public void onLoaded(final ImgLoadQueueItem imgLoadQueueItem, final Bitmap imgBitmap) {
                    // サムネイルの読み込み後UIスレッドのキューに処理を登録
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the row has scrolled away, the lookup finds nothing and no
                            // refresh happens; the bitmap stays cached and is used on the next
                            // bind.
                            ImageView tumbnailImage = (ImageView) imgLoadQueueItem.parentListView.findViewWithTag("imageView" + imgLoadQueueItem.position);
                            if (tumbnailImage != null) {
                                if (imgBitmap != null) {
                                    // A bitmap that arrives mid-scroll only sets the flag, so
                                    // several arrivals during one fling cause one refresh.
                                    if (mBusy == false) {
                                        // なるべく無駄な更新は行わない
                                        notifyDataSetChanged();
                                    } else {
                                        // スクロール終了後にリフレッシュ
                                        reflesh = true;
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // Ignored if a request for the same position is already waiting.
            imgLoadQueue.addQueue(imgLoadQueueItem);
        }
    }

    // スクロール状態に合わせて画像読み込みを一時停止／再開
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging both pause the worker; other states leave it as it is.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:         //フリック中
                mBusy = true;
                imgLoadQueue.sleepThread();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  //タッチ中
                mBusy = true;
                imgLoadQueue.sleepThread();
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:          //スクロール終了
                if (reflesh) {
                    // The runnable checks mBusy again after the 2000 ms delay: if a new scroll has
                    // started, it skips the refresh and leaves reflesh set for the next idle.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBusy == false) {
                                notifyDataSetChanged();
                                reflesh = false;
                            }
                        }
                    }, 2000);
                }
                mBusy = false;

                // Drops requests for rows scrolled past and deletes all USB servers, including one
                // the worker may be reading; the worker then does not record that item as failed.
                imgLoadQueue.clearQueue();
                // キューを更新
                {
                    int first = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    // With first 10 and 8 children, positions 10 to 17 are checked, capped at the
                    // list size.
                    for (int i = first; i < first + count && fsItemList.size() > i; i++) {
                        FSItem fsItem = fsItemList.get(i);
                        if (fsItem != null) {
                            if (isUseImageCacheFSItem(fsItem)) {
                                if (!imgLoadQueue.hasImageCache(fsItem)) {
                                    addImgLoadQueue(i, view);
                                }
                            }
                        }
                    }
                }
                // Clears the pause flag and wakes the worker if it is waiting in _doSleep.
                imgLoadQueue.wakeupThread();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {}


    /**
     * Consumes queued requests in FIFO order; a null result records the path as failed instead of
     * caching it.
     */
    class ImgLoadQueueThread extends Thread
    {
        /**
         * Volatile so that writes made by the UI thread are seen by the worker loop.
         */
        private volatile boolean sleep = false;
        LruCache<String, Bitmap> imgCacheMap;

        /**
         * Never cleared, so a failed path stays failed for the adapter's lifetime.
         */
        HashSet<String> loadFailPaths = new HashSet<String>();

        /**
         * Every access from either thread is guarded by this list's own monitor.
         */
        List<ImgLoadQueueItem> queueList = new ArrayList<ImgLoadQueueItem>();

        boolean end = false;

        ImgLoadQueueThread()
        {
            // The budget is in bytes because sizeOf returns each bitmap's byte count; with a 256
            // MB heap limit the cache holds up to 32 MB.
            int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 8);
            imgCacheMap = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }

        /**
         * A true result means "do not queue", not "a bitmap exists".
         */
        public boolean hasImageCache(FSItem fsItem) {
            boolean res;
            // getImageCache takes the same lock again, which Java monitors allow because they are
            // reentrant.
            synchronized (imgCacheMap) {
                res = getImageCache(fsItem) != null;
            }
            // サムネイル生成失敗したものは何度も出てこないように登録
            if(!res) {
                synchronized (loadFailPaths) {
                    res = loadFailPaths.contains(fsItem.getFSItemPath());
                }
            }
            return res;
        }

        public Bitmap getImageCache(FSItem fsItem) {
            synchronized (imgCacheMap) {
                return imgCacheMap.get(fsItem.getFSItemPath());
            }
        }

        public void clearQueue() {
            synchronized (queueList) {
                queueList.clear();
            }
            usbFileServers.deleteAllServer();
        }

        /**
         * Duplicates are found by position, not by path, with a linear scan of the pending list.
         */
        public void addQueue(ImgLoadQueueItem imgLoadQueueItem) {
            synchronized (queueList) {
                for(ImgLoadQueueItem tmpItem :queueList) {
                    if(tmpItem.position == imgLoadQueueItem.position) {
                        return;
                    }
                }
                queueList.add(imgLoadQueueItem);
            }
        }

        /**
         * The loop checks the flag only at the top of each pass, so a pass that is loading,
         * sleeping, or paused in _doSleep finishes first.
         */
        public void end() {
            end = true;
        }

        @Override
        public void run() {
            super.run();

            while(!end)
            {
                // clearQueue on the UI thread can empty the list after the first isEmpty, so the
                // head is checked again and taken under the queueList lock.
                if (!queueList.isEmpty()) {
                    ImgLoadQueueItem imgLoadQueueItem;
                    synchronized (queueList) {
                        if (queueList.isEmpty()) {
                            continue;
                        }
                        // サムネイルを読み込みQueueから取得
                        imgLoadQueueItem = queueList.get(0);
                        // Taking the head keeps requests in the order addQueue received them.
                        queueList.remove(imgLoadQueueItem);
                    }

                    //サムネイル表示
                    Bitmap imgBitmap = null;
                    String ext = Util.getExtension(imgLoadQueueItem.fsItem.getName());
                    // Image extensions are handled first for every item class, so a USB image also
                    // goes through getImageThumbnail rather than an HTTP server.
                    if (MainActivityUtil.isImageExt(ext)) {
                        // 画像のサムネイルを生成
                        imgBitmap = FSItemUtil.getImageThumbnail(imgLoadQueueItem.fsItem, context);
                    } else if(imgLoadQueueItem.fsItem.getClass() == FSItemUSBFatFS.class) {
                        // USBFatFSの場合はHTTPで配信
                        FSItemUSBFatFS fsItemUSBFatFS = (FSItemUSBFatFS)imgLoadQueueItem.fsItem;
                        // If no server can be created, the bitmap stays null and the path is
                        // recorded as failed.
                        if(usbFileServers.createNewServer(fsItemUSBFatFS)) {
                            String url = usbFileServers.getURL(fsItemUSBFatFS);
                            if (MainActivityUtil.isVideoExt(ext)) {
                                // ビデオ
                                imgBitmap = FSItemUtil.getVideoThumbnailByUrl(url);
                            }
                            // The video and music checks are independent, so if an extension
                            // counted as both, the music result would replace the video one.
                            if (MainActivityUtil.isMusicExt(ext)) {
                                // 音楽
                                imgBitmap = FSItemUtil.getMusicThumbnailByUrl(url);
                            }
                            // 読み込み中にclearQueueでサーバが削除された場合は失敗として登録しない
                            if (imgBitmap == null && !usbFileServers.existServer(fsItemUSBFatFS)) {
                                // Jumps straight to the next pass, which also skips the pause
                                // check below.
                                continue;
                            }
                        }

                    } else {
                        // ビデオ／音楽ごとのサムネイルを生成
                        if (MainActivityUtil.isVideoExt(ext)) {
                            // ビデオ
                            imgBitmap = FSItemUtil.getVideoThumbnail(imgLoadQueueItem.fsItem);
                        }
                        if (MainActivityUtil.isMusicExt(ext)) {
                            // 音楽
                            imgBitmap = FSItemUtil.getMusicThumbnail(imgLoadQueueItem.fsItem);
                        }
                    }

                    // A null bitmap puts the path into loadFailPaths for the life of the adapter,
                    // unless its server was removed mid-load (skipped above). hasImageCache then
                    // reports it as present, so it is never queued again, and getView shows the
                    // default icon because getImageCache returns null.
                    if(imgBitmap != null) {
                        // サムネイル生成成功の場合
                        // ▼ サムネイルキャッシュに登録
                        synchronized (imgCacheMap) {
                            // The put may evict least recently used bitmaps; an evicted path is
                            // not in loadFailPaths, so its next bind queues it again.
                            imgCacheMap.put(imgLoadQueueItem.fsItem.getFSItemPath(), imgBitmap);
                        }
                        // Called on this worker thread; the listener posts to the UI handler.
                        if (imgLoadQueueItem.eventListener != null) {
                            // サムネイルローダーへ読み込み完了を通知
                            imgLoadQueueItem.eventListener.onLoaded(imgLoadQueueItem, imgBitmap);
                        }
                    } else {
                        // サムネイル生成失敗したエントリを登録
                        synchronized (loadFailPaths) {
                            loadFailPaths.add(imgLoadQueueItem.fsItem.getFSItemPath());
                        }
                    }
                } else {
                    // ▼ Queueが空の場合、1秒後に起きるようにする
                    try {
                        // With an empty queue the thread polls once a second, so a new request can
                        // wait up to a second before loading starts.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The pause is checked only between items, so a load in progress when scrolling
                // starts finishes before the thread pauses.
                if(sleep) {
                    _doSleep();
                }
            }

        }

        public void sleepThread() {
            // Only sets the flag; the worker pauses at its next check.
            sleep = true;
        }

        public void wakeupThread() {
            sleep = false;
            // The flag is cleared before notify, so the woken thread sees false and leaves its
            // wait loop; notify must be called while holding this monitor.
            synchronized (this) {
                notify();
            }
        }

        /**
         * wait() has no timeout; it waits only while the pause flag is set, so only
         * wakeupThread(), called when scrolling goes idle, ends the pause.
         */
        private void _doSleep() {
            try {
                synchronized (this) {
                    // The flag is re-checked after each wake, so a spurious wakeup waits again.
                    while (sleep) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Invoked on the worker thread after a successful load, with the bitmap already cached.
     */
    interface ImgLoadThreadEvent{
        void onLoaded(ImgLoadQueueItem imgLoadQueueItem, Bitmap imgBitmap);
    }

    /**
     * One pending load: the position is used for duplicate checks and for the row tag lookup, and
     * the list view is where that lookup happens.
     */
    class ImgLoadQueueItem {
        ImgLoadThreadEvent eventListener;
        FSItem fsItem;
        int position;
        AbsListView parentListView;
    }
}
