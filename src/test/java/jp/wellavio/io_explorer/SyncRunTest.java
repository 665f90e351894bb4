package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemUSBFatFS;
import jp.wellavio.io_explorer.status.Status;
import jp.wellavio.io_explorer.sync.SyncActivity;
import jp.wellavio.io_explorer.sync.SyncSettingItem;

/** Running the sync of the saved folder pairs, by hand and on a new USB volume. */
public class SyncRunTest extends AppTest {
	static final String DONE = "同期処理が完了しました。";

	/** The emulated USB volume of the debug setting. */
	File usb() {
		// This is the same folder SyncSettingsTest uses for the emulated volume.
		return new File(storage, "external_usb");
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void usbVolume(boolean on) {
		// commit() writes at once, so the setting is in place before launch() or the mount
		// broadcast.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("dbg_add_emurate_usbvolume", on).commit();
	}

	/** A pair as the sync screen makes it, of two existing folders. */
	static SyncSettingItem pair(File device, File usbFolder, int direction) {
		device.mkdirs();
		usbFolder.mkdirs();
		SyncSettingItem item = new SyncSettingItem();
		item.setExternalFSItem(FSItemFactory.createFSItemInternalFS(device.getPath()));
		item.setUSBFSItem(FSItemFactory.createFSItemInternalFS(usbFolder.getPath()));
		item.setDirection(direction);
		item.setTitle("");
		return item;
	}

	static void save(SyncSettingItem... pairs) {
		Settings.getInstance().saveSyncSettingList(app(), Arrays.asList(pairs));
	}

	/** 同期 in the menu, then 同期開始 on the sync screen; waits for the toast that follows. */
	void startSync(String expectedToast) {
		// The count is taken first so awaitToast waits for a new toast, not an older one with the
		// same text.
		int toasts = ShadowToast.shownToastCount();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, started.intent).setup().get();
		sync.findViewById(R.id.button_SyncStart).performClick();
		// The result code of 同期開始 goes back to the main window with no data; the main window then
		// runs the sync.
		shadowOf(activity).receiveResult(started.intent, shadowOf(sync).getResultCode(), null);
		awaitToast(toasts, expectedToast);
	}

	static void awaitToast(int before, String text) {
		// Only the latest toast is checked, even if several appeared.
		await(() -> ShadowToast.shownToastCount() > before);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void syncCopiesNewAndThenOnlyChangedFiles() throws Exception {
		usbVolume(true);
		File photos = new File(storage, "Photos");
		File a = write(new File(photos, "a.txt"), "A1");
		write(new File(photos, "b.txt"), "B1");
		write(new File(photos, "sub/c.txt"), "C1");
		File usbPhotos = new File(usb(), "Photos");
		File music = new File(storage, "Music");
		File usbMusic = new File(usb(), "Music");
		write(new File(usbMusic, "song.mp3"), "S1");
		// Device → USB for the photos, USB → device for the music.
		save(pair(photos, usbPhotos, 1), pair(music, usbMusic, 0));
		launch();

		startSync(DONE);
		assertEquals("A1", read(new File(usbPhotos, "a.txt")));
		assertEquals("B1", read(new File(usbPhotos, "b.txt")));
		assertEquals("C1", read(new File(usbPhotos, "sub/c.txt")));
		assertEquals("S1", read(new File(music, "song.mp3")));

		// a.txt changes; the copy of b.txt is marked (its time kept) to see whether it is copied again.
		write(a, "A2");
		// The write plus one hour back (3,600,000 ms) leaves a.txt older than it was at the first
		// sync. It must still be copied.
		a.setLastModified(a.lastModified() - 3600_000L);
		File bCopy = new File(usbPhotos, "b.txt");
		long bTime = bCopy.lastModified();
		// "mark" has a different length from "B1". The copy keeps it only if b.txt is skipped, so
		// the skip does not depend on size.
		write(bCopy, "mark");
		bCopy.setLastModified(bTime);

		startSync(DONE);
		assertEquals("A2", read(new File(usbPhotos, "a.txt")));
		assertEquals("mark", read(bCopy));
	}

	@Test
	public void syncNeedsAUsbVolumeAndAPair() throws Exception {
		launch();
		// The debug volume is still off here, so no USB volume exists.
		startSync("USBストレージが見つかりませんでした。");

		usbVolume(true);
		// The broadcast makes MainActivity read the volumes again. The wait lasts until the
		// emulated volume is listed.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb())));
		await(() -> !Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume().isEmpty());
		startSync("同期フォルダ設定がありません。\n同期フォルダ設定を作成後、同期開始してください。");
	}

	@Test
	public void aNewUsbVolumeWithAutoSyncOnAsksAndSyncs() throws Exception {
		File docs = new File(storage, "Docs");
		write(new File(docs, "memo.txt"), "M1");
		File usbDocs = new File(usb(), "Docs");
		save(pair(docs, usbDocs, 1));
		// Auto sync is saved before launch(), so only the later mount can trigger it.
		Settings.getInstance().saveAutoSync(app(), true);
		launch();

		// The USB volume appears: a media-mount broadcast makes MainActivity read the volumes again.
		int toasts = ShadowToast.shownToastCount();
		usbVolume(true);
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb())));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("自動同期を開始します。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitToast(toasts, DONE);
		assertEquals("M1", read(new File(usbDocs, "memo.txt")));
	}

	@Test
	public void syncToTheUsbStickSkipsUnchangedFilesNextTime() throws Exception {
		File stick = temp.newFolder("stick");
		// The property is set only across attach and launch, then cleared so it does not carry
		// into later tests in the same JVM.
		System.setProperty("usb.dir", stick.getPath());
		Host.attachUsbStick(0x04BB);
		launch();
		System.clearProperty("usb.dir");
		// The first USB volume is the attached stick.
		FSItem usbRoot = Status.getInstance().getVolumeMgr().getVolumeFSItemList_USBVolume().get(0);
		try {
			File photos = new File(storage, "Photos");
			write(new File(photos, "b.txt"), "B1");
			write(new File(photos, "sub/deeper/f.txt"), "F1");
			// the USB folder and its subfolders are not on the stick yet
			SyncSettingItem item = pair(photos, photos, 1);
			// The USB side from pair() is replaced by a child of the stick root; pair() only
			// serves to create the device folder.
			item.setUSBFSItem(usbRoot.getChild("Photos"));
			save(item);

			startSync(DONE);
			File bCopy = new File(stick, "Photos/b.txt");
			assertEquals("B1", read(bCopy));
			assertEquals("F1", read(new File(stick, "Photos/sub/deeper/f.txt")));
			long bTime = bCopy.lastModified();
			write(bCopy, "mark");
			bCopy.setLastModified(bTime);
			startSync(DONE);
			assertEquals("mark", read(bCopy));
		} finally {
			((FSItemUSBFatFS) usbRoot).getUSBFatVolumeItem().unmount();
		}
	}
}
