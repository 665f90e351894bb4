/*
 * Robolectric tests of copy and move. Items are ticked in the main list, a toolbar button opens
 * the folder picker, and pick answers it. Results are checked through toasts, notifications and
 * the files left in storage. The low battery, overwrite and low space questions are answered
 * through DeleteTest's helpers, and free space is faked with ShadowStatFs. Two tests call
 * FSItemUtil.copyFile, FSItemOperationCalcThread and FSItemOperationThread directly to check how
 * cancelling ends them.
 */
package jp.wellavio.io_explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wellavio.io_explorer.fsitem.FSItem;
import jp.wellavio.io_explorer.fsitem.FSItemFactory;
import jp.wellavio.io_explorer.fsitem.FSItemUtil;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemCalcThreadEvent;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationCalcThread;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationItem;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationStat;
import jp.wellavio.io_explorer.fsitem.operaiton.FSItemOperationThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Copy and move checked items into a folder chosen in the folder picker. */
public class CopyMoveTest extends AppTest {
	/**
	 * Operations finish on background threads, so the toast is awaited rather than read at once.
	 */
	void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void copiesCheckedItemsIntoChosenFolder() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "Dir/sub/c.txt"), "c");
		new File(storage, "Dest").mkdir();
		launch();

		check("a");
		check("Dir");
		click(R.id.buttonCpy);
		pick("Dest");
		awaitToast("処理が完了しました。");
		// Dir is copied with its whole subtree, down to Dir/sub/c.txt.
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
		assertEquals("c", read(new File(storage, "Dest/Dir/sub/c.txt")));
		// A copy leaves the source in place.
		assertTrue(new File(storage, "a.txt").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The completion text is read from the first notification posted.
		assertEquals("完了しました", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
	}

	/** The main window is recreated (the phone turns) while the picker is open. */
	@Test
	public void copiesWhenTheWindowIsRecreatedWhileThePickerIsOpen() throws Exception {
		write(new File(storage, "a.txt"), "a");
		new File(storage, "Dest").mkdir();
		launch();

		check("a");
		click(R.id.buttonCpy);
		// The activity is replaced while the copy waits for its folder. pick then delivers the
		// result to the new instance, and the copy must still run.
		activity = controller.recreate().get();
		pick("Dest");
		awaitToast("処理が完了しました。");
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
	}

	@Test
	public void refusesTheSourceFolderItsParentAndItsSubfolder() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "Dir/sub/c.txt"), "c");
		launch();

		check("a");
		click(R.id.buttonCpy);
		// Pressing OK without opening a folder picks the current folder, which is the folder
		// holding the source, and that is refused.
		pick();
		assertEquals("送り側と受け側の名前が同じです。", ShadowToast.getTextOfLatestToast());

		check("a");
		check("Dir");
		click(R.id.buttonCpy);
		// Choosing Dir, which is itself among the ticked items, gets the same refusal.
		pick("Dir");
		assertEquals("送り側と受け側の名前が同じです。", ShadowToast.getTextOfLatestToast());
		check("Dir");
		click(R.id.buttonMov);
		// Moving Dir into its own subfolder is refused, and the listing of Dir/sub shows nothing
		// moved.
		pick("Dir", "sub");
		assertEquals("受け側のフォルダーは、送り側フォルダーのサブフォルダです。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("c.txt"), Arrays.asList(new File(storage, "Dir/sub").list()));
	}

	@Test
	public void asksOnLowBatteryOverwriteAndLowSpaceAndStopsWhenFull() throws Exception {
		write(new File(storage, "a.txt"), "new");
		write(new File(storage, "b.txt"), "bbbb");
		write(new File(storage, "Dest/a.txt"), "old");
		// A threshold far above any free space brings up the low-space question, and
		// Host.battery(3) brings up the low battery one.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lowVolumeFreeThreshold", "99999999").commit();
		Host.battery(3);
		launch();

		check("a");
		click(R.id.buttonCpy);
		pick("Dest");
		// The questions come in order: battery first, overwrite once the check finds Dest/a.txt,
		// then low space. Each is confirmed with the positive button.
		DeleteTest.press("バッテリー残量", DialogInterface.BUTTON_POSITIVE);
		await(() -> DeleteTest.latestTitle().equals("上書き確認"));
		DeleteTest.press("上書き確認", DialogInterface.BUTTON_POSITIVE);
		DeleteTest.press("ストレージの空き容量低下", DialogInterface.BUTTON_POSITIVE);
		awaitToast("処理が完了しました。");
		// Confirming the overwrite replaces "old" with "new".
		assertEquals("new", read(new File(storage, "Dest/a.txt")));

		Host.battery(100);
		// Registers storage with 100 blocks, 0 free and 0 available, so b.txt cannot fit. The copy
		// stops with the full message before writing.
		ShadowStatFs.registerStats(storage, 100, 0, 0);
		check("b");
		click(R.id.buttonCpy);
		pick("Dest");
		awaitToast("操作先ストレージの空き容量が不足しています。");
		assertFalse(new File(storage, "Dest/b.txt").exists());
	}

	/** A copy the user cancels (the operation thread's step answers true) fails and keeps nothing. */
	@Test
	public void cancelledCopyFailsAndLeavesNoFile() throws Exception {
		// 1536 × 1024 U+0000 chars, each one byte in UTF-8, give a 1,572,864-byte file.
		write(new File(storage, "big.bin"), new String(new char[1536 * 1024]));
		File dest = new File(storage, "Dest");
		dest.mkdir();
		List<String> events = new ArrayList<String>();
		try {
			FSItemUtil.copyFile(FSItemFactory.createFSItemInternalFS(storage.getPath() + "/big.bin"),
					FSItemFactory.createFSItemInternalFS(dest.getPath()), new ProgressEvent() {
						public boolean onProgressEventStep(long total, long count, String name) {
							return true;
						}
						public void onProgressEventComp() {
							events.add("comp");
						}
						public void onProgressEventFailed(String msg) {
							events.add(msg);
						}
					});
			// copyFile must throw IOException, so reaching fail means the copy finished.
			fail("copied");
		} catch (IOException expected) {
		}
		// Only the failure callback fires, once, with the cancel message, and completion never
		// does.
		assertEquals(Arrays.asList("キャンセルしました。"), events);
		assertEquals(0, dest.list().length);
	}

	/** With no free space a move within the volume still runs (a rename); across volumes it needs room. */
	@Test
	public void movesByRenameWithinAVolumeAndByCopyAcrossVolumes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).putString("lowVolumeFreeThreshold", "0").commit();
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "b.txt"), "b");
		write(new File(storage, "Dir/c.txt"), "c");
		new File(storage, "Dest").mkdir();
		launch();
		// Zero free space on storage, shared by both volumes here, since the SD card folder sits
		// inside it.
		ShadowStatFs.registerStats(storage, 100, 0, 0);

		check("a");
		check("Dir");
		click(R.id.buttonMov);
		// The picker starts at the volume list, so 内部ストレージ is opened before Dest.
		pick("内部ストレージ", "Dest");
		awaitToast("処理が完了しました。");
		// The current folder refreshes without the moved a and Dir.
		await(() -> rows().equals(Arrays.asList("DCIM", "Dest", "SDカード", "Movies", "Music", "Pictures", "b")));
		assertEquals("a", read(new File(storage, "Dest/a.txt")));
		assertEquals("c", read(new File(storage, "Dest/Dir/c.txt")));

		check("b");
		click(R.id.buttonMov);
		pick("SDカード");
		// Across volumes the move has to copy, so zero free space stops it and b.txt stays.
		awaitToast("操作先ストレージの空き容量が不足しています。");
		assertTrue(new File(storage, "b.txt").exists());

		// Free space is registered again through Host, and the success below shows the move now
		// has room.
		Host.registerStats(storage);
		check("b");
		click(R.id.buttonMov);
		pick("SDカード");
		awaitToast("処理が完了しました。");
		assertFalse(new File(storage, "b.txt").exists());
		// The moved file is found under external_sd, the folder behind the SDカード volume.
		assertEquals("b", read(new File(storage, "external_sd/b.txt")));
	}

	/** The stopwatch counts each step's size: make Dir, move c.txt, delete c.txt, delete Dir. */
	@Test
	public void movesAFolderAcrossVolumesDeletingEachItemOnce() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dbg_add_emurate_sdcard", true).putBoolean("dbg_use_ope_stop_watch", true).commit();
		write(new File(storage, "Dir/c.txt"), "c");
		// A folder's File.length() depends on the platform, so the expected size is computed
		// rather than written out.
		long dir = new File(storage, "Dir").length();
		launch();

		check("Dir");
		click(R.id.buttonMov);
		pick("SDカード");
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Success("));
		// Expected total 2·dir + 2: the folder is counted when made and when deleted, and c.txt's
		// one byte when moved and when deleted. For example, with dir = 4096 the toast starts
		// "Success(8194Byte)".
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Success(" + (2 * dir + 2) + "Byte)"));
		assertEquals("c", read(new File(storage, "external_sd/Dir/c.txt")));
		// The source folder is gone, so the delete steps ran.
		assertFalse(new File(storage, "Dir").exists());
	}

	/** With the screen off the check and the operation pause; the cancel button still ends them, before the next item. */
	@Test
	public void aPausedCheckOrDeleteEndsWhenCancelled() throws Exception {
		write(new File(storage, "a.txt"), "a");
		write(new File(storage, "b.txt"), "b");
		FSItem a = FSItemFactory.createFSItemInternalFS(new File(storage, "a.txt").getPath());
		FSItem b = FSItemFactory.createFSItemInternalFS(new File(storage, "b.txt").getPath());
		// Dest is a separate temporary folder outside storage.
		FSItem dest = FSItemFactory.createFSItemInternalFS(temp.newFolder("Dest").getPath());
		// Slot 0 receives the check's failure message and slot 1 the operation's.
		String[] failed = new String[2];
		Handler handler = new Handler(Looper.getMainLooper());

		FSItemOperationCalcThread check = new FSItemOperationCalcThread();
		check.setSrcFSItemList(Arrays.asList(a, b));
		check.setDestFSItemFolder(dest);
		check.setOperationType(FSItemOperationItem.OperationType.Copy);
		// Callbacks are posted through a main-looper handler, so await's idling delivers them.
		check.setEventListener(handler, new FSItemCalcThreadEvent() {
			public void onFSItemCalcThreadEventComp(List<FSItemOperationItem> list, FSItemOperationStat stat) {
			}
			public void onFSItemCalcThreadEventFailed(FSItemOperationStat stat, String errorMsg) {
				failed[0] = errorMsg;
			}
		});
		FSItemOperationItem delete = new FSItemOperationItem();
		delete.setOperationType(FSItemOperationItem.OperationType.Delete);
		delete.setSrcItem(a);
		FSItemOperationThread operation = new FSItemOperationThread();
		operation.setOperationItemList(Arrays.asList(delete));
		operation.setEventListener(handler, new ProgressEvent() {
			public boolean onProgressEventStep(long step, long max, String info) {
				return true;
			}
			public void onProgressEventComp() {
			}
			public void onProgressEventFailed(String info) {
				failed[1] = info;
			}
		});
		for (Thread thread : Arrays.asList(check, operation)) {
			// Daemon threads do not keep the JVM alive if a test leaves them waiting.
			thread.setDaemon(true);
		}
		// Sleep is requested before start, so each thread parks at its first sleep check. await
		// waits until both report WAITING.
		check.sleepThread();
		operation.sleepThread();
		check.start();
		operation.start();
		await(() -> check.getState() == Thread.State.WAITING && operation.getState() == Thread.State.WAITING);
		// Cancel has to wake the parked threads, and each then reports the cancel message through
		// its failure callback.
		check.cancel();
		operation.cancel();
		await(() -> failed[0] != null && failed[1] != null);
		assertEquals(Arrays.asList("キャンセルしました。", "キャンセルしました。"), Arrays.asList(failed));
		// a.txt still exists because the delete was cancelled before it ran.
		assertTrue(new File(storage, "a.txt").exists());
	}
}
