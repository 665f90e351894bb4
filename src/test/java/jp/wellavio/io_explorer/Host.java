/*
 * Sets up the simulated device the app runs on. start resets the app's singletons by reflection
 * and points external storage and the public folders at one test folder. It also registers that
 * folder's disk space with StatFs and sends a full battery broadcast. The other methods add a USB
 * mass-storage device, a viewer activity for a MIME type, or a new battery level. start has to run
 * before the app is launched for the app to see the fresh singletons and the test folder.
 */
package jp.wellavio.io_explorer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** What the phone gives the app: storage, battery, model and an attached USB stick. */
public final class Host {
	/**
	 * Holds only static helpers, so no instances are made.
	 */
	private Host() {
	}

	/** A fresh process on a Nexus 7 with the given folder as external storage and a full battery. */
	public static Context start(File storage) throws Exception {
		// The model is set before the singletons are renewed below.
		ShadowBuild.setModel("Nexus 7");
		// Each renew replaces the class's static instance with a new object, so state from an
		// earlier start is dropped.
		renew("jp.wellavio.io_explorer.status.Status");
		renew("jp.wellavio.io_explorer.Settings");
		renew("jp.wellavio.io_explorer.usb.USBFatVolumeMgr");
		// USBFatVolumeMgr's static inited flag is reset separately from its instance.
		Field inited = Class.forName("jp.wellavio.io_explorer.usb.USBFatVolumeMgr").getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(null, false);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// the phone's public folders (DCIM, Music, ...) are in its external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		registerStats(storage);
		battery(100);
		return RuntimeEnvironment.getApplication();
	}

	/** StatFs of a folder as the real file system reports it. */
	public static void registerStats(File dir) {
		// StatFs takes int block counts, so the space is divided by the shadow's block size and
		// capped at Integer.MAX_VALUE. For example, a 4 GiB disk with 4096-byte blocks gives
		// 1048576 blocks.
		int blocks = (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
		int free = (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		// Both the free and the available block counts come from the usable space.
		ShadowStatFs.registerStats(dir, blocks, free, free);
	}

	public static void battery(int level) {
		// The broadcast is sticky, so a receiver registered later still gets it. With scale 100,
		// level is a percentage directly; start passes 100.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	/** Plugs in a mass-storage device of the vendor, with permission granted. */
	public static UsbDevice attachUsbStick(int vendorId) {
		// Endpoint address 0x81 has the direction bit set, so it is the IN endpoint and 0x02 is
		// OUT; both are bulk endpoints with 512-byte packets.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface intf = new UsbInterface(0, 0, "msc", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		intf.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
		cfg.setInterfaces(new Parcelable[] {intf});
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0001, 0, 0, 0,
				"maker", "stick", "1.00", new UsbConfiguration[] {cfg}, "SER123",
				false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SER123";
					}
				});
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true argument grants permission for the device, so the app does not need to request
		// it.
		shadowOf(usbManager).addOrUpdateUsbDevice(dev, true);
		return dev;
	}

	/** Installs a viewer app that takes ACTION_VIEW of the MIME type (file and content URIs). */
	public static void viewer(String mimeType) throws Exception {
		// The package name is derived from the MIME type: image/jpeg gives viewer.image.jpeg, so
		// each type gets its own app.
		ComponentName app = new ComponentName("viewer." + mimeType.replace('/', '.'), "Viewer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(mimeType);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// addActivityIfNotPresent keeps a second call for the same type from adding a second
		// activity.
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	/**
	 * The class must have a no-argument constructor and a static field named instance; otherwise
	 * reflection throws and start fails.
	 */
	private static void renew(String className) throws Exception {
		Class<?> c = Class.forName(className);
		Constructor<?> constructor = c.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field instance = c.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, constructor.newInstance());
	}
}
