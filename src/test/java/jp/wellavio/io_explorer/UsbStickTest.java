/*
 * Mounts a USB stick backed by a temp folder and uses it like internal storage. The first test
 * browses it, makes a folder, copies both ways, renames, deletes and unmounts from the menu. The
 * second test walks the broadcasts. An attached stick stays unmounted until the permission
 * broadcast grants access. Detaching drops the volume and fails open streams. A stick of an
 * unsupported vendor gets an error dialog. Each test sets usb.dir itself, and detach clears it
 * afterwards.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItemFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The USB stick is mounted through the native library and used like a volume. */
public class UsbStickTest extends AppTest {
	@After
	public void detach() {
		System.clearProperty("usb.dir");
	}

	@Test
	public void browseWriteAndUnmount() throws Exception {
		File stick = temp.newFolder("stick");
		System.setProperty("usb.dir", stick.getPath());
		write(new File(stick, "song.txt"), "la");
		write(new File(storage, "memo.txt"), "hello");
		Host.attachUsbStick(0x04BB);
		launch();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		List<String> entries = names(drawer);
		// The stick's entry sits directly after internal storage in the drawer.
		assertEquals("USBストレージ", entries.get(entries.indexOf("内部ストレージ") + 1));

		open("USBストレージ");
		await(() -> rows().contains("song"));

		// The new-folder dialog's view is an EditText, and the name typed there must become a real
		// folder in the stick folder.
		click(R.id.buttonNew);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Docs");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> rows().contains("Docs"));
		assertTrue(new File(stick, "Docs").isDirectory());

		// internal storage -> USB Docs
		open("内部ストレージ");
		await(() -> rows().contains("memo"));
		// Checks memo, copies it, then picks USB storage and its Docs folder in the folder picker.
		copyCheckedTo("memo", "USBストレージ", "Docs");
		// Waits for the completion toast, then checks the copied content on disk.
		await(() -> "処理が完了しました。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("hello", read(new File(stick, "Docs/memo.txt")));

		// USB Docs -> internal Back
		new File(storage, "Back").mkdir();
		open("USBストレージ");
		await(() -> rows().contains("Docs"));
		list().performItemClick(null, rows().indexOf("Docs"), 0);
		await(() -> pathBar().equals("USBストレージ/Docs") && rows().contains("memo"));
		// Resetting here makes the wait below see the second copy's toast, not the one left from
		// the first copy.
		ShadowToast.reset();
		copyCheckedTo("memo", "内部ストレージ", "Back");
		await(() -> "処理が完了しました。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("hello", read(new File(storage, "Back/memo.txt")));

		// rename and delete on the stick
		check("memo");
		// Rename acts on the checked row, so typing "note.txt" renames the copied memo on the
		// stick.
		click(R.id.buttonRnm);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("note.txt");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> rows().contains("note"));
		assertTrue(new File(stick, "Docs/note.txt").isFile());
		check("note");
		// Delete asks first; OK removes the file and leaves Docs empty.
		click(R.id.buttonDel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> rows().isEmpty());
		assertFalse(new File(stick, "Docs/note.txt").exists());

		// unmount from the menu
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_unmount));
		// Unmounting returns the window to internal storage, shows a toast and removes the stick's
		// drawer entry.
		await(() -> pathBar().equals("内部ストレージ"));
		assertEquals("アンマウントしました。", ShadowToast.getTextOfLatestToast());
		assertFalse(names(drawer).contains("USBストレージ"));
	}

	@Test
	public void attachPermissionAndDetachBroadcasts() throws Exception {
		File folder = temp.newFolder("stick");
		write(new File(folder, "Docs/a.txt"), "a");
		System.setProperty("usb.dir", folder.getPath());
		// a favorite made while no stick was mounted
		Settings.getInstance().saveFavoriteFSItemList(RuntimeEnvironment.getApplication(),
				Arrays.asList(FSItemFactory.createFromFSItemPath("usb:/Docs")));
		// The "usb:/Docs" favorite is saved before launch, while no stick is mounted.
		launch();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertFalse(names(drawer).contains("USBストレージ"));

		// plugged in: the system asks the user first, so nothing is mounted yet
		UsbDevice stick = Host.attachUsbStick(0x04BB);
		UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// With permission revoked, the attach broadcast finds no access, so nothing is mounted.
		shadowOf(usb).revokePermission(stick, activity.getPackageName());
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(names(drawer).contains("USBストレージ"));
		// the user allows it
		shadowOf(usb).addOrUpdateUsbDevice(stick, true);
		// The device is first marked as permitted in the shadow manager. The app's own permission
		// action, with EXTRA_PERMISSION_GRANTED set to true, then plays the user's answer.
		activity.sendBroadcast(new Intent("jp.wellavio.io_explorer.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, stick).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		await(() -> names(drawer).contains("USBストレージ"));
		// open picks the last drawer row labelled "Docs", which is the favorite, and that opens
		// the stick folder.
		open("Docs", "USBストレージ/Docs");
		// Streams opened on the mounted stick are kept across the detach.
		OutputStream out = FSItemFactory.createFromFSItemPath("usb:/Docs").mkChildFile("x.txt").getOutputStream();
		InputStream in = FSItemFactory.createFromFSItemPath("usb:/Docs/a.txt").getInputStream();
		// pulled out
		shadowOf(usb).removeUsbDevice(stick);
		// Removing the device and broadcasting the detach must remove the stick's entry and move
		// the window back to internal storage.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
		await(() -> !names(drawer).contains("USBストレージ") && pathBar().equals("内部ストレージ"));
		// the files being written and read then fail
		assertThrows(IOException.class, () -> out.write(new byte[1], 0, 1));
		assertThrows(IOException.class, () -> in.read(new byte[1], 0, 1));
		// The favorite remains, but its folder is gone, so the window stays on internal storage
		// and shows a not-found toast.
		open("Docs", "内部ストレージ");
		assertEquals("指定されたフォルダは見つかりませんでした。", ShadowToast.getTextOfLatestToast());

		// a stick of a vendor that is not supported
		UsbDevice other = Host.attachUsbStick(0x1234);
		// A stick whose vendor is not supported brings up an error dialog, and no USB entry
		// appears.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("このアプリは、対応しているUSBストレージデバイスのみアクセス可能です。"));
		assertFalse(names(drawer).contains("USBストレージ"));
	}

	private void open(String drawerEntry) {
		open(drawerEntry, drawerEntry);
	}

	private void open(String drawerEntry, String path) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// lastIndexOf takes the last row with the label, so an entry repeated in the favorites
		// section resolves to the favorite.
		int at = names(drawer).lastIndexOf(drawerEntry);
		// The row's view is built through the adapter and passed with the click, and the path bar
		// then decides when the open is done.
		drawer.performItemClick(drawer.getAdapter().getView(at, null, drawer), at, at);
		await(() -> pathBar().equals(path));
	}

	/** Checks the row, copies it and picks the folder in the folder picker. */
	private void copyCheckedTo(String row, String... folders) {
		check(row);
		click(R.id.buttonCpy);
		pick(folders);
	}
}
