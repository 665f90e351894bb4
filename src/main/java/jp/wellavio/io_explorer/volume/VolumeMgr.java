/*
 * Keeps the list of browsable volumes for the main activity: the external storage root, the
 * mounted volumes cached in Status, USB FAT volumes from the USBFatVolumeMgr singleton, and
 * optionally the filesystem root. onCreate binds the activity, sets up the USB FAT manager on
 * Nexus devices (or when a debug setting pretends to be one), then builds the list. onStart and
 * onStop register and re-register one broadcast receiver. That receiver handles USB attach, detach
 * and permission results and media mount, eject and unmount, updates the shared Status and USB
 * manager state, and reports through the Event listener. Everything here reads mainActivity, so
 * onCreate has to run before onStart or any refresh.
 */
package jp.wellavio.io_explorer.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.wellavio.io_explorer.MainActivity;
import jp.wellavio.io_explorer.MainActivityUtil;
import jp.wellavio.io_explorer.R;
import jp.wellavio.io_explorer.Settings;
import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.status.Status;
import jp.wellavio.io_explorer.usb.USBFatVolumeItem;
import jp.wellavio.io_explorer.usb.USBFatVolumeMgr;

public class VolumeMgr {
    /**
     * While true, refreshVolumeFSItemList stops after adding the first USB FAT volume returned by
     * listUSBFatVolume.
     */
    static final boolean NOT_USE_MULTI_DEVICE = true;
    /**
     * The same action string is passed to requestPermissionAllDevice, registered as the receiver
     * filter and compared in onReceive, so all three must agree or permission results are never
     * handled.
     */
    static final String ACTION_USB_PERMISSION = "jp.wellavio.io_explorer.USB_PERMISSION";
    /**
     * Compared with USBFatVolumeItem.getLastError() in addUSBFatVolumeItem to choose a toast; any
     * other code gets the generic message with the number appended.
     */
    static final int MSDOS_FS_DEVICE_ADD_ERROR = 4000;
    static final int MSDOS_FS_FS_MOUNT_ERROR = 4001;
    /**
     * Replaced by a new list on each refreshVolumeFSItemList and null until the first one, so the
     * icon-type helpers guard against null.
     */
    List<FSItem> volumeFSItemList = null;

    /**
     * Set in onCreate and used for receiver registration, dialogs, toasts and every Settings
     * lookup.
     */
    Activity mainActivity = null;

    /**
     * ボリューム管理のイベントリスナー
     */
    public interface Event {
        /**
         * Sent after the mounted or USB volume state may have changed, so the listener can reread
         * the volumes.
         */
        void onMainActivityVolumeMgrEventVolumeListChanged();

        // メインのアクティビティに保持しているFSItemは、全て無効にすべき状況
        void onMainActivityVolumeMgrEventPergeCurrentFSItemList();

        /**
         * Sent when a USB volume whose path was not in the previous list appears, or when a
         * granted permission mounted at least one volume.
         */
        void onMainActivityVolumeMgrEventHasNewUSBVolume();
    }

    /**
     * May stay null; every call site checks it before firing an event.
     */
    protected Event eventListener = null;

    public void setEventListener(Event eventListener) {
        this.eventListener = eventListener;
    }

    public List<FSItem> getVolumeFSItemList() {
        return volumeFSItemList;
    }

    /**
     * Matches by path through equalFSItemPath, so a separate FSItem for the same root still counts
     * as a volume; it iterates the list directly, which needs refreshVolumeFSItemList to have run.
     */
    public boolean isVolumeFSItem(FSItem fsItem) {
        List<FSItem> volumes = this.getVolumeFSItemList();
        for (FSItem volumeFSItem : volumes) {
            if (fsItem.equalFSItemPath(volumeFSItem)) {
                return true;
            }
        }
        return false;
    }

    // TODO:内部ストレージのアイコンタイプがVolumeMgrの責任として良いかどうか
    public List<FSItem> getVolumeFSItemList_External() {
        return getVolumeFSItemListByIconType(FSItem.IconType.External);
    }

