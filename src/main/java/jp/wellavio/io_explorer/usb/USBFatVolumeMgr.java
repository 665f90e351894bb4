/*
 * Keeps the process-wide list of mounted USB FAT volumes and creates them from Android USB
 * devices. initialize must run first to set the UsbManager and start the native library once.
 * Without a manager, the scans return an empty list or null and permission calls do nothing.
 * Scanning checks each interface of a device for bulk IN and OUT endpoints on a mass-storage
 * interface, chooses per-device option bits, and builds a USBFatVolumeItem, which mounts in its
 * constructor. Items are added through refreshVolumeList or addDevice, and removed by unmount.
 */
package jp.wellavio.io_explorer.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;

@TargetApi(12)
public class USBFatVolumeMgr {


	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static USBFatVolumeMgr instance = new USBFatVolumeMgr();

	private USBFatVolumeMgr() {
	}

	/**
	 * インスタンス取得
	 * 
	 * @return USBFatVolumeMgrのインスタンス
	 */
	public static USBFatVolumeMgr getInstance() {
		return instance;
	}

	/**
	 * Static, so the native Init/Exit pairing is tracked for the whole process.
	 */
	static boolean inited = false;

	public boolean isInitialize () {
		return inited ;
	}
	
	public void initialize (UsbManager usbManager) {
		// The manager is replaced on every call, even when the native library is already
		// initialised.
		setUsbManager(usbManager);
		
		if (inited)
			return ;
		
		MSDosFatLibJniBridge.getInstance().Init();
		
		inited = true ;
	}
	
	public void destroy () {
		if (!inited)
			return ;
		
		MSDosFatLibJniBridge.getInstance().Exit();
		
		inited = false;
	}
	
	UsbManager usbManager = null;

	public void setUsbManager(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	/**
	 * Passed to each item as its negated value, so with true the volumes are created without the
	 * read-only flag.
	 */
	boolean writable_mount = true;
	/**
	 * When true, the three dbg values below replace the computed force_short_inquiry,
	 * no_synchronize_cache and no_prevent_allow options. custom_test_unit_ready is left as
	 * computed.
	 */
	boolean dbg_set_usb_opt_flag = false ;
	boolean dbg_set_usb_opt_force_short_inquiry = false;
	boolean dbg_set_usb_opt_no_synchronize_cache = false;
	boolean dbg_set_usb_opt_no_prevent_allow  = false;
	
	public void setDbg_set_usb_opt_flag(boolean dbg_set_usb_opt_flag) {
		this.dbg_set_usb_opt_flag = dbg_set_usb_opt_flag;
	}

	public void setDbg_set_usb_opt_force_short_inquiry(
			boolean dbg_set_usb_opt_force_short_inquiry) {
		this.dbg_set_usb_opt_force_short_inquiry = 
				dbg_set_usb_opt_force_short_inquiry;
	}

	public void setDbg_set_usb_opt_no_synchronize_cache(
			boolean dbg_set_usb_opt_no_synchronize_cache) {
		this.dbg_set_usb_opt_no_synchronize_cache = 
				dbg_set_usb_opt_no_synchronize_cache;
	}

	public void setDbg_set_usb_opt_no_prevent_allow(
			boolean dbg_set_usb_opt_no_prevent_allow) {
		this.dbg_set_usb_opt_no_prevent_allow = 
			dbg_set_usb_opt_no_prevent_allow;
	}

	private List<USBFatVolumeItem> currentList = new ArrayList<USBFatVolumeItem>();

	/**
	 * リスト抽出
	 * 
	 * @return USBFatVolumeItemのリスト
	 */
	public List<USBFatVolumeItem> listUSBFatVolume() {
		// Returns the live list, not a copy, so callers see later additions and removals.
		return currentList;
	}

	/**
	 * ボリュームのアンマウント
	 * 
	 * @param fsItemUSBFatFS
	 */
	public void unmount(FSItemUSBFatFS fsItemUSBFatFS) {
		fsItemUSBFatFS.getUSBFatVolumeItem().unmount();
		// Removal compares by identity, because USBFatVolumeItem only overloads equals.
		currentList.remove(fsItemUSBFatFS.getUSBFatVolumeItem());
	}

	/**
	 * ボリューム一覧リストのリフレッシュ
	 */
	public void refreshVolumeList() {
		// Replaces the whole list with a new scan of every permitted device. Each item found is a
		// newly constructed and newly mounted object.
		currentList = listUSBFatVolumeImpl();
	}

	/**
	 * @param usbDevice
	 * @return USBFatVolumeItemのリスト
	 */
	public List<USBFatVolumeItem> addDevice(UsbDevice usbDevice) {
		// Returns null when the device has no usable interface, and then currentList is left
		// unchanged.
		List<USBFatVolumeItem> newList = listUSBFatVolume(usbDevice);
		if (newList != null) {
			if (currentList == null) {
				currentList = new ArrayList<USBFatVolumeItem>();
			}
			currentList.addAll(newList);
		}
		return newList;
	}

	private List<USBFatVolumeItem> listUSBFatVolumeImpl() {
		ArrayList<USBFatVolumeItem> list = new ArrayList<USBFatVolumeItem>();

		if (null == usbManager)
			return list;

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			// Devices without granted permission are skipped rather than requested here.
			if (usbManager.hasPermission(device)) {
				List<USBFatVolumeItem> listTmp = listUSBFatVolume(device);
				if (listTmp != null) {
					list.addAll(listTmp);
				}
			}
		}

		return list;
	}