    // TODO:SDカードのアイコンタイプがVolumeMgrの責任として良いかどうか
    public List<FSItem> getVolumeFSItemList_SDCard() {
        return getVolumeFSItemListByIconType(FSItem.IconType.SDCard);
    }

    // TODO:USBのアイコンタイプがVolumeMgrの責任として良いかどうか
    public List<FSItem> getVolumeFSItemList_USBVolume() {
        return getVolumeFSItemListByIconType(FSItem.IconType.USB);
    }

    /**
     * Returns a fresh filtered copy, never the field itself, so callers can keep it as a snapshot;
     * refreshVolumeFSItemList relies on this to compare USB volumes before and after it replaces
     * the field. Before the first refresh the result is empty.
     */
    List<FSItem> getVolumeFSItemListByIconType(FSItem.IconType type) {

        if (volumeFSItemList == null) {
            return new ArrayList<FSItem>();
        }

        List<FSItem> fsItemList = new ArrayList<FSItem>();
        for (FSItem item : volumeFSItemList) {
            if (item.getIconType() == type) {
                fsItemList.add(item);
            }
        }
        return fsItemList;
    }

    /**
     * Only the activity given to onCreate tears down the receiver and the USB FAT manager; a call
     * from any other instance does nothing. An IllegalArgumentException from unregisterReceiver is
     * swallowed, and the manager is destroyed afterwards.
     */
    public void onDestroy(MainActivity mainActivity) {
        // ブロードキャストクラスの初期化
        if (mainActivity.equals(this.mainActivity)) {
            try {
                mainActivity.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
            }
            USBFatVolumeMgr.getInstance().destroy();
        }
    }

    /**
     * All three registrations share mUsbReceiver, so one onReceive dispatches on the intent
     * action.
     */
    public void onStart() {
        registerReceiverUSBAttached();
        registerReceiverUSBDeached();
        registerReceiverPermission();
    }

    /**
     * unregisterReceiver removes every filter of mUsbReceiver at once, so the detach, eject,
     * unmount and permission filters are registered again right after. Only USB attach and media
     * mounted stop arriving while stopped. If unregistering throws, the re-registration is skipped
     * too.
     */
    public void onStop(MainActivity mainActivity) {
        // ブロードキャストクラスの初期化
        if (mainActivity.equals(this.mainActivity)) {
            try {

                // USB接続、切断イベントのレシーバーを削除
                mainActivity.unregisterReceiver(mUsbReceiver);
                // USB切断イベントの再登録
                registerReceiverUSBDeached();
                // USBデバイスのPermission要求のレシーバーを追加
                registerReceiverPermission();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    void registerReceiverUSBAttached() {
        // ブロードキャストクラスの登録
        // ブロードキャストの受信イベントを登録する。
        // USB接続のブロードキャストクラス
        mainActivity.registerReceiver(mUsbReceiver, new IntentFilter(
                "android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        // 外部ストレージ接続のブロードキャストクラス
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file URI, so without this data scheme the filter would not
        // match them.
        f.addDataScheme("file");
        mainActivity.registerReceiver(mUsbReceiver, f);
    }

    void registerReceiverUSBDeached() {
        // ブロードキャストクラスの登録
        // USBの切断クラスの登録
        mainActivity.registerReceiver(mUsbReceiver, new IntentFilter(
                "android.hardware.usb.action.USB_DEVICE_DETACHED"));

        // アンマウントのブロードキャストクラスの登録(非正規の取外を想定)
        IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        f.addDataScheme("file");
        mainActivity.registerReceiver(mUsbReceiver, f);

        // アンマウントのブロードキャストクラスの登録(すでに取り外された可能性がある場合)
        f = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addDataScheme("file");
        mainActivity.registerReceiver(mUsbReceiver, f);
    }

    void registerReceiverPermission() {
        // Uses the same Nexus-or-debug condition that gates USB FAT handling in onCreate,
        // refreshVolumeFSItemList and onReceive.
        if (Status.getInstance().isNexus()
                || Settings.getInstance().isDbg_dbg_device_is_nexus(
                mainActivity)) {
            // マルチユーザース対応
            // USBデバイスのPermission要求のレシーバーを登録する。
            mainActivity.registerReceiver(mUsbReceiver, new IntentFilter(
                    ACTION_USB_PERMISSION));
        }
    }

    // アプリの起動時のイベント
    public void onCreate(MainActivity mainActivity,
                         boolean mUsbInitialize) {

        // Stored first because the settings lookups, the system service call and the refresh below
        // all go through it.
        this.mainActivity = mainActivity;
        // マルチユーザース対応
        if (Status.getInstance().isNexus()
                || Settings.getInstance().isDbg_dbg_device_is_nexus(
                mainActivity)) {

            // If the singleton is not yet initialized, it is initialized and the USB refresh below
            // is forced; otherwise only its UsbManager is replaced, and the caller's flag decides.
            UsbManager usbManager = (UsbManager) mainActivity
                    .getSystemService(Context.USB_SERVICE);
            // Android起動時には、すでに政策されているデバイスにUSB初期化をする。
            if (!USBFatVolumeMgr.getInstance().isInitialize()) {
                USBFatVolumeMgr.getInstance().initialize(usbManager);
                mUsbInitialize = true;
            } else {
                USBFatVolumeMgr.getInstance().setUsbManager(usbManager);
            }
        }
        // システム側から接続されているデバイスの状態とボリューム数を取得する。
        if (mUsbInitialize) {
            // 外部デバイスの情報をアップデート
            // TODO:ブロードキャストが来ないといけないものを、明示的に呼んでいいかどうか
            USBFatVolumeMgr.getInstance().refreshVolumeList();
            // The mount list is cached in Status, which refreshVolumeFSItemList reads; when no
            // refresh runs here, the earlier cached list is used.
            List<FSItem> mntFSItems = MainActivityUtil.getMntFSItems(mainActivity);
            Status.getInstance().setMntFSItems(mntFSItems);
        }
        // アクセス可能なボリューム情報を取得する。
        this.refreshVolumeFSItemList();
    }

    void showHasNonTargetVIDMassStorageMsg() {
        // The dialog shows at most once until a USB attach without a device extra, or a detach,
        // clears the flag in onReceive.
        if (Status.getInstance().isUsbMsgShowed()) {
            return;
        }

        String msg = "このアプリは、対応しているUSBストレージデバイスのみアクセス可能です。現在接続中のUSBストレージデバイスにはアクセスできません。";
        AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
        ad.setTitle(R.string.app_name).setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The OK button only sets the activity result; it does not close or change
                        // any volume state.
                        mainActivity.setResult(Activity.RESULT_OK);
                    }
                }).show();

        Status.getInstance().setUsbMsgShowed(true);
    }

    /**
     * Builds the list in a fixed order: external storage root, the mounted items from Status, the
     * first USB FAT volume, then the optional "/" root. If an unsupported mass storage device is
     * attached and the skip setting is off, it returns after the external root, so those later
     * entries and the new-volume check are left out.
     */
    public void refreshVolumeFSItemList() {

        // USBボリュームの現在のリスト(ボリューム数の増減判定を行う為)
        List<FSItem> oldUSBVolumeList = getVolumeFSItemList_USBVolume();

        // ボリュームのリストを管理する。(Android対応済)
        volumeFSItemList = new ArrayList<FSItem>();
        // The external storage root is always the first entry, whatever the USB state.
        String path = Environment.getExternalStorageDirectory().toString();
        FSItem fsItem = FSItemFactory.createFSItemInternalFS(path);
        fsItem.setIconType(FSItem.IconType.External);
        // Androidはこのルートパスを持って、データの書き込みをしているはずだ、、、
        volumeFSItemList.add(fsItem);

        // 対応していないVID/PIDのUSBストレージが接続されていれば、メッセージを表示する。
        UsbManager usbManager = (UsbManager) mainActivity
                .getSystemService(Context.USB_SERVICE);
        // The dialog is shown even when the skip setting lets the refresh continue.
        if (MainActivityUtil.hasNonAllowVIDPIDMassStorage(usbManager)) {
            showHasNonTargetVIDMassStorageMsg();
            // USB VIDのチェックスキップオプションが、現在無効であれば、、終了する。
            if (!Settings.getInstance().isDbg_dbg_skip_usb_vid_lock(
                    mainActivity)) {
                return;
            }
        }

        // システムボリュームの情報を取得
        // TODO: 【非Nexusデバイス】もUSBの情報を１つだけ抽出できないか？

        // マウントしているボリューム情報を取得する。
        List<FSItem> mntFSItems = Status.getInstance().getMntFSItems();
        // The entries come from the Status cache as last stored by onCreate or the media broadcast
        // handler; mount points are not queried here.
        for (int i = 0; i < mntFSItems.size(); i++) {
            volumeFSItemList.add(mntFSItems.get(i));
        }

        // Nexusデバイスのみ、USB-Fat機能をサポートする。
        // TODO: 【非Nexusデバイス】にUSB-Fat機能を実装しても良いかも？
        // TODO: 【非Nexusデバイス】シリアル通信機能をサポートした時に！
        if (Status.getInstance().isNexus()
                || Settings.getInstance().isDbg_dbg_device_is_nexus(
                mainActivity)) {
            // マルチユーザース対応。

            // 接続中のUSBボリュームリストを作成する。
            List<USBFatVolumeItem> list = USBFatVolumeMgr.getInstance()
                    .listUSBFatVolume();
            // Only mounted items are added, and addUSBFatVolumeItem shows a toast for an unmounted
            // one; with NOT_USE_MULTI_DEVICE the loop ends after the first item, even if that item
            // was not added.
            for (int i = 0; i < list.size(); i++) {
                USBFatVolumeItem usbFatVolumeItem = list.get(i);
                addUSBFatVolumeItem(usbFatVolumeItem);
                // 複数デバイスを扱わない場合は、先頭のボリュームのみ追加する。
                if (NOT_USE_MULTI_DEVICE) {
                    break;
                }
            }

            // USBデバイスにパーミッションを与える要求を出す
            // TODO:キャンセルされた時への対応もどうにかしたい。
            int dev_num = USBFatVolumeMgr
                    .getInstance()
                    .requestPermissionAllDevice(
                            ACTION_USB_PERMISSION,
                            mainActivity.getApplicationContext()
                    );
            // The toast shows the count that requestPermissionAllDevice returns.
            if (Settings.getInstance().isDbg_dbg_show_usb_device_num(
                    mainActivity)) {
                Toast.makeText(mainActivity, "usb device num:" + dev_num,
                        Toast.LENGTH_LONG).show();
            }
        }

        // 追加フラグを調べて有効にしておく(デバッグ用にルートフォルダ追加)
        if (Settings.getInstance().isDbg_dbg_add_filesystem_root(mainActivity)) {
            // The root is tagged External, so it is not counted in the USB comparison below.
            fsItem = FSItemFactory.createFSItemInternalFS("/");
            fsItem.setIconType(FSItem.IconType.External);
            volumeFSItemList.add(fsItem);
        }

        // ==========================================================================
        // 外部ボリューム数の増減判定を行う。
        {
            // 外部ボリュームの、現在のリスト
            List<FSItem> newUSBVolumeList = getVolumeFSItemList_USBVolume();
            if (newUSBVolumeList.size() == 0 && newUSBVolumeList.size() != 0 && eventListener != null) {
                eventListener.onMainActivityVolumeMgrEventHasNewUSBVolume();
            }
            // The event fires once at most per refresh, for the first new path. Example: old
            // [/usbA], new [/usbA, /usbB] gives /usbB not found, so one event and break. Old
            // [/usbA], new [] gives no event, because removals alone never fire it.
            if (oldUSBVolumeList != null) {
                for (FSItem fsItem_new : newUSBVolumeList) {
                    boolean found = false;
                    for (FSItem fsItem_old : oldUSBVolumeList) {
                        if (fsItem_new.equalFSItemPath(fsItem_old)) {
                            found = true;
                            break;
                        }
                    }
                    // 数の増減を判定する。
                    if (!found) {
                        // callbackを呼ぶ。
                        if (eventListener != null) {
                            eventListener.onMainActivityVolumeMgrEventHasNewUSBVolume();
                        }
                        break;
                    }
                }
            }
        }
        // ==========================================================================
    }

    /*
     * ブロードキャストを受けて、ボリューム一覧に追加する。
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Several actions reach this receiver; the USB actions are handled only on the Nexus path,
        // and the media actions on every device.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // マルチユーザース対応
            if (Settings.getInstance().isDbg_dbg_show_intent_action(mainActivity)) {
                Toast.makeText(mainActivity, "onReceive:" + action,
                        Toast.LENGTH_LONG).show();
            }
            // Without Nexus or the debug override, USB attach, detach and permission intents fall
            // through and do nothing.
            if (Status.getInstance().isNexus()
                    || Settings.getInstance().isDbg_dbg_device_is_nexus(
                    mainActivity)) {
                // マルチユーザース対応
                if (action
                        .equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    // USB接続時の処理
                    // マルチユーザース対応 USB接続時にUsbDeviceを取得
                    UsbDevice device = intent.getParcelableExtra("device");
                    // An attach without a device extra triggers a full rescan: it clears the
                    // message flag so the unsupported-device dialog may appear again, refreshes
                    // the USB manager and reports a list change.
                    if (device == null) {
                        Status.getInstance().setUsbMsgShowed(false);
                        // TODO:ブロードキャストが来ないといけないものを、明示的に呼んでいいかどうか
                        USBFatVolumeMgr.getInstance().refreshVolumeList();
                        if (eventListener != null) {
                            eventListener.onMainActivityVolumeMgrEventVolumeListChanged();
                        }
                        return;
                    }
                    // An attach is ignored while any USB FAT volume already exists, which keeps
                    // single-device handling.
                    if (USBFatVolumeMgr.getInstance().listUSBFatVolume().size() >= 1) {
                        return;
                    }
                    // Without permission nothing happens here; the volume appears later when the
                    // ACTION_USB_PERMISSION result arrives with the grant.
                    if (!USBFatVolumeMgr.getInstance().hasPermission(device)) {
                        // 何故か、USBデバイスが要求を飛ばす前に接続のrawイベントが来てしまう。
                        // ここでは何もせずに終わりとする。
                        return;
                    } else {
                        // マルチユーザース対応 接続時、リスナーにも接続のイベントを通知する。
                        onPermissionGranted(device);
                        return;
                    }
                } else if (action
                        .equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    // Snapshot before the refresh; each old item not found by equals in the
                    // refreshed list is unmounted, so a removed stick releases its volume.
                    List<USBFatVolumeItem> oldList = USBFatVolumeMgr
                            .getInstance().listUSBFatVolume();
                    Status.getInstance().setUsbMsgShowed(false);
                    // TODO:ブロードキャストが来ないといけないものを、明示的に呼んでいいかどうか
                    USBFatVolumeMgr.getInstance().refreshVolumeList();
                    List<USBFatVolumeItem> newList = USBFatVolumeMgr
                            .getInstance().listUSBFatVolume();
                    for (USBFatVolumeItem usbFatVolumeItemOld : oldList) {
                        boolean found = false;
                        for (USBFatVolumeItem usbFatVolumeItemNew : newList) {
                            if (usbFatVolumeItemOld
                                    .equals(usbFatVolumeItemNew)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            usbFatVolumeItemOld.unmount();
                        }
                    }
                    // The purge is sent before the cache is cleared and before the list-changed
                    // event, so the listener drops stale FSItems before it redraws.
                    if (eventListener != null) {
                        eventListener.onMainActivityVolumeMgrEventPergeCurrentFSItemList();
                    }

                    // USBのキャッシュファイルをクリアする。
                    MainActivityUtil.USBFileCache.clearCacheFiles(mainActivity);
                    if (eventListener != null) {
                        // マルチユーザース対応
                        eventListener.onMainActivityVolumeMgrEventVolumeListChanged();
                    }
                    return;
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    // マルチユーザース対応
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice usbdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (usbdevice != null) {
                            onPermissionGranted(usbdevice);
                        }
                    }
                }
            }
            // Reached on every device; the attach and detach branches above return earlier.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
                    action.equals(Intent.ACTION_MEDIA_EJECT) ||
                    action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    ) {
                // Eject and unmount first purge the listener's FSItems and clear the USB file
                // cache, because the medium may already be gone.
                if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
                        action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    if (eventListener != null) {
                        eventListener.onMainActivityVolumeMgrEventPergeCurrentFSItemList();
                    }
                    MainActivityUtil.USBFileCache.clearCacheFiles(mainActivity);
                }
                // Only the Status cache is updated here; volumeFSItemList changes only when
                // refreshVolumeFSItemList runs again.
                List<FSItem> mntFSItems = MainActivityUtil.getMntFSItems(mainActivity);
                Status.getInstance().setMntFSItems(mntFSItems);
                if (eventListener != null) {
                    eventListener.onMainActivityVolumeMgrEventVolumeListChanged();
                }
            }
        }

        // Synchronized on the receiver, so attach and permission paths cannot add devices at the
        // same time. A device that is not allowed still causes a list-changed event, with nothing
        // added.
        void onPermissionGranted(UsbDevice device) {
            // マルチユーザース対応
            // TODO: ３個以上になった時、１個目と２個目が同じ時に正しくオープンできるかどうか。
            synchronized (this) {
                if (MainActivityUtil.isAllowUSBDevice(device)
                        || Settings.getInstance().isDbg_dbg_skip_usb_vid_lock(mainActivity)) {
                    int newVolumeItem = addUsbDeviceVolume(device);
                    // Both events fire only when at least one volume was actually mounted and
                    // appended.
                    if (newVolumeItem != 0) {
                        if (eventListener != null) {
                            eventListener
                                    .onMainActivityVolumeMgrEventVolumeListChanged();
                        }
                        if (eventListener != null) {
                            eventListener
                                    .onMainActivityVolumeMgrEventHasNewUSBVolume();
                        }
                    }
                } else {
                    if (eventListener != null) {
                        eventListener
                                .onMainActivityVolumeMgrEventVolumeListChanged();
                    }
                }

            }
        }
    };

    /**
     * Runs an intent through the same handling as a broadcast, with the activity as the context.
     */
    public void sendUsbAttachIntent(Intent intent) {
        mUsbReceiver.onReceive(mainActivity, intent);
    }

    /**
     * Mounted items have their root FSItem tagged USB and appended to the current list, which must
     * already exist. Otherwise a toast chosen from getLastError is shown. Returns whether an entry
     * was added.
     */
    boolean addUSBFatVolumeItem(USBFatVolumeItem usbFatVolumeItem) {
        boolean addded = false;
        if (usbFatVolumeItem.isMount()) {
            FSItemUSBFatFS fsItem = usbFatVolumeItem.getRootFSItem();
            fsItem.setIconType(FSItem.IconType.USB);
            getVolumeFSItemList().add(fsItem);
            addded = true;
        } else {
            switch (usbFatVolumeItem.getLastError()) {
                case MSDOS_FS_DEVICE_ADD_ERROR:
                    Toast.makeText(mainActivity, "USBストレージの初期化に失敗しました。", Toast.LENGTH_LONG).show();
                    break;
                case MSDOS_FS_FS_MOUNT_ERROR:
                    Toast.makeText(
                            mainActivity, "サポートしていないファイルシステムです。", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(mainActivity, "USBストレージをマウントできませんでした。" + " (" + usbFatVolumeItem.getLastError() + ")", Toast.LENGTH_LONG).show();
            }
        }
        return addded;
    }

    /**
     * Returns how many volumes were appended: 0 if a USB FAT volume already exists, if the manager
     * is not initialized, or if addDevice returns null. It appends to the current list without
     * rebuilding it.
     */
    int addUsbDeviceVolume(UsbDevice device) {
        int newVolumeItem = 0;

        if (USBFatVolumeMgr.getInstance().listUSBFatVolume().size() >= 1) {
            return newVolumeItem;
        }

        if (!USBFatVolumeMgr.getInstance().isInitialize()) {
            return newVolumeItem;
        }

        // デバイスを追加する。
        List<USBFatVolumeItem> newVolumeItemList = USBFatVolumeMgr.getInstance().addDevice(device);
        if (newVolumeItemList != null) {
            for (int i = 0; i < newVolumeItemList.size(); i++) {
                USBFatVolumeItem usbFatVolumeItem = newVolumeItemList.get(i);
                if (addUSBFatVolumeItem(usbFatVolumeItem)) {
                    newVolumeItem++;
                }
            }
        }
        return newVolumeItem;
    }

    /**
     * Unmounting goes through the USB FAT manager; volumeFSItemList keeps its entry until the next
     * refresh.
     */
    public void unmountFSItemUSBFatFS(FSItemUSBFatFS fsItemUSBFatFS) {
        USBFatVolumeMgr.getInstance().unmount(fsItemUSBFatFS);
    }

    public boolean updateUSBFatVolume(FSItemUSBFatFS fsItemUSBFatFS) {
        // Binds the item to the mounted USB FAT volume of the volume list; false when there is none.
        for (FSItem fsItem : getVolumeFSItemList_USBVolume()) {
            // Only entries of type FSItemUSBFatFS qualify; the first one whose volume is mounted
            // wins, and later ones are ignored.
            if (fsItem instanceof FSItemUSBFatFS && ((FSItemUSBFatFS) fsItem).getUSBFatVolumeItem().isMount()) {
                fsItemUSBFatFS.setUSBFatVolumeItem(((FSItemUSBFatFS) fsItem).getUSBFatVolumeItem());
                return true;
            }
        }
        return false;
    }

    /**
     * Copies four USB option settings into the USB FAT manager; it does nothing before onCreate
     * sets mainActivity.
     */
    public void updateDbg_set_usb_opt_flag() {
        if (mainActivity != null) {
            boolean dbg_set_usb_opt_flag = Settings.getInstance()
                    .isDbg_set_usb_opt_flag(mainActivity);
            boolean dbg_set_usb_opt_force_short_inquiry = Settings.getInstance()
                    .isDbg_set_usb_opt_force_short_inquiry(mainActivity);
            boolean dbg_set_usb_opt_no_synchronize_cache = Settings.getInstance()
                    .isDbg_set_usb_opt_no_synchronize_cache(mainActivity);
            boolean dbg_set_usb_opt_no_prevent_allow = Settings.getInstance()
                    .isDdg_set_usb_opt_no_prevent_allow(mainActivity);

            USBFatVolumeMgr.getInstance().setDbg_set_usb_opt_flag(
                    dbg_set_usb_opt_flag);
            USBFatVolumeMgr.getInstance().setDbg_set_usb_opt_force_short_inquiry(
                    dbg_set_usb_opt_force_short_inquiry);
            USBFatVolumeMgr.getInstance().setDbg_set_usb_opt_no_synchronize_cache(
                    dbg_set_usb_opt_no_synchronize_cache);
            USBFatVolumeMgr.getInstance().setDbg_set_usb_opt_no_prevent_allow(
                    dbg_set_usb_opt_no_prevent_allow);
        }
    }
}