	private List<USBFatVolumeItem> listUSBFatVolume(UsbDevice usbDevice) {
		ArrayList<USBFatVolumeItem> list = null;

		if (null == usbManager)
			return null;

		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface usbInterface = usbDevice.getInterface(i);

			UsbEndpoint usbEndpointOut = null, usbEndpointIn = null;

			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);

				// Only bulk endpoints on a mass-storage-class interface count. If an interface has
				// several endpoints of one direction, the last one seen wins.
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
						&& endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
						usbEndpointOut = endpoint;

					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
						usbEndpointIn = endpoint;
				}
			}

			if (usbEndpointIn != null && usbEndpointOut != null) {
				UsbDeviceConnection usbConnection = usbManager
						.openDevice(usbDevice);
				if (usbConnection != null) {
					// The interface is claimed and released at once. The result does not stop the
					// item from being created.
					if (usbConnection.claimInterface(usbInterface, true) == true) {
						usbConnection.releaseInterface(usbInterface);
					}

					long fd = usbConnection.getFileDescriptor();
					long ifNo = usbInterface.getId();
					long epIn = usbEndpointIn.getAddress();
					long epOut = usbEndpointOut.getAddress();

					boolean usb_opt_force_short_inquiry = false;
					boolean usb_opt_no_synchronize_cache = false;
					boolean usb_opt_custom_test_unit_ready = false;
					// no_prevent_allow is the default for every device. The checks below add
					// options for specific vendor and product ID pairs.
					boolean usb_opt_no_prevent_allow = true;

					/* core lib options set */
					long vid = usbDevice.getVendorId();
					long pid = usbDevice.getProductId();

					// device-specific workarounds
					if ((0x0109 == pid) && (0x0bda == vid)) {
						usb_opt_force_short_inquiry = true;
						usb_opt_no_synchronize_cache = true;
						usb_opt_custom_test_unit_ready = true;
					}

					if ((0x1FAB == pid) && (0x2175 == vid)) {
						usb_opt_no_synchronize_cache = true;
					}
					
					if ((0x3991 == vid) && (0x1 == pid)) {
						usb_opt_no_synchronize_cache = true;
					}

					if(dbg_set_usb_opt_flag){
						usb_opt_force_short_inquiry = dbg_set_usb_opt_force_short_inquiry;
						usb_opt_no_synchronize_cache = dbg_set_usb_opt_no_synchronize_cache;
						usb_opt_no_prevent_allow =  dbg_set_usb_opt_no_prevent_allow;
					}

					// The item is added even if mounting failed, so callers need isMount to tell
					// the two cases apart.
					USBFatVolumeItem usbFatVolumeItem = new USBFatVolumeItem(
							fd, ifNo, epIn, epOut, !writable_mount,
							usb_opt_force_short_inquiry,
							usb_opt_no_synchronize_cache,
							usb_opt_no_prevent_allow,
							usb_opt_custom_test_unit_ready);

					if (list == null) {
						list = new ArrayList<USBFatVolumeItem>();
					}
					list.add(usbFatVolumeItem);

					usbConnection.close();
				}
			}
		}
		// Stays null, not empty, when no interface qualified.
		return list;
	}

	/**
	 * USB Device パーミッションチェック
	 * 
	 * @param device
	 * @return アクセス許可ならtrue、でなければfalse
	 */
	public boolean hasPermission(UsbDevice device) {
		if (usbManager == null)
			return false;

		return usbManager.hasPermission(device);
	}

	/**
	 * @param device
	 * @param intent
	 * @param context
	 */
	public void requestPermission(UsbDevice device, String intent,
			Context context) {
		if (null == usbManager) {
			return;
		}

		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,
				0, new Intent(intent), 0);
		// A system permission request is made only for devices not already permitted.
		if (!usbManager.hasPermission(device)) {
			usbManager.requestPermission(device, mPermissionIntent);
		}
	}

	/**
	 * @param intent
	 * @param context
	 */
	public int requestPermissionAllDevice(String intent, Context context) {
		if (null == usbManager) {
			return 0;
		}

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			requestPermission(device, intent, context);
		}

		// Counts every attached device, including those that already had permission.
		return deviceList.size();
	}
}
